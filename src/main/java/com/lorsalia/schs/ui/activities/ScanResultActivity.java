/*
 * Shows one stored scan result and lets the user tag it, annotate it, delete it or share it as an
 * image. onCreate loads a row from the scan-results content provider, by the id passed in the
 * intent or else the newest row, and wraps it in the interpreter `si`. Every later method reads
 * from `si`: populateVitalView fills up to four vital slots in the order of the account's pyramid
 * settings, and initScanTag fills the tag controls. onPause copies the consume, activity, mood and
 * note state back into `si` and updates the row. The share action builds an off-screen copy of the
 * layout and draws it into the static `ShareActivity.bitmap` before starting ShareActivity.
 */
package com.lorsalia.schs.ui.activities;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.KeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorsalia.schs.R;
import com.lorsalia.schs.contentprovider.LorsaliaProvider;
import com.lorsalia.schs.contentprovider.adaptors.ScanResultsValueInterpreter;
import com.lorsalia.schs.contentprovider.database.tables.ScanResultsTable;
import com.lorsalia.schs.contentprovider.model.RawScanResultsContentValuesHolder;
import com.lorsalia.schs.ui.widgets.graph.GraphViewData;
import com.lorsalia.schs.utils.AccountUtils;
import com.lorsalia.schs.utils.AlertUtils;
import com.lorsalia.schs.utils.FormatUtils;

import java.util.ArrayList;
import java.util.Date;

public class ScanResultActivity extends NavigationDrawerBaseActivity {

    private static final String TAG = ScanResultActivity.class.getSimpleName();
    /**
     * Intent extra key for the scan row id, passed as a string; senders must use this constant
     * because its text is what getString matches.
     */
    public static final String SCAN_RESULT_ID = "scan_reuslt_id";
    /**
     * Intent extra key for an int section; an absent key reads as 0, which equals SECTION_VITALS.
     */
    public static final String SCAN_RESULT_SECTION = "scan_result_section";

    /**
     * showSection has no case for SECTION_VITALS, so this value leaves the scroll view at its top.
     */
    public static final int SECTION_VITALS = 0;
    public static final int SECTION_NOTES = 1;
    public static final int SECTION_TAGS = 2;
    /**
     * Boolean extra; when true the action bar puts Delete on the left and routes Done to
     * TrendsActivity, otherwise Delete is on the right and Done routes to HistoryActivity.
     */
    public static final String DID_FINISH_SCAN = "did finish scan";
    // displaying these vitals
    private RelativeLayout[] layouts = {null, null, null, null};
    ContentResolver cr;


    // scan tag
    private boolean is_scan_tag_shown = false;
    private boolean did_finish_scan = false;
    /**
     * Null or empty means no id lookup is tried and the newest scan row is shown.
     */
    String scan_id = null;
    /**
     * Built once in onCreate from the first cursor row; all vital getters, tag setters and
     * saveScanResult go through it.
     */
    ScanResultsValueInterpreter si;


    // note ui
    private EditText addANoteEdit;
    /**
     * Captured before the stored note is loaded and set back on the edit text after the text is
     * placed.
     */
    private KeyListener noteKeyListener;
    private ScrollView scan_result_scroll_view;

    /**
     * Activity and mood flags map to one radio group each, so on load only the first true flag is
     * shown checked.
     */
    boolean[] activity_val = new boolean[3];
    boolean[] mood_val = new boolean[3];
    private AlertDialog dialog;

    /**
     * Set from the intent extra and applied once by showSection at the end of onCreate.
     */
    private int what_section = SECTION_VITALS;

    /**
     * Consume flags are independent: any number may be true, and oneRadioButtonClicked toggles
     * them in place.
     */
    boolean[] consume_val = new boolean[3];
    RadioButton rb_consume_1, rb_consume_2, rb_consume_3;
    RadioGroup rg_activiy;
    RadioGroup rg_mood;
    TextView txt_scan_day;
    TextView txt_scan_time;
    /**
     * Built from the account's alert settings; classifies each vital value into an ALERT_TYPE for
     * icons and range text.
     */
    AlertUtils alert_util;
    /**
     * Hidden or revealed by the pull-down gesture on the scroll view and by scrolling back up;
     * tapping it shares the result.
     */
    View shareTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Also used in the shared bitmap, whose action bar reads "LORSALIA " followed by this
        // title.
        m_action_bar_title = "RESULTS";
        cr = getContentResolver();
        Cursor c = null;


        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            scan_id = extra.getString(SCAN_RESULT_ID);
            // getInt returns 0 when the key is missing, so the vitals section is the default.
            what_section = extra.getInt(SCAN_RESULT_SECTION);
            did_finish_scan = extra.getBoolean(DID_FINISH_SCAN);
        }
        // let's find a scan result
        if (!TextUtils.isEmpty(scan_id)) {
            // Looks up the single row whose _id matches the passed id.
            c = cr.query(LorsaliaProvider.SCANRESULTS_CONTENT_URI, ScanResultsTable.ALL_COLUMNS, "_id=?", new String[]{scan_id}, "date_created DESC");
        }

        // Falls back when the id was empty, matched nothing, or the query returned null; the empty
        // cursor is closed before the variable is reused.
        if (c == null || c.getCount() == 0) {
            if (c != null) c.close();
            // the above look up fails, let's just fetch the latest from db
            c = cr.query(LorsaliaProvider.SCANRESULTS_CONTENT_URI, ScanResultsTable.ALL_COLUMNS, null, null, "date_created DESC");
        }

        // In the fallback query, date_created DESC makes the first row the most recent scan.
        if (c != null && c.moveToFirst()) {
            RawScanResultsContentValuesHolder rawScanResult = new RawScanResultsContentValuesHolder(c);
            si = new ScanResultsValueInterpreter(rawScanResult);
            // The cursor is closed as soon as the interpreter has been built from its current row.
            c.close();
        } else {
            if (c != null) c.close();
            // With no rows at all, the activity hands over to the scan screen and returns before
            // setContentView, so no view or field below is touched.
            Log.e(TAG, "There are no scan record. Transition to scan activity");
            AccountUtils.startScanScreen(ScanResultActivity.this, null);
            finish();
            return;
        }

        // Must exist before populateVitalView, which calls getAlertType on it for every slot.
        alert_util = new AlertUtils(AccountUtils.getAlertSettings(this));
        setContentView(R.layout.scan_result_activity);

        Date scanDate = new Date();
        // The stored creation time is wrapped in a Double and truncated to a long, which
        // Date.setTime reads as epoch milliseconds.
        scanDate.setTime(new Double(si.getRawScanResult().getDate_created()).longValue());
        txt_scan_day = (TextView) findViewById(R.id.txt_scan_day);
        txt_scan_time = (TextView) findViewById(R.id.txt_scan_time);

        txt_scan_day.setText(android.text.format.DateFormat.format("MMMM dd, yyyy", scanDate).toString());
        // The time is formatted on a 12-hour clock with a day-period marker.
        txt_scan_time.setText(android.text.format.DateFormat.format("h:mm AA", scanDate));

        scan_result_scroll_view = (ScrollView) findViewById(R.id.sv_scan_result);
        layouts[0] = (RelativeLayout) findViewById(R.id.layout_vital_1);
        layouts[1] = (RelativeLayout) findViewById(R.id.layout_vital_2);
        layouts[2] = (RelativeLayout) findViewById(R.id.layout_vital_3);
        layouts[3] = (RelativeLayout) findViewById(R.id.layout_vital_4);
        // Ordered vital names that decide which vital goes into which slot; final because the
        // share click listener reads it later.
        final ArrayList<String> items = AccountUtils.getPyramidSettings(getApplicationContext());
        // populate scan tag ui
        rb_consume_1 = (RadioButton) findViewById(R.id.rb_consume_1);
        rb_consume_2 = (RadioButton) findViewById(R.id.rb_consume_2);
        rb_consume_3 = (RadioButton) findViewById(R.id.rb_consume_3);
        rg_activiy = (RadioGroup) findViewById(R.id.rg_activity);
        rg_mood = (RadioGroup) findViewById(R.id.rg_mood);

        // Replaces the empty default arrays with the interpreter's stored tag flags; initScanTag
        // and onPause read these arrays.
        consume_val = si.getConsume();
        activity_val = si.getActivity();
        mood_val = si.getMood();

        addANoteEdit = (EditText) findViewById(R.id.activityAddANoteEditText);
        noteKeyListener = addANoteEdit.getKeyListener();
        // A null or empty note leaves the edit text at its layout default.
        if (si.getNote() != null && !si.getNote().equals("")) {
            addANoteEdit.setText(si.getNote());
            addANoteEdit.setKeyListener(noteKeyListener);
        }


        // A null list leaves every slot unfilled, and a name matching none of the four leaves its
        // slot as inflated.
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                String vital = items.get(i);
                if (vital.equals("BLOOD PRESSURE")) {
                    // BLOOD_PRESSURE_DIAS selects the combined systolic/diastolic card in
                    // populateVitalView.
                    populateVitalView(layouts[i], AlertUtils.VITALS_TYPE.BLOOD_PRESSURE_DIAS);
                } else if (vital.equals("HEART RATE")) {
                    populateVitalView(layouts[i], AlertUtils.VITALS_TYPE.HEART_RATE);
                } else if (vital.equals("SPO2")) {
                    populateVitalView(layouts[i], AlertUtils.VITALS_TYPE.SPO2);
                } else if (vital.equals("TEMPERATURE")) {
                    populateVitalView(layouts[i], AlertUtils.VITALS_TYPE.TEMPERATURE);
                }
            }
        }
        Button btn = (Button) findViewById(R.id.btn_scan_tag);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle_scan_tag_view();
            }
        });

        // figure out, what section user has selected
        showSection(what_section);

        // scan tag

        initScanTag();
        // delete warning dialog
        init_delete_dialog();

        shareTextView = findViewById(R.id.share_txt);
        shareTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The screen width in pixels is the exact width for both the off-screen layout and
                // the bitmap.
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int width = displayMetrics.widthPixels;
                int specMode = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);

                LayoutInflater inflater = LayoutInflater.from(ScanResultActivity.this);
                View v_scan_result ;

                // A second copy is inflated with no parent, so the views on screen are not moved
                // or changed by the capture.
                v_scan_result = inflater.inflate(R.layout.scan_result_activity, null);


                LinearLayout main_layout = (LinearLayout)v_scan_result.findViewById(R.id.main_layout);
                // hide action bar
                main_layout.removeViewAt(0);
                // remove title
                main_layout.removeViewAt(0);
                // share txt
                main_layout.removeViewAt(main_layout.getChildCount() - 1);
                ((TextView)main_layout.findViewById(R.id.txt_scan_day)).setText(txt_scan_day.getText());
                ((TextView)main_layout.findViewById(R.id.txt_scan_time)).setText(txt_scan_time.getText());

                // Unlike onCreate, any name other than the three checked below falls through to
                // the blood pressure card.
                View vitalSlot;
                String package_name = getPackageName();
                for (int i = 0; i < items.size(); i++) {
                    AlertUtils.VITALS_TYPE type;
                    String vital = items.get(i);
                    type = AlertUtils.VITALS_TYPE.BLOOD_PRESSURE_DIAS;
                    if (vital.equals("HEART RATE")) {
                        type = AlertUtils.VITALS_TYPE.HEART_RATE;
                    } else if (vital.equals("SPO2")) {
                        type = AlertUtils.VITALS_TYPE.SPO2;
                    } else if (vital.equals("TEMPERATURE")) {
                        type = AlertUtils.VITALS_TYPE.TEMPERATURE;
                    }
                    // Slots are found by resource name in the copy, e.g. i = 2 gives
                    // "layout_vital_3".
                    int id = getResources().getIdentifier("layout_vital_" + (i+1), "id" , package_name);
                    vitalSlot = main_layout.findViewById(id);
                    populateVitalView(vitalSlot, type);
                }


                // Do a layout
                int specModeHeight = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                // Exact width with unspecified height lets the copy take its full content height
                // instead of being clipped to the screen, and layout then places it at that size.
                main_layout.measure(specModeHeight, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                main_layout.layout(0,0,width,main_layout.getMeasuredHeight());

                int height = main_layout.getMeasuredHeight();
                // The height of the live action bar is reused so the freshly inflated bar drawn
                // into the image matches it.
                int actionBarHeight = actionBarView.getMeasuredHeight();
                LayoutInflater inf = LayoutInflater.from(ScanResultActivity.this);
                View action_bar_view = null;
                action_bar_view = inf.inflate(R.layout.lorsalia_action_bar, null);

                TextView action_bar_title = (TextView) action_bar_view.findViewById(R.id.txt_nav_title);
                action_bar_title.setText("LORSALIA " + m_action_bar_title);


                // Bitmap height is content plus bar, e.g. 3000 + 150 = 3150 pixels at screen
                // width; RGB_565 uses two bytes per pixel and has no alpha.
                ShareActivity.bitmap = Bitmap.createBitmap(width, height + actionBarHeight, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(ShareActivity.bitmap);

                action_bar_view.measure(specMode, View.MeasureSpec.makeMeasureSpec(actionBarHeight, View.MeasureSpec.EXACTLY));
                action_bar_view.layout(0, 0, width, actionBarHeight);
                action_bar_view.draw(canvas);
                // Shifts the canvas origin down by the bar height so the content is drawn directly
                // below the bar rather than over it.
                canvas.translate(0f, actionBarHeight);
                main_layout.draw(canvas);


                // ShareActivity is started only after its static bitmap has been fully drawn.
                Intent i = new Intent(ScanResultActivity.this, ShareActivity.class);
                startActivity(i);
            }
        });

        // A pull-down gesture while the list is at the top reveals the share text.
        scan_result_scroll_view.setOnTouchListener(new View.OnTouchListener() {
            // Threshold in touch pixels along the vertical axis.
            final int MIN_DISTANCE = 100;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_UP:
                        // Clearing the start point on release makes the next gesture record a
                        // fresh one.
                        downY = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float currentY = event.getY();
                        // The start point is taken from the first MOVE event rather than from
                        // DOWN; 0 marks it as not yet set.
                        if (downY == 0) {
                            downY = currentY;
                        }
                        // A negative delta means the finger moved down, e.g. start 200 and now 350
                        // gives -150, which passes the 100 threshold.
                        float deltaY = downY - currentY;
                        if (Math.abs(deltaY) > MIN_DISTANCE) {
                            if (deltaY < 0) {
                                if (scan_result_scroll_view.getScrollY() == 0) {
                                    if (shareTextView.getVisibility() == View.GONE) {
                                        ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
                                        // Integer arithmetic gives 250 / 10 * 6 = 150 ms for the
                                        // vertical grow-in from zero to full height.
                                        anim.setDuration(250 / 10 * 6);
                                        shareTextView.startAnimation(anim);
                                        shareTextView.setVisibility(View.VISIBLE);
                                    }
                                }
                                break;

                            }
                        }
                }
                // Returning false leaves the event to the scroll view, so normal scrolling
                // continues during the gesture.
                return false;
            }
        });
    }

    /**
     * Shared between the touch listener and sendScroll, which resets it when the share text is
     * hidden again.
     */
    float downY;

    /**
     * Sets each consume button directly from its flag; each radio group is cleared first so it
     * stays unchecked when all three of its flags are false.
     */
    private void initScanTag() {
        rb_consume_1.setChecked(consume_val[0]);
        rb_consume_2.setChecked(consume_val[1]);
        rb_consume_3.setChecked(consume_val[2]);

        rg_activiy.clearCheck();
        if (activity_val[0]) {
            rg_activiy.check(R.id.rb_activity1);
        } else if (activity_val[1]) {
            rg_activiy.check(R.id.rb_activity2);
        } else if (activity_val[2]) {
            rg_activiy.check(R.id.rb_activity3);
        }

        rg_mood.clearCheck();
        if (mood_val[0]) {
            rg_mood.check(R.id.rb_mood1);
        } else if (mood_val[1]) {
            rg_mood.check(R.id.rb_mood2);
        } else if (mood_val[2]) {
            rg_mood.check(R.id.rb_mood3);
        }
    }

    /**
     * Flips the flag and scrolls to the bottom when showing the tag section, or to the top when
     * hiding it.
     */
    private synchronized void toggle_scan_tag_view() {
        if (is_scan_tag_shown) {
            is_scan_tag_shown = false;
            sendScroll(View.FOCUS_UP);
        } else {
            is_scan_tag_shown = true;
            sendScroll(View.FOCUS_DOWN);
        }
    }

    /**
     * Only TAGS and NOTES act; NOTES also focuses the note field and requests the soft keyboard
     * after scrolling down.
     */
    private synchronized void showSection(int section) {
        switch (section) {
            case SECTION_TAGS:
                is_scan_tag_shown = true;
                sendScroll(View.FOCUS_DOWN);
                break;
            case SECTION_NOTES:
                is_scan_tag_shown = true;
                sendScroll(View.FOCUS_DOWN);
                addANoteEdit.requestFocus();
                showKeyboard(addANoteEdit);
                break;
        }
    }

    protected void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline.
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Posting with a 50 ms delay runs the scroll later on the UI thread instead of inside the
     * caller.
     */
    private void sendScroll(final int focus) {
        scan_result_scroll_view.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Scrolling back up hides the share text and clears downY, so a later pull-down
                // can reveal it again.
                if (focus == View.FOCUS_UP && shareTextView.getVisibility() == View.VISIBLE) {
                    downY = 0;
                    shareTextView.setVisibility(View.GONE);
                }
                scan_result_scroll_view.fullScroll(focus);
            }
        }, 50);
    }

    /**
     * Reads the value and limit for the given vital from the interpreter, classifies it, and fills
     * the slot's title, unit, formatted value, range text and icon. A click opens NihInfoActivity
     * with the matching topic, or OutOfScopeActivity when the values are out of scope.
     */
    private void populateVitalView(View container, final AlertUtils.VITALS_TYPE v_type) {
        TextView title;
        TextView sub_title;
        ImageView alert_icons;
        TextView vitals_info;
        TextView vitals_unit;
        TextView vitals_desc;

        title = (TextView) container.findViewById(R.id.txt_title);
        sub_title = (TextView) container.findViewById(R.id.txt_vitals_alert_status);
        alert_icons = (ImageView) container.findViewById(R.id.img_alert_icon);
        vitals_info = (TextView) container.findViewById(R.id.txt_vitals_info);
        vitals_unit = (TextView) container.findViewById(R.id.txt_vitals_unit);
        vitals_desc = (TextView) container.findViewById(R.id.txt_vitals_desc);

        // The description line is hidden by default; only the blood pressure case makes it
        // visible.
        vitals_desc.setVisibility(View.INVISIBLE);

        final Intent nih_intent = new Intent(this, NihInfoActivity.class);
        nih_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        final Intent out_of_scope_intent = new Intent(this, OutOfScopeActivity.class);
        out_of_scope_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Second value and limit stay 0 for every vital except blood pressure.
        AlertUtils.ALERT_TYPE alert = AlertUtils.ALERT_TYPE.NORMAL;
        double value1 = 0;
        double value2 = 0;

        double value1_limit = 0;
        double value2_limit = 0;
        switch (v_type) {
            case BLOOD_PRESSURE_DIAS:
                value1 = si.getBp_syst();
                value2 = si.getBp_dias();
                value1_limit = si.getBp_syst_limit();
                value2_limit = si.getBp_dias_limit();
                AlertUtils.ALERT_TYPE sys_alert = alert_util.getAlertType(AlertUtils.VITALS_TYPE.BLOOD_PRESSURE_SYS, value1);
                AlertUtils.ALERT_TYPE dias_alert = alert_util.getAlertType(AlertUtils.VITALS_TYPE.BLOOD_PRESSURE_DIAS, value2);
                // The alert with the larger absolute val wins and ties go to systolic, e.g.
                // systolic 1 against diastolic -2 picks diastolic.
                alert = (Math.abs(dias_alert.val()) > Math.abs(sys_alert.val())) ? dias_alert : sys_alert;
                title.setText("BLOOD PRESSURE");
                vitals_unit.setText(GraphViewData.GRAPH_VITALS_TYPE.BLOOD_PRESSURE.getUnitString(getApplicationContext()));
                vitals_desc.setVisibility(View.VISIBLE);
                nih_intent.putExtra("nih_to_show", NihInfoActivity.BP_NIH);
                break;
            case HEART_RATE:
                value1 = si.getHeart_rate();
                value1_limit = si.getHeart_rate_limit();
                alert = alert_util.getAlertType(AlertUtils.VITALS_TYPE.HEART_RATE, value1);

                title.setText("HEART RATE");
                vitals_unit.setText(GraphViewData.GRAPH_VITALS_TYPE.HEART_RATE.getUnitString(getApplicationContext()));
                nih_intent.putExtra("nih_to_show", NihInfoActivity.HR_NIH);
                break;
            case TEMPERATURE:
                value1 = si.getRawScanResult().getTemp_core();
                value1_limit = si.getRawScanResult().getTemp_core_limit();
                Log.d(TAG, "temp is " + value1 + " limit " + value1_limit);
                title.setText("TEMPERATURE");
                alert = alert_util.getAlertType(AlertUtils.VITALS_TYPE.TEMPERATURE, value1);
                vitals_unit.setText(GraphViewData.GRAPH_VITALS_TYPE.TEMPERATURE.getUnitString(getApplicationContext()));
                nih_intent.putExtra("nih_to_show", NihInfoActivity.TEMP_NIH);
                break;
            case SPO2:
                value1 = si.getSpo2();
                value1_limit = si.getSpo2_limit();
                alert = alert_util.getAlertType(AlertUtils.VITALS_TYPE.SPO2, value1);

                title.setText("SPO2");
                vitals_unit.setText(GraphViewData.GRAPH_VITALS_TYPE.SPO2.getUnitString(getApplicationContext()));
                nih_intent.putExtra("nih_to_show", NihInfoActivity.SPO2_NIH);
                break;
        }

        // Maps the alert vital type onto the graph type that FormatUtils uses for styling.
        GraphViewData.GRAPH_VITALS_TYPE g_type = GraphViewData.GRAPH_VITALS_TYPE.BLOOD_PRESSURE;
        switch (v_type) {
            case BLOOD_PRESSURE_DIAS:
                g_type = GraphViewData.GRAPH_VITALS_TYPE.BLOOD_PRESSURE;
                break;

            case HEART_RATE:
                g_type = GraphViewData.GRAPH_VITALS_TYPE.HEART_RATE;
                break;

            case SPO2:
                g_type = GraphViewData.GRAPH_VITALS_TYPE.SPO2;
                break;

            case TEMPERATURE:
                g_type = GraphViewData.GRAPH_VITALS_TYPE.TEMPERATURE;
                break;
        }

        SpannableStringBuilder result = FormatUtils.getVitalStyleString(getApplicationContext(), g_type, value1, value2, value1_limit, value2_limit, -1);
        vitals_info.setText(result);


        // Range text is shown only when the alert came from a custom range; then NORMAL reads "In
        // Range" and any other type reads "Out of Range".
        if (alert.is_custom_range) {
            sub_title.setVisibility(View.VISIBLE);
            if (alert == AlertUtils.ALERT_TYPE.NORMAL) {
                sub_title.setText("In Range");
            } else {
                sub_title.setText("Out of Range");
            }
        } else {
            sub_title.setVisibility(View.INVISIBLE);
        }

        // An out-of-scope value shows the info icon instead of the alert circle, matching the
        // click target chosen below.
        if (isOutOfScope(v_type)) {
            alert_icons.setImageResource(R.drawable.results_info);
        } else {
            alert_icons.setImageDrawable(getResources().getDrawable(alert.getAlertCircleIndicatorDrawable()));
        }

        // Added after the switch so the NIH screen also learns whether a custom range applied; the
        // intent is only used when the slot is clicked.
        nih_intent.putExtra("is_custom", alert.is_custom_range);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOutOfScope(v_type)) {
                    startActivity(out_of_scope_intent);
                } else {
                    startActivity(nih_intent);
                }
            }
        });
    }

    /**
     * Returns AlertUtils.isOutOfScope for the raw values; only blood pressure passes a second
     * value, and every other type passes 0 for it.
     */
    private Boolean isOutOfScope(AlertUtils.VITALS_TYPE v_type) {
        double value1 = 0;
        double value2 = 0;
        switch (v_type) {
            case BLOOD_PRESSURE_DIAS:
                value1 = si.getBp_syst();
                value2 = si.getBp_dias();
                this.alert_util.getAlertType(AlertUtils.VITALS_TYPE.BLOOD_PRESSURE_SYS, value1);
                this.alert_util.getAlertType(AlertUtils.VITALS_TYPE.BLOOD_PRESSURE_DIAS, value2);
                break;
            case HEART_RATE:
                value1 = si.getHeart_rate();
                break;
            case TEMPERATURE:
                value1 = si.getRawScanResult().getTemp_core();
                break;
            case SPO2:
                value1 = si.getSpo2();
                break;
        }
        AlertUtils alert_util = this.alert_util;
        return AlertUtils.isOutOfScope(v_type, value1, value2);
    }

    /**
     * Writes the on-screen tag and note state back into the interpreter and updates the row each
     * time the activity pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();


        // Consume flags come from the array kept in sync by oneRadioButtonClicked, not from the
        // buttons themselves.
        si.setConsume(consume_val[0], consume_val[1], consume_val[2]);
        // When nothing is checked, the id matches no case and setActivity is not called, so the
        // stored activity flags are left as they were.
        int activity_checked_id = rg_activiy.getCheckedRadioButtonId();
        switch (activity_checked_id) {
            case R.id.rb_activity1:
                si.setActivity(true, false, false);
                break;
            case R.id.rb_activity2:
                si.setActivity(false, true, false);
                break;
            case R.id.rb_activity3:
                si.setActivity(false, false, true);
                break;
        }
        int mood_checked_id = rg_mood.getCheckedRadioButtonId();
        switch (mood_checked_id) {
            case R.id.rb_mood1:
                si.setMood(true, false, false);
                break;
            case R.id.rb_mood2:
                si.setMood(false, true, false);
                break;
            case R.id.rb_mood3:
                si.setMood(false, false, true);
                break;
        }
        // The note is saved even when empty, which overwrites any earlier note with an empty
        // string.
        si.setNote(addANoteEdit.getText().toString());
        saveScanResult();
    }

    /**
     * Updates the row matching the holder's id with the holder's complete content values.
     */
    private void saveScanResult(){
        RawScanResultsContentValuesHolder sr = si.getRawScanResult();
        cr.update(LorsaliaProvider.SCANRESULTS_CONTENT_URI, sr.getContentValues(), "_id=?", new String[]{Long.toString(sr.getId())});
    }

    /**
     * Deletes the row by the id held in the interpreter.
     */
    private void deleteScanResult() {
        cr.delete(LorsaliaProvider.SCANRESULTS_CONTENT_URI, "_id=?", new String[]{Long.toString(si.getRawScanResult().getId())});
    }

    /**
     * Sets up the action bar in one of two modes depending on did_finish_scan; the fields are set
     * before super.restoreActionBar() runs at the end.
     */
    @Override
    public void restoreActionBar() {
        Button left_btn = (Button) actionBarView.findViewById(R.id.nav_action_left_btn_text);
        final Button right_txt = (Button) actionBarView.findViewById(R.id.nav_right_btn_txt);
        // set right button to done
        right_txt.setVisibility(View.VISIBLE);

        // After a fresh scan, Delete goes on the left and the right button finishes to the trends
        // screen.
        if (did_finish_scan) {
            left_drawable = NO_MENU_DRAWABLE;
            left_btn.setText(getString(R.string.delete_btn_txt));
            left_btn.setVisibility(View.VISIBLE);
            left_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.show();
                }
            });
            right_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doneWasClicked();
                }
            });
        } else {
            // set right button to delete
            right_txt.setText(R.string.delete_btn_txt);
            right_txt.setTextColor(getResources().getColor(R.color.LIGHT_BLUE));
            right_txt.setBackgroundResource(0);
            right_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.show();
                }
            });
            setBackButtonEnable();
        }

        super.restoreActionBar();

    }

    /**
     * Opens trends after a fresh scan or history otherwise, with CLEAR_TOP, then finishes; the
     * delete path also ends here.
     */
    private void doneWasClicked() {

        Intent intent;

        if (did_finish_scan) {
            intent = new Intent(this, TrendsActivity.class);
        } else {
            intent = new Intent(this, HistoryActivity.class);
        }

        intent = intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
    }

    /**
     * Builds a bottom-anchored list dialog with three rows: a grey warning, a red Delete and
     * Cancel. Only Delete removes the row.
     */
    private void init_delete_dialog() {
        final String items[] = {getResources().getString(R.string.scan_delete_warning), "Delete", "Cancel"};

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.camera_txt_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Relies on the row layout's root being a TextView, since the cast would fail
                // otherwise.
                TextView textView = (TextView) super.getView(position, convertView, parent);
                if (position == 1) {
                    textView.setTextColor(getResources().getColor(R.color.RED));
                }

                if (position == 0) {
                    textView.setTextColor(getResources().getColor(R.color.GREY));
                }
                return textView;
            }
        };


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);


        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Position 1 deletes and leaves the screen; tapping the warning row or Cancel only
                // dismisses the dialog.
                if (item == 1) {
                    deleteScanResult();
                    doneWasClicked();
                } else {
                    dialog.dismiss();
                }
            }
        });

        dialog = builder.create();
        // The no-title feature is requested on the created dialog before it is first shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog sits at the bottom centre of the screen and uses the slide-up animation
        // style.
        dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        dialog.getWindow().getAttributes().windowAnimations = R.style.bottom_slide_up_dialog_animation;
    }

    /**
     * Converts using the horizontal physical dpi over the 160 dpi baseline, e.g. 20 dp at xdpi 320
     * gives 40 px.
     */
    private int dpToPx(int dip) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return Math.round(dip * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Lets each consume button toggle on and off, unlike a grouped radio button; the new flag is
     * written back to the button and saved in onPause.
     */
    public void oneRadioButtonClicked(View view) {
        // Toggle the consume flag of the clicked button
        switch (view.getId()) {
            case R.id.rb_consume_1:
                // Flips the flag, e.g. true becomes false, and the button then shows unchecked.
                consume_val[0] = !consume_val[0] ? true : false;
                ((RadioButton) view).setChecked(consume_val[0]);
                break;
            case R.id.rb_consume_2:
                consume_val[1] = !consume_val[1] ? true : false;
                ((RadioButton) view).setChecked(consume_val[1]);
                break;
            case R.id.rb_consume_3:
                consume_val[2] = !consume_val[2] ? true : false;
                ((RadioButton) view).setChecked(consume_val[2]);
                break;
        }
    }
}
