/*
 * Holds the SQLite schema for per-profile alert thresholds as constants: column names, a
 * projection, an id selection, and the create, insert and drop statements. Each of the four vitals
 * has an on flag stored as INTEGER, plus a high and a low bound stored as DOUBLE. All three
 * statements are built from the same name constants, so renaming one updates them together. Adding
 * a column still means editing each list by hand.
 */
package com.lorsalia.schs.contentprovider.database.tables;

public interface Alert_SettingsTable {
    public static final String TABLE_NAME = "alert_settings";
    public static final String ID = "_id";
    public static final String ALERT_SETTING_ID = "alert_setting_id";
    public static final String PROFILE_ID = "profile_id";
    public static final String TEMPERATURE_ON = "temperature_on";
    public static final String TEMPERATURE_HI = "temperature_hi";
    public static final String TEMPERATURE_LOW = "temperature_low";
    public static final String HEART_RATE_ON = "heart_rate_on";
    public static final String HEART_RATE_HI = "heart_rate_hi";
    public static final String HEART_RATE_LOW = "heart_rate_low";
    public static final String BP_ON = "bp_on";
    public static final String BP_SYST_HI = "bp_syst_hi";
    public static final String BP_SYST_LOW = "bp_syst_low";
    public static final String BP_DIAS_HI = "bp_dias_hi";
    public static final String BP_DIAS_LOW = "bp_dias_low";
    public static final String SPO2_ON = "spo2_on";
    public static final String SPO2_HI = "spo2_hi";
    public static final String SPO2_LOW = "spo2_low";
    public static final String DATE_CREATED = "date_created";
    public static final String DATE_MODIFIED = "date_modified";

    /**
     * Projection in table order, _id included, so cursor index 0 is _id and DATE_MODIFIED is index
     * 18.
     */
    public static final String[] ALL_COLUMNS = new String[] {
        ID,
        ALERT_SETTING_ID,
        PROFILE_ID,
        TEMPERATURE_ON,
        TEMPERATURE_HI,
        TEMPERATURE_LOW,
        HEART_RATE_ON,
        HEART_RATE_HI,
        HEART_RATE_LOW,
        BP_ON,
        BP_SYST_HI,
        BP_SYST_LOW,
        BP_DIAS_HI,
        BP_DIAS_LOW,
        SPO2_ON,
        SPO2_HI,
        SPO2_LOW,
        DATE_CREATED,
        DATE_MODIFIED
    };

    /**
     * Selection for a single row; the caller supplies the id as the one selection argument.
     */
    public static final String WHERE_ID_EQUALS = ID + "=?";

    /**
     * _id as INTEGER PRIMARY KEY AUTOINCREMENT aliases the rowid, so SQLite assigns it and never
     * reuses a deleted id. DOUBLE is not a native SQLite type but gets REAL affinity.
     */
    public static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + ALERT_SETTING_ID
            + " INTEGER, " + PROFILE_ID + " INTEGER, " + TEMPERATURE_ON + " INTEGER, " + TEMPERATURE_HI + " DOUBLE, " + TEMPERATURE_LOW
            + " DOUBLE, " + HEART_RATE_ON + " INTEGER, " + HEART_RATE_HI + " DOUBLE, " + HEART_RATE_LOW + " DOUBLE, " + BP_ON + " INTEGER, "
            + BP_SYST_HI + " DOUBLE, " + BP_SYST_LOW + " DOUBLE, " + BP_DIAS_HI + " DOUBLE, " + BP_DIAS_LOW + " DOUBLE, " + SPO2_ON + " INTEGER, "
            + SPO2_HI + " DOUBLE, " + SPO2_LOW + " DOUBLE, " + DATE_CREATED + " REAL, " + DATE_MODIFIED + " REAL  )";

    /**
     * Leaves out _id so SQLite assigns it. The eighteen placeholders bind by position:
     * ALERT_SETTING_ID is index 1 and DATE_MODIFIED is index 18. Any change to the column list has
     * to keep the binding order in step.
     */
    public static final String SQL_INSERT = "INSERT INTO " + TABLE_NAME + " (" + ALERT_SETTING_ID + ", " + PROFILE_ID + ", " + TEMPERATURE_ON
            + ", " + TEMPERATURE_HI + ", " + TEMPERATURE_LOW + ", " + HEART_RATE_ON + ", " + HEART_RATE_HI + ", " + HEART_RATE_LOW + ", "
            + BP_ON + ", " + BP_SYST_HI + ", " + BP_SYST_LOW + ", " + BP_DIAS_HI + ", " + BP_DIAS_LOW + ", " + SPO2_ON + ", " + SPO2_HI + ", "
            + SPO2_LOW + ", " + DATE_CREATED + ", " + DATE_MODIFIED
            + ") VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

    /**
     * IF EXISTS lets this run without error even when the table was never created.
     */
    public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

}
