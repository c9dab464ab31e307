/*
 * Defines the settings table schema: one row per user_id holding three on/off flags for SpO2,
 * blood pressure and temperature, plus an order string stored as TEXT.
 */
package com.lorsalia.schs.contentprovider.database.tables;

public interface SettingsTable {
    public static final String TABLE_NAME = "settings";
    public static final String ID = "_id";
    public static final String USER_ID = "user_id";
    public static final String IS_SPO2_ENABLED = "is_spo2_enabled";
    public static final String IS_BLOOD_PRESSURE_ENABLE = "is_blood_pressure_enable";
    public static final String IS_TEMPERATURE_ENABLE = "is_temperature_enable";
    public static final String DATE_CREATED = "date_created";
    public static final String DATE_MODIFIED = "date_modified";
    public static final String PYRAMIC_ORDER = "pyramic_order";

    /**
     * Eight columns in table order, with _id at index 0 and pyramic_order at index 7.
     */
    public static final String[] ALL_COLUMNS = new String[] {
        ID,
        USER_ID,
        IS_SPO2_ENABLED,
        IS_BLOOD_PRESSURE_ENABLE,
        IS_TEMPERATURE_ENABLE,
        DATE_CREATED,
        DATE_MODIFIED,
        PYRAMIC_ORDER
    };

    public static final String WHERE_ID_EQUALS = ID + "=?";

    /**
     * user_id and the flags use NUMERIC affinity, so a value written as "1" or as 1 is stored as
     * the integer 1 either way.
     */
    public static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " ( "
            + ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + USER_ID + " NUMERIC,"
            + IS_SPO2_ENABLED + " NUMERIC,"
            + IS_BLOOD_PRESSURE_ENABLE + " NUMERIC,"
            + IS_TEMPERATURE_ENABLE + " NUMERIC,"
            + DATE_CREATED + " REAL,"
            + DATE_MODIFIED + " REAL,"
            + PYRAMIC_ORDER + " TEXT"
            + " )";

    /**
     * Seven columns with _id left out, bound by position: user_id is index 1 and pyramic_order
     * index 7.
     */
    public static final String SQL_INSERT = "INSERT INTO " + TABLE_NAME + " (" + USER_ID + ","
            + IS_SPO2_ENABLED + "," + IS_BLOOD_PRESSURE_ENABLE + "," + IS_TEMPERATURE_ENABLE + ","
            + DATE_CREATED + "," + DATE_MODIFIED + "," + PYRAMIC_ORDER
            + ")" + " VALUES ( ?, ?, ?, ?, ?, ?, ? )";

    public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
}
