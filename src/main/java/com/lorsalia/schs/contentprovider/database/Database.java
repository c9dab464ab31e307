/*
 * Opens the app's SQLite database at schema version 6. On first use it creates five tables; when
 * the stored version differs, it steps through numbered patches. onUpgrade and onDowngrade turn a
 * version into a PATCHES index by subtracting DATABASE_VERSION_ORIGINAL, then apply patches
 * forward or revert them backward one step at a time. The only patch rebuilds the profiles table
 * in the same layout that createTables uses, and its revert recreates every table empty.
 */
package com.lorsalia.schs.contentprovider.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorsalia.schs.SSAApplication;
import com.lorsalia.schs.contentprovider.database.tables.ProfilesTable;
import com.lorsalia.schs.utils.AccountUtils;

public class Database extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 6;
    
    // Must be sequential
    private final int DATABASE_VERSION_ORIGINAL = 5;
    /**
     * PATCHES[i] moves the schema from version DATABASE_VERSION_ORIGINAL + i to the next version,
     * so index 0 takes 5 to 6. Raising DATABASE_VERSION needs a matching new entry at the end.
     */
    private final Patch PATCHES[] = {
            new Patch() {
                @Override
                public void apply(final SQLiteDatabase db) {
                    // The cache step must run before the CREATE below. CREATE TABLE without IF NOT
                    // EXISTS fails while a table named profiles still exists. The migrate and drop
                    // steps then run against both tables.
                    db.execSQL(ProfilesTable.CACHE_OLD_TABLE);
                    db.execSQL("CREATE TABLE profiles ( _id INTEGER PRIMARY KEY AUTOINCREMENT,profile_id INTEGER,username TEXT,is_push_notification_enable NUMERIC,profile_name TEXT,profile_pass_code TEXT,birthday REAL,gender INTEGER,weight DOUBLE,height DOUBLE,avatar_file_path TEXT,unit_preference INTEGER,date_created REAL,date_modified REAL,alert_settingsid INTEGER )");
                    db.execSQL(ProfilesTable.MIGRATE_5_6);
                    db.execSQL(ProfilesTable.DROP_OLD_TABLE);
                }
                @Override
                public void revert(final SQLiteDatabase db) {
                    // Drops and recreates all five tables through onCreate, so every stored row is
                    // lost, not only profile data.
                    onUpgradeDropTablesAndCreate(db);
                    // Marks activation as incomplete in AccountUtils after the wipe.
                    AccountUtils.setActivatedComplete(SSAApplication.getInstance(), false);
                }
            }
    };

    private static final String DATABASE_NAME = "lorsalia.db";

    public Database(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public final void onCreate(final SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public final void onUpgrade (final SQLiteDatabase db, final int oldVersion, final int newVersion) { 
        // For old 5 and new 6, currentVer runs only at 0, applying PATCHES[0]. An old version
        // below 5 gives a negative start, so the loop runs zero times and the tables stay as they
        // were.
        for (int currentVer = oldVersion - DATABASE_VERSION_ORIGINAL; currentVer >= 0 && currentVer < newVersion - DATABASE_VERSION_ORIGINAL; currentVer++) {
            PATCHES[currentVer].apply(db);
        }
    }
    
    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) { 
        // For old 6 and new 5, currentVer starts at 1 and reverts PATCHES[0] once. The currentVer
        // > 0 test keeps the index currentVer - 1 from going below zero.
        for (int currentVer = oldVersion - DATABASE_VERSION_ORIGINAL; currentVer > newVersion - DATABASE_VERSION_ORIGINAL && currentVer > 0; currentVer--) {
            PATCHES[currentVer - 1].revert(db);            
        }
    }

    /**
     * Drops with IF EXISTS so the step also succeeds when some tables are absent.
     */
    private final void onUpgradeDropTablesAndCreate(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS profiles");
        db.execSQL("DROP TABLE IF EXISTS scanresults");
        db.execSQL("DROP TABLE IF EXISTS alert_settings");
        db.execSQL("DROP TABLE IF EXISTS settings");
        db.execSQL("DROP TABLE IF EXISTS devices");
        onCreate(db);
    }

    /**
     * The profiles statement here must stay identical to the one in the patch, so fresh and
     * upgraded databases end up with the same schema.
     */
    private final void createTables(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE profiles ( _id INTEGER PRIMARY KEY AUTOINCREMENT,profile_id INTEGER,username TEXT,is_push_notification_enable NUMERIC,profile_name TEXT,profile_pass_code TEXT,birthday REAL,gender INTEGER,weight DOUBLE,height DOUBLE,avatar_file_path TEXT,unit_preference INTEGER,date_created REAL,date_modified REAL,alert_settingsid INTEGER )");
        db.execSQL("CREATE TABLE scanresults ( _id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id INTEGER, temp_core DOUBLE, temp_core_limit DOUBLE, heart_rate DOUBLE, heart_rate_limit DOUBLE, bp_syst DOUBLE, bp_syst_limit DOUBLE, bp_dias DOUBLE, bp_dias_limit DOUBLE, spo2 DOUBLE, spo2_limit DOUBLE, pulse_rate DOUBLE, pulse_rate_limit DOUBLE, note TEXT, time_zone TEXT, date_created REAL, body DOUBLE, mood INTEGER, activity INTEGER, consume INTEGER, birthdate REAL, height DOUBLE, weight DOUBLE, unit_preference INTEGER, sex INTEGER )");
        db.execSQL("CREATE TABLE alert_settings ( _id INTEGER PRIMARY KEY AUTOINCREMENT, alert_setting_id INTEGER, profile_id INTEGER, temperature_on INTEGER, temperature_hi DOUBLE, temperature_low DOUBLE, heart_rate_on INTEGER, heart_rate_hi DOUBLE, heart_rate_low DOUBLE, bp_on INTEGER, bp_syst_hi DOUBLE, bp_syst_low DOUBLE, bp_dias_hi DOUBLE, bp_dias_low DOUBLE, spo2_on INTEGER, spo2_hi DOUBLE, spo2_low DOUBLE, date_created REAL, date_modified REAL  )");
        db.execSQL("CREATE TABLE settings ( _id INTEGER PRIMARY KEY AUTOINCREMENT,user_id NUMERIC,is_spo2_enabled NUMERIC,is_blood_pressure_enable NUMERIC,is_temperature_enable NUMERIC,date_created REAL,date_modified REAL,pyramic_order TEXT )");
        db.execSQL("CREATE TABLE devices ( _id INTEGER PRIMARY KEY AUTOINCREMENT,is_default NUMERIC, device_uuid TEXT, device_name TEXT, stm_version TEXT, ble_version TEXT, date_created REAL, date_modified REAL, schs_identifier TEXT )");
    }
    
    /**
     * The default methods do nothing; each patch entry overrides both.
     */
    private static class Patch {
        public void apply(final SQLiteDatabase db){ }
        public void revert(final SQLiteDatabase db){ }
    }
}
