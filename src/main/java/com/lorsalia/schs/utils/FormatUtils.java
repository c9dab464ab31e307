/*
 * Numeric helpers for rounding and byte handling, plus getVitalStyleString, which builds the
 * styled text of one vital reading. That method picks limits per graph type and converts
 * temperature from Kelvin to the user's unit through AccountUtils.getMetrics and
 * UnitConversionUtils. It then clamps each value into its limits with a "<" or ">" prefix, or
 * shows "---" for a not-a-value marker. Finally it attaches grey, size and bold spans, treating
 * blood pressure as two values joined by "/" and every other type as one.
 */
package com.lorsalia.schs.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.lorsalia.schs.ui.widgets.graph.GraphViewData.GRAPH_VITALS_TYPE;

public class FormatUtils {

    public static final String TAG = FormatUtils.class.getSimpleName();

    /**
     * Rounds to the nearest multiple of interval: 7.3 with 0.5 gives round(14.6) = 15, then 7.5.
     * Halves round up as Math.round does, so 7.25 also gives 7.5.
     */
    public static double roundNumberToInterval(double number, double interval) {
        long rounded = Math.round(number / interval);
        return rounded * interval;
    }

    /**
     * Reads the bytes big-endian as unsigned, so {0x01, 0x02} gives 258. Only the last four bytes
     * survive the shifts, and an empty array gives 0.
     */
    public static int byteArrayToInt(byte[] b) {
        int value = 0;
        for (int i = 0; i < b.length; i++) {
            value = (value << 8) + (b[i] & 0x000000FF);
        }
        return value;
    }

    /**
     * Each byte becomes two lowercase hex digits, with negatives in their unsigned form: {10, -1}
     * gives "0aff".
     */
    public static String bytesToHex(byte[] in) {
        final StringBuilder builder = new StringBuilder();
        for (byte b : in) {

            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    public static SpannableStringBuilder getVitalStyleString(
            Context context,
            GRAPH_VITALS_TYPE g_type,
            double value1,
            double value2,
            double value1_limit,
            double value2_limit,
            int pxFontSize
    ) {
        double min1 = 0.0;
        double min2 = 0.0;
        double max1 = 0.0;
        double max2 = 0.0;
        String s1 = "";
        String s2 = "";
        String prepend1 = "";
        String prepend2 = "";
        Boolean s1OutOfRange = false;
        Boolean s2OutOfRange = false;

        // A reserved value1 with a usable limit pins both bounds to that limit, so the clamp below
        // shows a positive-infinity marker as ">" plus the limit (for example ">150") and a
        // negative-infinity marker as "<" plus it. Otherwise the fixed display limits from
        // AlertUtils apply.
        if (Constant.isReservedValue(value1) && !Constant.isReservedValue(value1_limit)) {
            min1 = value1_limit;
            max1 = value1_limit;
        } else {
            switch (g_type) {
                case BLOOD_PRESSURE:
                    min1 = AlertUtils.BP_SYS_MIN;
                    max1 = AlertUtils.BP_SYS_MAX;
                    break;
                case SPO2:
                    min1 = AlertUtils.SPO2_MIN;
                    max1 = AlertUtils.SPO2_MAX;
                    break;
                case TEMPERATURE:
                    min1 = AlertUtils.TEMP_MIN;
                    max1 = AlertUtils.TEMP_MAX;
                    break;
                case HEART_RATE:
                    min1 = AlertUtils.HR_MIN;
                    max1 = AlertUtils.HR_MAX;
                    break;
                default:
                    break;
            }
        }

        // Only blood pressure has a second value; for other types min2 and max2 stay 0 and are
        // never compared.
        if (Constant.isReservedValue(value2) && !Constant.isReservedValue(value2_limit)) {
            min2 = value2_limit;
            max2 = value2_limit;
        } else {
            switch (g_type) {
                case BLOOD_PRESSURE:
                    min2 = AlertUtils.BP_DIAS_MIN;
                    max2 = AlertUtils.BP_DIAS_MAX;
                    break;
                default:
                    break;
            }
        }

        //if it's temperature change values according to system of measurements
        if (g_type == GRAPH_VITALS_TYPE.TEMPERATURE) {
            // Conversion sits after the limits are chosen and before clamping, because value and
            // bounds must share a unit. The converters return markers unchanged, so the reserved
            // checks below still work. The default range shows as 36.0 to 40.0 in metric and 96.8
            // to 104.0 otherwise.
            int m = AccountUtils.getMetrics(context);
            if (m == Constant.PREFS_METRIC) {
                //in metrics change Kelvin to celcius
                value1 = UnitConversionUtils.toCelsiusFromKelvin(value1);
                value1_limit = UnitConversionUtils.toCelsiusFromKelvin(value1_limit);
                min1 = UnitConversionUtils.toCelsiusFromKelvin(min1);
                max1 = UnitConversionUtils.toCelsiusFromKelvin(max1);
            } else {
                //in Fahrenheit change Kelvin to Fahrenheit
                value1 = UnitConversionUtils.toFahrenheitFromKelvin(value1);
                value1_limit = UnitConversionUtils.toFahrenheitFromKelvin(value1_limit);
                min1 = UnitConversionUtils.toFahrenheitFromKelvin(min1);
                max1 = UnitConversionUtils.toFahrenheitFromKelvin(max1);
            }
        }

        // check for -infinity or nan
        if (Constant.isNaN(value1)) { //case NaN
            // The marker test comes before the bounds, because a -1 marker would otherwise just be
            // clamped to min1 with "<".
            s1OutOfRange = true;
            value1 = min1;
            prepend1 = "---"; // Series empty for minutes
        } else if (value1 < min1) { //<min
            s1OutOfRange = true;
            value1 = min1;
            prepend1 = "<";
        }
        // check for +infinity
        else if (value1 > max1) {
            // Any value above max1, including a saturated positive-infinity marker, is shown as
            // max1 with ">".
            s1OutOfRange = true;
            value1 = max1;
            prepend1 = ">";
        }

        // Value2 follows the same three cases, but only for blood pressure.
        if (g_type == GRAPH_VITALS_TYPE.BLOOD_PRESSURE) {
            // check for -infinity or nan
            if (Constant.isNaN(value2)) { // case Nan
                s2OutOfRange = true;
                value2 = min2;
                prepend2 = "---"; // Series empty for minutes
            } else if (value2 < min2) { // min
                s2OutOfRange = true;
                value2 = min2;
                prepend2 = "<";
            }
            // check for +infinity
            else if (value2 > max2) {   //max
                s2OutOfRange = true;
                value2 = max2;
                prepend2 = ">";
            }
        }


        // Generate Strings from values
        switch (g_type) {
            // Heart rate, SpO2 and blood pressure show whole numbers; temperature shows one
            // decimal in the default locale's format; any other type leaves s1 empty here.
            case HEART_RATE:
            case SPO2:
            case BLOOD_PRESSURE:
                s1 = "" + Math.round(value1); //Round Intervals
                break;
            case TEMPERATURE:
                s1 = String.format("%.1f", value1);
                break;
        }


        // "---" replaces the number outright, while "<" and ">" are prefixed, giving for example
        // "<40".
        if (prepend1.equals("---")) {
            s1 = prepend1;
        } else {
            s1 = prepend1 + s1;
        }

        SpannableStringBuilder ss1;

        if (g_type == GRAPH_VITALS_TYPE.BLOOD_PRESSURE) {
            s2 = "" + Math.round(value2);
            if (prepend2.equals("---")) {
                s2 = prepend2;
            } else {
                s2 = prepend2 + s2;
            }
            ss1 = new SpannableStringBuilder(s1 + "/" + s2);
        } else {
            ss1 = new SpannableStringBuilder(s1);
        }

        // Set Color if there are Strings to be shown
        if (s1.length() != 0) {

            // totalLength starts as the first value's length, so the grey span covers only that
            // part; when s1 is empty, no spans are added at all.
            int totalLength = s1.length();
            if (s1OutOfRange) {
                ss1.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0, totalLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (g_type == GRAPH_VITALS_TYPE.BLOOD_PRESSURE) {
                String divider = "/";
                totalLength += divider.length();
                totalLength += s2.length();
                // posDivider points just past "/", so spans starting there cover only the second
                // value.
                int posDivider = s1.length() + divider.length();
                // set font size
                if (pxFontSize > 0) {
                    // Longer blood-pressure text shrinks the font: "120/80" (6 characters) keeps
                    // it, "---/---" (7) takes 0.9 and ">150/>120" (9) takes 0.6. The int multiply
                    // truncates, so 25 px at 0.9 becomes 22.
                    if (totalLength > 9) {
                        pxFontSize *= 0.5;
                    } else if (totalLength > 8) {
                        pxFontSize *= 0.6;
                    } else if (totalLength > 7) {
                        pxFontSize *= 0.7;
                    } else if (totalLength > 6) {
                        pxFontSize *= 0.9;
                    }
                    ss1.setSpan(new AbsoluteSizeSpan(pxFontSize), posDivider, totalLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (s2OutOfRange) {
                    ss1.setSpan(new ForegroundColorSpan(Color.LTGRAY), posDivider, totalLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            // set font size
            ss1.setSpan(new AbsoluteSizeSpan(pxFontSize), 0, totalLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // set bold
            ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, totalLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        // The whole-string size span added above uses the possibly reduced size, so the full
        // blood-pressure reading ends up at that size, not only its second value.
        return ss1;
    }

}
