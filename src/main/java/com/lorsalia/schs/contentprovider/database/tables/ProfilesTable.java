/*
 * Defines the profiles table schema and the statements that move existing rows from the version-5
 * layout to the current one. The move runs in a fixed order: CACHE_OLD_TABLE renames profiles to
 * profilesOLD. A new profiles table must then exist before MIGRATE_5_6 can insert into it.
 * MIGRATE_5_6 copies every old row across, and DROP_OLD_TABLE removes profilesOLD.
 */
package com.lorsalia.schs.contentprovider.database.tables;

import android.text.TextUtils;

public interface ProfilesTable {
    public static final String TABLE_NAME = "profiles";
    public static final String ID = "_id";
    public static final String PROFILE_ID = "profile_id";
    public static final String USERNAME = "username";
    public static final String IS_PUSH_NOTIFICATION_ENABLE = "is_push_notification_enable";
    public static final String PROFILE_NAME = "profile_name";
    public static final String PROFILE_PASS_CODE = "profile_pass_code";
    public static final String BIRTHDAY = "birthday";
    public static final String GENDER = "gender";
    public static final String WEIGHT = "weight";
    public static final String HEIGHT = "height";
    public static final String AVATAR_FILE_PATH = "avatar_file_path";
    public static final String UNIT_PREFERENCE = "unit_preference";
    public static final String HEIGHT_UNIT = "height_unit";
    public static final String TEMPERATURE_UNIT = "temperature_unit";
    public static final String DATE_CREATED = "date_created";
    public static final String DATE_MODIFIED = "date_modified";
    public static final String USERS_ID = "usersid";
    public static final String SCANRESULTS_ID = "scanresultsid";
    public static final String ALERT_SETTINGS_ID = "alert_settingsid";
    public static final String DEFAULT_BENCH_MARK_ID = "default_bench_markid";
    public static final String WEIGHT_UNIT = "weight_unit";

    /**
     * Matches SQL_CREATE column for column, fifteen names with _id first; MIGRATE_5_6 uses this
     * list as its target columns.
     */
    public static final String[] ALL_COLUMNS = new String[] {
        ID,
        PROFILE_ID,
        USERNAME,
        IS_PUSH_NOTIFICATION_ENABLE,
        PROFILE_NAME,
        PROFILE_PASS_CODE,
        BIRTHDAY,
        GENDER,
        WEIGHT,
        HEIGHT,
        AVATAR_FILE_PATH,
        UNIT_PREFERENCE,
        DATE_CREATED,
        DATE_MODIFIED,
        ALERT_SETTINGS_ID
    };
    /**
     * Version-5 layout read from profilesOLD. It differs from ALL_COLUMNS only at index 11, where
     * weight_unit stands in place of unit_preference.
     */
    public static final String[] ALL_COLUMNS_V5 = new String[] {
            ID,
            PROFILE_ID,
            USERNAME,
            IS_PUSH_NOTIFICATION_ENABLE,
            PROFILE_NAME,
            PROFILE_PASS_CODE,
            BIRTHDAY,
            GENDER,
            WEIGHT,
            HEIGHT,
            AVATAR_FILE_PATH,
            WEIGHT_UNIT,
            DATE_CREATED,
            DATE_MODIFIED,
            ALERT_SETTINGS_ID
    };

    public static final String WHERE_ID_EQUALS = ID + "=?";

    /**
     * The current layout has unit_preference and no weight_unit column. These fifteen columns must
     * stay in step with ALL_COLUMNS so that MIGRATE_5_6 lines up with the real table.
     */
    public static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " ( "
            + ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + PROFILE_ID + " INTEGER,"
            + USERNAME + " TEXT,"
            + IS_PUSH_NOTIFICATION_ENABLE + " NUMERIC,"
            + PROFILE_NAME + " TEXT,"
            + PROFILE_PASS_CODE + " TEXT,"
            + BIRTHDAY + " REAL,"
            + GENDER + " INTEGER,"
            + WEIGHT + " DOUBLE,"
            + HEIGHT + " DOUBLE,"
            + AVATAR_FILE_PATH + " TEXT,"
            + UNIT_PREFERENCE + " INTEGER,"
            + DATE_CREATED + " REAL,"
            + DATE_MODIFIED + " REAL,"
            + ALERT_SETTINGS_ID + " INTEGER"
            + " )";

    /**
     * Leaves out _id. Fourteen columns of SQL_CREATE pair by position with fourteen placeholders.
     */
    public static final String SQL_INSERT = "INSERT INTO " + TABLE_NAME + " ("
            + PROFILE_ID + ","
            + USERNAME + ","
            + IS_PUSH_NOTIFICATION_ENABLE + ","
            + PROFILE_NAME + ","
            + PROFILE_PASS_CODE + ","
            + BIRTHDAY + ","
            + GENDER + ","
            + WEIGHT + ","
            + HEIGHT + ","
            + AVATAR_FILE_PATH + ","
            + UNIT_PREFERENCE + ","
            + DATE_CREATED + ","
            + DATE_MODIFIED + ","
            + ALERT_SETTINGS_ID
            + ")" + " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

    public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
    /**
     * Renames profiles to profilesOLD, the name that MIGRATE_5_6 and DROP_OLD_TABLE both read, so
     * all three must agree on the OLD suffix.
     */
    public static final String CACHE_OLD_TABLE = String.format("ALTER TABLE %s RENAME TO %sOLD",TABLE_NAME,TABLE_NAME);
    /**
     * Columns pair by position, not by name: the statement reads INSERT INTO profiles
     * (_id,...,unit_preference,...) SELECT _id,...,weight_unit,... FROM profilesOLD. Each old
     * weight_unit value therefore lands in unit_preference. _id is copied too, so existing ids are
     * kept. TextUtils is an Android class, so this string is built when the interface is first
     * loaded.
     */
    public static final String MIGRATE_5_6 = String.format("INSERT INTO %s (%s) SELECT %s FROM %sOLD",TABLE_NAME,TextUtils.join(",",ALL_COLUMNS),TextUtils.join(",",ALL_COLUMNS_V5),TABLE_NAME);
    /**
     * Runs after the copy, since dropping profilesOLD earlier would lose the rows MIGRATE_5_6
     * reads.
     */
    public static final String DROP_OLD_TABLE = String.format("DROP TABLE IF EXISTS %sOLD",TABLE_NAME);
}
