/*
 * Lets the user set alert ranges for four vital signs. All of them are held in one Alert_Settings
 * object that the activity loads through AccountUtils and writes back. A switch chooses between
 * default ranges, with the list hidden, and custom ranges, with the list shown. Turning it off
 * saves the current settings, then either resets them or, if any alert is on, first asks through a
 * dialog that slides up from the bottom. Each list group is one vital, and its single child holds
 * one or two range sliders, each with a low and a high text box; dragging a thumb or finishing an
 * edit writes straight into alert_settings. Temperatures are stored in Kelvin and shown in Celsius
 * or Fahrenheit according to the metrics preference.
 */
package com.lorsalia.schs.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.lorsalia.schs.R;
import com.lorsalia.schs.contentprovider.model.Alert_Settings;
import com.lorsalia.schs.ui.widgets.UserSetRangeWidget;
import com.lorsalia.schs.utils.AccountUtils;
import com.lorsalia.schs.utils.Constant;
import com.lorsalia.schs.utils.UnitConversionUtils;

public class AlertSettingsActivity extends NavigationDrawerBaseActivity {

    private static final String TAG = AlertSettingsActivity.class.getSimpleName();

    /**
     * Icons indexed by ALERT_VITALS_TYPE ordinal, so their order must match the enum: blood
     * pressure, heart rate, temperature, SpO2.
     */
    private static final int pyramic_drawable[] = {R.drawable.ic_blood_pressure, R.drawable.ic_heart_rate, R.drawable.ic_temperature, R.drawable.ic_spo2};
    /**
     * Preference keys passed to AccountUtils.isAlertEnable, also indexed by the enum ordinal;
     * reordering this array, the icon array or the enum would pair rows with the wrong key or
     * icon.
     */
    private static final String alert_prefs_items[] = {"alert_blood_pressure", "alert_heart_rate", "alert_temperature", "alert_spo2"};

    private ExpandableListView settings_listView;
    /**
     * Group labels in display order, taken from AccountUtils.getPyramidSettings;
     * mapPositionIntoVital reads this order to decide which vital each list position stands for.
     */
    private String[] settings_items;

    /**
     * Reset-or-keep chooser, shown when custom ranges are switched off while any alert is on; it
     * is built once in init_edit_ranges_dialog and reused.
     */
    private AlertDialog dialog;
    /**
     * Working copy of every range. Slider and text handlers change it in place; it is saved by the
     * switch handler and onPause, and replaced by resetAlerts.
     */
    private Alert_Settings alert_settings;
    /**
     * Checked means custom ranges are in use; unchecked means the defaults apply and the list is
     * hidden.
     */
    private Switch editRangesSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content goes into the container that the base drawer activity provides, rather than
        // through setContentView.
        FrameLayout m_root_layout = (FrameLayout) findViewById(R.id.container);
        getLayoutInflater().inflate(R.layout.fragment_settings_alerts, m_root_layout, true);

        // Must be filled before the adapter is attached, because getGroupCount and getGroupView
        // read it.
        settings_items = AccountUtils.getPyramidSettings(getApplicationContext()).toArray(new String[0]);

        settings_listView = (ExpandableListView) m_root_layout.findViewById(R.id.alert_setting_list);
        settings_listView.setGroupIndicator(null);

        SettingsExpandableListAdapter settingsExpandableListAdapter = new SettingsExpandableListAdapter();
        settings_listView.setAdapter(settingsExpandableListAdapter);

        // Child rows read this field when a group expands, so it has to be loaded before the user
        // can open any group.
        alert_settings = AccountUtils.getAlertSettings(this);

        // Initialize the popupdialog, but is only shown later
        init_edit_ranges_dialog();

        editRangesSwitch = (Switch) findViewById(R.id.switch_edit_ranges);
        // The listener is attached before setChecked below, so that call also fires it whenever it
        // changes the switch from its layout state.
        editRangesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (editRangesSwitch.isChecked()) {
                    // Custom ranges: show the list so the ranges can be edited.
                    settings_listView.setVisibility(View.VISIBLE);
                    settings_listView.invalidate();

                } else {
                    // Saves the current ranges before anything else, so choosing Cancel in the
                    // dialog keeps edits that are already stored.
                    AccountUtils.updateAlertSettings(getApplicationContext(), alert_settings, false);

                    // With at least one alert on, the user decides: the dialog's Reset calls
                    // resetAlerts, and its other rows re-check the switch.
                    if (alert_settings.getBp_on() || alert_settings.getHeart_rate_on() ||
                            alert_settings.getTemperature_on() || alert_settings.getSpo2_on()) {
                        // Ask user to reset or keep the current alerts
                        dialog.show();

                    } else {
                        // No alert is on, so defaults are restored without asking; the keyboard is
                        // hidden first because an edit box inside the list may still have focus
                        // when the list disappears.
                        hideKeyboard(settings_listView);
                        resetAlerts();
                    }
                }
            }
        });

        // The stored default flag sets the starting state: defaults on means the switch is
        // unchecked and the list is hidden.
        boolean defaultSettingsON = AccountUtils.isDefaultAlert(getApplicationContext());
        editRangesSwitch.setChecked(!defaultSettingsON);
        if (defaultSettingsON) {
            // Hidden here directly, because setChecked(false) on a switch that is already
            // unchecked does not fire the listener.
            settings_listView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Closes the soft keyboard for the window that holds the given view; any view in that window
     * can supply the token.
     */
    protected void hideKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Ordinals index pyramic_drawable and alert_prefs_items.
     */
    enum ALERT_VITALS_TYPE {BLOOD_PRESSURE, HEART_RATE, TEMPERATURE, SPO2}

    /**
     * Finds the vital from the label text at a position. Any label other than the three matched
     * strings, including an unexpected one, counts as temperature. Example: if settings_items is
     * ["SPO2", "HEART RATE"], position 0 gives SPO2 and position 1 gives HEART_RATE.
     */
    private ALERT_VITALS_TYPE mapPositionIntoVital(int position) {
        String vital = settings_items[position];
        return vital.equals("HEART RATE") ? ALERT_VITALS_TYPE.HEART_RATE : (vital.equals("BLOOD PRESSURE") ? ALERT_VITALS_TYPE.BLOOD_PRESSURE : (vital.equals("SPO2") ? ALERT_VITALS_TYPE.SPO2 : ALERT_VITALS_TYPE.TEMPERATURE));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The base menu is built first; after that the title field is set and the drawer button is
        // swapped for a back button.
        boolean result = super.onCreateOptionsMenu(menu);

        m_action_bar_title = "RANGES";

        changeLeftButtonToBackButton();

        return result;
    }


    /**
     * Restores defaults: hides the list, has AccountUtils store the default settings, then reloads
     * alert_settings so that later saves write the defaults and not earlier edits.
     */
    private void resetAlerts() {
        settings_listView.setVisibility(View.INVISIBLE);
        AccountUtils.setDefaultAlertSetting(getApplicationContext());
        alert_settings = AccountUtils.getAlertSettings(getApplicationContext());

        // Collapses a fixed count of four groups, whatever the length of settings_items, so that
        // no old expanded child appears when the list is shown again.
        for (int i = 0; i < 4; i++)
            settings_listView.collapseGroup(i);
    }

    /**
     * Builds the dialog without showing it: a title-less list placed at the bottom, with a slide
     * animation. Row 0 is a message line, row 1 is Reset and row 2 is Cancel.
     */
    private void init_edit_ranges_dialog() {

        final String items[] = {getResources().getString(R.string.scan_settings_default_warning), "Reset", "Cancel"};

        // Colours rows by position: the message row grey and Reset red, while Cancel keeps the
        // colour from the layout.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.camera_txt_item, items) {
            public View getView(int position, View convertView, ViewGroup parent) {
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
        // Back or a touch outside keeps the ranges, as Cancel does.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                editRangesSwitch.setChecked(true);
            }
        });

        // Only row 1 resets. Tapping the message row at 0 acts like Cancel and re-checks the
        // switch, and the switch listener then shows the list again.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 1)
                    resetAlerts();
                else {
                    editRangesSwitch.setChecked(true);
                    dialog.dismiss();
                }
            }

        });
        dialog = builder.create();
        // Window feature, gravity and animation are applied to the created dialog so they take
        // effect when it is first shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        dialog.getWindow().getAttributes().windowAnimations = R.style.bottom_slide_up_dialog_animation;
    }

    @Override
    protected void onPause() {

        // True when default ranges are in use, that is, when the switch is unchecked.
        boolean d_on = !editRangesSwitch.isChecked();

        if (!d_on) // Update only if custom ranges are ON, otherwise do nothing!
            AccountUtils.updateAlertSettings(this, alert_settings, false);

        super.onPause();
    }

    /**
     * One group per label in settings_items and exactly one child per group. Every view is built
     * fresh, and each child's sliders and text boxes write to the outer alert_settings.
     */
    private class SettingsExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * Thumb indices passed to UserSetRangeWidget and matched against the index its listener
         * reports.
         */
        public static final int LEFT_THUMB = 0;
        public static final int RIGHT_THUMB = 1;

        /**
         * Vital of the group most recently expanded. It is null until a group first opens, and
         * updateRow and onEditTextDone branch on it.
         */
        private ALERT_VITALS_TYPE current_alert;

        @Override
        public void onGroupExpanded(int groupPosition) {
            current_alert = mapPositionIntoVital(groupPosition);

            for (int i = 0; i < settings_items.length; i++) {
                if (i != groupPosition)
                    settings_listView.collapseGroup(i);
            }
        }

        @Override
        public int getGroupCount() {
            return settings_items.length;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each vital has a single child view that holds all of its range controls.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return settings_items[groupPosition];
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The child data is not used; the child view is built from current_alert instead.
            return String.valueOf(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are list positions, which change if settings_items is reordered, so they are
            // reported as unstable.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ALERT_VITALS_TYPE vital = mapPositionIntoVital(groupPosition);

            convertView = LayoutInflater.from(AlertSettingsActivity.this).inflate(R.layout.settings_alerts_item_row, null);

            TextView tw = (TextView) convertView.findViewById(R.id.txt_alert_item);
            ImageView img = (ImageView) convertView.findViewById(R.id.img_alert_item);
            TextView pref_alert = (TextView) convertView.findViewById(R.id.txt_alert_status);

            tw.setText(settings_items[groupPosition]);
            img.setImageDrawable(getResources().getDrawable(pyramic_drawable[vital.ordinal()]));
            convertView.setAlpha(1);

            if (alert_prefs_items[vital.ordinal()] != "") {

                // The status comes from stored preferences at each draw, not from alert_settings.
                if (AccountUtils.isAlertEnable(getApplicationContext(), alert_prefs_items[vital.ordinal()]))
                    pref_alert.setText("ON");
                else
                    pref_alert.setText("OFF");
            } else
                pref_alert.setVisibility(View.INVISIBLE);

            return convertView;
        }


        /**
         * Treats a null event (an IME action with no key event), the Enter key, or a Done, Next or
         * Previous action as the end of an edit.
         */
        private final boolean isEditTextDone(int actionId, KeyEvent event) {
            return event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_PREVIOUS;
        }

        /**
         * Commits both boxes of one slider. Empty text falls back to the stored value, both
         * numbers are cut to int and clamped to the slider's scale, and the pair is kept in order.
         * Then alert_settings, the thumbs and the boxes are updated, and focus moves to the
         * slider.
         */
        private final void onEditTextDone(final EditText left_text, final EditText right_text, final UserSetRangeWidget slider) {

            Log.i(TAG, "Enter pressed For Vitals: " + current_alert.toString());

            // Slider bounds in display units, set earlier by updateRow.
            int absoluteMin = (int) slider.getScaleRangeMin();
            int absoluteMax = (int) slider.getScaleRangeMax();

            String left = left_text.getText().toString();
            String right = right_text.getText().toString();

            if (left.isEmpty()) {
                // Fall back to the stored values
                switch (current_alert) {
                    case BLOOD_PRESSURE:
                        // Boxes in the second pressure row, recognised by the left id
                        // txt_range_left2, use the diastolic pair; all other boxes use the
                        // systolic pair, which matches the split in updateRow.
                        if (left_text.getId() == R.id.txt_range_left2) {
                            left = String.valueOf(alert_settings.getBp_dias_low());
                        } else
                            left = String.valueOf(alert_settings.getBp_syst_low());
                        break;
                    case HEART_RATE:
                        left = String.valueOf(alert_settings.getHeart_rate_low());
                        break;
                    case SPO2:
                        left = String.valueOf(alert_settings.getSpo2_low());
                        break;

                    case TEMPERATURE:
                        // Stored in Kelvin, so the value is converted to the user's unit and
                        // rounded the same way updateRow does, and the fallback matches what the
                        // box showed.
                        double value = alert_settings.getTemperature_low();
                        // here user formatting
                        if (AccountUtils.getMetrics(getApplicationContext()) == Constant.PREFS_METRIC)
                            value = UnitConversionUtils.toCelsiusFromKelvin(value);
                        else
                            value = UnitConversionUtils.toFahrenheitFromKelvin(value);

                        // Rounded to a whole number; the cast to double keeps a trailing ".0",
                        // which parseDouble below accepts.
                        left = String.valueOf((double) Math.round(value));

                        break;
                }
            }
            if (right.isEmpty()) {
                // Fall back to the stored values
                switch (current_alert) {
                    case BLOOD_PRESSURE:
                        // Checks left_text's id here as well, since both boxes belong to the same
                        // row.
                        if (left_text.getId() == R.id.txt_range_left2) {
                            right = String.valueOf(alert_settings.getBp_dias_hi());
                        } else
                            right = String.valueOf(alert_settings.getBp_syst_hi());
                        break;
                    case HEART_RATE:
                        right = String.valueOf(alert_settings.getHeart_rate_hi());
                        break;
                    case SPO2:
                        right = String.valueOf(alert_settings.getSpo2_hi());
                        break;

                    case TEMPERATURE:
                        double value = alert_settings.getTemperature_hi();
                        // here user formatting
                        if (AccountUtils.getMetrics(getApplicationContext()) == Constant.PREFS_METRIC)
                            value = UnitConversionUtils.toCelsiusFromKelvin(value);
                        else
                            value = UnitConversionUtils.toFahrenheitFromKelvin(value);

                        right = String.valueOf((double) Math.round(value));
                        break;
                }

            }

            // parseDouble takes both typed integers and the fallback's decimal form, and the int
            // cast truncates, so 37.9 becomes 37; text that is not numeric throws
            // NumberFormatException.
            int lowValue = (int) Double.parseDouble(left);
            int highValue = (int) Double.parseDouble(right);

            // Each bound is clamped on its own side. Example on a 40–150 scale: a low of 30 or 160
            // becomes 40, and a high of 200 or 20 becomes 150.
            if (lowValue < absoluteMin || lowValue > absoluteMax)
                lowValue = absoluteMin;

            if (highValue > absoluteMax || highValue < absoluteMin)
                highValue = absoluteMax;

            // Keeps low below high by moving high. Example: low 120 and high 100 give high 121; if
            // low sits at the scale maximum, high ends up one past it.
            if (lowValue > highValue)
                highValue = lowValue + 1;

            // Writes the clamped pair back; for temperature the display value is first converted
            // to Kelvin, the unit alert_settings stores.
            switch (current_alert) {
                case BLOOD_PRESSURE:
                    if (left_text.getId() == R.id.txt_range_left2) {
                        alert_settings.setBp_dias_low(lowValue);
                        alert_settings.setBp_dias_hi(highValue);
                    } else {
                        alert_settings.setBp_syst_low(lowValue);
                        alert_settings.setBp_syst_hi(highValue);
                    }
                    break;
                case HEART_RATE:
                    alert_settings.setHeart_rate_low(lowValue);
                    alert_settings.setHeart_rate_hi(highValue);
                    break;
                case SPO2:
                    alert_settings.setSpo2_low(lowValue);
                    alert_settings.setSpo2_hi(highValue);
                    break;
                case TEMPERATURE:
                    double convertedLowValue;
                    double convertedHighValue;
                    if (AccountUtils.getMetrics(getApplicationContext()) == Constant.PREFS_METRIC) {
                        convertedLowValue = UnitConversionUtils.convertCelsiusToKelvin(lowValue);
                        convertedHighValue = UnitConversionUtils.convertCelsiusToKelvin(highValue);
                    } else {
                        convertedLowValue = UnitConversionUtils.convertFahrenheitToKelvin(lowValue);
                        convertedHighValue = UnitConversionUtils.convertFahrenheitToKelvin(highValue);
                    }
                    alert_settings.setTemperature_low(convertedLowValue);
                    alert_settings.setTemperature_hi(convertedHighValue);
                    break;
            }

            // Thumbs and boxes are set to the clamped values so that all three agree with
            // alert_settings.
            slider.setThumbValue(LEFT_THUMB, lowValue);
            slider.setThumbValue(RIGHT_THUMB, highValue);

            left_text.setText(String.valueOf(lowValue));
            right_text.setText(String.valueOf(highValue));

            // The focus request is posted so it runs after the current editor event, which moves
            // focus off the edit box.
            slider.post(new Runnable() {
                @Override
                public void run() {
                    slider.requestFocus();
                }
            });
        }

        /**
         * Wires one slider and its two boxes for current_alert. It picks the stored low and high
         * and the scale bounds, installs a listener that keeps the thumbs apart and writes every
         * move into alert_settings, then sets the bounds, thumbs, text and editor listeners.
         */
        private final void updateRow(final View view, final int left_id, final int right_id, final int range_id) {
            final EditText left_text = (EditText) view.findViewById(left_id);
            final EditText right_text = (EditText) view.findViewById(right_id);
            final UserSetRangeWidget slider = (UserSetRangeWidget) view.findViewById(range_id);

            // All four stay zero if current_alert matches no case.
            double low = 0;
            double hi = 0;
            double min = 0;
            double max = 0;

            switch (current_alert) {
                case BLOOD_PRESSURE:

                    // The first pressure row (left box txt_range_left) edits systolic values and
                    // the second edits diastolic ones.
                    final boolean useSyst = (left_id == R.id.txt_range_left);

                    low = useSyst ? alert_settings.getBp_syst_low() : alert_settings.getBp_dias_low();
                    hi = useSyst ? alert_settings.getBp_syst_hi() : alert_settings.getBp_dias_hi();

                    // Scale bounds: 80–150 for systolic and 60–120 for diastolic.
                    min = useSyst ? 80 : 60;
                    max = useSyst ? 150 : 120;

                    slider.setListener(new UserSetRangeWidget.UserSetRangeWidgetListener() {

                        @Override
                        public void onCreate(int index, float value) {
                            // The widget's onCreate callback ignores its arguments and re-applies
                            // the stored pair.
                            slider.setThumbValue(LEFT_THUMB, (float) (useSyst ? alert_settings.getBp_syst_low() : alert_settings.getBp_dias_low()));
                            slider.setThumbValue(RIGHT_THUMB, (float) (useSyst ? alert_settings.getBp_syst_hi() : alert_settings.getBp_dias_hi()));
                        }

                        @Override
                        public void onSeek(int index, float value) {
                            switch (index) {
                                case LEFT_THUMB:
                                    if (useSyst) {
                                        // A thumb that reaches or passes the other thumb is pushed
                                        // back one scale step. Example with step 1: if the
                                        // systolic high is 140 and low is dragged to 140, low
                                        // becomes 139.
                                        if (value >= alert_settings.getBp_syst_hi()) {
                                            value -= slider.getScaleStep();
                                            slider.setThumbValue(index, value);
                                        }
                                        // The pressure setters get the value cut to int.
                                        alert_settings.setBp_syst_low((int) value);
                                    } else {
                                        if (value >= alert_settings.getBp_dias_hi()) {
                                            value -= slider.getScaleStep();
                                            slider.setThumbValue(index, value);
                                        }
                                        alert_settings.setBp_dias_low((int) value);
                                    }
                                    left_text.setText(Integer.toString((int) value));
                                    break;
                                case RIGHT_THUMB:
                                    if (useSyst) {
                                        if (value <= alert_settings.getBp_syst_low()) {
                                            value += slider.getScaleStep();
                                            slider.setThumbValue(index, value);
                                        }
                                        alert_settings.setBp_syst_hi((int) value);
                                    } else {
                                        if (value <= alert_settings.getBp_dias_low()) {
                                            value += slider.getScaleStep();
                                            slider.setThumbValue(index, value);
                                        }
                                        alert_settings.setBp_dias_hi((int) value);
                                    }
                                    right_text.setText(Integer.toString((int) value));
                                    break;
                            }
                        }
                    });
                    break;
                case HEART_RATE:
                    low = alert_settings.getHeart_rate_low();
                    hi = alert_settings.getHeart_rate_hi();

                    min = 40;
                    max = 150;

                    slider.setListener(new UserSetRangeWidget.UserSetRangeWidgetListener() {

                        @Override
                        public void onCreate(int index, float value) {
                            slider.setThumbValue(LEFT_THUMB, (float) alert_settings.getHeart_rate_low());
                            slider.setThumbValue(RIGHT_THUMB, (float) alert_settings.getHeart_rate_hi());
                        }

                        @Override
                        public void onSeek(int index, float value) {

                            switch (index) {
                                case LEFT_THUMB:
                                    if (value >= alert_settings.getHeart_rate_hi()) {
                                        value -= slider.getScaleStep();
                                        slider.setThumbValue(index, value);
                                    }
                                    // The heart-rate setters get the float as it is, without the
                                    // int cast used for pressure; only the text is truncated.
                                    alert_settings.setHeart_rate_low(value);
                                    left_text.setText(Integer.toString((int) value));
                                    break;
                                case RIGHT_THUMB:
                                    if (value <= alert_settings.getHeart_rate_low()) {
                                        value += slider.getScaleStep();
                                        slider.setThumbValue(index, value);
                                    }
                                    alert_settings.setHeart_rate_hi(value);
                                    right_text.setText(Integer.toString((int) value));
                                    break;
                            }
                        }
                    });

                    break;
                case SPO2:
                    low = alert_settings.getSpo2_low();
                    hi = alert_settings.getSpo2_hi();

                    min = 70;
                    max = 100;

                    slider.setListener(new UserSetRangeWidget.UserSetRangeWidgetListener() {

                        @Override
                        public void onCreate(int index, float value) {
                            slider.setThumbValue(LEFT_THUMB, (float) alert_settings.getSpo2_low());
                            slider.setThumbValue(RIGHT_THUMB, (float) alert_settings.getSpo2_hi());
                        }

                        @Override
                        public void onSeek(int index, float value) {

                            switch (index) {
                                case LEFT_THUMB:
                                    if (value >= alert_settings.getSpo2_hi()) {
                                        value -= slider.getScaleStep();
                                        slider.setThumbValue(index, value);
                                    }
                                    // Same thumb-separation rule as heart rate, against the stored
                                    // SpO2 pair.
                                    alert_settings.setSpo2_low(value);
                                    left_text.setText(Integer.toString((int) value));
                                    break;
                                case RIGHT_THUMB:
                                    if (value <= alert_settings.getSpo2_low()) {
                                        value += slider.getScaleStep();
                                        slider.setThumbValue(index, value);
                                    }
                                    alert_settings.setSpo2_hi(value);
                                    right_text.setText(Integer.toString((int) value));
                                    break;
                            }
                        }
                    });

                    break;
                case TEMPERATURE:
                    low = alert_settings.getTemperature_low();
                    hi = alert_settings.getTemperature_hi();

                    // 36 and 40 degrees Celsius in Kelvin
                    min = 309.15;
                    max = 313.15;

                    // The stored pair and the bounds are all converted to the user's unit and then
                    // rounded, so the slider works in whole degrees.
                    if (AccountUtils.getMetrics(getApplicationContext()) == Constant.PREFS_METRIC) {
                        low = UnitConversionUtils.toCelsiusFromKelvin(low);
                        hi = UnitConversionUtils.toCelsiusFromKelvin(hi);
                        min = UnitConversionUtils.toCelsiusFromKelvin(min);
                        max = UnitConversionUtils.toCelsiusFromKelvin(max);
                    } else {
                        low = UnitConversionUtils.toFahrenheitFromKelvin(low);
                        hi = UnitConversionUtils.toFahrenheitFromKelvin(hi);
                        min = UnitConversionUtils.toFahrenheitFromKelvin(min);
                        max = UnitConversionUtils.toFahrenheitFromKelvin(max);
                    }

                    low = Math.round(low);
                    hi = Math.round(hi);
                    min = Math.round(min);
                    max = Math.round(max);

                    slider.setListener(new UserSetRangeWidget.UserSetRangeWidgetListener() {

                        @Override
                        public void onCreate(int index, float value) {
                            // Recomputes the display pair from stored Kelvin, because the listener
                            // keeps no values in display units.
                            double low = alert_settings.getTemperature_low();
                            double hi = alert_settings.getTemperature_hi();

                            if (AccountUtils.getMetrics(getApplicationContext()) == Constant.PREFS_METRIC) {
                                low = UnitConversionUtils.toCelsiusFromKelvin(low);
                                hi = UnitConversionUtils.toCelsiusFromKelvin(hi);
                            } else {
                                low = UnitConversionUtils.toFahrenheitFromKelvin(low);
                                hi = UnitConversionUtils.toFahrenheitFromKelvin(hi);
                            }

                            low = Math.round(low);
                            hi = Math.round(hi);

                            slider.setThumbValue(LEFT_THUMB, (float) low);
                            slider.setThumbValue(RIGHT_THUMB, (float) hi);
                        }

                        @Override
                        public void onSeek(int index, float value) {

                            // Low, high and bounds are worked out again on every move, in the same
                            // way as in updateRow.
                            double low = alert_settings.getTemperature_low();
                            double hi = alert_settings.getTemperature_hi();

                            double min = 309.15;
                            double max = 313.15;

                            if (AccountUtils.getMetrics(getApplicationContext()) == Constant.PREFS_METRIC) {
                                low = (float) UnitConversionUtils.toCelsiusFromKelvin(low);
                                hi = (float) UnitConversionUtils.toCelsiusFromKelvin(hi);
                                min = (float) UnitConversionUtils.toCelsiusFromKelvin(min);
                                max = (float) UnitConversionUtils.toCelsiusFromKelvin(max);
                            } else {
                                low = (float) UnitConversionUtils.toFahrenheitFromKelvin(low);
                                hi = (float) UnitConversionUtils.toFahrenheitFromKelvin(hi);
                                min = (float) UnitConversionUtils.toFahrenheitFromKelvin(min);
                                max = (float) UnitConversionUtils.toFahrenheitFromKelvin(max);
                            }

                            // The dragged value is rounded so it is compared and stored in whole
                            // display degrees.
                            value = Math.round(value);
                            low = Math.round(low);
                            hi = Math.round(hi);
                            min = Math.round(min);
                            max = Math.round(max);

                            switch (index) {
                                case LEFT_THUMB:
                                    // Compared with the rounded stored high; on contact, the thumb
                                    // is pushed back by one step.
                                    if (value >= hi) {
                                        value -= slider.getScaleStep();
                                        slider.setThumbValue(index, value);
                                    }
                                    left_text.setText(Integer.toString((int) value));

                                    // The scale range is applied again on every move, in both
                                    // branches.
                                    slider.setScaleRangeMin((float) Math.floor(min));
                                    slider.setScaleRangeMax((float) Math.ceil(max));

                                    break;
                                case RIGHT_THUMB:
                                    if (value <= low) {
                                        value += slider.getScaleStep();
                                        slider.setThumbValue(index, value);
                                    }
                                    right_text.setText(Integer.toString((int) value));
                                    slider.setScaleRangeMin((float) Math.floor(min));
                                    slider.setScaleRangeMax((float) Math.ceil(max));
                                    break;
                            }

                            // Converts the rounded display value back to Kelvin before storing, so
                            // alert_settings stays in Kelvin whichever unit is shown.
                            float kelvin = 0;

                            if (AccountUtils.getMetrics(getApplicationContext()) == Constant.PREFS_METRIC)
                                kelvin = (float) UnitConversionUtils.convertCelsiusToKelvin(value);
                            else
                                kelvin = (float) UnitConversionUtils.convertFahrenheitToKelvin(value);

                            switch (index) {
                                case LEFT_THUMB:
                                    alert_settings.setTemperature_low(kelvin);
                                    break;
                                case RIGHT_THUMB:
                                    alert_settings.setTemperature_hi(kelvin);
                                    break;
                            }
                        }
                    });

                    break;
            }

            // Bounds are floored and ceiled to whole numbers and set before the thumbs, so the
            // thumbs are placed against the new scale.
            slider.setScaleRangeMin((float) Math.floor(min));
            slider.setScaleRangeMax((float) Math.ceil(max));

            slider.setThumbValue(LEFT_THUMB, (float) low);
            slider.setThumbValue(RIGHT_THUMB, (float) hi);

            // Set in the text
            left_text.setText(Integer.toString((int) low));
            right_text.setText(Integer.toString((int) hi));

            // Set the action listener for the Textview change

            left_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (isEditTextDone(actionId, event))
                        onEditTextDone(left_text, right_text, slider);

                    // Returning false lets the default editor action still run, such as moving to
                    // the next field or closing the keyboard.
                    return false;
                }
            });

            right_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (isEditTextDone(actionId, event))
                        onEditTextDone(left_text, right_text, slider);

                    return false;
                }
            });
        }


        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            Log.d(TAG, "Get Child View: group: " + groupPosition + " child position: " + childPosition);

            boolean isBp = (mapPositionIntoVital(groupPosition) == ALERT_VITALS_TYPE.BLOOD_PRESSURE);

            final int layoutId = isBp ? R.layout.alert_setting_child_bp_view : R.layout.alert_setting_child_generic_view;
            convertView = LayoutInflater.from(AlertSettingsActivity.this).inflate(layoutId, null);

            // Set listeners according to the type of item to be configured
            updateRow(convertView, R.id.txt_range_left, R.id.txt_range_right, R.id.rangeSeekBarView1);

            if (isBp)
                updateRow(convertView, R.id.txt_range_left2, R.id.txt_range_right2, R.id.rangeSeekBarView2);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children are not selectable as list items; taps go to the sliders and boxes inside
            // them.
            return false;
        }

    }

    @Override
    public void onBackPressed() {

        // If there are back-stack entries, pop the top one and refresh the list
        if (getFragmentManager().getBackStackEntryCount() != 0) {
            getFragmentManager().popBackStack();
            settings_listView.invalidateViews();
        } else {
            // Otherwise, use the default back handling
            super.onBackPressed();
        }
    }
}
