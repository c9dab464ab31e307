/*
 * Draws a small right-aligned trend chart of up to eight vital-sign readings inside a layout.
 * Readings arrive through setGraphData or addData, and each call triggers a redraw. onDraw maps
 * each reading's average for the current graph type to pixel coordinates, writes those back into
 * the reading objects, and strokes the line in colors taken from the alert thresholds. Blood
 * pressure draws two lines with a shaded band between them, while the other types draw one line
 * shaded down to the bottom. The reading at list index 0 gets a large ringed marker on the right
 * edge, and missing values drop to the bottom and break the line.
 */
package com.lorsalia.schs.ui.widgets.graph;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorsalia.schs.R;
import com.lorsalia.schs.contentprovider.model.Alert_Settings;
import com.lorsalia.schs.ui.widgets.graph.GraphViewData.GRAPH_VITALS_TYPE;
import com.lorsalia.schs.utils.AccountUtils;
import com.lorsalia.schs.utils.AlertUtils;
import com.lorsalia.schs.utils.AlertUtils.VITALS_TYPE;
import com.lorsalia.schs.utils.Constant;
import com.lorsalia.schs.utils.UnitConversionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LorsaliaGraphOverview extends RelativeLayout {
    int width;
    int height;
    public static final int CIRCLE_STROKE_THICKNESS = 2;
    public static final int VERTICAL_LINE_THICKNESS = 7;
    /**
     * Outer marker radius, 27 px. The inner fill is drawn 2 px smaller so the stroke color shows
     * as a ring.
     */
    public static final int CIRCLE_RADIUS = 25+CIRCLE_STROKE_THICKNESS;
    private String TAG = LorsaliaGraphOverview.class.getSimpleName();
    /**
     * Scale headroom: each range is the vital's ceiling times this factor, so blood pressure and
     * heart rate span 0 to 165 and SpO2 spans 0 to 110, which keeps top values off the upper edge.
     */
    private static double EXTRA_SPACE_AT_TOP = 1.1;
    private static double EXTRA_TEMPERATURE_AT_TOP = 1.01;
    public static double RANGE_BP = 150 * EXTRA_SPACE_AT_TOP;
    public static double RANGE_HR = 150 * EXTRA_SPACE_AT_TOP;
    /**
     * The temperature range is held in Kelvin (313.15 times 1.01) and converted to the user's unit
     * at draw time.
     */
    public static double RANGE_TEMP = 313.15 * EXTRA_TEMPERATURE_AT_TOP;
    public static double RANGE_SPO2 = 100 * EXTRA_SPACE_AT_TOP;
    /**
     * The readings shown. setGraphData stores the caller's list by reference, so a later addData
     * appends to that same list. It must not be null when onDraw runs, because size() is called on
     * it.
     */
    private ArrayList<GraphViewData> datas;
    GRAPH_VITALS_TYPE m_graph_type;
    private Context m_Context;
    private int COLOR_IN_RANGE;
    private int COLOR_OUT_RANGE;
    Alert_Settings alert_settings;
    AlertUtils alertUtils;

    public LorsaliaGraphOverview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // RelativeLayout, like other ViewGroups, skips onDraw by default. Clearing this flag lets
        // the graph paint.
        setWillNotDraw(false);
        m_Context = context;
        // Alert thresholds are loaded at construction and wrapped in alertUtils, which onDraw uses
        // to color the lines and markers.
        alert_settings = AccountUtils.getAlertSettings(m_Context);
        COLOR_IN_RANGE = getResources().getColor(R.color.GREEN);
        COLOR_OUT_RANGE = getResources().getColor(R.color.RED);
        alertUtils = new AlertUtils(alert_settings);
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT));
        datas = new ArrayList<GraphViewData>();
        // graph_type is read as an integer that indexes GRAPH_VITALS_TYPE.values(). When the
        // attribute is absent, getInt returns 0, which selects the first constant.
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{R.attr.graph_type});
        if (ta != null){
            if(ta.length() > 0) {
                m_graph_type = GRAPH_VITALS_TYPE.values()[ta.getInt
                        (0, 0)];
            }
            ta.recycle();
        }

    }

    /**
     * Keeps the passed list itself rather than a copy, then schedules a redraw.
     */
    public void setGraphData(ArrayList<GraphViewData> datas){
        this.datas = datas;
        invalidate();
    }

    public void addData(GraphViewData data){
        datas.add(data);
        invalidate();
    }
    public GRAPH_VITALS_TYPE getGraphType() {
        return m_graph_type;
    }

    public void setGraphType(GRAPH_VITALS_TYPE g_type) {
        m_graph_type = g_type;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the first eight entries are drawn. They are reversed so the entry at index 0 ends
        // up at the far right.
        int SERIES_LENGTH = 8;
        int SERIES_TO_SHOW = Math.min(datas.size(),SERIES_LENGTH);
        if (SERIES_TO_SHOW != 0) {
            List<GraphViewData> dataList = new ArrayList<GraphViewData>(SERIES_LENGTH);
            for (int i = 0; i < SERIES_TO_SHOW; i++) {
                dataList.add(datas.get(i));
            }
            //reverse the list
            Collections.reverse(dataList);

            // 30 px is held back on the right and bottom, enough for the 27 px marker centered on
            // the right edge.
            int paint_width = getWidth() - 30;
            int paint_height = getHeight() - 30;
            int[] bp_sys_drawableColor = new int[SERIES_TO_SHOW];
            int[] bp_dia_drawableColor = new int[SERIES_TO_SHOW];
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            Path bp_sys_path = new Path();
            Path bp_dia_path = new Path();
            Path bp_sys_dia_path = new Path();
            Path bp_sys_dia_fill_path = new Path();

            Boolean showLinesBetweenVitals = false;
            VITALS_TYPE vital_type = VITALS_TYPE.BLOOD_PRESSURE_SYS;
            VITALS_TYPE vital_type_2 = VITALS_TYPE.BLOOD_PRESSURE_DIAS;

            double RANGE = 0.0d;
            float y = 0.0f;
            float previous_y = 0.0f;
            float previous2_y = 0.0f;
            float ypos = 0.0f;
            float y2 = 0.0f;
            float y2pos = 0.0f;
            float xpos = 0.0f;
            float[] POS = new float[SERIES_TO_SHOW];

            float y_pos_last = 0.0f;
            float y2_pos_last = 0.0f;
            float x_pos_last = 0.0f;
            boolean previous_nan = false;
            boolean inconsistent_colours = false;
            float xpos_previous = 0.0f ;
            float ypos_previous = 0.0f;


            //make an array of x fractions ending at 1.0 (the graph is right aligned)
            for (int i = 0; i < SERIES_TO_SHOW; i++) {
                // These fractions right-align the points. With three readings: (8-3+0+1)/8 = 0.75,
                // then 0.875, then 1.0. The same array serves as the gradient stops later, so it
                // must rise and end at 1.0.
                POS[i] = new Float(SERIES_LENGTH - SERIES_TO_SHOW + i + 1) / SERIES_LENGTH;
            }
            Resources r = getResources();
            //Draw the Vertical Line
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(VERTICAL_LINE_THICKNESS);
            p.setColor(r.getColor(R.color.WHITE));
            // White vertical line at the right edge, where the last point sits.
            canvas.drawLine(paint_width, 0, paint_width, paint_height, p);

            p.setColor(r.getColor(R.color.GREEN));
            for (int i = 0; i < SERIES_TO_SHOW; i++) {
                GraphViewData data = dataList.get(i);

                // m_graph_type must be set, from XML or setGraphType, before drawing. This switch
                // picks RANGE, the alert types and y. Only blood pressure sets y2; for the other
                // types y2 stays 0 and its positions go unused.
                switch (m_graph_type) {
                    case BLOOD_PRESSURE:
                        showLinesBetweenVitals = true;
                        RANGE = RANGE_BP;
                        vital_type = VITALS_TYPE.BLOOD_PRESSURE_SYS;
                        vital_type_2 = VITALS_TYPE.BLOOD_PRESSURE_DIAS;
                        y = (float) data.getAvg_bp_sys();
                        y2 = (float) data.getAvg_bp_dias();
                        break;
                    case TEMPERATURE:
                        RANGE = RANGE_TEMP;
                        if (AccountUtils.getMetrics(getContext()) == Constant.PREFS_METRIC) {
                            // The Kelvin ceiling is converted to the display unit and truncated to
                            // an int, so y, which is read in that unit, scales against a matching
                            // range.
                            RANGE = (int) UnitConversionUtils.toCelsiusFromKelvin(RANGE);
                        }else{
                            RANGE = (int) UnitConversionUtils.toFahrenheitFromKelvin(RANGE);
                        }
                        vital_type = VITALS_TYPE.TEMPERATURE;
                        y = (float) data.getAvg_temp();
                        break;
                    case SPO2:
                        RANGE = RANGE_SPO2;
                        vital_type = VITALS_TYPE.SPO2;
                        y = (float) data.getAvg_spo2();
                        break;
                    case HEART_RATE:
                        RANGE = RANGE_HR;
                        vital_type = VITALS_TYPE.HEART_RATE;
                        y = (float) data.getAvg_hr();
                        break;
                    default:
                        break;
                }

                // The assignment records on the reading whether it is missing, and the circle pass
                // below reads that flag. Scaling example: blood pressure with paint_height 300 and
                // y 120 gives 300 - 120*300/165 ≈ 81.8.
                if (data.isNaN = Constant.isNaN(y)) ypos = paint_height - ((0 * paint_height) / (float) RANGE);
                else ypos = paint_height - ((y * paint_height) / (float) RANGE);

                //Note the NaN value is always set to zero, i.e. the bottom of the graph

                if (Constant.isNaN(y2)) y2pos = paint_height - ((0 * paint_height) / (float) RANGE);
                else y2pos = paint_height - ((y2 * paint_height) / (float) RANGE);

                // Example: paint_width 500 and POS 0.875 give x 437.5.
                xpos = POS[i] * paint_width;

                //set x and y positions in the data object
                data.x_pos = xpos;
                // Written back so the circle pass can place dots without recomputing coordinates.
                data.y_pos = ypos;

                if(i == SERIES_TO_SHOW -1){
                    x_pos_last = xpos;
                    y_pos_last = ypos;
                    y2_pos_last = y2pos;
                }

                //Always use the y point of the up line - usually the systolic
                float alertValue = y;
                // Alert thresholds are looked up with alertValue, not with the displayed temperature.
                if(m_graph_type == GRAPH_VITALS_TYPE.TEMPERATURE){
                    if (AccountUtils.getMetrics(getContext()) == Constant.PREFS_METRIC) {
                        //always use Kelvin scale to determine alert type
                        alertValue = (float) UnitConversionUtils.convertCelsiusToKelvin(y);
                    }else{
                        alertValue = (float) UnitConversionUtils.convertFahrenheitToKelvin(y);
                    }
                }
                // One color per point, aligned with POS, so the gradient changes color at each
                // point according to its alert level.
                bp_sys_drawableColor[i] = r.getColor(alertUtils.getAlertType(vital_type, alertValue).getLineColor());
                data.up_color = bp_sys_drawableColor[i];

                if (showLinesBetweenVitals)
                    bp_dia_drawableColor[i] = r.getColor(alertUtils.getAlertType(vital_type_2, y2).getLineColor());

                //If it is the first point
                if (i == 0) {
                    // The first point only starts the subpaths. Segments begin at the second
                    // point.
                    bp_sys_path.moveTo(xpos, ypos);
                    if (showLinesBetweenVitals) {
                        bp_dia_path.moveTo(xpos, y2pos);
                        //The area between sys and dias lines is filled vertically
                        bp_sys_dia_path.moveTo(xpos, ypos);
                    }
                }
                else {
                    // A segment that touches a missing point is skipped by moving the pen, which
                    // leaves a gap. inconsistent_colours records that gaps exist so isolated
                    // points are checked later.
                    if (Constant.isNaN(y) || Constant.isNaN(previous_y))
                        //If this point or last one was undefined, move to next point
                    {
                        bp_sys_path.moveTo(xpos, ypos);
                        inconsistent_colours = true;
                    }
                    else
                        bp_sys_path.lineTo(xpos, ypos);

                    // The first else belongs to the inner NaN check and the last else belongs to
                    // showLinesBetweenVitals, so single-line graphs build their per-segment fill
                    // in that last branch.
                    if (showLinesBetweenVitals)
                        if (Constant.isNaN(y2) || Constant.isNaN(previous2_y)) {
                            bp_dia_path.moveTo(xpos, y2pos);
                            bp_sys_dia_path.moveTo(xpos, ypos);
                            inconsistent_colours = true;
                        }
                        else {
                            bp_dia_path.lineTo(xpos, y2pos);
                            bp_sys_dia_path.lineTo(xpos, ypos);
                        }
                    else {
                        //if this point is nan there is nothing to fill
                        if (!data.isNaN)
                        {
                            Path fillPath = new Path();

                            //We start at this x if the previous point was NaN,
                            //otherwise at the previous x
                            if (previous_nan) fillPath.moveTo(xpos,ypos_previous);
                            else fillPath.moveTo(xpos_previous,ypos_previous);
                            fillPath.lineTo(xpos,ypos);
                            fillPath.lineTo(xpos,paint_height);
                            fillPath.lineTo(xpos_previous,paint_height);
                            fillPath.close();
                            bp_sys_dia_fill_path.addPath(fillPath);
                        }
                    }
                }

                if (showLinesBetweenVitals) {
                    previous2_y = y2;
                }
                else {
                    // previous_nan is tracked only for single-line graphs, because only their fill
                    // uses it.
                    previous_nan = data.isNaN;
                }
                previous_y = y;
                ypos_previous = ypos;
                xpos_previous = xpos ;
            }
            if (showLinesBetweenVitals) {
                // After tracing the systolic line left to right, walking back along the diastolic
                // points from right to left turns the path into a closed band between the two
                // lines.
                for (int i = SERIES_TO_SHOW - 1; i >= 0; i--) {
                    float dias = (float) dataList.get(i).getAvg_bp_dias();
                    y2pos = paint_height - ((dias * paint_height) / (float) RANGE);
                    xpos = POS[i] * paint_width;
                    bp_sys_dia_path.lineTo(xpos, y2pos);
                }
                bp_sys_dia_path.close();
            }

            // LinearGradient needs at least two colors, so a single reading falls back to a solid
            // color.
            if (bp_sys_drawableColor.length > 1) {
                // Horizontal gradient whose stops are the points' x fractions of paint_width.
                p.setShader(new LinearGradient(0, 0, paint_width, 0, bp_sys_drawableColor, POS, Shader.TileMode.REPEAT));

            } else {
                p.setColor(bp_sys_drawableColor[0]);
            }
            canvas.drawPath(bp_sys_path, p);


            if (showLinesBetweenVitals) {
                if (bp_dia_drawableColor.length > 1) {
                    p.setShader(new LinearGradient(0, 0, paint_width, 0, bp_dia_drawableColor, POS, Shader.TileMode.REPEAT));

                } else {
                    p.setColor(bp_dia_drawableColor[0]);
                }
                canvas.drawPath(bp_dia_path, p);
            }

            p.setStyle(Paint.Style.FILL);
            // The fill fades vertically from the transparent color at the bottom to
            // transparent_dark at the top.
            p.setShader(new LinearGradient(0, paint_height, 0, 0,
                    r.getColor(R.color.transparent), r.getColor(R.color.transparent_dark),
                    Shader.TileMode.CLAMP));
            // A single-line graph needs at least one segment to have any fill, so a lone reading
            // draws none.
            if (showLinesBetweenVitals)
                canvas.drawPath(bp_sys_dia_path, p);
            else if(SERIES_TO_SHOW>1)
                canvas.drawPath(bp_sys_dia_fill_path, p);

            //Display Circles for single isolated points.

            Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
            p1.setStyle(Paint.Style.FILL);

            // A point between two gaps has no line segment and would be invisible, so it gets a 15
            // px dot in its alert color. Only single-line graphs with gaps are checked.
            if (inconsistent_colours && !showLinesBetweenVitals) {
                // for each inconsistent colored point check whether it needs a circle pointer
                GraphViewData data = dataList.get(0);
                // The leftmost point needs a dot when the point after it is missing.
                if (!data.isNaN && SERIES_TO_SHOW >= 2){
                    if (dataList.get(1).isNaN) {
                        p1.setColor(data.up_color);
                        canvas.drawCircle(data.x_pos, data.y_pos, 15.0f, p1);
                    }
                }

                //for all other points check whether a circle is required
                for (int i = 1; i < SERIES_TO_SHOW; i++) {
                    GraphViewData data1 = dataList.get(i - 1);
                    GraphViewData data2 = dataList.get(i);
                    GraphViewData data3 = null;
                    // The rightmost point has no following reading and so gets no dot here. The
                    // large marker drawn below covers it.
                    if(i+1 < SERIES_TO_SHOW)
                        data3 = dataList.get(i+1);
                    if (data1.isNaN & !data2.isNaN) {
                        boolean need_circle = false;
                        if (data3 != null) {
                            //if the next point is nan too we need a circle
                            if (data3.isNaN) {
                                need_circle = true;
                            }
                        }
                        if (need_circle) {
                            p1.setColor(data2.up_color);
                            canvas.drawCircle(data2.x_pos, data2.y_pos, 15.0f, p1);
                        }
                    }
                }
            }

            // After the loop, y and y2 hold the rightmost reading, so the marker's alert lookup
            // uses that reading, converted to Kelvin again for temperature.
            float alertValue = y;
            if(m_graph_type == GRAPH_VITALS_TYPE.TEMPERATURE){
                if (AccountUtils.getMetrics(getContext()) == Constant.PREFS_METRIC) {
                    alertValue = (float) UnitConversionUtils.convertCelsiusToKelvin(y);
                }else{
                    alertValue = (float) UnitConversionUtils.convertFahrenheitToKelvin(y);
                }
            }


            if (!Constant.isNaN(y)) {
                int temp_bp_sys_circle_color = alertUtils.getAlertType(vital_type,alertValue).getAlertColor();
                int temp_bp_sys_circlestroke_color = alertUtils.getAlertType(vital_type,alertValue).getAlertStrokeColor();
                p1.setColor(r.getColor(temp_bp_sys_circlestroke_color));
                // An outer circle in the stroke color, then an inner circle 2 px smaller in the
                // fill color, produce a ringed marker.
                canvas.drawCircle(x_pos_last, y_pos_last, CIRCLE_RADIUS, p1);

                p1.setColor(r.getColor(temp_bp_sys_circle_color));
                canvas.drawCircle(x_pos_last, y_pos_last, CIRCLE_RADIUS-CIRCLE_STROKE_THICKNESS, p1);
            }
            else{
                // A missing reading gets only a grey outline at the baseline, where its NaN
                // position was placed.
                p1.setStyle(Paint.Style.STROKE);
                p1.setColor(r.getColor(R.color.LIGHT_GREY));
                canvas.drawCircle(x_pos_last, y_pos_last, CIRCLE_RADIUS-CIRCLE_STROKE_THICKNESS, p1);

            }

            if (showLinesBetweenVitals && !Constant.isNaN(y2)){

                int temp_bp_dia_circle_color = alertUtils.getAlertType(vital_type_2,y2).getAlertColor();
                int temp_bp_dia_circlestroke_color = alertUtils.getAlertType(vital_type_2,y2).getAlertStrokeColor();
                // Style is reset to FILL because the NaN branch above may have switched p1 to
                // STROKE.
                p1.setStyle(Paint.Style.FILL);
                p1.setColor(r.getColor(temp_bp_dia_circlestroke_color));
                canvas.drawCircle(x_pos_last, y2_pos_last, CIRCLE_RADIUS, p1);

                p1.setColor(r.getColor(temp_bp_dia_circle_color));
                canvas.drawCircle(x_pos_last, y2_pos_last, CIRCLE_RADIUS-CIRCLE_STROKE_THICKNESS, p1);
            }
        }

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int x = (int)event.getX();
        int y = (int)event.getY();
        boolean result = false;

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "Click at x= " + x + " y= " + y);
                // Returning false on ACTION_DOWN declines the gesture, so its later events are not
                // delivered to this view. Every other action goes to the default handling.
                result = false;
                break;

            default:
                result = super.onTouchEvent(event);
        }

        return result;
    }



}
