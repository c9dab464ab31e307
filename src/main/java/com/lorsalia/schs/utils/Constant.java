/*
 * Holds marker values for readings that carry no number, unit-preference codes, storage names and
 * web addresses, plus checks that recognise the markers once a double is cut to int.
 */
package com.lorsalia.schs.utils;

public class Constant {

    // DEFINES USED BY G SCAN
    public static final int SC_NOT_A_VALUE = -1;
    public static final int SC_POSITIVE_INFINITY = Integer.MAX_VALUE;
    public static final int SC_NEGATIVE_INFINITY = Integer.MIN_VALUE;

    public static final int PREFS_US = 0;
    public static final int PREFS_METRIC = 1;
    public static final int RESOLUTION_FACTOR = 1;

    public static final float SHOW_NOT_A_VALUE_AS = 0;

	// FILE AND DIR BASED NAMING
	public static final String SCAN_FILE_DIR = "lorsalia/scout/";
    public static final String AVATAR_FILE_NAME = "avatar.png";

    // WEB URLS
    public static final String SCOUT_URL = "http://r.vendor.example/Products/Scout/SCHS";
    public static final String TERMS_URL = "http://r.vendor.example/TermsOfUse/Scout/SCHS";
    public static final String PRIVACY_URL = "http://r.vendor.example/PrivacyPolicy/Scout/SCHS";
    public static final String FAQ_URL = "http://r.vendor.example/FAQ/Scout/SCHS";



    /**
     * A value counts as reserved when its int truncation hits one of the three SC_ markers; the
     * temperature converters and FormatUtils use this to pass markers through unchanged.
     */
    public static boolean isReservedValue(double value) {
        return isNaN(value) || isInfinite(value);

    }

    /**
     * The int cast saturates, so any double at or above Integer.MAX_VALUE, including positive
     * infinity, matches SC_POSITIVE_INFINITY, and the same holds at the low end.
     */
    public static boolean isInfinite(double value) {
        Integer intValue = (int) (1 * value);
        if (intValue == Constant.SC_NEGATIVE_INFINITY || intValue == Constant.SC_POSITIVE_INFINITY) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The cast truncates toward zero, so -1.0 and -1.7 both match SC_NOT_A_VALUE, while -0.5 and
     * -2.0 do not.
     */
    public static boolean isNaN(double value) {
        Integer intValue = (int) (1 * value);
        if (intValue == Constant.SC_NOT_A_VALUE){
            return true;
        } else {
            return false;
        }
    }

}
