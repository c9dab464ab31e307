/*
 * Shows saved scan results as a list, newest first. A CursorLoader reads the provider's
 * scan-results URI and a CursorAdapter draws each row with its date, up to four vital cells, tag
 * icons and a note. The loader is started in onCreate and the adapter is created in onCreateView;
 * each finished load swaps its cursor into that adapter. Each bound row wraps its cursor position
 * in a ScanResultsValueInterpreter. Click listeners use it to open ScanResultActivity, and a long
 * press stores it in longpress_si so the bottom delete dialog can remove that record.
 */
package com.lorsalia.schs.ui.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsalia.schs.R;
import com.lorsalia.schs.contentprovider.LorsaliaProvider;
import com.lorsalia.schs.contentprovider.adaptors.ScanResultsValueInterpreter;
import com.lorsalia.schs.contentprovider.database.tables.ScanResultsTable;
import com.lorsalia.schs.contentprovider.model.RawScanResultsContentValuesHolder;
import com.lorsalia.schs.ui.activities.ScanResultActivity;
import com.lorsalia.schs.ui.widgets.graph.GraphViewData.GRAPH_VITALS_TYPE;
import com.lorsalia.schs.utils.AccountUtils;
import com.lorsalia.schs.utils.AlertUtils;
import com.lorsalia.schs.utils.Constant;
import com.lorsalia.schs.utils.FormatUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class ScanResultHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Id of this fragment's only loader; initLoader and the callbacks below all refer to the same
     * value.
     */
    private static final int SCAN_LIST_LOADER = 0x01;
    /**
     * Where clause passed to the CursorLoader; a null value means no filter at all, while the
     * empty default is passed through as the selection.
     */
    private String selection_str = "";
    private CursorAdapter m_scan_adapter;
    /**
     * Row chosen by the latest long press; showDeleteDialog and deleteScanResult act on it after
     * the press handler returns.
     */
    private ScanResultsValueInterpreter longpress_si;

    /**
     * Activity icons run in reverse order: a true flag at index 0 shows activity_3, while mood and
     * consume map index 0 to their _1 icons.
     */
    private static final int[] activity_drawable = {R.drawable.activity_3_selected, R.drawable.activity_2_selected, R.drawable.activity_1_selected};
    private static final int[] mood_drawable = {R.drawable.mood_1_selected, R.drawable.mood_2_selected, R.drawable.mood_3_selected};
    private static final int[] consume_drawable = {R.drawable.consume_1_selected, R.drawable.consume_2_selected, R.drawable.consume_3_selected};

    /**
     * Built once in onCreate from the account's alert settings, so later changes to those settings
     * reach the list only when the fragment is created again.
     */
    private AlertUtils alert_util;

    public static ScanResultHistoryFragment newInstance() {
        return new ScanResultHistoryFragment();
    }

    public ScanResultHistoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initLoader reuses a loader that already has this id, so onCreateLoader, and with it
        // selection_str, is read only when no such loader exists yet.
        getLoaderManager().initLoader(SCAN_LIST_LOADER, null, this);

        alert_util = new AlertUtils(AccountUtils.getAlertSettings(getActivity()));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root_view = inflater.inflate(R.layout.fragment_scanresult_history, container, false);
        ListView listView = (ListView) root_view.findViewById(R.id.scan_history_listview);

        // Starts with no cursor; onLoadFinished supplies one, and the content-observer flag lets
        // the adapter react to changes in the cursor it holds.
        m_scan_adapter = new CursorAdapter(getActivity(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                ScanViewHolder vh = new ScanViewHolder();

                vh.rootView = inflater.inflate(R.layout.time_line_list_item_scan, parent, false);

                vh.scantags_area = vh.rootView.findViewById(R.id.scanTagsArea);

                vh.result_date = (TextView) vh.rootView.findViewById(R.id.result_item_day);
                vh.result_time = (TextView) vh.rootView.findViewById(R.id.result_item_time);
                vh.result_item_note = (TextView) vh.rootView.findViewById(R.id.activityAddANoteText);
                // Long notes are cut to two lines, ending in an ellipsis, so every row keeps a
                // bounded height.
                vh.result_item_note.setMaxLines(2);
                vh.result_item_note.setEllipsize(TextUtils.TruncateAt.END);

                // Five slots for tag icons; bindView fills them left to right and hides the unused
                // ones.
                vh.img_tag = new ImageView[5];
                vh.img_tag[0] = (ImageView) vh.rootView.findViewById(R.id.img_tag1);
                vh.img_tag[1] = (ImageView) vh.rootView.findViewById(R.id.img_tag2);
                vh.img_tag[2] = (ImageView) vh.rootView.findViewById(R.id.img_tag3);
                vh.img_tag[3] = (ImageView) vh.rootView.findViewById(R.id.img_tag4);
                vh.img_tag[4] = (ImageView) vh.rootView.findViewById(R.id.img_tag5);

                // Four vital cells, filled in the order given by the pyramid settings list.
                vh.vitals_view = new RelativeLayout[4];
                vh.vitals_view[0] = (RelativeLayout) vh.rootView.findViewById(R.id.resultCell1);
                vh.vitals_view[1] = (RelativeLayout) vh.rootView.findViewById(R.id.resultCell2);
                vh.vitals_view[2] = (RelativeLayout) vh.rootView.findViewById(R.id.resultCell3);
                vh.vitals_view[3] = (RelativeLayout) vh.rootView.findViewById(R.id.resultCell4);

                // The holder is stored as the tag so that bindView can reuse recycled rows without
                // calling findViewById again.
                vh.rootView.setTag(vh);
                return vh.rootView;
            }

            @Override
            public void bindView(View view, final Context context, Cursor cursor) {
                // Each listener set below captures this row's si, so recycled views get fresh
                // listeners on every bind.
                final ScanViewHolder vh = (ScanViewHolder) view.getTag();

                // ScanResults
                final ScanResultsValueInterpreter si = new ScanResultsValueInterpreter(new RawScanResultsContentValuesHolder(cursor));

                // Format result date on screen
                Date scanDate = new Date();
                // The stored creation time is read as a double and truncated to a long, which Date
                // takes as milliseconds since the epoch.
                scanDate.setTime(new Double(si.getRawScanResult().getDate_created()).longValue());

                vh.result_date.setText(DateFormat.format("MMMM dd, yyyy", scanDate).toString());
                vh.result_time.setText(DateFormat.format("h:mm AA", scanDate));

                // vitals views
                ArrayList<String> items = AccountUtils.getPyramidSettings(context);
                // With no pyramid settings, no vital cell is filled; setting names that match none
                // of the four labels skip their cell.
                if (items != null) {
                    // Position i in the settings list picks cell i, so the user's order decides
                    // which cell shows which vital; blood pressure is passed as the DIAS type,
                    // which populateVitalView treats as the full systolic/diastolic pair.
                    for (int i = 0; i < items.size(); i++) {
                        String vital = items.get(i);

                        if (vital.equals("BLOOD PRESSURE")) {
                            populateVitalView(context, vh.vitals_view[i], si, AlertUtils.VITALS_TYPE.BLOOD_PRESSURE_DIAS);
                        } else if (vital.equals("HEART RATE")) {
                            populateVitalView(context, vh.vitals_view[i], si, AlertUtils.VITALS_TYPE.HEART_RATE);
                        } else if (vital.equals("SPO2")) {
                            populateVitalView(context, vh.vitals_view[i], si, AlertUtils.VITALS_TYPE.SPO2);
                        } else if (vital.equals("TEMPERATURE")) {
                            populateVitalView(context, vh.vitals_view[i], si, AlertUtils.VITALS_TYPE.TEMPERATURE);
                        }
                    }
                }

                // populate data
                boolean[] activity_val = si.getActivity();
                boolean[] consume_val = si.getConsume();
                boolean[] mood_val = si.getMood();
                // Index of the next free icon slot, advanced only when a flag is set; mood, then
                // activity, then consume flags claim slots in that order.
                int scan_tag_shown = 0;

                // Clears all slots first because a recycled row may still show icons from its
                // previous record.
                for (ImageView v : vh.img_tag)
                    v.setVisibility(View.INVISIBLE);

                // Example: if mood[1] and consume[0] are set, slot 0 gets mood_2, slot 1 gets
                // consume_1, and slots 2 to 4 stay invisible.
                for (int i = 0; i < 3; i++) {
                    if (mood_val[i]) {
                        vh.img_tag[scan_tag_shown].setImageDrawable(getResources().getDrawable(mood_drawable[i]));
                        vh.img_tag[scan_tag_shown++].setVisibility(View.VISIBLE);
                    }
                }

                for (int i = 0; i < 3; i++) {
                    if (activity_val[i]) {
                        vh.img_tag[scan_tag_shown].setImageDrawable(getResources().getDrawable(activity_drawable[i]));
                        vh.img_tag[scan_tag_shown++].setVisibility(View.VISIBLE);
                    }
                }

                for (int i = 0; i < 3; i++) {
                    if (consume_val[i]) {
                        vh.img_tag[scan_tag_shown].setImageDrawable(getResources().getDrawable(consume_drawable[i]));
                        vh.img_tag[scan_tag_shown++].setVisibility(View.VISIBLE);
                    }
                }

                // With no tags the whole area is removed from the layout instead of leaving an
                // empty strip.
                if (scan_tag_shown == 0) {
                    vh.scantags_area.setVisibility(View.GONE);
                } else {
                    vh.scantags_area.setVisibility(View.VISIBLE);
                    vh.scantags_area.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), ScanResultActivity.class);
                            // The same extra key is used by all three click handlers, and the id
                            // is passed as a string.
                            intent.putExtra("scan_reuslt_id", Long.toString(si.getId()));
                            intent.putExtra("scan_result_section", ScanResultActivity.SECTION_TAGS);
                            startActivity(intent);
                        }
                    });
                }

                // notes
                if (si.getNote() == null || TextUtils.isEmpty(si.getNote())) {
                    // A null or empty note hides the note view, so no click target is left behind.
                    vh.result_item_note.setVisibility(View.GONE);
                } else {
                    vh.result_item_note.setVisibility(View.VISIBLE);
                    vh.result_item_note.setText(si.getNote());
                    vh.result_item_note.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), ScanResultActivity.class);
                            intent.putExtra("scan_reuslt_id", Long.toString(si.getId()));
                            intent.putExtra("scan_result_section", ScanResultActivity.SECTION_NOTES);
                            startActivity(intent);
                        }
                    });
                }

                // listeners
                vh.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the scan without a section extra, unlike the tag and note
                        // handlers, which ask for SECTION_TAGS and SECTION_NOTES.
                        Intent intent = new Intent(getActivity(), ScanResultActivity.class);
                        intent.putExtra("scan_reuslt_id", Long.toString(si.getId()));

                        startActivity(intent);
                    }
                });

                vh.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Saved in a field because the dialog's click callback runs later and has
                        // no access to this row's si.
                        longpress_si = si;
                        showDeleteDialog();
                        // Consumed, so releasing the touch does not also open the scan.
                        return true;
                    }
                });
            }
        };

        // The list shows the android.R.id.empty view whenever the adapter has no rows, including
        // before the first load finishes.
        listView.setEmptyView(root_view.findViewById(android.R.id.empty));
        listView.setAdapter(m_scan_adapter);
        return root_view;
    }

    /**
     * Takes effect only if called before the loader is first created; see initLoader in onCreate.
     */
    public void setSelectionString(String selection) {
        this.selection_str = selection;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader;

        // Both branches sort by date_created descending, so the newest scans are listed first.
        if (selection_str == null)
            cursorLoader = new CursorLoader(getActivity(), LorsaliaProvider.SCANRESULTS_CONTENT_URI, ScanResultsTable.ALL_COLUMNS, null, null, "date_created DESC");
        else
            cursorLoader = new CursorLoader(getActivity(), LorsaliaProvider.SCANRESULTS_CONTENT_URI, ScanResultsTable.ALL_COLUMNS, selection_str, null, "date_created DESC");

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands the new cursor to the adapter and returns the old one; the loader, not
        // this fragment, owns and closes the cursors.
        m_scan_adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor reference before the loader closes it, so the list no longer reads from
        // a closed cursor.
        m_scan_adapter.swapCursor(null);
    }

    /**
     * Fills one vital cell: label, unit, alert icon and formatted value. Single-value vitals leave
     * value2 and its limit at 0, while blood pressure passes systolic as value1 and diastolic as
     * value2.
     */
    private void populateVitalView(Context context, RelativeLayout container, ScanResultsValueInterpreter si, AlertUtils.VITALS_TYPE v_type) {
        TextView title = (TextView) container.findViewById(R.id.txt_vitals_label);
        ImageView alert_icons = (ImageView) container.findViewById(R.id.img_alert_indicator);
        TextView vitals_info = (TextView) container.findViewById(R.id.txt_vitals_mes);
        TextView vitals_unit = (TextView) container.findViewById(R.id.txt_vitals_unit);

        DecimalFormat formatter = new DecimalFormat("###.#");
        double value1 = 0;
        double value2 = 0;
        double value1_limit = 0;
        double value2_limit = 0;
        // Becomes true when a reading is one of Constant's reserved values; an info icon then
        // replaces the alert circle.
        boolean outOfScope = false;

        AlertUtils.ALERT_TYPE alert = AlertUtils.ALERT_TYPE.NORMAL;

        switch (v_type) {
            case HEART_RATE:
                value1 = si.getHeart_rate();
                value1_limit = si.getHeart_rate_limit() ;
                outOfScope = Constant.isReservedValue(value1);

                title.setText("HEART RATE");
                alert = alert_util.getAlertType(AlertUtils.VITALS_TYPE.HEART_RATE, value1);
                vitals_unit.setText(GRAPH_VITALS_TYPE.HEART_RATE.getUnitString(context));

                break;
            case SPO2:
                value1 = si.getSpo2();
                value1_limit = si.getSpo2_limit();
                outOfScope = Constant.isReservedValue(value1);

                title.setText("SPO2");
                alert = alert_util.getAlertType(AlertUtils.VITALS_TYPE.SPO2, value1);
                vitals_unit.setText(GRAPH_VITALS_TYPE.SPO2.getUnitString(context));


                break;
            case TEMPERATURE:
                value1 = si.getRawScanResult().getTemp_core();
                value1_limit = si.getRawScanResult().getTemp_core_limit();
                outOfScope = Constant.isReservedValue(value1);

                title.setText("TEMPERATURE");
                alert = alert_util.getAlertType(AlertUtils.VITALS_TYPE.TEMPERATURE, value1);
                vitals_unit.setText(GRAPH_VITALS_TYPE.TEMPERATURE.getUnitString(context));

                break;
            case BLOOD_PRESSURE_DIAS:
                value1 = si.getBp_syst();
                value2 = si.getBp_dias();
                value1_limit = si.getBp_syst_limit();
                value2_limit = si.getBp_dias_limit();
                // One reserved reading in the pair is enough to show the info icon for the whole
                // blood pressure cell.
                outOfScope = (Constant.isReservedValue(value1) || Constant.isReservedValue(value2));

                // find more significant alert type
                AlertUtils.ALERT_TYPE sys_alert = alert_util.getAlertType(AlertUtils.VITALS_TYPE.BLOOD_PRESSURE_SYS, value1);
                AlertUtils.ALERT_TYPE dias_alert = alert_util.getAlertType(AlertUtils.VITALS_TYPE.BLOOD_PRESSURE_DIAS, value2);

                // The stronger alert is the one whose val() has the larger magnitude: if systolic
                // gives 1 and diastolic gives -2, then |-2| > |1| and the diastolic alert is
                // shown. A tie goes to systolic.
                if (Math.abs(dias_alert.val()) > Math.abs(sys_alert.val())) {
                    alert = dias_alert;
                } else {
                    alert = sys_alert;
                }

                title.setText("BLOOD PRESSURE");
                vitals_unit.setText(GRAPH_VITALS_TYPE.BLOOD_PRESSURE.getUnitString(context));

                break;
            default:
                break;
        }

        // Clearing the background removes any alert-circle background left from an earlier bind of
        // this recycled cell.
        if (outOfScope) {
            alert_icons.setBackgroundResource(0);
            alert_icons.setImageResource(R.drawable.results_info);
        } else {
            alert_icons.setImageDrawable(getResources().getDrawable(alert.getAlertCircleIndicatorDrawable()));
        }

        // Maps the alert vital type to the graph type that the value formatter expects; both blood
        // pressure and the default case use BLOOD_PRESSURE.
        GRAPH_VITALS_TYPE g_type = GRAPH_VITALS_TYPE.BLOOD_PRESSURE;
        switch (v_type) {
            case HEART_RATE:
                g_type = GRAPH_VITALS_TYPE.HEART_RATE;
                break;
            case SPO2:
                g_type = GRAPH_VITALS_TYPE.SPO2;
                break;
            case TEMPERATURE:
                g_type = GRAPH_VITALS_TYPE.TEMPERATURE;
                break;
            case BLOOD_PRESSURE_DIAS:
                g_type = GRAPH_VITALS_TYPE.BLOOD_PRESSURE;
                break;
            default:
                break;
        }

        // The formatter receives both readings and both limits for every vital; the single-value
        // cases pass zeros for the second pair.
        vitals_info.setText(FormatUtils.getVitalStyleString(context,g_type, value1, value2, value1_limit, value2_limit, -1));
    }

    /**
     * Caches one row's views; newView creates it and stores it in the row's tag.
     */
    private class ScanViewHolder {
        TextView result_date;
        TextView result_time;
        TextView result_item_note;
        RelativeLayout[] vitals_view;
        View scantags_area;
        ImageView[] img_tag;
        View rootView;
    }

    private void deleteScanResult() {
        // Does nothing if no row has been long-pressed; otherwise it deletes by the raw result's
        // id through the content resolver.
        if (longpress_si != null) {
            getActivity().getContentResolver().delete(LorsaliaProvider.SCANRESULTS_CONTENT_URI, "_id=?", new String[]{Long.toString(longpress_si.getRawScanResult().getId())});
        }
    }

    private void showDeleteDialog() {
        // Position 0 is a grey warning line, position 1 the red Delete choice, and position 2
        // Cancel; the click handler below relies on this order.
        final String[] items = {getResources().getString(R.string.scan_delete_warning), "Delete", "Cancel"};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.camera_txt_item, items) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView textView = (TextView) view;

                // Only Delete and the warning line are recoloured; Cancel keeps the layout's
                // default text colour.
                if (position == 1) {
                    textView.setTextColor(getResources().getColor(R.color.RED));
                }
                if (position == 0) {
                    textView.setTextColor(getResources().getColor(R.color.GREY));
                }
                return view;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Only the Delete row deletes; tapping the warning line or Cancel just dismisses
                // the dialog.
                if (item == 1) {
                    deleteScanResult();
                } else {
                    dialog.dismiss();//dismiss the alertbox after chose option
                }

            }
        });

        AlertDialog dialog = builder.create();
        // Requested before show(), because window features cannot be added once the dialog's
        // content is set up.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        // Anchors the dialog to the bottom centre of the screen and gives it the slide-up
        // animation style; the attributes are changed in place before show() applies them.
        wmlp.gravity = Gravity.BOTTOM | Gravity.CENTER;
        wmlp.windowAnimations = R.style.bottom_slide_up_dialog_animation;

        dialog.show();
    }
}
