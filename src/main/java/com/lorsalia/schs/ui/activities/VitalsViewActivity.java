/*
 * Shows the history of one vital sign (blood pressure, heart rate, temperature or SpO2) as a
 * scrollable graph, with the alert status and statistics of whichever graph node the user taps.
 * onCreate reads the vital type from the intent, loads every scan result row newest first into
 * scan_results, and wires the day/week/month/year radio group so that each change sets g_time and
 * calls redrawGraph. redrawGraph builds a fresh graph over the same list, swaps it into the scroll
 * container and registers callbacks: a scroll end refreshes the date label and alert button, and a
 * node tap stores current_selected and refreshes the statistics and alert button. current_selected
 * is shared by the alert button, the scans button and each redraw, and it persists across redraws.
 */
package com.lorsalia.schs.ui.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsalia.schs.R;
import com.lorsalia.schs.contentprovider.LorsaliaProvider;
import com.lorsalia.schs.contentprovider.database.tables.ScanResultsTable;
import com.lorsalia.schs.contentprovider.model.RawScanResultsContentValuesHolder;
import com.lorsalia.schs.ui.activities.HelpTextActivity.HELP_TEXT_TYPE;
import com.lorsalia.schs.ui.widgets.graph.GraphScrollView;
import com.lorsalia.schs.ui.widgets.graph.GraphViewData;
import com.lorsalia.schs.ui.widgets.graph.GraphViewData.GRAPH_VITALS_TIME;
import com.lorsalia.schs.ui.widgets.graph.GraphViewData.GRAPH_VITALS_TYPE;
import com.lorsalia.schs.ui.widgets.graph.LorsaliaVitalsGraph;
import com.lorsalia.schs.utils.AccountUtils;
import com.lorsalia.schs.utils.AlertUtils;
import com.lorsalia.schs.utils.AlertUtils.ALERT_TYPE;
import com.lorsalia.schs.utils.AlertUtils.VITALS_TYPE;
import com.lorsalia.schs.utils.Constant;
import com.lorsalia.schs.utils.DateUtils;
import com.lorsalia.schs.utils.FormatUtils;
import com.lorsalia.schs.utils.UnitConversionUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Hosts the vital graph inside the navigation drawer layout that the base activity supplies; the
 * container view must exist once super.onCreate returns, because every view lookup below goes
 * through it.
 */
public class VitalsViewActivity extends NavigationDrawerBaseActivity {
	private static final String TAG = VitalsViewActivity.class.getSimpleName();

	/**
	 * The GRAPH_TYPE_KEY extra is a string that onCreate parses with
	 * GRAPH_VITALS_TYPE.getGraphTypeByString.
	 */
	public static final String GRAPH_TYPE_KEY = "graph_type_key";
	public static final String GRAPH_TIME_KEY = "graph_time_key";
	
	/**
	 * The current time span and vital type; each redrawGraph builds its graph from these two
	 * values.
	 */
	GRAPH_VITALS_TIME g_time;
	GRAPH_VITALS_TYPE g_type;
	
	GraphScrollView graph_container;
	FrameLayout m_root_layout;
	/**
	 * The graph currently attached to graph_container, kept so the next redraw can remove it
	 * before adding its replacement.
	 */
	LorsaliaVitalsGraph v_graph;

	TextView txt_data_text;	// label for statistic content
	TextView txt_result_cell;	// the result as formatted by the result cell
	TextView txt_vitals_info;
	TextView txt_vitals_name;
	TextView txt_vitals_unit;
	TextView txt_vitals_sys_dia;
	TextView txt_time_label;
	
	/**
	 * Text and color resource id of the averaged alert, written by updateStatisticInfo and read by
	 * show_call_out.
	 */
	String alert_str = "";
	int alert_color;
	ImageView vital_img;
	Button btn_alert;
	Button btn_scans;

	String vital_title_str;
	Drawable vital_icon;	// vitals icon
	RadioGroup graph_time_radio_group;
	
	/**
	 * Data of the last tapped graph node, or null until a node is tapped; it is never reset, so it
	 * outlives redraws.
	 */
	GraphViewData current_selected = null;
	RelativeLayout callout_container;
	
	ContentResolver cr;
	/**
	 * Every scan result row, newest first, loaded once in onCreate and handed whole to each new
	 * graph.
	 */
	ArrayList<RawScanResultsContentValuesHolder> scan_results;
	AlertUtils alert_util;
	private ImageButton scanResultBackButton;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		cr = getContentResolver();
		
		// The individual result cell layout is inflated and attached to the container, so the
		// later lookups through m_root_layout find its views.
		m_root_layout = ((FrameLayout) findViewById(R.id.container));
		getLayoutInflater().inflate(R.layout.result_cell_layout_individual, m_root_layout, true);
		
		vital_img = (ImageView) m_root_layout.findViewById(R.id.resultImageCell);
		txt_data_text = (TextView) m_root_layout.findViewById(R.id.vitals_data_text);
		txt_vitals_info = (TextView) m_root_layout.findViewById(R.id.vitals_data_info_text);
		txt_vitals_unit = (TextView) m_root_layout.findViewById(R.id.resultCellUnits);
		txt_vitals_sys_dia = (TextView) m_root_layout.findViewById(R.id.resultCellSysDia);
		btn_alert = (Button) m_root_layout.findViewById(R.id.alertButton);
		btn_scans = (Button) m_root_layout.findViewById(R.id.scans_button);
		txt_result_cell = (TextView) m_root_layout.findViewById(R.id.resultTextCell);
		// These two labels are looked up on the whole activity rather than inside the inflated
		// cell.
		txt_time_label = (TextView) findViewById(R.id.txt_time_label);
		txt_vitals_name = (TextView) findViewById(R.id.resultCellVitalsName);

		// Statistic and date texts stay blank until a node is selected or the first redraw fills
		// the date label.
		txt_vitals_sys_dia.setVisibility(View.INVISIBLE);
		txt_result_cell.setText("");
		txt_time_label.setText("");
		txt_data_text.setText("");
		txt_vitals_info.setText("");
		
		graph_container = ((GraphScrollView) m_root_layout.findViewById(R.id.graph_view_port));
		graph_time_radio_group = ((RadioGroup) m_root_layout.findViewById(R.id.vitals_date_radiogroup));
		// The day button is checked before the listener is attached, so this call does not trigger
		// a redraw; the first graph is drawn at the end of onCreate.
		graph_time_radio_group.check(R.id.single_vitals_day);
		// Alert thresholds come from the account's alert settings, read once per activity
		// instance.
		alert_util = new AlertUtils(AccountUtils.getAlertSettings(this));
		
		graph_time_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each time button sets the span and rebuilds the graph; an id not listed leaves
				// both the span and the graph unchanged.
				switch(checkedId) {
					case R.id.single_vitals_day:
						g_time = GRAPH_VITALS_TIME.DAY;
						redrawGraph();
						break;
					case R.id.single_vitals_week:
						g_time = GRAPH_VITALS_TIME.WEEK;
						redrawGraph();
						break;
					case R.id.single_vitals_month:
						g_time = GRAPH_VITALS_TIME.MONTH;
						redrawGraph();
						break;
					case R.id.single_vitals_year:
						g_time = GRAPH_VITALS_TIME.YEAR;
						redrawGraph();
						break;
				}
			}
		});
		
		btn_scans.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// current_selected is assigned only in onNodeSelected, so this uses the range of
				// the last tapped node, and does nothing before a node is tapped.
				if (current_selected == null)
					return;
				// The scans button opens the history screen limited to the first and last scan
				// dates of the selected node.
				long dateOfFirstScan = (long) current_selected.getDateOfFirstScan();
				long dateOfLastScan = (long) current_selected.getDateOfLastScan();
				
				Intent history_intent = HistoryActivity.getScanHistoryInRangeIntent(VitalsViewActivity.this, dateOfFirstScan, dateOfLastScan);
				
				// NEW_TASK is added and the extra asks the history screen to show its back button.
				history_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				history_intent.putExtra("show_back_button", true);
				startActivity(history_intent);
			}
		});

		// A missing or empty type string leaves g_type null, so the heart rate default below
		// applies.
		String g_type_str = getIntent().getExtras().getString(GRAPH_TYPE_KEY, null);
		if(!TextUtils.isEmpty(g_type_str)) {
			g_type = GRAPH_VITALS_TYPE.getGraphTypeByString(g_type_str);
		}
		
		// default to day and heart rate
		g_type = (g_type != null) ? g_type : GRAPH_VITALS_TYPE.HEART_RATE;
		// g_time has not been set yet at this point, so the first graph always covers a day, which
		// matches the checked day button.
		g_time = (g_time != null) ? g_time : GRAPH_VITALS_TIME.DAY;
		
		// The icon and the action bar title both come from the chosen vital type.
		vital_icon = getResources().getDrawable(g_type.getDrawableResources());
		vital_title_str = g_type.getDisplayString();
		
		if(vital_img != null) {
			vital_img.setImageDrawable(vital_icon);
		}
				
		m_action_bar_title = vital_title_str;

		scan_results = new ArrayList<RawScanResultsContentValuesHolder>();
		
		// Reads all columns of all scan results, ordered by date_created with the newest first.
		Cursor cursor = cr.query(LorsaliaProvider.SCANRESULTS_CONTENT_URI, ScanResultsTable.ALL_COLUMNS, null, null, "date_created DESC");
		// When the query returns no rows, moveToFirst is false and scan_results stays empty; the
		// graph is still built from the empty list.
		if(cursor != null && cursor.moveToFirst()) {
			do {
				scan_results.add(new RawScanResultsContentValuesHolder(cursor));
			} while(cursor.moveToNext());
		}
		
		if(txt_vitals_unit != null) {
			txt_vitals_unit.setText(g_type.getUnitString(getApplicationContext()));
		}

		if(txt_vitals_name != null) {
			// The name label uses fixed upper case text for each of the four vital types.
			switch(g_type) {
				case BLOOD_PRESSURE:
					txt_vitals_name.setText("BLOOD PRESSURE");
					break;
				case HEART_RATE:
					txt_vitals_name.setText("HEART RATE");
					break;
				case TEMPERATURE:
					txt_vitals_name.setText("TEMPERATURE");
					break;
				case SPO2:
					txt_vitals_name.setText("SPO2");
			}
		}

		// The cursor is closed once every row has been copied into holders, and only then is the
		// first graph drawn.
		cursor.close();
		redrawGraph();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The title and back arrow are set again each time the menu is built.
		m_action_bar_title = g_type.getDisplayString();
		createBackNavigationArrow();
		

		// The help type is worked out once here and captured by the info button listener, which
		// sends its val() under the help text extra key.
		HELP_TEXT_TYPE h_type = translateGraphTypeToHelpTextType();
		final OnClickListener infoClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VitalsViewActivity.this, HelpTextActivity.class);
				intent.putExtra("com.lorsalia.help_text", h_type.val());
				startActivity(intent);
			}
		};
		setRightNavigationBarButton(getResources().getDrawable(R.drawable.info), infoClickListener);
		
		// Returning false keeps the options menu from being shown; only the action bar buttons set
		// above remain.
		return false;
	}

	/**
	 * Blood pressure and any type not listed fall back to the BP help text.
	 */
	private HELP_TEXT_TYPE translateGraphTypeToHelpTextType() {
		HELP_TEXT_TYPE h_type = HELP_TEXT_TYPE.BP;
		switch(g_type) {
		case HEART_RATE:
			h_type = HELP_TEXT_TYPE.HR;
			break;
		case TEMPERATURE:
			h_type = HELP_TEXT_TYPE.TEMP;
			break;
		case SPO2:
			h_type = HELP_TEXT_TYPE.SPO2;
			break;
		}
		return h_type;
	}
	
	// button value config
	private void updateAlertButton() {
		// With no selected node the method only hides the button; otherwise it rebuilds the alert
		// text, colors and click target from the selected node's averages.
		if (btn_alert != null) {
			if (current_selected != null) {
				double value1 = 0f;
				double value2 = 0f;

				double value1_for_alert = 0f;
				double value2_for_alert = 0f;

				// NORMAL is used when the vital type matches no case below.
				ALERT_TYPE alert = ALERT_TYPE.NORMAL;

				// The NIH page to open is picked by the switch below, through the nih_to_show
				// extra.
				Intent nih_intent = new Intent(this, NihInfoActivity.class);
				nih_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				switch (g_type) {
					case BLOOD_PRESSURE:
	
						value1 = current_selected.getAvg_bp_sys();
						value2 = current_selected.getAvg_bp_dias();
	
						value1_for_alert = value1;
						value2_for_alert = value2;
						
						ALERT_TYPE alert1 = alert_util.getAlertType(VITALS_TYPE.BLOOD_PRESSURE_SYS, value1);
						ALERT_TYPE alert2 = alert_util.getAlertType(VITALS_TYPE.BLOOD_PRESSURE_DIAS, value2);
	
						// compareTo on an enum follows declaration order, so the later declared of
						// the systolic and diastolic alerts wins, and a tie keeps the diastolic
						// one.
						if (alert1.compareTo(alert2) > 0) {
							alert = alert1;
						} else {
							alert = alert2;
						}
	
						nih_intent.putExtra("nih_to_show", NihInfoActivity.BP_NIH);
					break;
					case HEART_RATE:
						// Heart rate has a single value, so value2 stays 0.
						value1 = current_selected.getAvg_hr();
	
						value1_for_alert = value1;
						value2_for_alert = value2;
						
						alert = alert_util.getAlertType(VITALS_TYPE.HEART_RATE, value1);
	
						nih_intent.putExtra("nih_to_show", NihInfoActivity.HR_NIH);
						break;
					case TEMPERATURE:
						value1 = current_selected.getAvg_temp();
						
						value1_for_alert = value1;

						// Temperature alerts are looked up in Kelvin: the average is read as
						// Celsius under the metric preference and as Fahrenheit otherwise, then
						// converted.
						if (g_type == GRAPH_VITALS_TYPE.TEMPERATURE) {
							if (AccountUtils.getMetrics(getApplicationContext()) == Constant.PREFS_METRIC) {
								value1_for_alert = UnitConversionUtils.convertCelsiusToKelvin(value1);
								
							} else {
								value1_for_alert = UnitConversionUtils.convertFahrenheitToKelvin(value1);
							}
						}
						
						
						alert = alert_util.getAlertType(VITALS_TYPE.TEMPERATURE, value1_for_alert);

						nih_intent.putExtra("nih_to_show", NihInfoActivity.TEMP_NIH);
						break;
					case SPO2:
						value1 = current_selected.getAvg_spo2();
						
						value1_for_alert = value1;
						value2_for_alert = value2;
						
						alert = alert_util.getAlertType(VITALS_TYPE.SPO2, value1);

						nih_intent.putExtra("nih_to_show", NihInfoActivity.SPO2_NIH);
						break;
				}
				
				// This is used to figure out whether the alert range is default to NIH or user defined
				nih_intent.putExtra("is_custom",
						alert.is_custom_range);

				// A final copy of the value for the listener; the listener is replaced on every
				// update, so it always reflects the latest selection.
				final double val1 = value1;
				btn_alert.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A reserved value opens OutOfScopeActivity instead of the NIH page.
						if (!Constant.isReservedValue(val1)) {
							startActivity(nih_intent);
						} else {
							startActivity(new Intent(VitalsViewActivity.this,
									OutOfScopeActivity.class));
						}
					}
				});

				// Blood pressure uses the systolic type to choose its drawable and text color.
				VITALS_TYPE v_type = VITALS_TYPE.BLOOD_PRESSURE_SYS;
				// Setting alert text/color and button background
				switch (g_type) {
				case BLOOD_PRESSURE:
					v_type = VITALS_TYPE.BLOOD_PRESSURE_SYS;
					break;
				case HEART_RATE:
					v_type = VITALS_TYPE.HEART_RATE;
					break;
				case TEMPERATURE:
					v_type = VITALS_TYPE.TEMPERATURE;
					break;
				case SPO2:
					v_type = VITALS_TYPE.SPO2;
					break;
				}

				btn_alert.setText(alert.getAlertMessage());
				// Temperature passes the Kelvin doubles used for the alert lookup; the other types
				// pass raw values cut to int, so an average of 72.8 becomes 72.
				if (v_type == VITALS_TYPE.TEMPERATURE) {
					btn_alert.setBackground(getResources().getDrawable(
							alert.getAlertDrawableID(v_type, value1_for_alert, value2_for_alert)));
					btn_alert.setTextColor(getResources().getColor(
							alert.getAlertTextColor(v_type, value1_for_alert, value2_for_alert)));
				} else {
					btn_alert.setBackground(getResources().getDrawable(
							alert.getAlertDrawableID(v_type, (int) value1, (int) value2)));
					btn_alert.setTextColor(getResources().getColor(
							alert.getAlertTextColor(v_type, (int) value1, (int) value2)));
				}
			}

			// The button is shown only once a node has been selected.
			btn_alert.setVisibility((current_selected == null) ? View.INVISIBLE : View.VISIBLE);
			// Padding is set in raw pixels, not dp.
			btn_alert.setPadding(70, 0, 70, 0);
		}
	}
	
	/**
	 * Builds the range label from the visible window. Year span: "yyyy", or "yyyy - yyyy" across
	 * years. Other spans in the same year: same month and day gives one "MMM dd, yyyy" date; same
	 * month only gives "MMM dd - dd"; different months give "MMM dd - MMM dd, yyyy"; across years
	 * gives full dates on both ends.
	 */
	private void updateDateLabel(Calendar start_time, Calendar end_time) {
		Date firstScanDate;
        Date lastScanDate;
        String firstScanFormat;
        String lastScanFormat;
        Boolean dateHasBeenShown = false;

        firstScanDate = start_time.getTime();
        lastScanDate = end_time.getTime();

        // The year button shows only years; day, week and month show full dates.
        switch (graph_time_radio_group.getCheckedRadioButtonId()) {
            case R.id.single_vitals_year:      // this year
                lastScanFormat = firstScanFormat = "yyyy";
                break;
            default:                                                  // day, week, month
                lastScanFormat = firstScanFormat = "MMM dd, yyyy";
                break;
        }

        // Shared parts are dropped from the first date only when both ends fall in the same year.
        if (start_time.get(Calendar.YEAR) == end_time.get(Calendar.YEAR)) {
            if (graph_time_radio_group.getCheckedRadioButtonId() == R.id.single_vitals_year) {
                String lastDateString = DateFormat.format(lastScanFormat, lastScanDate).toString();
                dateHasBeenShown = true;
                // when the first and last date are the same year not show it again
                txt_time_label.setText(lastDateString);
            } else {
                firstScanFormat = "MMM dd";

                // Only the month and day of month are compared, since the year already matched.
                if (start_time.get(Calendar.MONTH) == end_time.get(Calendar.MONTH)) {

                    // Both ends on the same day collapse to a single upper case date.
                    if (start_time.get(Calendar.DATE) == end_time.get(Calendar.DATE)) {
                        String dateString = DateUtils.formatDate(lastScanDate, lastScanFormat);
                        dateHasBeenShown = true;
                        txt_time_label.setText(dateString.toUpperCase());
                    } else {
                        lastScanFormat = "dd";
                    }
                }
            }
        }

        // Any case not shown above is printed as "first - last", both in upper case.
        if (!dateHasBeenShown) {
            String firstDateString = DateFormat.format(firstScanFormat, firstScanDate).toString().toUpperCase();
            String lastDateString = DateFormat.format(lastScanFormat, lastScanDate).toString().toUpperCase();

            txt_time_label.setText((firstDateString + " - " + lastDateString));
        }
	}

	/**
	 * Rebuilds the graph for the current span and type from the full scan list, replaces the
	 * previous graph, registers callbacks and refreshes the labels; synchronized on the activity.
	 */
	private synchronized void redrawGraph() {
		LorsaliaVitalsGraph new_graph = new LorsaliaVitalsGraph(getApplicationContext(), g_time, g_type, scan_results);
		
		// v_graph is null on the first call from onCreate, so there is nothing to remove.
		if(v_graph != null) {
			graph_container.removeView(v_graph);
		}
		
		graph_container.addView(new_graph);
		v_graph = new_graph;
		
		// The listener is registered with the scroll container as well as the callback.
		v_graph.setOnDataChangeListener(graph_container, new LorsaliaVitalsGraph.OnGraphDataChangeListener() {
			@Override
			public void onScrollEnd(List<LorsaliaVitalsGraph.GraphNodeView> graphViewData, Calendar start_time, Calendar end_time) {
				Log.d(TAG, "GraphView Callback Start time: " + start_time.getTime());
				Log.d(TAG, "GraphView Callback End time: " + end_time.getTime());

				// The visible window is stored on the graph that this callback was created for.
				new_graph.graph_scroll_start_time = start_time;
				new_graph.graph_scroll_end_time = end_time;
				
				updateDateLabel(start_time, end_time);
            	updateAlertButton();
			}

			@Override
			public void onNodeSelected(GraphViewData graphViewData, LorsaliaVitalsGraph.GraphNodeView graphNodeView) {
				// The statistics are filled before current_selected is set, and updateAlertButton
				// must run after it, because it reads that field.
				updateStatisticInfo(graphViewData);
				current_selected = graphViewData;
				updateAlertButton();
			}
		});
		

		graph_container.post(new Runnable(){
			@Override
			public void run(){
				graph_container.fullScroll(View.FOCUS_RIGHT);
			}
		});
		
		// handle case if earlier select
		if (current_selected != null) {
			// The statistics text is rebuilt from the node kept from a previous graph, since a
			// redraw does not clear the selection.
			Log.v(TAG, "Update alert");
			updateStatisticInfo(current_selected);
		}

		// The label and alert button are refreshed from the new graph's window fields without
		// waiting for a scroll callback, so those fields must be non-null here.
		updateDateLabel(new_graph.graph_scroll_start_time, new_graph.graph_scroll_end_time);
		updateAlertButton();
	}

	/**
	 * Adds a full-screen overlay holding a 160dp callout; subtracting 80dp, half its width,
	 * centers the callout on the node's x position.
	 */
	private void show_call_out(final LorsaliaVitalsGraph.GraphNodeView graphNodeView) {
		View callout = View.inflate(this.getApplicationContext(), R.layout.graph_callout_dialog, null);
		TextView alert = (TextView) callout.findViewById(R.id.txt_alert);
		
		alert.setText(alert_str);
		alert.setTextColor(getResources().getColor(alert_color));

		callout_container = new RelativeLayout(getApplicationContext());
		callout_container.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		callout.setLayoutParams(new RelativeLayout.LayoutParams(dpToPx(160), LayoutParams.WRAP_CONTENT));
		RelativeLayout.LayoutParams callout_layout_ref = (RelativeLayout.LayoutParams) callout.getLayoutParams();

		// In landscape the callout sits 10dp from the top; in portrait it is centered vertically;
		// other orientations get neither rule.
		switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				callout_layout_ref.topMargin = dpToPx(10);
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				callout_layout_ref.addRule(RelativeLayout.CENTER_VERTICAL);
				break;
		}
		callout_layout_ref.setMarginStart(graphNodeView.getNodeLocation().x - dpToPx(80));

		callout.setLayoutParams(callout_layout_ref);

		callout_container.addView(callout);

		
		callout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the callout opens the first scan of the node, so the node must hold at
				// least one scan.
				long scan_record = graphNodeView.getData().scans.get(0).getId();
				Intent intent = new Intent(VitalsViewActivity.this, ScanResultActivity.class);
				intent.putExtra("scan_reuslt_id", Long.toString(scan_record));
				startActivity(intent);
			}
		});

		// Tapping anywhere else on the overlay removes it.
		callout_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide_call_out();
			}
		});

		m_root_layout.addView(callout_container);
	}

	/**
	 * Removes the overlay and nulls the field, so a second call does nothing; any exception from
	 * the removal is ignored.
	 */
	private void hide_call_out() {
		try {
			if (callout_container != null) {
				m_root_layout.removeView(callout_container);
				callout_container = null;
			}
		} catch (Exception e) {}
	}

	/**
	 * Fills the statistic label, date text, alert fields and result cell for one node. The label
	 * reads "1 SCAN" for one scan and "N SCAN AVG" otherwise, for example "3 SCAN AVG" or "0 SCAN
	 * AVG".
	 */
	private void updateStatisticInfo(GraphViewData g_data) {
		if(txt_data_text != null) {
			if (g_data.getNumScans(g_type) == 1) {
				txt_data_text.setText(g_data.getNumScans(g_type) + " SCAN");
			} else {
				txt_data_text.setText(g_data.getNumScans(g_type) + " SCAN AVG");
			}
		}
		
		String dateString;
		if(txt_vitals_info != null) {
			if(g_time == GRAPH_VITALS_TIME.DAY) {
				// The date comes from the node's first scan; date_created is parsed as a double
				// and then cut to a long.
				Date result_day = new Date(Double.valueOf(g_data.scans.get(0).getDate_created()).longValue());
				dateString = DateUtils.formatDate(result_day, "h:mm a");
                dateString = dateString.toUpperCase();
				txt_vitals_info.setText(dateString);
			} 
			else if(g_time == GRAPH_VITALS_TIME.WEEK || g_time == GRAPH_VITALS_TIME.MONTH){

				Date result_day = new Date(Double.valueOf(g_data.scans.get(0).getDate_created()).longValue());
				switch (getResources().getConfiguration().orientation) {
					case Configuration.ORIENTATION_PORTRAIT:
						// Portrait uses full weekday and month names and landscape uses short
						// ones; year spans show month and year in the same way below.
						dateString = DateUtils.formatDate(result_day, "EEEE, MMMM dd");
						break;
					default:
						dateString = DateUtils.formatDate(result_day, "EEE, MMM dd");
				}

				txt_vitals_info.setText(dateString.toUpperCase());
			}
			else {
				Date result_day = new Date(Double.valueOf(g_data.scans.get(0).getDate_created()).longValue());
				switch (getResources().getConfiguration().orientation) {
					case Configuration.ORIENTATION_PORTRAIT:
						dateString = DateUtils.formatDate(result_day, "MMMM yyyy");
						break;
					default:
						dateString = DateUtils.formatDate(result_day, "MMM yyyy");
				}

				txt_vitals_info.setText(dateString.toUpperCase());
			}
		}

		// At most one decimal place, for example 98.66 becomes "98.7" and 72.0 becomes "72".
		DecimalFormat df = new DecimalFormat("###.#");

		String avg_hr2;
		String hi_avg_hr; 
		String lo_avg_hr;
		String avg_spo2_2;
		String hi_avg_spo2;
		String lo_avg_spo2;
		String avg_temp2;
		String hi_avg_temp;
		String lo_avg_temp;
		String avg_bp2;
		String hi_avg_bp;
		String hi_bp_sys;
		String hi_bp_dias;
		String lo_bp_sys;
		String lo_bp_dias;
		
		double value1 = 0f;
		double value2 = 0f;
		double value1Limit = 0f;
		double value2Limit = 0f;
		
		// The systolic/diastolic caption shows only for blood pressure.
		txt_vitals_sys_dia.setVisibility((g_type == GRAPH_VITALS_TYPE.BLOOD_PRESSURE) ? View.VISIBLE : View.INVISIBLE);
		switch (g_type) {
			case BLOOD_PRESSURE:
	
				ALERT_TYPE avg_dias_alert = alert_util.getAlertType(VITALS_TYPE.BLOOD_PRESSURE_DIAS, g_data.getAvg_bp_dias());
				ALERT_TYPE avg_sys_alert = alert_util.getAlertType(VITALS_TYPE.BLOOD_PRESSURE_SYS, g_data.getAvg_bp_sys());
	
				ALERT_TYPE hi_dias_alert = alert_util.getAlertType(VITALS_TYPE.BLOOD_PRESSURE_DIAS, g_data.getHi_bp_dias());
				ALERT_TYPE hi_sys_alert = alert_util.getAlertType(VITALS_TYPE.BLOOD_PRESSURE_SYS, g_data.getHi_bp_sys());
	
				ALERT_TYPE lo_dias_alert = alert_util.getAlertType(VITALS_TYPE.BLOOD_PRESSURE_DIAS, g_data.getLo_bp_dias());
				ALERT_TYPE lo_sys_alert = alert_util.getAlertType(VITALS_TYPE.BLOOD_PRESSURE_SYS, g_data.getLo_bp_sys());
	
				ALERT_TYPE generic_alert_avg;
				
				// The alert with the larger absolute val() is used, and a tie goes to the systolic
				// alert.
				if (Math.abs(avg_dias_alert.val()) > Math.abs(avg_sys_alert.val())) {
					generic_alert_avg = avg_dias_alert;
				} else {
					generic_alert_avg = avg_sys_alert;
				}
				
				ALERT_TYPE generic_alert_hi;
				if (Math.abs(hi_dias_alert.val()) > Math.abs(hi_sys_alert.val())) {
					generic_alert_hi = hi_dias_alert;
				} else {
					generic_alert_hi = hi_sys_alert;
				}
				
				ALERT_TYPE generic_alert_low;
				if (Math.abs(lo_dias_alert.val()) > Math.abs(lo_sys_alert.val())) {
					generic_alert_low = lo_dias_alert;
				} else {
					generic_alert_low = lo_sys_alert;
				}
	
				value1 = g_data.getAvg_bp_sys();
				value2 = g_data.getAvg_bp_dias();
	
				value1Limit = g_data.getAvg_bp_sys_limit();
				value2Limit = g_data.getAvg_bp_dias_limit();
	
				hi_bp_sys = Integer.toString((int) value1) + "/";
				hi_bp_dias = Integer.toString((int) value2);
	
				lo_bp_sys = Integer.toString((int) value1) + "/";
				lo_bp_dias = Integer.toString((int) value2);
	
				avg_bp2 = Integer.toString((int) value1) + "/";
				hi_avg_bp = Integer.toString((int) value2);
				
				// val() is shifted by 3 to index the message table, so val() -3 gives index 0 and
				// val() 0 gives index 3.
				alert_str = AlertUtils.BLOOD_PRESSURE_ALERTS[Math.abs(generic_alert_avg.val() + 3)];
				alert_color = generic_alert_avg.getAlertStrokeColor();
				break;
			case HEART_RATE:
				value1 = g_data.getAvg_hr();
				value1Limit = g_data.getAvg_hr_limit();
	
				avg_hr2 = df.format(value1);
				lo_avg_hr = df.format(g_data.getLo_hr());
				hi_avg_hr = df.format(g_data.getHi_hr());
	
				ALERT_TYPE hr_alert_avg = alert_util.getAlertType(VITALS_TYPE.HEART_RATE, g_data.getAvg_hr());
				ALERT_TYPE hr_alert_hi = alert_util.getAlertType(VITALS_TYPE.HEART_RATE, g_data.getHi_hr());
				ALERT_TYPE hr_alert_low = alert_util.getAlertType(VITALS_TYPE.HEART_RATE, g_data.getLo_hr());
				
				alert_str = AlertUtils.HEARTRATE_ALERTS[Math.abs(hr_alert_avg.val() + 3)];
				alert_color = hr_alert_avg.getAlertStrokeColor();
	
				break;
			case TEMPERATURE:
				value1 = g_data.getAvg_temp();
				value1Limit = g_data.getAvg_temp_limit();
	
				avg_temp2 = df.format(value1);
				lo_avg_temp = df.format(g_data.getLo_temp());
				hi_avg_temp = df.format(g_data.getHi_temp());
	
				double avg_for_alert_color = value1;
				double hi_for_alert_color = g_data.getHi_temp();
				double lo_for_alert_color = g_data.getLo_temp();

				// Temperatures are converted to Kelvin and narrowed to float before the alert
				// lookup, with the source unit chosen by the metric preference.
				if (AccountUtils.getMetrics(getApplicationContext()) == Constant.PREFS_METRIC) {
					avg_for_alert_color = (float) UnitConversionUtils.convertCelsiusToKelvin(avg_for_alert_color);
					hi_for_alert_color = (float) UnitConversionUtils.convertCelsiusToKelvin(hi_for_alert_color);
					lo_for_alert_color = (float) UnitConversionUtils.convertCelsiusToKelvin(lo_for_alert_color);
					
				} else {
					avg_for_alert_color = (float) UnitConversionUtils.convertFahrenheitToKelvin(avg_for_alert_color);
					hi_for_alert_color = (float) UnitConversionUtils.convertFahrenheitToKelvin(hi_for_alert_color);
					lo_for_alert_color = (float) UnitConversionUtils.convertFahrenheitToKelvin(lo_for_alert_color);

				}
				ALERT_TYPE temp_alert_avg = alert_util.getAlertType(VITALS_TYPE.TEMPERATURE, avg_for_alert_color);
				ALERT_TYPE temp_alert_hi = alert_util.getAlertType(VITALS_TYPE.TEMPERATURE, hi_for_alert_color);
				ALERT_TYPE temp_alert_low = alert_util.getAlertType(VITALS_TYPE.TEMPERATURE, lo_for_alert_color);
				
				alert_str = AlertUtils.TEMPERATURE_ALERTS[Math.abs(temp_alert_avg.val() + 3)];
				alert_color = temp_alert_avg.getAlertStrokeColor();
				break;
			case SPO2:
				value1 = g_data.getAvg_spo2();
				value1Limit = g_data.getAvg_spo2_limit();
	
				avg_spo2_2 = df.format(value1);
				lo_avg_spo2 = df.format(g_data.getLo_spo2());
				hi_avg_spo2 = df.format(g_data.getHi_spo2());
	
				ALERT_TYPE spo2_alert_avg = alert_util.getAlertType(VITALS_TYPE.SPO2, g_data.getAvg_spo2());
				ALERT_TYPE spo2_alert_hi = alert_util.getAlertType(VITALS_TYPE.SPO2, g_data.getHi_spo2());
				ALERT_TYPE spo2_alert_low = alert_util.getAlertType(VITALS_TYPE.SPO2, g_data.getLo_spo2());
				
				alert_str = AlertUtils.SPO2_ALERTS[Math.abs(spo2_alert_avg.val() + 3)];
				alert_color = spo2_alert_avg.getAlertStrokeColor();
				break;
		}
		
		if (txt_result_cell != null) {

			double value1ForFormatting = value1;
			double value1LimitForFormatting = value1Limit;

			// Temperature value and limit are converted to Kelvin before formatting; the other
			// types pass raw values, and value2 and value2Limit stay 0 except for blood pressure.
			if (g_type == GRAPH_VITALS_TYPE.TEMPERATURE) {
				if (AccountUtils.getMetrics(getApplicationContext()) == Constant.PREFS_METRIC) {
					value1ForFormatting = (float) UnitConversionUtils.convertCelsiusToKelvin(value1ForFormatting);
					value1LimitForFormatting = (float) UnitConversionUtils.convertCelsiusToKelvin(value1LimitForFormatting);
				
				} else {
					value1ForFormatting = (float) UnitConversionUtils.convertFahrenheitToKelvin(value1ForFormatting);
					value1LimitForFormatting = (float) UnitConversionUtils.convertFahrenheitToKelvin(value1LimitForFormatting);
				}
			}
			
			SpannableStringBuilder result = FormatUtils.getVitalStyleString(getApplicationContext(), 
					g_type, 
					value1ForFormatting, 
					value2, 
					value1LimitForFormatting,
					value2Limit, -1);
			
			txt_result_cell.setText(result);
		}
	}

	/**
	 * Styles value plus date: the value at 18dp, the date at 14dp, and both bold. For "72" and "
	 * MON" the spans cover 0-2, 2-6 and 0-6. An empty value gets no spans at all, even when the
	 * date is not empty.
	 */
	private SpannableStringBuilder getStatisticStyleString(String value, String date) {
		SpannableStringBuilder result = new SpannableStringBuilder(value + date);
		
		if(value.length() != 0) {
			result.setSpan(new AbsoluteSizeSpan(dpToPx(18)), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			if(date.length() != 0) {
				result.setSpan(new AbsoluteSizeSpan(dpToPx(14)), value.length(), value.length() + date.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			result.setSpan(new StyleSpan(Typeface.BOLD), 0, value.length() + date.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		return result;
	}

	/**
	 * Scales by the screen's horizontal dpi over the default density of 160, so 80dp at 320 xdpi
	 * gives 160 px.
	 */
	public int dpToPx(int dip) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return Math.round(dip * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * The back button is created once through setLeft_drawable, but its click listener is set
	 * again on every call, and each tap runs onBackPressed.
	 */
	protected void createBackNavigationArrow(){
        if(scanResultBackButton == null){
            scanResultBackButton = setLeft_drawable(R.drawable.nav_back);
        }
        scanResultBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
