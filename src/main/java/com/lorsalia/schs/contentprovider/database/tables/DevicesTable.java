/*
 * Defines the devices table schema as constants, one row per device with an autoincrement _id.
 * Rows are looked up through three selection strings: by _id, by the is_default flag or by
 * device_uuid.
 */
package com.lorsalia.schs.contentprovider.database.tables;

public interface DevicesTable {
    public static final String TABLE_NAME = "devices";
    public static final String ID = "_id";
    public static final String IS_DEFAULT = "is_default";
    public static final String DEVICE_UUID = "device_uuid";
    public static final String DEVICE_NAME = "device_name";
    public static final String STM_VERSION = "stm_version";
    public static final String BLE_VERSION = "ble_version";
    public static final String DATE_CREATED = "date_created";
    public static final String DATE_MODIFIED = "date_modified";
    public static final String SCHS_IDENTIFIER = "schs_identifier";

    /**
     * Nine columns in table order, so cursor index 0 is _id and SCHS_IDENTIFIER is index 8.
     */
    public static final String[] ALL_COLUMNS = new String[] {
        ID,
        IS_DEFAULT,
        DEVICE_UUID,
        DEVICE_NAME,
        STM_VERSION,
        BLE_VERSION,
        DATE_CREATED,
        DATE_MODIFIED,
        SCHS_IDENTIFIER
    };

    public static final String WHERE_ID_EQUALS = ID + "=?";
    /**
     * is_default has NUMERIC affinity, so a bound string argument such as "1" is compared as the
     * number 1 against stored values.
     */
    public static final String WHERE_IS_DEFAULT = IS_DEFAULT + "=?";
    public static final String WHERE_UUID_EQUALS = DEVICE_UUID + "=?";

    public static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " ( "
            + ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + IS_DEFAULT + " NUMERIC, "
            + DEVICE_UUID + " TEXT, "
            + DEVICE_NAME + " TEXT, "
            + STM_VERSION + " TEXT, "
            + BLE_VERSION + " TEXT, "
            + DATE_CREATED + " REAL, "
            + DATE_MODIFIED + " REAL, "
            + SCHS_IDENTIFIER + " TEXT"
            + " )";

    /**
     * Eight columns with _id left out, bound by position: IS_DEFAULT is index 1 and
     * SCHS_IDENTIFIER is index 8.
     */
    public static final String SQL_INSERT = "INSERT INTO " + TABLE_NAME + " ("
            + IS_DEFAULT + ", "
            + DEVICE_UUID + ", "
            + DEVICE_NAME + ", "
            + STM_VERSION + ", "
            + BLE_VERSION + ", "
            + DATE_CREATED + ", "
            + DATE_MODIFIED + ", "
            + SCHS_IDENTIFIER
            + ")" + " VALUES ( ?, ?, ?, ?, ?, ?, ?, ? )";

    public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
}
