/*
 * Defines the scanresults table schema, where each row is one measurement tied to a profile
 * through profile_id. Every vital reading has a paired _LIMIT column. Each row also carries its
 * own note, time zone, body, mood, activity and consume values. It further stores birthdate,
 * height, weight, unit preference and sex, so a scan keeps those values as they were when written.
 * Rows have a creation time but no modified time.
 */
package com.lorsalia.schs.contentprovider.database.tables;

public interface ScanResultsTable {
    public static final String TABLE_NAME = "scanresults";
    public static final String ID = "_id";
    public static final String PROFILE_ID = "profile_id";
    public static final String TEMP_CORE = "temp_core";
    public static final String TEMP_CORE_LIMIT = "temp_core_limit";
    public static final String HEART_RATE = "heart_rate";
    public static final String HEART_RATE_LIMIT = "heart_rate_limit";
    public static final String BP_SYST = "bp_syst";
    public static final String BP_SYST_LIMIT = "bp_syst_limit";
    public static final String BP_DIAS = "bp_dias";
    public static final String BP_DIAS_LIMIT = "bp_dias_limit";
    public static final String SPO2 = "spo2";
    public static final String SPO2_LIMIT = "spo2_limit";
    public static final String PULSE_RATE = "pulse_rate";
    public static final String PULSE_RATE_LIMIT = "pulse_rate_limit";
    public static final String NOTE = "note";
    public static final String TIME_ZONE = "time_zone";
    public static final String DATE_CREATED = "date_created";
    public static final String BODY = "body";
    public static final String MOOD = "mood";
    public static final String ACTIVITY = "activity";
    public static final String CONSUME = "consume";
    public static final String BIRTHDATE = "birthdate";
    public static final String HEIGHT = "height";
    public static final String WEIGHT = "weight";
    public static final String UNIT_PREFERENCE = "unit_preference";
    public static final String SEX = "sex";

    /**
     * Twenty-six columns in table order, so cursor index 0 is _id, 16 is date_created and 25 is
     * sex.
     */
    public static final String[] ALL_COLUMNS = new String[] {
        ID,
        PROFILE_ID,
        TEMP_CORE,
        TEMP_CORE_LIMIT,
        HEART_RATE,
        HEART_RATE_LIMIT,
        BP_SYST,
        BP_SYST_LIMIT,
        BP_DIAS,
        BP_DIAS_LIMIT,
        SPO2,
        SPO2_LIMIT,
        PULSE_RATE,
        PULSE_RATE_LIMIT,
        NOTE,
        TIME_ZONE,
        DATE_CREATED,
        BODY,
        MOOD,
        ACTIVITY,
        CONSUME,
        BIRTHDATE,
        HEIGHT,
        WEIGHT,
        UNIT_PREFERENCE,
        SEX
    };

    /**
     * Selection for a single scan, with its _id as the one argument.
     */
    public static final String WHERE_ID_EQUALS = ID + "=?";

    /**
     * Readings, limits, body, height and weight are DOUBLE and get REAL affinity. Mood, activity,
     * consume, unit preference and sex are INTEGER. Birthdate and date_created are REAL, the type
     * the other tables use for timestamps.
     */
    public static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + PROFILE_ID
            + " INTEGER, " + TEMP_CORE + " DOUBLE, " + TEMP_CORE_LIMIT + " DOUBLE, " + HEART_RATE + " DOUBLE, " + HEART_RATE_LIMIT + " DOUBLE, "
            + BP_SYST + " DOUBLE, " + BP_SYST_LIMIT + " DOUBLE, " + BP_DIAS + " DOUBLE, " + BP_DIAS_LIMIT + " DOUBLE, " + SPO2 + " DOUBLE, "
            + SPO2_LIMIT + " DOUBLE, " + PULSE_RATE + " DOUBLE, " + PULSE_RATE_LIMIT + " DOUBLE, " + NOTE + " TEXT, " + TIME_ZONE + " TEXT, "
            + DATE_CREATED + " REAL, " + BODY + " DOUBLE, " + MOOD + " INTEGER, " + ACTIVITY + " INTEGER, " + CONSUME + " INTEGER, " + BIRTHDATE
            + " REAL, " + HEIGHT + " DOUBLE, " + WEIGHT + " DOUBLE, " + UNIT_PREFERENCE + " INTEGER, " + SEX + " INTEGER )";

    /**
     * Twenty-five columns with _id left out, bound by position: profile_id is index 1, note 14,
     * date_created 16 and sex 25. Adding a column means adding both its name and a placeholder at
     * the same position.
     */
    public static final String SQL_INSERT = "INSERT INTO " + TABLE_NAME + " (" + PROFILE_ID + "," + TEMP_CORE + "," + TEMP_CORE_LIMIT + ","
            + HEART_RATE + "," + HEART_RATE_LIMIT + "," + BP_SYST + "," + BP_SYST_LIMIT + "," + BP_DIAS + "," + BP_DIAS_LIMIT + "," + SPO2 + ","
            + SPO2_LIMIT + "," + PULSE_RATE + "," + PULSE_RATE_LIMIT + "," + NOTE + "," + TIME_ZONE + "," + DATE_CREATED + "," + BODY + "," + MOOD
            + "," + ACTIVITY + "," + CONSUME + "," + BIRTHDATE + "," + HEIGHT + "," + WEIGHT + "," + UNIT_PREFERENCE + "," + SEX
            + ") VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

    /**
     * IF EXISTS keeps the drop from failing when the table is absent.
     */
    public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
}
