/*
 * Plots one vital sign (blood pressure, heart rate, SpO2 or temperature) from a list of scan
 * results against time, on a day, week, month or year scale that can be wider than the screen.
 * setScan_results takes the newest-first list and derives the padded start and end times and the
 * screen count (NUM_SCREEN) through calculateGraphSize. onMeasure then widens the view by that
 * count so an enclosing GraphScrollView can scroll it. Each onDraw draws axis labels and grid
 * lines, rebuilds the node lists from the scans (merging scans that land on the same x), draws
 * curves, shading and dots, and then the selected node. Touch handling picks the node closest in x
 * and reports it to the listener, while the scroll listener keeps the visible offset and width
 * that label culling and axis text placement read.
 */
package com.lorsalia.schs.ui.widgets.graph;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorsalia.schs.R;
import com.lorsalia.schs.contentprovider.model.Alert_Settings;
import com.lorsalia.schs.contentprovider.model.RawScanResultsContentValuesHolder;
import com.lorsalia.schs.ui.widgets.graph.GraphViewData.GRAPH_VITALS_TYPE;
import com.lorsalia.schs.utils.AccountUtils;
import com.lorsalia.schs.utils.AlertUtils;
import com.lorsalia.schs.utils.AlertUtils.VITALS_TYPE;
import com.lorsalia.schs.utils.Constant;
import com.lorsalia.schs.utils.DateUtils;
import com.lorsalia.schs.utils.UnitConversionUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Drawing state such as width, height, GRAPH_BOTTOM_Y and the node lists is written by onDraw and
 * read by the helper methods it calls, so those helpers only give correct results during or after
 * a draw pass.
 */
public class LorsaliaVitalsGraph extends RelativeLayout {

	private String TAG = LorsaliaVitalsGraph.class.getSimpleName();
	private Context m_Context;
	/**
	 * Indexed with Calendar.DAY_OF_WEEK minus one, because Calendar numbers SUNDAY as 1 and
	 * SATURDAY as 7.
	 */
	private static final String[] WEEK_LABELS = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
	/**
	 * Indexed with the 1-based month minus one, so JAN is index 0 just like Calendar.JANUARY.
	 */
	private static final String[] YEAR_LABELS = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };
	/**
	 * One day in milliseconds (86,400,000). It is a float so the span divisions in
	 * calculateGraphSize produce fractional screen counts.
	 */
	private static final float ONE_DAY = 24 * 60 * 60 * 1000f;

	private ArrayList<GraphViewData> datas;
	AlertUtils alertUtils;
	Alert_Settings alert_settings;
	private OnGraphDataChangeListener m_data_change_listener = null;
	
	/**
	 * These are the y-axis tops for each vital type, with headroom above the largest expected
	 * value: 150 * 1.1 = 165. Temperature is in kelvin, 313.15 * 1.01 ≈ 316.28. setScreenPosition
	 * divides readings by these values, and drawHorizontalLines prints their integer part on the
	 * top grid line.
	 */
	public static double RANGE_BP = 150 * 1.1;
	public static double RANGE_HR = 150 * 1.1;
	public static double RANGE_TEMP = 313.15 * 1.01;
	public static double RANGE_SPO2 = 100 * 1.1;
	
	private static double EXTRA_SPACE_AT_TOP = 1.1;
	private static double EXTRA_TEMPERATURE_AT_TOP = 1.01;
	/**
	 * The start and end times are padded by calculateGraphSize. Pixel x positions map linearly
	 * onto the span between them.
	 */
	public Calendar graph_end_time;
	public Calendar graph_start_time;
	/**
	 * Copies of the padded window, taken after calculateGraphSize runs so they include the same
	 * padding.
	 */
	public Calendar graph_scroll_end_time;
	public Calendar graph_scroll_start_time;
	ArrayList<RawScanResultsContentValuesHolder> scan_results;
	GraphViewData.GRAPH_VITALS_TIME m_graph_time;
	GraphViewData.GRAPH_VITALS_TYPE m_graph_type;
	/**
	 * Recomputed from the current start and end times on every call to calculate_x and
	 * calculate_date_from_x.
	 */
	float graph_time_width;
	/**
	 * Cached from getWidth and getHeight at the start of onDraw, and again in
	 * calculate_date_from_x.
	 */
	int width, height;
	/**
	 * Set to true only once setScan_results receives a non-empty list. Until then,
	 * calculateGraphSize leaves NUM_SCREEN at 1.
	 */
	boolean has_valid_data =false;

	private int X_LABEL_HEIGHT = 0;
	private int GRAPH_TOP_Y = 0;
	private int GRAPH_BOTTOM_Y = 0;
	private float Y_DATA_RANGE = 0;
	private GraphScrollView container = null;

	/**
	 * Both lists are cleared and rebuilt from scan_results on every onDraw, so node objects do not
	 * survive between draws.
	 */
	final ArrayList<GraphNodeView> graph_upper_nodes = new ArrayList<GraphNodeView>();
	final ArrayList<GraphNodeView> graph_lower_nodes = new ArrayList<GraphNodeView>();
	/**
	 * Multiplier applied to the measured width in onMeasure. calculateGraphSize never lets it fall
	 * below 1.
	 */
	float NUM_SCREEN = 1;
	float x_label_gap=0;
	/**
	 * The visible slice of this view in its own x coordinates. The programmatic constructor sets
	 * both to -1, meaning "not scrolled yet"; drawXAxisLabels then replaces them with offset 0 and
	 * the full view width.
	 */
	float scrollViewXOffset = 0;
	float scrollViewXWidth = 0;

	/**
	 * These pixel sizes are computed during construction, after the super constructor has run, so
	 * getResources is already usable inside dpToPx.
	 */
	int IMG_ICON_SIZE = dpToPx(25);
	int LABEL_HEIGHT_OFFSET = dpToPx(25);
	int LABEL_OFFSET = 0;
	int LABEL_TEXT_SIZE = dpToPx(10);
	int SELECTION_LINE_WIDTH = dpToPx(2);
	int TOP_WHITE_SELECTION_CIRCLE_RADIUS = dpToPx(11);
	int TOP_SMALL_SELECTION_CIRCLE_RADIUS = dpToPx(9);
	int BOT_WHITE_SELECTION_CIRCLE_RADIUS = dpToPx(11);
	int BOT_SMALL_SELECTION_CIRCLE_RADIUS = dpToPx(9);
	/**
	 * Persists across draws even though the node lists are rebuilt. onDraw auto-selects the first
	 * node whenever this is null.
	 */
	GraphNodeView m_selected_node =null;

	/**
	 * The XML inflation path. It reads graph_time and graph_type as enum ordinals, and a missing
	 * attribute defaults to 0, the first constant. It does not set scan results, so the time
	 * window stays unset until setScan_results is called with data.
	 */
	public LorsaliaVitalsGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setWillNotDraw(false);
		m_Context = context;
    	alert_settings = AccountUtils.getAlertSettings(m_Context);
		alertUtils = new AlertUtils(alert_settings);
		this.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		this.datas = new ArrayList<GraphViewData>();

		// Indices 0 and 1 in the returned array follow the order of the attribute array passed
		// here, not the order of declaration in the styleable.
		TypedArray typed_array = context.obtainStyledAttributes(attrs,
				new int[] { R.attr.graph_time, R.attr.graph_type });

		if (typed_array != null) {
			if (typed_array.length() > 0) {
				m_graph_time = GraphViewData.GRAPH_VITALS_TIME.values()[typed_array
						.getInt(0, 0)];
				m_graph_type = GraphViewData.GRAPH_VITALS_TYPE.values()[typed_array
						.getInt(1, 0)];
			}
			// The TypedArray is returned to the framework pool and must not be read after this
			// call.
			typed_array.recycle();
		}
	}

	/**
	 * Unlike the XML constructor, this one does not build alertUtils. process_graph_data and
	 * drawSelectedNode create it lazily from alert_settings.
	 */
	public LorsaliaVitalsGraph(Context context, GraphViewData.GRAPH_VITALS_TIME g_time,
			GraphViewData.GRAPH_VITALS_TYPE g_type,ArrayList<RawScanResultsContentValuesHolder> scan_results) {
		super(context);
		this.setWillNotDraw(false);
		m_Context = context;
    	alert_settings = AccountUtils.getAlertSettings(m_Context);
		this.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		// The time scale must be assigned before setScan_results, because calculateGraphSize
		// switches on m_graph_time.
		m_graph_time = g_time;
		m_graph_type = g_type;
		
		setScan_results(scan_results);

		// -1 marks the visible slice as unknown until the first scroll event or the first label
		// draw.
		scrollViewXOffset=-1;
		scrollViewXWidth=-1;
	}

	/**
	 * A null or empty list returns early and keeps any previous results and window. The list must
	 * be ordered newest first: index 0 sets the end time and the last element sets the start time.
	 * date_created is a double of epoch milliseconds, truncated to a long.
	 */
	public synchronized void setScan_results(ArrayList<RawScanResultsContentValuesHolder> scan_results){
		if(scan_results==null||scan_results.size()==0){
			return;
		}
		has_valid_data=true;
		this.scan_results = scan_results;
		Date newest_result =  new Date(new Double(scan_results.get(0).getDate_created()).longValue());
		Log.v(TAG, "Oldest Scan result: "+newest_result);
		Date oldest_result =  new Date(new Double(scan_results.get(scan_results.size()-1).getDate_created()).longValue());
		Log.v(TAG, "Newest Scan result: "+oldest_result);
		graph_start_time = Calendar.getInstance();
		graph_start_time.setTime(oldest_result);
		graph_end_time = Calendar.getInstance();
		graph_end_time.setTime(newest_result);
		// calculateGraphSize needs both times set, and it mutates them in place (and may replace
		// the start object), so the scroll copies are taken only afterwards.
		calculateGraphSize();
		graph_scroll_start_time = Calendar.getInstance();
		graph_scroll_start_time.setTime(graph_start_time.getTime());
		graph_scroll_end_time = Calendar.getInstance();
		graph_scroll_end_time.setTime(graph_end_time.getTime());	
	}

	
	/**
	 * Pads both ends of the window for the current scale, pulls the start back so at least one
	 * screen (two in landscape) of time is covered, and sets NUM_SCREEN to span / one-screen
	 * range. Example for DAY in portrait, with data from 10:15 to 14:40: the end becomes 16:00 (+2
	 * h, zeroed) and then 17:00; the start becomes 08:15. The proposed start, the previous day at
	 * 17:00, is earlier, so it wins. The span is 24 h, so NUM_SCREEN = 1.
	 */
	private synchronized void calculateGraphSize(){

		Calendar proposed_start_time = Calendar.getInstance();
		proposed_start_time.setTime(graph_start_time.getTime());
		float minimumTimeRangeInMS = 0;
		// The end is moved two hours later and then truncated to the hour. Calendar is lenient, so
		// an hour past 23 rolls into the next day.
		graph_end_time.set(Calendar.HOUR_OF_DAY, graph_end_time
				.get(Calendar.HOUR_OF_DAY) + 2);

		graph_end_time.set(Calendar.MINUTE, 0);
		graph_end_time.set(Calendar.SECOND, 0);
		graph_end_time.set(Calendar.MILLISECOND, 0);

		// Landscape doubles how far back the proposed start reaches, so one landscape screen holds
		// twice the time.
		int landscapeFactor = 1;
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
			landscapeFactor*=2;
		}

		switch (m_graph_time) {
		case DAY:
			graph_start_time.set(Calendar.HOUR_OF_DAY, graph_start_time.get(Calendar.HOUR_OF_DAY) - 2);

			graph_end_time.set(Calendar.HOUR_OF_DAY, graph_end_time.get(Calendar.HOUR_OF_DAY) + 1);

			// The proposed start is measured back from the already padded end time, so it
			// describes exactly one screen ending at the graph's right edge.
			proposed_start_time.setTimeInMillis(graph_end_time.getTimeInMillis());
			proposed_start_time.set(Calendar.DATE, proposed_start_time.get(Calendar.DATE) - (1*landscapeFactor));
			break;
		case WEEK:
			graph_start_time.set(Calendar.DAY_OF_MONTH, graph_start_time.get(Calendar.DAY_OF_MONTH) - 1);
			graph_end_time.set(Calendar.DAY_OF_MONTH, graph_end_time.get(Calendar.DAY_OF_MONTH) + 1);
			proposed_start_time.setTimeInMillis(graph_end_time.getTimeInMillis());
			proposed_start_time.set(Calendar.DATE, proposed_start_time.get(Calendar.DATE) - (7*landscapeFactor));
			break;
		case MONTH:
			graph_start_time.set(Calendar.DATE, graph_start_time.get(Calendar.DATE) - 1);
			graph_end_time.set(Calendar.DATE, graph_end_time.get(Calendar.DATE) + 3);
			proposed_start_time.setTimeInMillis(graph_end_time.getTimeInMillis());
			proposed_start_time.set(Calendar.MONTH, proposed_start_time.get(Calendar.MONTH) -(1*landscapeFactor));
			break;
		case YEAR:
			graph_start_time.set(Calendar.MONTH, graph_start_time.get(Calendar.MONTH) - 1);
			graph_end_time.set(Calendar.MONTH,graph_end_time.get(Calendar.MONTH) + 2);
			// With a lenient Calendar, DATE 0 resolves to the last day of the previous month. For
			// an end in March, the month first becomes May and this then yields April 30.
			graph_end_time.set(Calendar.DATE,0);
			proposed_start_time.setTimeInMillis(graph_end_time.getTimeInMillis());
			proposed_start_time.set(Calendar.MONTH, proposed_start_time.get(Calendar.MONTH) - (12*landscapeFactor));
			break;
		}
		// The start is only replaced when the proposed one is earlier, so data spanning more than
		// a screen keeps its own padded start. After the assignment, graph_start_time and
		// proposed_start_time are the same object.
		if(proposed_start_time.getTimeInMillis()<graph_start_time.getTimeInMillis()){
			graph_start_time = proposed_start_time;
		}

		//Recalculating the Screen Length (Number of screens to render the graph into)
		NUM_SCREEN=1;
		if(has_valid_data ){
			switch(m_graph_time){
			case DAY:
				minimumTimeRangeInMS=ONE_DAY;//24 HOURS in MILLIS
				break;
			case WEEK:
				minimumTimeRangeInMS=  7 * ONE_DAY;//7 DAYS in MILLIS
				break;
			case MONTH:
				minimumTimeRangeInMS= 31 * ONE_DAY;//31 DAYS in MILLIS
				break;
			case YEAR:
				minimumTimeRangeInMS=366 * ONE_DAY;//366 DAYS in MILLIS
				break;
			}
			// MONTH subtracts one calendar month, which can be only 28 to 30 days. Here the start
			// is pushed back to a full 31 days when the span is still shorter than the minimum for
			// the scale.
			if(graph_end_time.getTimeInMillis()-graph_start_time.getTimeInMillis()<minimumTimeRangeInMS){
				//NOT ENOUGH DIFFERENCE IN TIME PERIOD
				graph_start_time.setTimeInMillis(graph_end_time.getTimeInMillis()-(long)minimumTimeRangeInMS);
			}
			// Example for WEEK: a 21-day span gives 21 / 7 = 3 screens in portrait, or 1.5 in
			// landscape after the halving below.
			NUM_SCREEN=(graph_end_time.getTimeInMillis()-graph_start_time.getTimeInMillis())/minimumTimeRangeInMS;
			if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
				NUM_SCREEN/=2;
			}
			Log.d(TAG, "In calculate graphSize - start time: "+graph_start_time.getTime());
			Log.d(TAG, "In calculate graphSize - end time: "+graph_end_time.getTime());
			// The clamp keeps the view at least one container wide, for example after the
			// landscape halving of a short span.
			NUM_SCREEN = (NUM_SCREEN<1)?1:NUM_SCREEN;
		}
	}



	/**
	 * Replaces the list with a new ArrayList holding the array's elements, so later changes to the
	 * array itself do not affect it.
	 */
	public void setGraphDatas(GraphViewData[] datas) {
		this.datas = new ArrayList<GraphViewData>();
		for (GraphViewData data : datas) {
			this.datas.add(data);
		}
		invalidate();
	}

	public void addData(GraphViewData data) {
		this.datas.add(data);
		invalidate();
	}

	public GraphViewData.GRAPH_VITALS_TYPE getGraphType() {
		return m_graph_type;
	}

	/**
	 * Only triggers a redraw. The time window and NUM_SCREEN are not recomputed here.
	 */
	public void setGraphType(GraphViewData.GRAPH_VITALS_TYPE g_type) {
		m_graph_type = g_type;
		invalidate();
	}

	/**
	 * Only triggers a redraw. calculateGraphSize is not rerun, so the window and screen count stay
	 * sized for the previous scale until setScan_results is called again.
	 */
	public void setGraphTime(GraphViewData.GRAPH_VITALS_TIME g_time) {
		m_graph_time = g_time;
		invalidate();
	}
	
	/**
	 * Adjusts the size of a view to be a multiple of the view container (
	 * {@link GraphScrollView})
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super runs first so getMeasuredWidth holds the container-derived width. That width is
		// then scaled: for example, 1080 px and 2.5 screens give 2700 px.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		this.setMeasuredDimension(
				(int) (NUM_SCREEN*this.getMeasuredWidth()), 
				this.getMeasuredHeight());
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		width = this.getWidth();
		height = this.getHeight();
		// The slot count comes from the time enum and is doubled in landscape. For example, 8
		// slots, a 2160 px view and 2 screens give a label gap of 135 px.
		int slots = m_graph_time.getSlotPerScreen();
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
			slots*=2;
		}
		this.x_label_gap=(float)width/slots/NUM_SCREEN;
		// The plot occupies the top 80% of the height, leaving the bottom strip for x labels. For
		// example, a 500 px height puts the bottom at y = 400.
		GRAPH_BOTTOM_Y = (height * 80) / 100;
		X_LABEL_HEIGHT = GRAPH_BOTTOM_Y;

		// Cleared here because drawData rebuilds both lists from scan_results on every pass.
		graph_upper_nodes.clear();
		graph_lower_nodes.clear();
		
		// The order matters. drawData fills graph_upper_nodes, which the auto-select step and
		// drawSelectedNode need, and the selection is drawn last so it sits on top.
		drawXAxisLabels(canvas);
		drawHorizontalLines(canvas);
		drawData(canvas);
		// The first node comes from scan_results[0], the newest scan. selectNode also notifies the
		// listener and invalidates the visible slice.
		if(m_selected_node ==null && graph_upper_nodes.size()>0){
			selectNode(graph_upper_nodes.get(0)); //Autoselecting graph_nodes for readability
		}
		drawSelectedNode(canvas);
	}

	/**
	 * Steps from start to end one unit at a time: hour for DAY, day for WEEK and MONTH, month for
	 * YEAR. Ticks outside the visible slice plus a 10% margin on each side are skipped. For
	 * example, offset 1000 and width 1000 draw only x in [900, 2100].
	 */
	private void drawXAxisLabels(Canvas canvas) {
		Paint paint = new Paint();
		if(scrollViewXOffset < 0) {
			scrollViewXOffset = 0;
			scrollViewXWidth = width;
		}

		float leftmost = scrollViewXOffset - (0.10f*scrollViewXWidth);
		float rightmost = scrollViewXOffset + scrollViewXWidth + (0.10f*scrollViewXWidth);
		paint.setColor(getResources().getColor(R.color.WHITE));

		// Primary labels are centred on this line. Secondary labels, such as dates and years, sit
		// LABEL_HEIGHT_OFFSET / 2 lower.
		float y_pos = height - LABEL_HEIGHT_OFFSET;

		Calendar temp = Calendar.getInstance();
		temp.setTime(graph_start_time.getTime());
		String txt_labels ="";


		switch (m_graph_time) {
		case DAY:
			while (temp.getTimeInMillis() <= graph_end_time.getTimeInMillis()) {
				int x = calculate_x(temp.getTime());
				if (x < leftmost || x > rightmost) {
					temp.add(Calendar.HOUR, 1);
					continue;
				}
				// Calendar.HOUR is the 12-hour field (0 to 11), so it is 0 at both midnight and
				// noon. Every third hour is labelled, and 0 prints as "12". For example, 15:00
				// gives HOUR 3 and the label "3".
				int hour_index = temp.get(Calendar.HOUR);
				x = calculate_x(temp.getTime());

				if (hour_index % 3 == 0) {
					if(hour_index % 12 == 0){
						txt_labels = "12";
					}
					else{
						txt_labels = Integer.toString(hour_index%12);
					}
					Rect text_bound = new Rect();
					paint.setTextSize(LABEL_TEXT_SIZE);
					paint.getTextBounds(txt_labels, 0, txt_labels.length(),text_bound);
					canvas.drawText(txt_labels, x-(text_bound.width()/2), y_pos+(text_bound.height() / 2), paint);
				}

				// At hour 0 a grey second line is added: "PM" at noon, or the upper-cased "MMM dd"
				// date at midnight. The paint returns to white after the tick below.
				if(hour_index == 0){
					paint.setColor(getResources().getColor(R.color.LIGHT_GREY));
					Rect text_bound = new Rect();
					paint.setTextSize(LABEL_TEXT_SIZE);
					
					if(temp.get(Calendar.AM_PM)==Calendar.PM){
						txt_labels = "PM";
					}else{
						SimpleDateFormat f = new SimpleDateFormat("MMM dd");
						txt_labels = f.format(temp.getTime()).toUpperCase();
					}

					paint.getTextBounds(txt_labels, 0, txt_labels.length(),text_bound);
					canvas.drawText(txt_labels, x-(text_bound.width()/2), y_pos+(LABEL_HEIGHT_OFFSET/2)+(text_bound.height() / 2), paint);
				}

				// Draw a little vertical line above label
				paint.setColor(getResources().getColor(R.color.WHITE_O3));
				// Draws a 2 dp wide tick spanning 24 dp to 12 dp above the label line.
				canvas.drawRect(x - dpToPx(1), y_pos - dpToPx(24), x + dpToPx(1), y_pos - dpToPx(12), paint);
				paint.setColor(getResources().getColor(R.color.WHITE));
				// Increase by 1 hour
				temp.add(Calendar.HOUR, 1);
			}
			break;
		case WEEK:
			while (temp.getTimeInMillis() <= graph_end_time.getTimeInMillis()) {
				int x = calculate_x(temp.getTime());
				if (x < leftmost || x > rightmost) {
					temp.add(Calendar.DATE, 1);
					continue;
				}
				int dayOfWeekIndex = temp.get(Calendar.DAY_OF_WEEK);
				Rect text_bound = new Rect();
				paint.setTextSize(LABEL_TEXT_SIZE);

				// DAY_OF_WEEK runs from 1 to 7, so subtracting one gives the array index.
				txt_labels = WEEK_LABELS[dayOfWeekIndex - 1];

				paint.getTextBounds(txt_labels, 0, txt_labels.length(),text_bound);
				canvas.drawText(txt_labels, x-(text_bound.width()/2), y_pos+(text_bound.height() / 2), paint);
				// Each Sunday also gets its month and day on the second, grey line.
				if(dayOfWeekIndex == Calendar.SUNDAY){
					paint.setColor(getResources().getColor(R.color.LIGHT_GREY));
					Rect text_bound1 = new Rect();
					paint.setTextSize(LABEL_TEXT_SIZE);
					SimpleDateFormat f = new SimpleDateFormat("MMM dd");
					txt_labels = f.format(temp.getTime()).toUpperCase();
					
					paint.getTextBounds(txt_labels, 0, txt_labels.length(),text_bound1);
					canvas.drawText(txt_labels, x-(text_bound1.width()/2), y_pos+(LABEL_HEIGHT_OFFSET/2)+(text_bound1.height() / 2), paint);
				}
				// Draw a little vertical line above label
				paint.setColor(getResources().getColor(R.color.WHITE_O3));
				canvas.drawRect(x - dpToPx(1), y_pos -dpToPx(24),x + dpToPx(1), y_pos -dpToPx(12), paint);
				paint.setColor(getResources().getColor(R.color.WHITE));
				// Increase by 1 day
				temp.add(Calendar.DATE, 1);
			}
			break;
		case MONTH:
			while (temp.getTimeInMillis() <= graph_end_time.getTimeInMillis()) {
				int x = calculate_x(temp.getTime());
				if (x < leftmost || x > rightmost) {
					temp.add(Calendar.DATE, 1);
					continue;
				}
				int day_index = temp.get(Calendar.DATE);
				// Labels day 1 and every multiple of 7 (7, 14, 21, 28). The 28th is skipped when
				// the month has only 28 days, because the next tick is then the following month's
				// 1st.
				if ((day_index == 1 || day_index % 7 == 0 )&& !(day_index == 28 && temp.getActualMaximum(Calendar.DATE) <= 28)) {
					Rect text_bound = new Rect();
					paint.setTextSize(LABEL_TEXT_SIZE);

					SimpleDateFormat f = new SimpleDateFormat("dd");
					txt_labels = f.format(temp.getTime()).toUpperCase();
					paint.getTextBounds(txt_labels, 0, txt_labels.length(),text_bound);
					canvas.drawText(txt_labels, x - (text_bound.width() / 2), y_pos + (text_bound.height() / 2), paint);
				}
				// The first of each month also gets the upper-cased month abbreviation on the
				// second line.
				if(day_index == 1){
					paint.setColor(getResources().getColor(R.color.LIGHT_GREY));
					Rect text_bound = new Rect();
					paint.setTextSize(LABEL_TEXT_SIZE);

					SimpleDateFormat f = new SimpleDateFormat("MMM");
					txt_labels = f.format(temp.getTime()).toUpperCase();
					paint.getTextBounds(txt_labels, 0, txt_labels.length(),text_bound);
					canvas.drawText(txt_labels,x - (text_bound.width() / 2), y_pos+ (LABEL_HEIGHT_OFFSET / 2) + (text_bound.height() / 2), paint);
				}
				// Draw a little vertical line above label
				paint.setColor(getResources().getColor(R.color.WHITE_O3));
				canvas.drawRect(x - dpToPx(1), y_pos - dpToPx(24),x + dpToPx(1), y_pos - dpToPx(12), paint);
				paint.setColor(getResources().getColor(R.color.WHITE));
				// Increase by 1 day
				temp.add(Calendar.DATE, 1);
			}
			break;
			
		case YEAR:
			while (temp.getTimeInMillis() <= graph_end_time.getTimeInMillis()) {
				int x = calculate_x(temp.getTime());
				if(x<leftmost || x>rightmost){
					temp.add(Calendar.MONTH, 1);
					continue;
				}
				// Converts to a 1-based month. Only odd months (JAN, MAR, MAY, and so on) get a
				// label, and January also gets the year on the second line.
				int month_index = temp.get(Calendar.MONTH)+1;
				if (month_index % 2 == 1) {
					Rect text_bound = new Rect();
					paint.setTextSize(LABEL_TEXT_SIZE);
					txt_labels = YEAR_LABELS[month_index-1];

					paint.getTextBounds(txt_labels, 0, txt_labels.length(),text_bound);
					canvas.drawText(txt_labels, x-(text_bound.width() / 2), y_pos+(text_bound.height() / 2), paint);
				}
				if(month_index == 1){
					paint.setColor(getResources().getColor(R.color.LIGHT_GREY));
					Rect text_bound = new Rect();
					paint.setTextSize(LABEL_TEXT_SIZE);
					
					txt_labels = DateUtils.formatDate(temp.getTime(), "yyyy").toUpperCase();

					paint.getTextBounds(txt_labels, 0, txt_labels.length(),text_bound);
					canvas.drawText(txt_labels,x-(text_bound.width() / 2),y_pos+(LABEL_HEIGHT_OFFSET / 2)+(text_bound.height() / 2), paint);
				}
				//Draw a little vertical line above the label
				paint.setColor(getResources().getColor(R.color.WHITE_O3));
				canvas.drawRect(x-dpToPx(1),y_pos -dpToPx(24),x+dpToPx(1), y_pos-dpToPx(12), paint);
				paint.setColor(getResources().getColor(R.color.WHITE));
				//Increase by 1 Month
				temp.add(Calendar.MONTH, 1);
			}
			break;
		}
	}

	/**
	 * Draws seven evenly spaced lines from y = 0 down to 15 px above the plot bottom. For example,
	 * a bottom of 400 gives a gap of about 64.2 and a last line near 385. Only the top line (the
	 * range for the current type) and the bottom line (0) carry a label.
	 */
	private void drawHorizontalLines(Canvas canvas){
		Paint p = new Paint();
		p.setStrokeWidth(5);
		String txt_labels;
		float y_pos;
		// Horizontal Lines
		float y_gap = (GRAPH_BOTTOM_Y-(15f))/6f;
		for (int i = 0; i < 7; i++) {
			y_pos = y_gap * i;
			p.setColor(getResources().getColor(R.color.WHITE_O1));
			canvas.drawLine(0,y_pos,width,y_pos, p);

			if(i==0||i==6){
				int value = 0;
				Rect text_bound = new Rect();
				p.setColor(getResources().getColor(R.color.WHITE_O5));
				p.setTextSize(dpToPx(15));
				if(i==0){
					switch (m_graph_type) {
					case BLOOD_PRESSURE:
						value = (int) RANGE_BP;
						break;
					case HEART_RATE:
						value = (int) RANGE_HR;
						break;
					case SPO2:
						value = (int) RANGE_SPO2;
						break;
					case TEMPERATURE:
						value = (int) RANGE_TEMP;
						break;
					}
				}
				// CONVERTING TEMPERATURE METRICS
				if (m_graph_type == GRAPH_VITALS_TYPE.TEMPERATURE
						&& value != 0) {
					// The top temperature label is converted from the kelvin range into the user's
					// metric or non-metric unit. The bottom label keeps value 0, so the value != 0
					// check leaves it printed as "0".
					if (AccountUtils.getMetrics(getContext()) == Constant.PREFS_METRIC) {
						value = (int) UnitConversionUtils
								.toCelsiusFromKelvin(value);
					} else {
						value = (int) UnitConversionUtils
								.toFahrenheitFromKelvin(value);
					}
				}
				txt_labels = Integer.toString(value);

				p.getTextBounds(txt_labels, 0, txt_labels.length(),text_bound);
				//Calculating X and Y positions for the axis text.
				float x = scrollViewXOffset + (0.985f*scrollViewXWidth)-(text_bound.right);
				float offset = 1.5f*text_bound.height();
				if(i==6) offset = 0;
				float y = y_pos+offset;
				canvas.drawText(txt_labels, x, y, p);
			}
		}
	}

	/**
	 * Wraps each scan in its own GraphViewData and node, and lets addNode merge scans that share
	 * an x before anything is drawn.
	 */
	private void drawData(Canvas canvas){
		for(int i=0;i<scan_results.size();i++){
			RawScanResultsContentValuesHolder scan_result = scan_results.get(i);
			GraphNodeView node = new GraphNodeView(m_Context);
			GraphViewData d  = new GraphViewData();
			d.addData(scan_result);
			node.setData(d);
			addNode(node);
		}
		process_graph_data(canvas);
	}
	/**
	 * Walks the nodes from last to first, which is oldest to newest for a newest-first list. It
	 * gathers point, colour and missing-value flags, and starts a new chunk whenever consecutive x
	 * values are more than one screen apart, so the curve does not bridge long gaps. For example,
	 * with width 3000 and NUM_SCREEN 3, screen_size is 1000, and nodes at x 200, 700 and 2100 are
	 * drawn as {200, 700} and then {2100}.
	 */
	void process_graph_data(Canvas canvas){
		ArrayList<Point> up_points;
		ArrayList<Point> low_points;
		ArrayList<Integer> up_colors;
		ArrayList<Integer> down_colors;
		ArrayList<Boolean> up_is_nan;
		ArrayList<Boolean> down_is_nan;
		int last_x =0;
		Boolean is_custom_color = false;
		float screen_size = width/NUM_SCREEN;
		Path up_curve = new Path();
		up_points  = new ArrayList<Point>();
		low_points = new ArrayList<Point>();
		up_colors = new ArrayList<Integer>();
		down_colors = new ArrayList<Integer>();
		up_is_nan = new ArrayList<Boolean>();
		down_is_nan = new ArrayList<Boolean>();

		// Needed for graphs built with the programmatic constructor, which never creates
		// alertUtils.
		if(alertUtils == null){
			alertUtils= new AlertUtils(alert_settings);
		}
		
		
		for(int i=graph_upper_nodes.size()-1;i>=0;i--){
			GraphNodeView current_node = graph_upper_nodes.get(i);
			Point loc = current_node.getNodeLocation();
			
			Point lowPoint;
			// For blood pressure, the lower point is the diastolic value scaled against RANGE_BP:
			// with value 80, bottom 400 and range 165, 80 * 400 / 165 truncates to 193, giving y =
			// 207. Other types use the plot bottom so the shading reaches the baseline.
			if(m_graph_type == GraphViewData.GRAPH_VITALS_TYPE.BLOOD_PRESSURE){
				double l_y = current_node.getData().getAvg_bp_dias();
				l_y = GRAPH_BOTTOM_Y - (int)((l_y*GRAPH_BOTTOM_Y)/RANGE_BP);
				lowPoint = new Point(loc.x,(int)l_y);
			}else{
				lowPoint = new Point(loc.x,GRAPH_BOTTOM_Y);
			}
			int upColorForDot = R.color.ALERT_FILL_GREEN;
			int downColorForDot = R.color.ALERT_FILL_GREEN;
			AlertUtils.ALERT_TYPE alert = AlertUtils.ALERT_TYPE.NORMAL;

			Boolean up_nan = false;
			Boolean down_nan = false;
			
			switch (m_graph_type) {
			case BLOOD_PRESSURE:
				double value1 = current_node.getData().getAvg_bp_dias();
				double value2 = current_node.getData().getAvg_bp_sys();
				// A missing reading is replaced by 0 for the alert lookup and flagged.
				// drawGraphChunk then leaves it out of the curves and draws a grey outline dot
				// instead.
				if(Constant.isNaN(value1)){
					value1 = 0;
					down_nan = true;
				}
				if(Constant.isNaN(value2)){
					value2=0;
					up_nan = true;
				}

				AlertUtils.ALERT_TYPE alert1 = alertUtils.getAlertType(VITALS_TYPE.BLOOD_PRESSURE_DIAS, value1);
				AlertUtils.ALERT_TYPE alert2 = alertUtils.getAlertType(VITALS_TYPE.BLOOD_PRESSURE_SYS, value2);
				downColorForDot = alert1.getAlertColor();
				upColorForDot = alert2.getAlertColor();
				// The node's alert is the systolic one, unless the diastolic alert comes from a
				// custom range.
				alert = alert2;
				if(alert1.is_custom_range){
					alert = alert1;
				}
				break;
				
			case HEART_RATE:
				value1 = current_node.getData().getAvg_hr();
				if(Constant.isNaN(value1)){
					value1 = 0;
					up_nan = true;
				}

				alert = alertUtils.getAlertType(VITALS_TYPE.HEART_RATE, value1);
				upColorForDot = alert.getAlertColor();
				break;
				
			case SPO2:
				value1 = current_node.getData().getAvg_spo2();
				if(Constant.isNaN(value1)){
					value1 = 0;
					up_nan = true;
				}
				
				alert = alertUtils.getAlertType(VITALS_TYPE.SPO2, value1);
				upColorForDot = alert.getAlertColor();
				break;
				
			case TEMPERATURE:	
				value1 = current_node.getData().getAvg_temp();
				if(Constant.isNaN(value1)){
					value1 = 0;
					up_nan = true;
				}
				// The temperature value is converted to kelvin according to the metric preference
				// before the lookup.
				double y_up_for_alert_color = value1;
				if(m_graph_type == GraphViewData.GRAPH_VITALS_TYPE.TEMPERATURE){
					if(AccountUtils.getMetrics(getContext())==Constant.PREFS_METRIC){
						y_up_for_alert_color = (float) UnitConversionUtils.convertCelsiusToKelvin(value1);
					}else{
						y_up_for_alert_color = (float) UnitConversionUtils.convertFahrenheitToKelvin(value1);
					}
				}
				alert = alertUtils.getAlertType(VITALS_TYPE.TEMPERATURE, y_up_for_alert_color);
				upColorForDot = alert.getAlertColor();
				break;
			}
			// Overwritten for every node. The flag passed to drawGraphChunk is therefore the last
			// processed node's: at a split that is the first node of the next chunk, and at the
			// end it is the newest node.
			is_custom_color = alert.is_custom_range;
			// The first node processed seeds all six lists and sets last_x, so the gap check below
			// always has a previous point.
			if(i == graph_upper_nodes.size()-1){
				up_curve.moveTo(loc.x,loc.y);
				up_points.add(new Point(loc.x,loc.y));
				low_points.add(lowPoint);
				up_colors.add(new Integer(upColorForDot));
				down_colors.add(new Integer(downColorForDot));
				up_is_nan.add(new Boolean(up_nan));
				down_is_nan.add(new Boolean(down_nan));
				last_x = loc.x;
			}else{
				// A node whose x equals the previous point's x is dropped, so each x appears at
				// most once in a row within a chunk.
				if(last_x == loc.x){
					continue;
				}
				// The finished chunk is flushed and fresh lists are started, so the current node
				// becomes the first point of the next chunk.
				if(Math.abs(loc.x-last_x)>screen_size){
					drawGraphChunk(canvas,up_points.toArray(new Point[up_points.size()]),low_points.toArray(new Point[low_points.size()]),up_colors.toArray(new Integer[up_colors.size()]),down_colors.toArray(new Integer[down_colors.size()]),up_is_nan.toArray(new Boolean[up_is_nan.size()]),down_is_nan.toArray(new Boolean[down_is_nan.size()]),is_custom_color);
					up_points  = new ArrayList<Point>();
					low_points = new ArrayList<Point>();
					up_colors = new ArrayList<Integer>();
					down_colors = new ArrayList<Integer>();
					up_is_nan = new ArrayList<Boolean>();
					down_is_nan = new ArrayList<Boolean>();
				}
				
				up_points.add(new Point(loc.x,loc.y));
				low_points.add(lowPoint);
				up_colors.add(new Integer(upColorForDot));
				down_colors.add(new Integer(downColorForDot));
				up_is_nan.add(new Boolean(up_nan));
				down_is_nan.add(new Boolean(down_nan));
				last_x =loc.x;
			}
		}
		// Flushes the last chunk. With no nodes at all, every array passed is empty.
		drawGraphChunk(canvas,up_points.toArray(new Point[up_points.size()]),low_points.toArray(new Point[low_points.size()]),up_colors.toArray(new Integer[up_colors.size()]),down_colors.toArray(new Integer[down_colors.size()]),up_is_nan.toArray(new Boolean[up_is_nan.size()]),down_is_nan.toArray(new Boolean[down_is_nan.size()]),is_custom_color);
	}

	/**
	 * Builds the upper curve, the lower curve and a closed shading region from one chunk. It fills
	 * the region with a vertical fade, strokes the upper curve (and the lower one for blood
	 * pressure), and finally draws a dot per point. Points flagged as missing are left out of the
	 * paths but still get an outline dot.
	 */
	private void drawGraphChunk(Canvas canvas,Point[] up_points,Point[] low_points,Integer[] up_colors,Integer[] down_colors, Boolean[] up_is_nan,Boolean[] down_is_nan,Boolean rangeIsCustomized){

		int draw_color;

		if(rangeIsCustomized){
			draw_color = R.color.ALERT_FILL_WHITE;
		}
		else{
			draw_color=R.color.ALERT_FILL_GREEN;
		}

		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		// DRAWING ALERT CURVES
		Path up_curve = new Path();
		Path low_curve = new Path();
		Path shading = new Path();

		Point last_up = null;
		Point last_low = null;
		int g_size = up_points.length;
		for(int i=0;i<g_size;i++){
			Point up = up_points[i];	//Gets a point marking position of the upper_nodes
			Point lp = low_points[i];	//Gets a point marking position of the lower_nodes
			Boolean up_nan = up_is_nan[i];
			Boolean down_nan = down_is_nan[i];
			
			// Each curve starts at its first point with a value, which need not be the first point.
			if(!up_nan && up_curve.isEmpty()){
			up_curve.moveTo(up.x, up.y);
			shading.moveTo(up.x,up.y);
			}else if(!up_nan){
			// Each segment is a cubic Bézier from the previous point, using that point and the
			// midpoint as control points, which smooths the line between readings.
			up_curve.cubicTo(last_up.x, last_up.y,(last_up.x + up.x) / 2, (last_up.y + up.y) / 2, up.x, up.y );
			shading.cubicTo(last_up.x, last_up.y,(last_up.x + up.x) / 2, (last_up.y + up.y) / 2, up.x, up.y );
			}
			if(!down_nan && low_curve.isEmpty()){
				low_curve.moveTo(lp.x,lp.y);
			}else if(!down_nan){
				// Only blood pressure has a real lower series, so it is smoothed like the upper
				// curve. For other types the lower points all lie on the baseline and are joined
				// with straight lines.
				if(m_graph_type == GraphViewData.GRAPH_VITALS_TYPE.BLOOD_PRESSURE){
					low_curve.cubicTo(last_low.x,last_low.y,(last_low.x+lp.x)/2,(last_low.y+lp.y)/2,lp.x,lp.y);
				}else{
					low_curve.lineTo(lp.x,lp.y);
				}
			}
			last_up = up;
			last_low = lp;
		}
		// The region is closed by walking the lower points backwards, which encloses the area
		// between the two curves. Points without an upper value are skipped, matching the upper
		// path.
		for(int j=g_size-1;j>=0;j--){
			if(up_is_nan[j]){ //Skip points without a value
				continue;
			}
			Point t = low_points[j];
			shading.lineTo(t.x,t.y);
		}
		shading.close();
		
		Paint p_shading = new Paint();
		p_shading.setStyle(Paint.Style.FILL);
		// The gradient runs vertically from transparent at the plot bottom to transparent_dark at
		// the top.
		p_shading.setShader(new LinearGradient(0, GRAPH_BOTTOM_Y, 0, 0,
				getResources().getColor(
						R.color.transparent),
				getResources().getColor(
						R.color.transparent_dark),
				TileMode.CLAMP));
		canvas.drawPath(shading, p_shading);
		
		/*
		 P.shader: Clear by default. If set, specifies the shader to be used in the
		 Paint. Shader draw the color and alpha using per-pixel algorithm.
		 Pixel alphas valued from 255 to 0 where 255 is fully stroke color and
		 0 is fully transparent. Intermediate alpha values blend the stroke color
		 with what the paint is drawn onto.
		 */
		p.setStyle(Paint.Style.STROKE);
		p.setColor(getResources().getColor(draw_color)); 
		p.setStrokeWidth(10);

		int w = this.getWidth()-30;
		float[] x_series = new float[g_size];
		int[] drawable_color = new int[up_colors.length];
		// Evenly spaced gradient stops, one per point: 4 points give 0.25, 0.5, 0.75 and 1.0. The
		// colour and position arrays both have g_size entries, as LinearGradient requires.
		for(int i=1;i<=g_size;i++){
			x_series[i-1] = (new Float(i))/(new Float(g_size));
		}
		// The per-point alert colour gradient is used only without a custom range and with at
		// least two points. Otherwise the whole curve is stroked in the single draw_color.
		if(rangeIsCustomized==false && x_series.length>1 ){
			for(int i=0;i<up_colors.length;i++){
				drawable_color[i] = getResources().getColor(up_colors[i]);
			}
			p.setShader(new LinearGradient(0, 0, w, 0, drawable_color, x_series,TileMode.REPEAT));
		}else{
			p.setColor(getResources().getColor(draw_color)); 
		}
		canvas.drawPath(up_curve, p);
		//DRAWING ALERT DOTS
		
		p.setStrokeWidth(dpToPx(1));

		// The lower curve and its dots are drawn only for blood pressure, using the same gradient
		// rule with the diastolic colours.
		if(m_graph_type == GraphViewData.GRAPH_VITALS_TYPE.BLOOD_PRESSURE){
			if(rangeIsCustomized==false && x_series.length>1 ){
				drawable_color = new int[down_colors.length];
				for(int i=0;i<down_colors.length;i++){
					drawable_color[i] = getResources().getColor(down_colors[i]);
				}
				p.setShader(new LinearGradient(0, 0, w, 0, drawable_color, x_series,TileMode.REPEAT));
			}else{
				p.setColor(getResources().getColor(draw_color)); 
			}
			
			canvas.drawPath(low_curve, p);			

			// ALERT DOTS
			int i=0;
			// The shader is cleared so the dots take their solid per-point colours instead of the
			// gradient.
			p.setShader(null);
			
			for(Point loc:low_points){
				p.setStyle(down_is_nan[i]?Paint.Style.STROKE:Paint.Style.FILL);
				p.setColor(getResources().getColor(down_is_nan[i]?R.color.LIGHT_GREY:down_colors[i]));
				// A missing value is drawn as a grey outline of radius 27. A present value is a
				// filled dot of radius 15 in its alert colour.
				canvas.drawCircle(loc.x, loc.y,down_is_nan[i]?27:15,p);
				i++;
			}
		}
		
		// The upper dots are drawn last so they sit above both curves and the lower dots.
		int i=0;
		p.setShader(null);
		for(Point loc:up_points){
			p.setStyle(up_is_nan[i]?Paint.Style.STROKE:Paint.Style.FILL);
			p.setColor(getResources().getColor(up_is_nan[i]?R.color.LIGHT_GREY:up_colors[i]));
			canvas.drawCircle(loc.x, loc.y,up_is_nan[i]?27:15,p);
			i++;
		}
	}

	/**
	 * x comes from the date of the node's last scan for the current type. y is the bottom minus
	 * bottom * value / range, clamped to at most 20 px above the bottom. For example, a heart rate
	 * of 75 with bottom 400 and range 165 gives 181, so y = 219. A missing value counts as 0 and
	 * clamps to 380.
	 */
	private void setScreenPosition(GraphNodeView node){
		int x = calculate_x(new Date((long)node.data.getDateOfLastScan(m_graph_type)));
		int h = GRAPH_BOTTOM_Y;
		int upperYLimit = GRAPH_BOTTOM_Y - 20;

		double value = 0;
		double range = 0;

		switch (m_graph_type) {
		case BLOOD_PRESSURE:
			value = node.data.avg_bp_sys;
			if(Constant.isNaN(value)){
				value = 0;
			}
			range = RANGE_BP;
			break;

		case HEART_RATE:
			value = node.data.avg_hr;
			if(Constant.isNaN(value)){
				value = 0;
			}
			range = RANGE_HR;
			break;

		case SPO2:
			value = node.data.avg_spo2;
			if(Constant.isNaN(value)){
				value = 0;
			}
			range = RANGE_SPO2;
			break;

		case TEMPERATURE:
			value = node.data.avg_temp;
			if(Constant.isNaN(value)){
				value = 0;
			}
			range = RANGE_TEMP;
			// The kelvin range is converted into the user's temperature unit and truncated, so
			// readings in that unit scale against the matching top.
			if(AccountUtils.getMetrics(getContext())==Constant.PREFS_METRIC){
				range = (int) UnitConversionUtils.toCelsiusFromKelvin(range);
			}else{
				range = (int) UnitConversionUtils.toFahrenheitFromKelvin(range);
			}
			break;
		}
		int y = GRAPH_BOTTOM_Y-((int)(h*value/range));


		if (y > upperYLimit)
			y = upperYLimit;

		node.setNodeLocation(new Point(x,y));
	}

	/**
	 * Both the last kept node and the incoming node are positioned. If they share an x, the
	 * incoming scan is added to the kept node's data and the kept node is repositioned from the
	 * combined data; otherwise the incoming node is appended. Because calculate_x snaps times,
	 * this merges scans within the same hour, day or month.
	 */
	private void addNode(GraphNodeView node){
		if(graph_upper_nodes.size()==0) {
			graph_upper_nodes.add(node);
		}
		GraphNodeView last_node = graph_upper_nodes.get(graph_upper_nodes.size()-1);
		setScreenPosition(last_node); // SETS POSITION OF THE LAST NODE OF THE GRAPH.

		setScreenPosition(node);	// SETS POSITION OF THE NODES.

		if(last_node.has_same_x_coordinate(node)){
			last_node.data.addData(node.data.scans.get(0));
			setScreenPosition(last_node);
		}else{
			graph_upper_nodes.add(node);
		}
	}

	/**
	 * This overload is for paired nodes. It appends the upper and lower nodes together, or, when
	 * the lower node shares an x with an existing lower node, adds its first scan into that node.
	 */
	private void addNode(GraphNodeView u_node,GraphNodeView l_node){
		if(graph_lower_nodes.size()==0) {
			graph_lower_nodes.add(l_node);
			graph_upper_nodes.add(u_node);
		}
		GraphNodeView last_node = graph_lower_nodes.get(graph_upper_nodes.size()-1);

		if(last_node.has_same_x_coordinate(l_node)){
			last_node.data.addData(l_node.data.scans.get(0));
		}else{
			graph_lower_nodes.add(l_node);
			graph_upper_nodes.add(u_node);
		}
	}

	/**
	 * Snaps the date to its hour (DAY), its midnight (WEEK and MONTH), or midnight of the last day
	 * of the previous month (YEAR, via DATE 0), then maps it linearly to (t − start) / span ×
	 * width. For example, a 24 h window, width 1080 and a time 6 h after the start give 270.
	 */
	private int calculate_x(Date date){
		graph_time_width = graph_end_time.getTimeInMillis()-graph_start_time.getTimeInMillis();
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND,0);
		c.set(Calendar.MILLISECOND, 0);
		switch(m_graph_time){
		case DAY:
			break;
		case WEEK:
		case MONTH:
			c.set(Calendar.HOUR_OF_DAY, 0);
			break;
		case YEAR:
			c.set(Calendar.DATE, 0);
			c.set(Calendar.HOUR_OF_DAY, 0);
		}
		
		float x = (((float)c.getTimeInMillis()-(float)graph_start_time.getTimeInMillis())/graph_time_width)*width;
		return (int)x;
	}

	/**
	 * Used to ensure that we don't end up in infinite loop, when a element
	 * move is initiated from this View
	 */
	private void setDataScrubbing(boolean scrubData){
		if(container != null && scrubData != container.getDataScrubbingInProgress()){
			container.setDataScrubbingInProgress(scrubData);
		}
	}

	/**
	 * Used to determine if the current move is initiated from this View.
	 */
	private boolean getDataScrubbing(){
		return container == null ? false : container.getDataScrubbingInProgress();
	}


	/**
	 * ACTION_DOWN always searches for a node, while ACTION_MOVE searches only while scrubbing is
	 * already active. A candidate's hit box is widened by 10% of the visible width, and the
	 * candidate whose centre is closest in x wins. Scrubbing starts if the touch is within 20% of
	 * the height of that node's vertical centre, or if the node matches the current selection. The
	 * method always returns true.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int)event.getX();	// X Coordinate of mouse touch.
		int y = (int)event.getY();	// Y Coordinate of mouse touch.
		int action = event.getAction();
		GraphNodeView closestNode = null;
		// For example, a visible width of 1000 gives a tolerance of 100, so a node at x = 500 (box
		// 450 to 550) accepts touches from 350 to 650.
		float xTolerance = 0.1f*scrollViewXWidth;
		float yTolerance = 0.2f*height;
		float closestXDistance = Float.MAX_VALUE;
		boolean startDataScrubbing = false;

		switch(action){
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			Log.d(TAG, "Click at x= " + x +" y= "+ y);

			if(action == MotionEvent.ACTION_MOVE && !getDataScrubbing()) break;

			for(GraphNodeView gnv : graph_upper_nodes) {
				if(x >= gnv.left - xTolerance && x <= gnv.right + xTolerance) {

					float xDistance = Math.abs((gnv.left + gnv.right) / 2 - x);
					if(xDistance < closestXDistance) {
						float yDistance = Math.abs((gnv.top + gnv.bottom) / 2 - y);
						// Nodes are rebuilt on every draw, so the selected node is matched by its
						// first blood-pressure scan date rather than by object identity. With no
						// selection the current date is 0.
						double gnvScanDate = gnv.data.getDateOfFirstScan(GraphViewData.GRAPH_VITALS_TYPE.BLOOD_PRESSURE);
						double currentScanDate = m_selected_node != null && m_selected_node.data != null ? m_selected_node.data.getDateOfFirstScan(GraphViewData.GRAPH_VITALS_TYPE.BLOOD_PRESSURE) : 0;
						closestXDistance = xDistance;
						closestNode = gnv;

						if(yDistance < yTolerance || gnvScanDate == currentScanDate) {
							startDataScrubbing = true;
						} else {
							startDataScrubbing = false;
						}
					}
				}
			}

			// A tap that misses every node clears scrubbing and redraws. A move that misses simply
			// stops processing.
			if(closestNode == null) {
				if(action == MotionEvent.ACTION_DOWN) {
					setDataScrubbing(false);
					invalidate();
				}

				break;
			} else if(startDataScrubbing) {
				setDataScrubbing(true);
			}

			if(action == MotionEvent.ACTION_MOVE) {
				invalidate();
			}

			Log.d(TAG,"Click on node at:("+closestNode.xy_loc.x+","+closestNode.xy_loc.y+")");
			selectNode(closestNode);
			break;

		// Lifting the finger always ends scrubbing and redraws, so the selection line returns to
		// its normal colour.
		case MotionEvent.ACTION_UP:
			setDataScrubbing(false);
			invalidate();

			break;
		}

		return true;
	}

	/**
	 * Returning true routes every touch to this view's onTouchEvent.
	 */
	@Override
	public boolean onInterceptTouchEvent (MotionEvent ev) {
		return true;
	}

	/**
	 * The listener is notified first, then only the visible slice is invalidated, using the scroll
	 * offset and width.
	 */
	private void selectNode(GraphNodeView gnv){
		m_selected_node = gnv;
		onGraphNodeSelected(m_selected_node.getData(), m_selected_node);
		invalidate((int)scrollViewXOffset,this.getTop(),(int)(scrollViewXOffset+scrollViewXWidth),this.getBottom());
	}


	/**
	 * Draws a vertical line through the selected node, black while scrubbing and white otherwise,
	 * and then the node's marker. A reserved value gets a grey outline. Otherwise it gets a larger
	 * disc in the alert stroke colour with a smaller disc in the alert fill colour on top, plus a
	 * second pair at the diastolic height for blood pressure.
	 */
	private void drawSelectedNode(Canvas canvas){
		if(alertUtils == null){
			alertUtils= new AlertUtils(alert_settings);
		}
		if(m_selected_node !=null) {
			int upColorForDotInside = R.color.ALERT_FILL_GREEN;
			int upColorForDotStroke = R.color.ALERT_STROKE_WHITE;
			int downColorForDotInside = R.color.ALERT_FILL_GREEN;
			int downColorForDotStroke = R.color.ALERT_STROKE_WHITE;
			double value1 = 0;
			switch (m_graph_type) {
			case BLOOD_PRESSURE:
				value1 = m_selected_node.getData().getAvg_bp_dias();
				double value2 = m_selected_node.getData().getAvg_bp_sys();
				AlertUtils.ALERT_TYPE alert1 = alertUtils.getAlertType(
						VITALS_TYPE.BLOOD_PRESSURE_DIAS, value1);
				AlertUtils.ALERT_TYPE alert2 = alertUtils.getAlertType(
						VITALS_TYPE.BLOOD_PRESSURE_SYS, value2);
				
				downColorForDotInside = alert1.getAlertColor();
				downColorForDotStroke = alert1.getAlertStrokeColor();
				upColorForDotInside = alert2.getAlertColor();
				upColorForDotStroke = alert2.getAlertStrokeColor();
				break;

			case HEART_RATE:
				value1 = m_selected_node.getData().getAvg_hr();
				upColorForDotStroke = alertUtils.getAlertType(
						VITALS_TYPE.HEART_RATE, value1).getAlertStrokeColor();
				upColorForDotInside = alertUtils.getAlertType(
						VITALS_TYPE.HEART_RATE, value1).getAlertColor();
				break;

			case SPO2:
				value1 = m_selected_node.getData().getAvg_spo2();
				upColorForDotInside = alertUtils.getAlertType(VITALS_TYPE.SPO2,
						value1).getAlertColor();
				upColorForDotStroke = alertUtils.getAlertType(VITALS_TYPE.SPO2,
						value1).getAlertStrokeColor();
				break;

			case TEMPERATURE:
				value1 = m_selected_node.getData().getAvg_temp();
				if (AccountUtils.getMetrics(getContext()) == Constant.PREFS_METRIC) {
					value1 = (float) UnitConversionUtils
							.convertCelsiusToKelvin(value1);
				} else {
					value1 = (float) UnitConversionUtils
							.convertFahrenheitToKelvin(value1);
				}
				upColorForDotInside = alertUtils.getAlertType(
						VITALS_TYPE.TEMPERATURE, value1).getAlertColor();
				upColorForDotStroke = alertUtils.getAlertType(
						VITALS_TYPE.TEMPERATURE, value1).getAlertStrokeColor();
				break;
			}

			// The diastolic y is computed for every type but used only for blood pressure. With a
			// diastolic of 80, bottom 400 and range 165 it gives y = 207, matching
			// process_graph_data.
			double l_y = m_selected_node.getData().getAvg_bp_dias();
			l_y = GRAPH_BOTTOM_Y
					- ((int) (((int) l_y * GRAPH_BOTTOM_Y) / RANGE_BP));

			Point xy_loc = m_selected_node.xy_loc;
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(SELECTION_LINE_WIDTH);

			int lineColor = R.color.ALERT_FILL_WHITE;

			if (container != null && getDataScrubbing()) {
				lineColor = R.color.BLACK;
			}

			p.setColor(getResources().getColor(lineColor));

			if (m_graph_type != GRAPH_VITALS_TYPE.BLOOD_PRESSURE) {
				canvas.drawLine(xy_loc.x, 0, xy_loc.x, GRAPH_BOTTOM_Y, p);
			} else {
				canvas.drawLine(xy_loc.x, 0, xy_loc.x, GRAPH_BOTTOM_Y, p);
			}


			// DRAWING ALERT DOTS
			p.setStrokeWidth(dpToPx(1));

			// The check uses value1, which is the diastolic reading for blood pressure and the
			// kelvin-converted value for temperature.
			if (Constant.isReservedValue(value1)) {
				p.setStyle(Paint.Style.STROKE);
				p.setColor(getResources().getColor(R.color.LIGHT_GREY));
				canvas.drawCircle(xy_loc.x, xy_loc.y, 27, p);
			} else {
				p.setStyle(Paint.Style.FILL);

				// upper white circle
				p.setColor(getResources().getColor(upColorForDotStroke));
				canvas.drawCircle(xy_loc.x, xy_loc.y,
						TOP_WHITE_SELECTION_CIRCLE_RADIUS, p);
				// upper small colored circle
				p.setColor(getResources().getColor(upColorForDotInside));
				canvas.drawCircle(xy_loc.x, xy_loc.y,
						TOP_SMALL_SELECTION_CIRCLE_RADIUS, p);

				if (m_graph_type == GRAPH_VITALS_TYPE.BLOOD_PRESSURE) {

					p.setStyle(Paint.Style.FILL);

					// Lower white circle
					p.setColor(getResources().getColor(downColorForDotStroke));
					canvas.drawCircle(xy_loc.x, (int) l_y,
							BOT_WHITE_SELECTION_CIRCLE_RADIUS, p);
					// Lower small colored circle
					p.setColor(getResources().getColor(downColorForDotInside));
					canvas.drawCircle(xy_loc.x, (int) l_y,
							BOT_SMALL_SELECTION_CIRCLE_RADIUS, p);
				}
			}
		}
	}

	/**
	 * Scales by the horizontal physical dpi over DisplayMetrics.DENSITY_DEFAULT (160) and rounds.
	 * For example, an xdpi of 480 turns 25 dp into 75 px.
	 */
	public int dpToPx(int dip) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return Math.round(dip * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}
	/**
	 * Callbacks for scroll changes, which report the time range of the visible slice, and for node
	 * selection.
	 */
	public interface OnGraphDataChangeListener{
		public void onScrollEnd(List<GraphNodeView> visible_datas, Calendar start_time, Calendar end_time);
		public void onNodeSelected(GraphViewData visible_data, GraphNodeView graph_node_view);
	}



	/**
	 * Redraws first so labels follow the new scroll position, then forwards the call. Exceptions
	 * thrown by the listener are logged and not rethrown.
	 */
	private synchronized void onGraphScrollEnd(List<GraphNodeView> visible_datas, Calendar start_time, Calendar end_time) {
		try{
			invalidate();
			if(m_data_change_listener!=null)
				m_data_change_listener.onScrollEnd(visible_datas, start_time, end_time);
			else
				Log.w(TAG, "OnGraphDataChangeListener is null");
		}catch(Exception e){
			Log.e(TAG, "Error updating statistic, something wrong with listener", e);
		}
	}

	/**
	 * Exceptions thrown by the listener are logged and swallowed, so a failing callback cannot
	 * break touch handling or drawing.
	 */
	private synchronized void onGraphNodeSelected(GraphViewData visible_data, GraphNodeView graphNodeView) {
		try{
			if(m_data_change_listener!=null)
				m_data_change_listener.onNodeSelected(visible_data, graphNodeView);
			else
				Log.w(TAG, "OnGraphDataChangeListener is null");
		}catch(Exception e){
			Log.e(TAG, "Error updating statistic, something wrong with listener", e);
		}
	}

	/**
	 * The container is dereferenced here and must not be null. Its scroll listener reacts only to
	 * horizontal changes: it records the new offset and width, converts the visible pixel range to
	 * start and end times, and reports them with an empty node list.
	 */
	public synchronized void setOnDataChangeListener(
			GraphScrollView container,
			OnGraphDataChangeListener listener){
		m_data_change_listener=listener;

		this.container = container;
		Log.d(TAG, "Graph ScrollView is instance of GraphScrollView");

		container.setOnScrollChangeListener(new
				GraphScrollView.GraphScrollChangeListener() {
					@Override
					public synchronized void onScrollChanged(int l, int t, int oldl, int oldt) {
						if(l!=oldl){
							Log.d(TAG, "Graph Scroll from ["+oldl+"] to ["+l+"]");
							int visible_width = container.getWidth();

							List<GraphNodeView> g_nodes = new ArrayList<GraphNodeView>();
							scrollViewXOffset = container.getScrollX();
							scrollViewXWidth = container.getWidth();
							Calendar start_time =Calendar.getInstance();
							Calendar end_time = Calendar.getInstance();
							// For example, a scroll position of 1080 and a visible width of 1080
							// report times at x = 1080 and x = 2160.
							start_time.setTime(new Date(calculate_date_from_x(l)));
							end_time.setTime(new Date(calculate_date_from_x(l+visible_width)));
							onGraphScrollEnd(g_nodes,start_time, end_time);
						}
					}
				});
	}

	/**
	 * Inverse of calculate_x without the snapping: start + span * |x| / width. For example, a
	 * 3-day span, width 3240 and x = 1080 give start plus one day. As a side effect it refreshes
	 * the cached width and height.
	 */
	private long calculate_date_from_x(int x_pos){
		x_pos =Math.abs(x_pos);
		graph_time_width = graph_end_time.getTimeInMillis() - graph_start_time.getTimeInMillis();
		width =this.getWidth();
		height =this.getHeight();
		long graph_start_milis = graph_start_time.getTimeInMillis();
		long graph_end_milis =graph_end_time.getTimeInMillis();
		float time_offset = (graph_time_width*x_pos)/this.getWidth();
		long result = graph_start_milis +(long)time_offset;
		Log.v(TAG,"GraphTime is "+new Date(result)+" for x: "+x_pos);
		return result;
	}

	/**
	 * Graph Node Class. Represents a individual scan result.
	 *
	 */
	public class GraphNodeView extends View {
		Point xy_loc;
		int top, left, right, bottom;
		GraphViewData data;
		Rect rect;
		boolean is_selected = false;
		/**
		 * Half the hit-box width in pixels, so each node accepts touches 50 px to either side of
		 * its x.
		 */
		private final int HALF_WIDTH = 50;

		public GraphNodeView(Context context) {
			super(context);
		}

		public GraphNodeView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public GraphNodeView(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
		}

		/**
		 * Checks if two {@link LorsaliaVitalsGraph.GraphNodeView} objects are at the same relative x-position.
		 */
		public boolean has_same_x_coordinate (GraphNodeView g){
			// An exact integer match, which works because calculate_x snaps times to whole units.
			// Both nodes must already have a location.
			return this.xy_loc.x == g.getNodeLocation().x;
		}

		/**
		 * The hit box spans the point ±50 px horizontally, and vertically from the point's y down
		 * to a fixed line LABEL_HEIGHT_OFFSET above the outer graph's current plot bottom.
		 */
		public void setNodeLocation(Point graph_data_loc){
			this.xy_loc = graph_data_loc;

			this.top = xy_loc.y;
			this.left = xy_loc.x - HALF_WIDTH;
			this.right = xy_loc.x + HALF_WIDTH;
			this.bottom = GRAPH_BOTTOM_Y - LABEL_HEIGHT_OFFSET;

			this.rect = new Rect(left, top, right, bottom);
		}

		public Point getNodeLocation(){
			return xy_loc;
		}

		public void setData(GraphViewData data) {
			this.data = data;
		}

		public GraphViewData getData() {
			return data;
		}

		/**
		 * Sets the flag and invalidates this node view, not the outer graph.
		 */
		public void set_is_selected() {
			is_selected = true;
			invalidate();
		}
	}

	/**
	 * Holds a location and draws nothing beyond what View.onDraw does.
	 */
	class GraphNodeSelectedView extends View{

		Point xy_loc;
		public GraphNodeSelectedView(Context context){
			super(context);
		}

		public GraphNodeSelectedView(Context context, Point loc) {
			super(context);
			this.xy_loc = loc;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
		}
	}
}
