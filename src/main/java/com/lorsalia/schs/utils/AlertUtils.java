/*
 * Grades vital-sign readings into seven alert levels, from LOW_3 through NORMAL to HI_3, and turns
 * each level into the drawables, colors and text used to show it. An AlertUtils instance holds the
 * Alert_Settings whose per-vital switch and custom low/high limits getAlertType reads. When the
 * switch is on, only the custom limits count; otherwise the fixed band tables below are walked
 * from most to least severe. The returned ALERT_TYPE carries the custom-range flag and the vital
 * type, and its display methods branch on that flag. The static isOutOfScope checks readings
 * against wider display limits and can override the text color and background that the level would
 * pick.
 */
package com.lorsalia.schs.utils;

import com.lorsalia.schs.R;
import com.lorsalia.schs.contentprovider.model.Alert_Settings;

public class AlertUtils {
    /**
     * Read on every getAlertType call; the constructor stores the given object as is, so a null
     * here makes getAlertType throw a NullPointerException.
     */
    Alert_Settings alert_settings;

    /**
     * Display limits per vital: isOutOfScope flags readings outside them, and FormatUtils clamps
     * shown values to them with a "<" or ">" prefix.
     */
    public static final double HR_MIN = 40.0;
    public static final double HR_MAX = 150.0;

    public static final double SPO2_MIN = 70;
    public static final double SPO2_MAX = 100;

    public static final double BP_SYS_MIN = 80.0;
    public static final double BP_SYS_MAX = 150.0;

    public static final double BP_DIAS_MIN = 60.0;
    public static final double BP_DIAS_MAX = 120.0;

    /**
     * Kelvin, like the other temperature constants; FormatUtils converts 309.15 and 313.15 to 36.0
     * and 40.0 Celsius, or 96.8 and 104.0 Fahrenheit, for display.
     */
    public static final double TEMP_MIN = 309.15;
    public static final double TEMP_MAX = (40 + 273.15) ;

    // BP
    public static final double ORANGE_BP_SYSTOLIC_HIGH  = 160.0;
    public static final double YELLOW_BP_SYSTOLIC_HIGH  = 140.0;
    /**
     * Systolic orange and yellow lows both equal the WHO low key of 90, so a systolic reading
     * under 90 goes straight to LOW_3 with no LOW_1 or LOW_2 step.
     */
    public static final double ORANGE_BP_SYSTOLIC_LOW   = 90.0;
    public static final double YELLOW_BP_SYSTOLIC_LOW   = 90.0;

    public static final double ORANGE_BP_DIASTOLIC_HIGH = 100.0;
    public static final double YELLOW_BP_DIASTOLIC_HIGH = 90.0;
    /**
     * Diastolic lows likewise all sit at 60, so anything below 60 is LOW_3.
     */
    public static final double ORANGE_BP_DIASTOLIC_LOW  = 60.0;
    public static final double YELLOW_BP_DIASTOLIC_LOW  = 60.0;

    // Heart Rate
    public static final double ORANGE_HEART_RATE_HIGH   = 120.0;
    /**
     * Worked heart-rate cases with the custom range off: 115 is above 110 but not 120, giving
     * HI_2; 105 gives HI_1; 47 is under 50 but not 45, giving LOW_2.
     */
    public static final double YELLOW_HEART_RATE_HIGH   = 110.0;
    public static final double ORANGE_HEART_RATE_LOW    = 45.0;
    public static final double YELLOW_HEART_RATE_LOW    = 50.0;

    // SpO2
    public static final double ORANGE_SPO2_HIGH   = 100.0;
    /**
     * All three SpO2 highs are 100, so SpO2 can only rise to HI_3, and only above 100.
     */
    public static final double YELLOW_SPO2_HIGH   = 100.0;
    /**
     * Yellow SpO2 low equals the WHO low key of 96, so SpO2 has no LOW_1: 95 gives LOW_2 and 91
     * gives LOW_3.
     */
    public static final double ORANGE_SPO2_LOW    = 92.0;
    public static final double YELLOW_SPO2_LOW    = 96.0;


    // Temperature (Kelvin)
    public static final double ORANGE_TEMPERATURE_HIGH = 312.594;
    /**
     * Temperature bands nest around the WHO keys: below 308.706 is LOW_3, below 309.2056 LOW_2,
     * below 309.5944 LOW_1, above 310.65 HI_1, above 311.09444 HI_2 and above 312.594 HI_3.
     */
    public static final double YELLOW_TEMPERATURE_HIGH = 311.09444;
    public static final double ORANGE_TEMPERATURE_LOW = 308.706;
    public static final double YELLOW_TEMPERATURE_LOW = 309.2056;



    //(used for WHO classification")
    // BP
    public static final double WHO_BP_SYSTOLIC_HIGH_KEY  = 120.0;
    /**
     * WHO keys bound NORMAL when the custom range is off; a value exactly on a key stays NORMAL
     * because every comparison is strict.
     */
    public static final double WHO_BP_SYSTOLIC_LOW_KEY   = 90.0;

    public static final double WHO_BP_DIASTOLIC_HIGH_KEY = 80.0;
    public static final double WHO_BP_DIASTOLIC_LOW_KEY  = 60.0;

    // Heart Rate
    public static final double WHO_HEART_RATE_HIGH_KEY   = 100.0;
    public static final double WHO_HEART_RATE_LOW_KEY    = 60.0;

    // SpO2
    public static final double WHO_SPO2_HIGH_KEY   = 100.0;
    public static final double WHO_SPO2_LOW_KEY    = 96.0;


    // Temperature (Kelvin)
    public static final double WHO_TEMPERATURE_HIGH_KEY = 310.65;
    public static final double WHO_TEMPERATURE_LOW_KEY = 309.5944;


    /**
     * Each array holds seven labels that line up with ALERT_TYPE values -3..3 once ARRAY_OFFSET is
     * added; for example, HI_2 gives 2 + 3 = index 5, which is "High" for heart rate and "Fever"
     * for temperature.
     */
    public static final String[] BLOOD_PRESSURE_ALERTS = {"Low", "Low", "Low", "Normal", "Near Normal", "High", "High"};
    public static final String[] HEARTRATE_ALERTS = {"Low", "Low", "Low", "Normal", "High", "High", "High"};
    public static final String[] SPO2_ALERTS = {"Low", "Low", "Low", "Normal", "High", "High", "High"};
    public static final String[] TEMPERATURE_ALERTS = {"Low", "Low", "Near Normal", "Normal", "Near Normal", "Fever", "High Fever"};
    public static final int ARRAY_OFFSET = 3;

    /**
     * Returns true when a reading lies outside the display limits, with the limits themselves
     * counted as inside; for example, BLOOD_PRESSURE_SYS with 120 and 130 is true because 130
     * exceeds the diastolic maximum of 120.
     */
    public static Boolean isOutOfScope(AlertUtils.VITALS_TYPE v_type, double value1, double value2) {
        double hi1 = 0.0;
        double low1 = 0.0;
        double hi2 = 0.0;
        double low2 = 0.0;
        // assign limits based on type
        switch(v_type) {

            // Both blood-pressure types load the same pair of limits, so value1 is always judged
            // as systolic and value2 as diastolic, whichever of the two is named.
            case BLOOD_PRESSURE_DIAS:
            case BLOOD_PRESSURE_SYS:
                low1 = AlertUtils.BP_SYS_MIN;
                hi1  = AlertUtils.BP_SYS_MAX;
                low2 = AlertUtils.BP_DIAS_MIN;
                hi2  = AlertUtils.BP_DIAS_MAX;
                break;

            case SPO2:
                low1 = AlertUtils.SPO2_MIN;
                hi1 = AlertUtils.SPO2_MAX;
                break;
            case HEART_RATE:
                low1 = AlertUtils.HR_MIN;
                hi1 = AlertUtils.HR_MAX;
                break;
            case TEMPERATURE:
                low1 = AlertUtils.TEMP_MIN;
                hi1 = AlertUtils.TEMP_MAX;
                break;
        }
        // check values
        switch(v_type){
            // must be below HI threshold AND above LOW threshold
            case BLOOD_PRESSURE_DIAS:
            case BLOOD_PRESSURE_SYS:
                if (value1 < low1 || value1 > hi1 || value2 < low2 || value2 > hi2)
                    return true;
                break;
            // For SpO2, heart rate and temperature, low2 and hi2 stay 0 and value2 plays no part.
            default:
                // must be below HI threshold AND above LOW threshold
                if (value1 < low1 || value1 > hi1 )
                    return true;
                break;
        }
        return false;
    }

    //////////////////////
    //Alert -> view
    ////////////////////////

    public enum VITALS_TYPE {
        /**
         * Each val() equals the constant's declaration position, 0 to 4.
         */
        HEART_RATE(0), BLOOD_PRESSURE_DIAS(1), BLOOD_PRESSURE_SYS(2), SPO2(3), TEMPERATURE(4);

        int state;

        VITALS_TYPE(int stateValue) {
            state = stateValue;
        }

        public int val() {
            return state;
        } // to get a normal primitive integer
    }

    public AlertUtils(Alert_Settings _alert_settings){
        alert_settings = _alert_settings;
    }
    /**
     * get Alert Level from value and vital type
     */
    public ALERT_TYPE getAlertType(VITALS_TYPE v_type, double value) {
        // Picks the settings switch, custom limits and fixed bands for v_type, then tests value
        // against one set; NORMAL is kept whenever no limit is crossed. The initial true for
        // _custom_range is always overwritten, since every VITALS_TYPE case reads it from the
        // settings.
        ALERT_TYPE type = ALERT_TYPE.NORMAL;
        boolean _custom_range = true;
        double CUSTOM_LOW = 0.0;
        double CUSTOM_HIGH = 0.0;
        double ORANGE_LOW = 0.0;
        double YELLOW_LOW = 0.0;
        double WHO_LOW_KEY = 0.0;
        double WHO_HIGH_KEY = 0.0;
        double YELLOW_HIGH = 0.0;
        double ORANGE_HIGH = 0.0;


        switch (v_type) {
            case BLOOD_PRESSURE_DIAS:
                // Both blood-pressure types share the single getBp_on switch but read their own
                // custom limits.
                _custom_range = alert_settings.getBp_on();
                CUSTOM_LOW = alert_settings.getBp_dias_low();
                CUSTOM_HIGH = alert_settings.getBp_dias_hi();
                ORANGE_LOW = AlertUtils.ORANGE_BP_DIASTOLIC_LOW;
                YELLOW_LOW = AlertUtils.YELLOW_BP_DIASTOLIC_LOW;
                WHO_LOW_KEY = AlertUtils.WHO_BP_DIASTOLIC_LOW_KEY;
                WHO_HIGH_KEY = AlertUtils.WHO_BP_DIASTOLIC_HIGH_KEY;
                YELLOW_HIGH = AlertUtils.YELLOW_BP_DIASTOLIC_HIGH;
                ORANGE_HIGH = AlertUtils.ORANGE_BP_DIASTOLIC_HIGH;
                break;
            case BLOOD_PRESSURE_SYS:
                _custom_range = alert_settings.getBp_on();
                CUSTOM_LOW = alert_settings.getBp_syst_low();
                CUSTOM_HIGH = alert_settings.getBp_syst_hi();
                ORANGE_LOW = AlertUtils.ORANGE_BP_SYSTOLIC_LOW;
                YELLOW_LOW = AlertUtils.YELLOW_BP_SYSTOLIC_LOW;
                WHO_LOW_KEY = AlertUtils.WHO_BP_SYSTOLIC_LOW_KEY;
                WHO_HIGH_KEY = AlertUtils.WHO_BP_SYSTOLIC_HIGH_KEY;
                YELLOW_HIGH = AlertUtils.YELLOW_BP_SYSTOLIC_HIGH;
                ORANGE_HIGH = AlertUtils.ORANGE_BP_SYSTOLIC_HIGH;
                break;
            case SPO2:
                _custom_range = alert_settings.getSpo2_on();
                CUSTOM_LOW = alert_settings.getSpo2_low();
                CUSTOM_HIGH = alert_settings.getSpo2_hi();
                ORANGE_LOW = AlertUtils.ORANGE_SPO2_LOW;
                YELLOW_LOW = AlertUtils.YELLOW_SPO2_LOW;
                WHO_LOW_KEY = AlertUtils.WHO_SPO2_LOW_KEY;
                WHO_HIGH_KEY = AlertUtils.WHO_SPO2_HIGH_KEY;
                YELLOW_HIGH = AlertUtils.YELLOW_SPO2_HIGH;
                ORANGE_HIGH = AlertUtils.ORANGE_SPO2_HIGH;
                break;
            case HEART_RATE:
                _custom_range = alert_settings.getHeart_rate_on();
                CUSTOM_LOW = alert_settings.getHeart_rate_low();
                CUSTOM_HIGH = alert_settings.getHeart_rate_hi();
                ORANGE_LOW = AlertUtils.ORANGE_HEART_RATE_LOW;
                YELLOW_LOW = AlertUtils.YELLOW_HEART_RATE_LOW;
                WHO_LOW_KEY = AlertUtils.WHO_HEART_RATE_LOW_KEY;
                WHO_HIGH_KEY = AlertUtils.WHO_HEART_RATE_HIGH_KEY;
                YELLOW_HIGH = AlertUtils.YELLOW_HEART_RATE_HIGH;
                ORANGE_HIGH = AlertUtils.ORANGE_HEART_RATE_HIGH;
                break;
            case TEMPERATURE:
                _custom_range = alert_settings.getTemperature_on();
                CUSTOM_LOW = alert_settings.getTemperature_low();
                CUSTOM_HIGH = alert_settings.getTemperature_hi();
                ORANGE_LOW = AlertUtils.ORANGE_TEMPERATURE_LOW;
                YELLOW_LOW = AlertUtils.YELLOW_TEMPERATURE_LOW;
                WHO_LOW_KEY = AlertUtils.WHO_TEMPERATURE_LOW_KEY;
                WHO_HIGH_KEY = AlertUtils.WHO_TEMPERATURE_HIGH_KEY;
                YELLOW_HIGH = AlertUtils.YELLOW_TEMPERATURE_HIGH;
                ORANGE_HIGH = AlertUtils.ORANGE_TEMPERATURE_HIGH;
                break;
        }

        // Custom range on is a two-way test, checked high first: with custom heart-rate limits 50
        // to 100, a reading of 101 is HI_3, 100 stays NORMAL and 49 is LOW_3.
        if (_custom_range) {
            //Custom Range @ ON
            if (value > CUSTOM_HIGH) {
                type = ALERT_TYPE.HI_3;
            } else if (value < CUSTOM_LOW) {
                type = ALERT_TYPE.LOW_3;
            }
        } else {
            // Custom Range @ OFF
            if (value > ORANGE_HIGH) {
                // High bands are tested before low ones, most severe first, so the first strict
                // crossing wins. This relies on ORANGE_HIGH ≥ YELLOW_HIGH ≥ WHO_HIGH_KEY and
                // ORANGE_LOW ≤ YELLOW_LOW ≤ WHO_LOW_KEY, which every table above keeps.
                type = ALERT_TYPE.HI_3;
            } else if (value > YELLOW_HIGH) {
                type = ALERT_TYPE.HI_2;
            } else if (value > WHO_HIGH_KEY) {
                type = ALERT_TYPE.HI_1;
            } else if (value < ORANGE_LOW) {
                type = ALERT_TYPE.LOW_3;
            } else if (value < YELLOW_LOW) {
                type = ALERT_TYPE.LOW_2;
            } else if (value < WHO_LOW_KEY) {
                type = ALERT_TYPE.LOW_1;
            }
        }
        // These fields are written onto the shared enum constant, so display values must be read
        // from the result before another getAlertType call returns the same level for a vital with
        // a different custom switch.
        type.is_custom_range = _custom_range;
        type.vtype = v_type;
        return type;
    }


    /**
     * Signed severity: negative below normal and positive above; with the custom range off,
     * magnitudes 3, 2 and 1 pick red, orange and yellow in the display methods.
     */
    public enum ALERT_TYPE {
        LOW_3(-3), LOW_2(-2), LOW_1(-1), NORMAL(0), HI_1(1), HI_2(2), HI_3(3);
        /**
         * When true, the circle, fill, stroke, message and background methods only tell NORMAL
         * apart from every other level.
         */
        public boolean is_custom_range = false;
        VITALS_TYPE vtype = null;

        int state;

        ALERT_TYPE(int stateValue) {
            state = stateValue;
        }

        public int val() {
            return state;
        } // to get a normal primitive integer

        /**
         * Vital Alert Circle Indicator
         *
         * @return drawable id
         */
        public int getAlertCircleIndicatorDrawable() {
            // With the custom range on there are just two circles; otherwise the circle depends
            // only on magnitude, so LOW_2 and HI_2 share the medium circle.
            if (is_custom_range) {
                return (state == NORMAL.val()) ? R.drawable.circle_alert_normal_custom : R.drawable.circle_alert_on_custom;
            } else {
                if (state == AlertUtils.ALERT_TYPE.LOW_3.val() || state == AlertUtils.ALERT_TYPE.HI_3.val()) {
                    return R.drawable.circle_alert_hi;
                } else if (state == AlertUtils.ALERT_TYPE.LOW_2.val() || state == AlertUtils.ALERT_TYPE.HI_2.val()) {
                    return R.drawable.circle_alert_med;
                } else if (state == AlertUtils.ALERT_TYPE.LOW_1.val() || state == AlertUtils.ALERT_TYPE.HI_1.val())
                    return R.drawable.circle_alert_low;
            }

            // Reached by NORMAL when the custom range is off.
            return R.drawable.circle_alert_normal;
        }

        /**
         * Vital Alert Fill Color
         *
         * @return color id
         */
        public int getAlertColor() {
            // Follows the circle's grading: magnitude 3 is red, 2 orange, 1 yellow and 0 green;
            // the custom range uses white for NORMAL and black otherwise.
            if (is_custom_range) {
                return (state == NORMAL.val()) ? R.color.ALERT_FILL_WHITE : R.color.ALERT_FILL_BLACK;
            } else {
                if (state == AlertUtils.ALERT_TYPE.LOW_3.val() || state == AlertUtils.ALERT_TYPE.HI_3.val()) {
                    return R.color.ALERT_FILL_RED;
                } else if (state == AlertUtils.ALERT_TYPE.LOW_2.val() || state == AlertUtils.ALERT_TYPE.HI_2.val()) {
                    return R.color.ALERT_FILL_ORANGE;
                } else if (state == AlertUtils.ALERT_TYPE.LOW_1.val() || state == AlertUtils.ALERT_TYPE.HI_1.val()) {
                    return R.color.ALERT_FILL_YELLOW;
                }
            }
            return R.color.ALERT_FILL_GREEN;

        }

        /**
         * Vital Alert Line Color
         *
         * @return color id
         */
        public int getLineColor() {
            // With the custom range on the line stays white at every level; otherwise it matches
            // the fill color.
            return is_custom_range ? R.color.WHITE : getAlertColor();
        }


        /**
         * Vital Alert Text Color
         *
         * @return color id
         */
        public int getAlertTextColor(VITALS_TYPE v_type, double value1, double value2) {
            // Only NORMAL under a custom range goes straight to grey. Every other case, custom or
            // not, turns blue when isOutOfScope flags the readings and white otherwise, so value1
            // and value2 must come in the order isOutOfScope expects.
            if (is_custom_range && state == NORMAL.val()) {
                return R.color.GREY;
            } else {

                if(AlertUtils.isOutOfScope(v_type, value1, value2)){
                    return R.color.ALERT_STROKE_BLUE;
                }
            }
            return R.color.WHITE;
        }

        /**
         * Vital Alert Stroke Color
         *
         * @return color id
         */
        public int getAlertStrokeColor() {
            // Uses the same grading as getAlertColor, but with stroke colors.
            if (is_custom_range) {
                return (state == NORMAL.val()) ? R.color.ALERT_STROKE_WHITE : R.color.ALERT_STROKE_BLACK;
            }
            if (state == AlertUtils.ALERT_TYPE.LOW_3.val() || state == AlertUtils.ALERT_TYPE.HI_3.val()) {
                return R.color.ALERT_STROKE_RED;
            } else if (state == AlertUtils.ALERT_TYPE.LOW_2.val() || state == AlertUtils.ALERT_TYPE.HI_2.val()) {
                return R.color.ALERT_STROKE_ORANGE;
            } else if (state == AlertUtils.ALERT_TYPE.LOW_1.val() || state == AlertUtils.ALERT_TYPE.HI_1.val()) {
                return R.color.ALERT_STROKE_YELLOW;
            }
            return R.color.ALERT_STROKE_GREEN;
        }

        /**
         * Vital Alert Message
         *
         * @return string message
         */
        public String getAlertMessage() {
            String alert_str;
            // "Details" is returned for every level when the custom range is off.
            if (is_custom_range) {
                alert_str = (state != NORMAL.val()) ? "Out of Range" : "In Range";
            } else {
                alert_str = "Details";
            }
            return alert_str;
        }

        /**
         * With the custom range off, readings outside the display limits replace the level color
         * with the white background that custom NORMAL also uses. The switches cover all seven
         * state values, so drawID is always replaced.
         */
        public int getAlertDrawableID(VITALS_TYPE v_type, double value1, double value2) {
            int drawID = 0;
            if (is_custom_range) {
                switch (state) {
                    case 0:
                        drawID = R.drawable.alert_rounded_background_white;
                        break;
                    default:
                        drawID = R.drawable.alert_rounded_background_black;
                        break;
                }
            } else {
                // custom range OFF
                // OUT OF SCOPE Value ?
                if(AlertUtils.isOutOfScope(v_type, value1, value2)){
                    // Override Alert Background
                    drawID = R.drawable.alert_rounded_background_white;
                } else {
                    switch (state) {
                        case 3:
                        case -3:
                            drawID = R.drawable.alert_rounded_background_red;
                            break;
                        case 1:
                        case -1:

                            drawID = R.drawable.alert_rounded_background_yellow;
                            break;
                        case 2:
                        case -2:

                            drawID = R.drawable.alert_rounded_background_orange;
                            break;
                        case 0:
                            drawID = R.drawable.alert_rounded_background_green;
                            break;
                    }
                }
            }
            return drawID;
        }

    }


}
