/*
 * Exposes five SQLite tables (profiles, scanresults, alert_settings, settings and devices) through
 * one content authority. Each URI maps to a whole table, or to one row by _ID when it ends in a
 * numeric segment. Every operation first runs the URI through the shared static UriMatcher, whose
 * code picks both the table name and whether an id filter applies. The Database helper created in
 * onCreate is the only instance state. Insert, update and delete work on its writable database
 * inside a transaction, while query reads without one. Writes that change rows send change
 * notifications, and query registers its cursor for notifications on the requested URI, so
 * observers can refresh after changes made through this provider.
 */
package com.lorsalia.schs.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.lorsalia.schs.contentprovider.database.Database;
import com.lorsalia.schs.contentprovider.database.tables.Alert_SettingsTable;
import com.lorsalia.schs.contentprovider.database.tables.DevicesTable;
import com.lorsalia.schs.contentprovider.database.tables.ProfilesTable;
import com.lorsalia.schs.contentprovider.database.tables.ScanResultsTable;
import com.lorsalia.schs.contentprovider.database.tables.SettingsTable;

/**
 * ContentProvider implementation for storing Lorsalia data.
 */
public class LorsaliaProvider extends ContentProvider {

    /**
     * Log tag used by insert's error log; it takes the simple name of the framework
     * ContentProvider class, so entries appear under "ContentProvider" rather than under this
     * class's name.
     */
    private static final String TAG = ContentProvider.class.getSimpleName();

    public static final String AUTHORITY = "com.lorsalia.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final Uri PROFILES_CONTENT_URI = 
        Uri.withAppendedPath(AUTHORITY_URI, ProfilesContent.CONTENT_PATH);
    public static final Uri SCANRESULTS_CONTENT_URI = 
        Uri.withAppendedPath(AUTHORITY_URI, ScanResultsContent.CONTENT_PATH);
    public static final Uri ALERT_SETTINGS_CONTENT_URI = 
            Uri.withAppendedPath(AUTHORITY_URI, Alert_SettingsContent.CONTENT_PATH);
    public static final Uri SETTINGS_CONTENT_URI =
        Uri.withAppendedPath(AUTHORITY_URI, SettingsContent.CONTENT_PATH);
    public static final Uri DEVICES_CONTENT_URI =
            Uri.withAppendedPath(AUTHORITY_URI, DevicesContent.CONTENT_PATH);

    /**
     * Match codes come in DIR/ID pairs: the DIR code addresses a whole table and the ID code a
     * single row named by a trailing number. The values only need to differ from each other and
     * from UriMatcher.NO_MATCH.
     */
    private static final int PROFILES_DIR = 2, PROFILES_ID = 3;
    private static final int SCANRESULTS_DIR = 4, SCANRESULTS_ID = 5;
    private static final int ALERT_SETTINGS_DIR = 6, ALERT_SETTINGS_ID = 7;
    private static final int SETTINGS_DIR = 10, SETTINGS_ID = 11;  
    private static final int DEVICES_DIR = 12, DEVICES_ID = 13;

    /**
     * Built with NO_MATCH as the root code, so any URI not registered below matches as NO_MATCH
     * and reaches the default branch of each switch, which throws IllegalArgumentException.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, ProfilesContent.CONTENT_PATH, PROFILES_DIR);
        URI_MATCHER.addURI(AUTHORITY, ProfilesContent.CONTENT_PATH + "/#", PROFILES_ID);

        URI_MATCHER.addURI(AUTHORITY, ScanResultsContent.CONTENT_PATH, SCANRESULTS_DIR);
        URI_MATCHER.addURI(AUTHORITY, ScanResultsContent.CONTENT_PATH + "/#", SCANRESULTS_ID);

        URI_MATCHER.addURI(AUTHORITY, Alert_SettingsContent.CONTENT_PATH, ALERT_SETTINGS_DIR);
        URI_MATCHER.addURI(AUTHORITY, Alert_SettingsContent.CONTENT_PATH + "/#", ALERT_SETTINGS_ID);

        URI_MATCHER.addURI(AUTHORITY, SettingsContent.CONTENT_PATH, SETTINGS_DIR);
        URI_MATCHER.addURI(AUTHORITY, SettingsContent.CONTENT_PATH + "/#", SETTINGS_ID);
        
        URI_MATCHER.addURI(AUTHORITY, DevicesContent.CONTENT_PATH, DEVICES_DIR);
        URI_MATCHER.addURI(AUTHORITY, DevicesContent.CONTENT_PATH + "/#", DEVICES_ID);
    }

    /**
     * Helper set once in onCreate; each CRUD method asks it for a readable or writable
     * SQLiteDatabase on every call instead of keeping a handle.
     */
    private Database db;

    /**
     * Called when Android creates our content provider.
     */
    @Override public final boolean onCreate()
    {
        // Kickoff initialization of database.
        db = new Database(getContext());
        return true;
    }

    /**
     * Return the type based on the URI
     */
    @Override
    public final String getType(Uri uri)
    {
        String type;
        // Returns the directory MIME type for table URIs and the item type for row URIs. For
        // example, .../devices/7 gives CURSOR_ITEM_BASE_TYPE plus "/vnd.lorsalia.devices".
        // Unmatched URIs throw instead of returning null.
        switch(URI_MATCHER.match(uri))
        {
            case PROFILES_DIR:
                type = ProfilesContent.CONTENT_TYPE;
                break;
            case PROFILES_ID:
                type = ProfilesContent.CONTENT_ITEM_TYPE;
                break;
            case SCANRESULTS_DIR:
                type = ScanResultsContent.CONTENT_TYPE;
                break;
            case SCANRESULTS_ID:
                type = ScanResultsContent.CONTENT_ITEM_TYPE;
                break;
            case ALERT_SETTINGS_DIR:
                type = Alert_SettingsContent.CONTENT_TYPE;
                break;
            case ALERT_SETTINGS_ID:
                type = Alert_SettingsContent.CONTENT_ITEM_TYPE;
                break;
            case SETTINGS_DIR:
                type = SettingsContent.CONTENT_TYPE;
                break;
            case SETTINGS_ID:
                type = SettingsContent.CONTENT_ITEM_TYPE;
                break;    
            case DEVICES_DIR:
                type = DevicesContent.CONTENT_TYPE;
                break;
            case DEVICES_ID:
                type = DevicesContent.CONTENT_ITEM_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return type;
    }

    /**
     * Insert a record into the database
     */
    @Override
    public final Uri insert(Uri uri, ContentValues values)
    {
        // The local db shadows the helper field for the rest of the method, so every db call below
        // goes to the writable SQLiteDatabase.
        SQLiteDatabase db = this.db.getWritableDatabase();
        // Stays null unless a branch succeeds. Every failure path returns early, so notifyChange
        // below only ever sees a real row URI.
        Uri newUri = null;

        try
        {
            db.beginTransaction();

            long id;

            switch(URI_MATCHER.match(uri))
            {
                case PROFILES_DIR:
                case PROFILES_ID:
                    // insertOrThrow raises SQLException on failure instead of returning -1, which
                    // sends control to the catch below.
                    id = db.insertOrThrow("profiles", null, values);
                    newUri = ContentUris.withAppendedId(PROFILES_CONTENT_URI, id);
                    break;

                case SCANRESULTS_DIR:
                case SCANRESULTS_ID:
                    id = db.insertOrThrow("scanresults", null, values);
                    newUri = ContentUris.withAppendedId(SCANRESULTS_CONTENT_URI, id);
                    break;
                    
                case ALERT_SETTINGS_DIR:
                case ALERT_SETTINGS_ID:
                    id = db.insertOrThrow("alert_settings", null, values);
                    newUri = ContentUris.withAppendedId(ALERT_SETTINGS_CONTENT_URI, id);
                    break;    
                    
                case SETTINGS_DIR:
                case SETTINGS_ID:
                    id = db.insertOrThrow("settings", null, values);
                    newUri = ContentUris.withAppendedId(SETTINGS_CONTENT_URI, id);
                    break;
                    
                case DEVICES_DIR:
                case DEVICES_ID:
                    id = db.insertOrThrow("devices", null, values);
                    newUri = ContentUris.withAppendedId(DEVICES_CONTENT_URI, id);
                    break;

                default:
                    // Thrown inside the try, so this is caught below as well: an unsupported URI
                    // is logged and insert returns null rather than propagating the exception.
                    throw new IllegalArgumentException("Unsupported URI:" + uri);
            }   
            
            // The transaction is marked successful only after the row is written. Any exception
            // before this line skips it, so endTransaction rolls the insert back.
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            // Any failure, from a constraint violation to an unknown URI, is logged and reported
            // to the caller as a null result. The finally block still runs before the return,
            // ending the transaction without a commit.
            Log.e(TAG, "Insert Exception", e);
            return null;
        }
        finally
        {
            // Runs on every path. It commits only if setTransactionSuccessful was reached and
            // otherwise discards the insert.
            db.endTransaction();
        }

        // Notify observers of URI, once the row is committed.
        getContext().getContentResolver().notifyChange(newUri, null);
        return newUri;
    }

    /**
     * Update a record in the provider and return the number of updated rows.
     */
    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        // Only a matched branch sets this. An exception skips the notify and return below
        // entirely.
        int rowsUpdated = 0;
        SQLiteDatabase db = this.db.getWritableDatabase();
        
        try
        {
            db.beginTransaction();

            // Unlike insert, there is no catch here. SQL errors and the unsupported-URI exception
            // propagate to the caller after finally ends the uncommitted transaction.
            switch(URI_MATCHER.match(uri))
            {
                // Table-wide update: the caller's selection and arguments pass straight to SQLite.
                // A null selection updates every row in the table.
                case PROFILES_DIR:
                    rowsUpdated = db.update("profiles", values, selection, selectionArgs);
                    db.setTransactionSuccessful();
                    break;
                case PROFILES_ID:
                    // parseId reads the last path segment as a long, so for .../profiles/3 this is
                    // 3.
                    Long profilesId = ContentUris.parseId(uri);
                    // Builds "_id=<id>" and, when a selection is present, ANDs it in parentheses
                    // so any OR inside it cannot widen the match. For example, id 3 with selection
                    // "name=?" becomes "_id=3 AND (name=?)", and selectionArgs still bind only the
                    // caller's own placeholders.
                    rowsUpdated = db.update("profiles", values, BaseColumns._ID
                        + "=" + profilesId + (TextUtils.isEmpty(selection) ? "" : " AND ("
                        + selection + ")"), selectionArgs);
                    db.setTransactionSuccessful();
                    break;

                case SCANRESULTS_DIR:
                    rowsUpdated = db.update("scanresults", values, selection, selectionArgs);
                    db.setTransactionSuccessful();
                    break;
                case SCANRESULTS_ID:
                    // Same id-plus-optional-selection clause as the profiles item case, applied to
                    // scanresults; the remaining item cases below follow this pattern too.
                    Long scanResultsId = ContentUris.parseId(uri);
                    rowsUpdated = db.update("scanresults", values, BaseColumns._ID
                        + "=" + scanResultsId + (TextUtils.isEmpty(selection) ? "" : " AND ("
                        + selection + ")"), selectionArgs);
                    db.setTransactionSuccessful();
                    break;
                    
                case ALERT_SETTINGS_DIR:
                    rowsUpdated = db.update("alert_settings", values, selection, selectionArgs);
                    db.setTransactionSuccessful();
                    break;
                case ALERT_SETTINGS_ID:
                    Long alert_settingsId = ContentUris.parseId(uri);
                    rowsUpdated = db.update("alert_settings", values, BaseColumns._ID
                        + "=" + alert_settingsId + (TextUtils.isEmpty(selection) ? "" : " AND ("
                        + selection + ")"), selectionArgs);
                    db.setTransactionSuccessful();
                    break;    
                    
                case SETTINGS_DIR:
                    rowsUpdated = db.update("settings", values, selection, selectionArgs);
                    db.setTransactionSuccessful();
                    break;
                case SETTINGS_ID:
                    Long settingsId = ContentUris.parseId(uri);
                    rowsUpdated = db.update("settings", values, BaseColumns._ID
                            + "=" + settingsId + (TextUtils.isEmpty(selection) ? "" : " AND ("
                            + selection + ")"), selectionArgs);
                    db.setTransactionSuccessful();
                    break;
                    
                case DEVICES_DIR:
                    rowsUpdated = db.update("devices", values, selection, selectionArgs);
                    db.setTransactionSuccessful();
                    break;
                case DEVICES_ID:
                    Long devicesId = ContentUris.parseId(uri);
                    rowsUpdated = db.update("devices", values, BaseColumns._ID
                            + "=" + devicesId + (TextUtils.isEmpty(selection) ? "" : " AND ("
                            + selection + ")"), selectionArgs);
                    db.setTransactionSuccessful();
                    break;

                default:
                    throw new IllegalArgumentException("Unsupported URI:" + uri);
            }
        }
        finally
        {
            db.endTransaction();
        }

        // Check if there's anything to notify.
        if (rowsUpdated > 0)
        {
            // Notifies the URI exactly as the caller passed it, whether that is a table or a row
            // URI, and only when at least one row changed.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

    /**
     * Delete records from provider and return the number of deleted records
     */
    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // Only a matched branch sets this. An exception propagates past the notify below, because
        // there is no catch.
        int rowsDeleted = 0;
        SQLiteDatabase db = this.db.getWritableDatabase();

        try {
            // Unlike insert, failures here propagate to the caller; the finally block ends the
            // transaction uncommitted.
            db.beginTransaction();

        switch(URI_MATCHER.match(uri))
        {
            case PROFILES_DIR:
                // SQLiteDatabase.delete with a null selection removes every row in the table and
                // returns how many were removed.
                rowsDeleted = db.delete("profiles", selection, selectionArgs);
                db.setTransactionSuccessful();
                break;
            case PROFILES_ID:
                // Item deletes take the id from path segment 1 (for /profiles/7 the segments are
                // "profiles" and "7") and bind it as a "?" argument. The caller's selection and
                // selectionArgs are not used in this case.
                String[] profilesIdArgs = { uri.getPathSegments().get(1) };
                rowsDeleted = db.delete("profiles", BaseColumns._ID + "=?", profilesIdArgs);
                db.setTransactionSuccessful();
                break;

            case SCANRESULTS_DIR:
                rowsDeleted = db.delete("scanresults", selection, selectionArgs);
                db.setTransactionSuccessful();
                break;
            case SCANRESULTS_ID:
                String[] recordingIdArgs = { uri.getPathSegments().get(1) };
                rowsDeleted = db.delete("scanresults", BaseColumns._ID + "=?", recordingIdArgs);
                db.setTransactionSuccessful();
                break;
                
            case ALERT_SETTINGS_DIR:
                rowsDeleted = db.delete("alert_settings", selection, selectionArgs);
                db.setTransactionSuccessful();
                break;
            case ALERT_SETTINGS_ID:
                String[] alert_settingsIdArgs = { uri.getPathSegments().get(1) };
                rowsDeleted = db.delete("alert_settings", BaseColumns._ID + "=?", alert_settingsIdArgs);
                db.setTransactionSuccessful();
                break;    
                
            case SETTINGS_DIR:
                rowsDeleted = db.delete("settings", selection, selectionArgs);
                db.setTransactionSuccessful();
                break;
            case SETTINGS_ID:
                String[] settingsIdArgs = { uri.getPathSegments().get(1) };
                rowsDeleted = db.delete("settings", BaseColumns._ID + "=?", settingsIdArgs);
                db.setTransactionSuccessful();
                break;
                
            case DEVICES_DIR:
                rowsDeleted = db.delete("devices", selection, selectionArgs);
                db.setTransactionSuccessful();
                break;
            case DEVICES_ID:
                String[] devicesIdArgs = {uri.getPathSegments().get(1) };
                rowsDeleted = db.delete("devices", BaseColumns._ID + "=?", devicesIdArgs);
                db.setTransactionSuccessful();
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
        } finally {
            db.endTransaction();
        }

        // Check if there's anything to notify.
        if (rowsDeleted > 0)
        {
            // Notifies the requested URI only when something was actually removed, so deleting an
            // id that is not present sends no notification.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;
    }

    /**
     * Query the provider
     */
    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder)
    {
        // The builder collects the table name and, for item URIs, an id condition. The caller's
        // selection is combined with that condition when the query runs.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Reads take the readable handle and open no transaction.
        SQLiteDatabase db = this.db.getReadableDatabase();

        switch(URI_MATCHER.match(uri))
        {
            // Each ID case appends "_id=<segment 1>" to the builder's WHERE clause and then falls
            // through into its DIR case, which sets the table. Both codes therefore share one
            // setTables call, and an item query returns at most the rows matching that id together
            // with the caller's selection.
            case PROFILES_ID:
                queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
            case PROFILES_DIR:
                queryBuilder.setTables("profiles");
                break;

            case SCANRESULTS_ID:
                queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
            case SCANRESULTS_DIR:
                queryBuilder.setTables("scanresults");
                break;
                
            case ALERT_SETTINGS_ID:
                queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
            case ALERT_SETTINGS_DIR:
                queryBuilder.setTables("alert_settings");
                break;    
                
            case SETTINGS_ID:
                queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
            case SETTINGS_DIR:
                queryBuilder.setTables("settings");
                break;
                
            case DEVICES_ID:
                queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
            case DEVICES_DIR:
                queryBuilder.setTables("devices");
                break;


            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }

        // Return cursor for returned rows
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null,
            sortOrder);
        // Registers the cursor for change notifications on the requested URI, so notifyChange
        // calls from insert, update and delete can reach it. The caller owns the returned cursor
        // and must close it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Profiles content type
     */
    public static final class ProfilesContent implements BaseColumns
    {
        /**
         * The content path component which is used to derive the {@link #CONTENT_TYPE} and
         * {@link #CONTENT_ITEM_TYPE} types.
         */
        public static final String CONTENT_PATH = "profiles";

        /**
         * The content type for a series of Profiles.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/vnd.lorsalia.profiles";

        /**
         * The content type for a single Profile.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/vnd.lorsalia.profiles";

        /**
         * Refers to the same array as ProfilesTable.ALL_COLUMNS, giving callers a full projection
         * for this table.
         */
        public static final String[] ALL_COLUMNS = ProfilesTable.ALL_COLUMNS;
    }

    /**
     * ScanResults content type
     */
    public static final class ScanResultsContent implements BaseColumns
    {
        /**
         * The content path component which is used to derive the {@link #CONTENT_TYPE} and
         * {@link #CONTENT_ITEM_TYPE} types.
         */
        public static final String CONTENT_PATH = "scanresults";

        /**
         * The content type for a series of ScanResults.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/vnd.lorsalia.scanresults";

        /**
         * The content type for a single ScanResults.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/vnd.lorsalia.scanresults";

        /**
         * Same array as ScanResultsTable.ALL_COLUMNS, usable as a full projection for scanresults
         * queries.
         */
        public static final String[] ALL_COLUMNS = ScanResultsTable.ALL_COLUMNS;
    }
    
    /**
     * Contract for the alert_settings table: its URI path and its directory and item MIME types,
     * in the same form as the other content classes.
     */
    public static final class Alert_SettingsContent implements BaseColumns
    {
        /**
         * The content path component which is used to derive the {@link #CONTENT_TYPE} and
         * {@link #CONTENT_ITEM_TYPE} types.
         */
        public static final String CONTENT_PATH = "alert_settings";

        /**
         * The content type for a series of Alert_Settings.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/vnd.lorsalia.alert_settings";

        /**
         * The content type for a single Alert_Settings.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/vnd.lorsalia.alert_settings";

        /**
         * Same array as Alert_SettingsTable.ALL_COLUMNS, usable as a full projection for
         * alert_settings queries.
         */
        public static final String[] ALL_COLUMNS = Alert_SettingsTable.ALL_COLUMNS;
    }
    
    /**
     * Contract for the settings table: the path registered with the matcher and its directory and
     * item MIME types returned by getType.
     */
    public static final class SettingsContent implements BaseColumns
    {
        /**
         * The content path component which is used to derive the {@link #CONTENT_TYPE} and
         * {@link #CONTENT_ITEM_TYPE} types.
         */
        public static final String CONTENT_PATH = "settings";

        /**
         * The content type for a series of Settings.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/vnd.lorsalia.settings";

        /**
         * The content type for a single Settings.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/vnd.lorsalia.settings";

        /**
         * Same array as SettingsTable.ALL_COLUMNS, usable as a full projection for settings
         * queries.
         */
        public static final String[] ALL_COLUMNS = SettingsTable.ALL_COLUMNS;
    }
    
    /**
     * Contract for the devices table: the path used in DEVICES_CONTENT_URI and the matcher, plus
     * its directory and item MIME types.
     */
    public static final class DevicesContent implements BaseColumns
    {
        /**
         * The content path component which is used to derive the {@link #CONTENT_TYPE} and
         * {@link #CONTENT_ITEM_TYPE} types.
         */
        public static final String CONTENT_PATH = "devices";

        /**
         * The content type for a series of Devices.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/vnd.lorsalia.devices";

        /**
         * The content type for a single Devices.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/vnd.lorsalia.devices";

        /**
         * Same array as DevicesTable.ALL_COLUMNS, usable as a full projection for devices queries.
         */
        public static final String[] ALL_COLUMNS = DevicesTable.ALL_COLUMNS;
    }
}
