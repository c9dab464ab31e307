/*
 * Wraps two stores: simple flags and the chosen-profile details in the default SharedPreferences,
 * and device, profile, alert-settings, settings and scan-result rows queried, inserted and updated
 * through the content resolver. Every preference write uses apply, which updates the in-memory
 * value at once and saves to disk later. Some methods tie the two stores together: the chosen
 * profile id in preferences picks which profile row getCurrentProfile reads, and
 * updateAlertSettings writes both the row and the default flag. The start methods each open one
 * screen in a new task.
 */
package com.lorsalia.schs.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lorsalia.schs.contentprovider.LorsaliaProvider;
import com.lorsalia.schs.contentprovider.database.tables.Alert_SettingsTable;
import com.lorsalia.schs.contentprovider.database.tables.DevicesTable;
import com.lorsalia.schs.contentprovider.database.tables.ProfilesTable;
import com.lorsalia.schs.contentprovider.database.tables.SettingsTable;
import com.lorsalia.schs.contentprovider.model.Alert_Settings;
import com.lorsalia.schs.contentprovider.model.Devices;
import com.lorsalia.schs.contentprovider.model.Profiles;
import com.lorsalia.schs.contentprovider.model.Settings;
import com.lorsalia.schs.ui.activities.ActivateActivity;
import com.lorsalia.schs.ui.activities.ProfilesActivity;
import com.lorsalia.schs.ui.activities.ScanActivity;
import com.lorsalia.schs.ui.activities.ScanHomeActivity;
import com.lorsalia.schs.ui.activities.TrendsActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/**
 * The user's settings in the default SharedPreferences, and the device, profile, alert and
 * settings rows read and written through LorsaliaProvider.
 */
public class AccountUtils {

    /**
     * These strings are the stored keys; renaming one loses the value already saved under it.
     */
    private static final String PREFS_METRICS = "prefs_metrics";
    private static final String PREFS_PPG_WAVE_VISIBLE = "prefs_ppg_wave_visible";
    private static final String PREFS_SHARE_DATA = "prefs_share_data";
    private static final String PREFS_ACTIVATED = "prefs_activated";
    private static final String PREFS_FINISH_TUTORIAL = "prefs_finish_tutorial";
    private static final String PREFS_CHOSEN_PROFILE_ID = "prefs_chosen_profile_id";
    private static final String PREFS_CHOSEN_PROFILE_NAME = "prefs_chosen_profile_name";
    private static final String PREFS_LAST_SCAN_SSM = "prefs_last_scan_ssm";
    private static final String PREFS_DEFAULT_ALERT = "prefs_default_alert";
    /**
     * Followed by the address. The bare address is the key of the device name (put_str_prefs).
     */
    private static final String PREFS_ENROLLED = "prefs_enrolled_";

    /**
     * All keys share one default preferences file with any other code that writes to it, including
     * the arbitrary keys given to put_str_prefs.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Constant.PREFS_US or PREFS_METRIC. Unset, it follows the locale as new profiles do.
     */
    public static int getMetrics(Context context) {
        // Locale.equals compares language, country and variant: en_US gives PREFS_US, while en_GB
        // or fr_US gives PREFS_METRIC.
        return prefs(context).getInt(PREFS_METRICS, Locale.getDefault().equals(Locale.US) ? Constant.PREFS_US : Constant.PREFS_METRIC);
    }

    public static void setPrefsMetrics(Context context, int metrics) {
        prefs(context).edit().putInt(PREFS_METRICS, metrics).apply();
    }

    public static boolean getPpgWaveVisible(Context context) {
        return prefs(context).getBoolean(PREFS_PPG_WAVE_VISIBLE, false);
    }

    public static void setPrefsPpgWaveVisible(Context context, boolean visible) {
        prefs(context).edit().putBoolean(PREFS_PPG_WAVE_VISIBLE, visible).apply();
    }

    public static boolean isShareData(Context context) {
        // Data sharing is on until the user turns it off.
        return prefs(context).getBoolean(PREFS_SHARE_DATA, true);
    }

    public static void setPrefsIsShareData(Context context, boolean share) {
        prefs(context).edit().putBoolean(PREFS_SHARE_DATA, share).apply();
    }

    public static boolean isActivated(Context context) {
        return prefs(context).getBoolean(PREFS_ACTIVATED, false);
    }

    public static void setActivatedComplete(Context context, boolean activated) {
        prefs(context).edit().putBoolean(PREFS_ACTIVATED, activated).apply();
    }

    public static boolean isFinishTutorial(Context context) {
        return prefs(context).getBoolean(PREFS_FINISH_TUTORIAL, false);
    }

    public static void setFinishTutorial(Context context) {
        prefs(context).edit().putBoolean(PREFS_FINISH_TUTORIAL, true).apply();
    }

    /**
     * The profiles _id of the chosen profile, -1 when none is chosen.
     */
    public static int getChosenProfileId(Context context) {
        // With -1, getCurrentProfile queries _id "-1", finds no row and returns a new Profiles.
        return prefs(context).getInt(PREFS_CHOSEN_PROFILE_ID, -1);
    }

    public static void setChosenProfileId(Context context, int id) {
        prefs(context).edit().putInt(PREFS_CHOSEN_PROFILE_ID, id).apply();
    }

    public static String getChosenProfileName(Context context) {
        return prefs(context).getString(PREFS_CHOSEN_PROFILE_NAME, null);
    }

    public static void setChosenProfileName(Context context, String name) {
        prefs(context).edit().putString(PREFS_CHOSEN_PROFILE_NAME, name).apply();
    }

    /**
     * First-time setup ends when ProfilesActivity stores a non-empty chosen profile name.
     */
    public static boolean isProfileComplete(Context context) {
        // TextUtils.isEmpty is true for both null and "".
        return !TextUtils.isEmpty(getChosenProfileName(context));
    }

    /**
     * The address of the device last activated or scanned with, null when unset.
     */
    public static String getLastScanSsm(Context context) {
        return prefs(context).getString(PREFS_LAST_SCAN_SSM, null);
    }

    public static void setLastScanSsm(Context context, String mac) {
        prefs(context).edit().putString(PREFS_LAST_SCAN_SSM, mac).apply();
    }

    public static void put_str_prefs(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * True unless the device was last known to be out of the study.
     */
    public static boolean lastKnowDeviceStudyEnrollState(Context context, String mac) {
        // Address AA:BB:CC:DD:EE:FF uses the key prefs_enrolled_AA:BB:CC:DD:EE:FF; an address
        // never stored reads as enrolled.
        return prefs(context).getBoolean(PREFS_ENROLLED + mac, true);
    }

    public static void updateDeviceLastKnownEnrollState(Context context, String mac, boolean enrolled) {
        prefs(context).edit().putBoolean(PREFS_ENROLLED + mac, enrolled).apply();
    }

    /**
     * The device row whose device_uuid is this Bluetooth address, or null.
     */
    public static Devices getDeviceByUuid(Context context, String mac) {
        Cursor cursor = context.getContentResolver().query(LorsaliaProvider.DEVICES_CONTENT_URI,
                DevicesTable.ALL_COLUMNS, DevicesTable.WHERE_UUID_EQUALS, new String[]{mac}, null);
        // Only the first row is used if several share the address.
        Devices device = cursor.moveToFirst() ? new Devices(cursor) : null;
        cursor.close();
        return device;
    }

    /**
     * Inserts the device with both dates set to now and gives it the new row's id.
     */
    public static void saveNewDevices(Context context, Devices device) {
        // Created and modified times are the same value on insert.
        device.setDate_created(System.currentTimeMillis());
        device.setDate_modified(device.getDate_created());
        // parseId reads the new row's id from the last segment of the URI that insert returns.
        device.setId(ContentUris.parseId(context.getContentResolver().insert(
                LorsaliaProvider.DEVICES_CONTENT_URI, device.getContentValues())));
    }

    /**
     * Updates the device's row by id, or by its device_uuid when it has no id. A device that has
     * no row is not inserted.
     */
    public static void updateDevice(Context context, Devices device) {
        // The modified time is set on the object even if no row matches.
        device.setDate_modified(System.currentTimeMillis());
        boolean byId = device.getId() != null;
        // A device with id 7 updates through WHERE_ID_EQUALS with "7"; one without an id matches
        // on its device_uuid. The number of rows updated is not checked.
        context.getContentResolver().update(LorsaliaProvider.DEVICES_CONTENT_URI, device.getContentValues(),
                byId ? DevicesTable.WHERE_ID_EQUALS : DevicesTable.WHERE_UUID_EQUALS,
                new String[]{byId ? device.getId().toString() : device.getDevice_uuid()});
    }

    /**
     * The chosen profile's row, or a new unsaved profile with its defaults when there is none.
     */
    public static Profiles getCurrentProfile(Context context) {
        Cursor cursor = context.getContentResolver().query(LorsaliaProvider.PROFILES_CONTENT_URI,
                ProfilesTable.ALL_COLUMNS, ProfilesTable.WHERE_ID_EQUALS,
                new String[]{Integer.toString(getChosenProfileId(context))}, null);
        // The fallback profile is not inserted; callers must save it themselves if they need a
        // row.
        Profiles profile = cursor.moveToFirst() ? new Profiles(cursor) : new Profiles();
        cursor.close();
        return profile;
    }

    /**
     * The alert settings are the first alert_settings row. With no row, the defaults (unsaved).
     */
    public static Alert_Settings getAlertSettings(Context context) {
        Cursor cursor = context.getContentResolver().query(LorsaliaProvider.ALERT_SETTINGS_CONTENT_URI,
                Alert_SettingsTable.ALL_COLUMNS, null, null, Alert_SettingsTable.ID);
        Alert_Settings settings = cursor.moveToFirst() ? new Alert_Settings(cursor) : new Alert_Settings();
        cursor.close();
        return settings;
    }

    /**
     * Stores the settings (inserted when they have no id, which they then get) and whether they are
     * the default ranges.
     */
    public static void updateAlertSettings(Context context, Alert_Settings settings, boolean isDefault) {
        ContentResolver cr = context.getContentResolver();
        settings.setDate_modified(System.currentTimeMillis());
        // A null id means no row exists yet: insert, and take the new row's id so that later calls
        // update it.
        if (settings.getId() == null) {
            settings.setDate_created(settings.getDate_modified());
            settings.setId(ContentUris.parseId(cr.insert(LorsaliaProvider.ALERT_SETTINGS_CONTENT_URI,
                    settings.getContentValues())));
        } else {
            cr.update(LorsaliaProvider.ALERT_SETTINGS_CONTENT_URI, settings.getContentValues(),
                    Alert_SettingsTable.WHERE_ID_EQUALS, new String[]{settings.getId().toString()});
        }
        // The flag is written whichever branch ran.
        prefs(context).edit().putBoolean(PREFS_DEFAULT_ALERT, isDefault).apply();
    }

    /**
     * Replaces the stored alert settings with the defaults, marked default.
     */
    public static void setDefaultAlertSetting(Context context) {
        Alert_Settings defaults = new Alert_Settings();
        // Reusing the stored row's id makes the defaults overwrite that row instead of inserting a
        // second one; with no row the id is null and the defaults are inserted.
        defaults.setId(getAlertSettings(context).getId());
        updateAlertSettings(context, defaults, true);
    }

    /**
     * True until ranges other than the defaults are saved.
     */
    public static boolean isDefaultAlert(Context context) {
        // Reads true until updateAlertSettings is called with isDefault false.
        return prefs(context).getBoolean(PREFS_DEFAULT_ALERT, true);
    }

    /**
     * Key "alert_blood_pressure", "alert_heart_rate", "alert_temperature" or "alert_spo2": the
     * stored on flag of that vital.
     */
    public static boolean isAlertEnable(Context context, String key) {
        Alert_Settings settings = getAlertSettings(context);
        switch (key) {
            case "alert_blood_pressure":
                return settings.getBp_on();
            case "alert_heart_rate":
                return settings.getHeart_rate_on();
            case "alert_temperature":
                return settings.getTemperature_on();
            // Any key not matched above, including a misspelt one, reads the SpO2 flag.
            default:
                return settings.getSpo2_on();
        }
    }

    /**
     * The vitals order saved by TrendsActivity in the first settings row, else its default order.
     */
    public static ArrayList<String> getPyramidSettings(Context context) {
        Cursor cursor = context.getContentResolver().query(LorsaliaProvider.SETTINGS_CONTENT_URI,
                SettingsTable.ALL_COLUMNS, null, null, null);
        String order = cursor.moveToFirst() ? new Settings(cursor).getPyramic_order() : null;
        cursor.close();
        // A stored "bp,hr" gives [bp, hr]; a stored empty string gives one empty item. The list is
        // copied into a new ArrayList because Arrays.asList is fixed-size and DynamicListView adds
        // and removes entries.
        return new ArrayList<String>(Arrays.asList(order != null ? order.split(",") : TrendsActivity.pyramic_items));
    }

    /**
     * True when at least one scan result is stored.
     */
    public static boolean isShowHomeActivity(Context context) {
        Cursor cursor = context.getContentResolver().query(LorsaliaProvider.SCANRESULTS_CONTENT_URI,
                new String[]{LorsaliaProvider.ScanResultsContent._ID}, null, null, null);
        boolean hasScan = cursor.getCount() > 0;
        cursor.close();
        return hasScan;
    }

    /**
     * The id the cloud knows a device by: the name-based (version 3, MD5) UUID of the Bluetooth
     * address's ASCII bytes as Android gives it (upper case, with colons), that is
     * UUID.nameUUIDFromBytes("AA:BB:CC:DD:EE:FF".getBytes(US_ASCII)), in its 36-character form.
     */
    public static String convertToLorsaliaUuid(String mac) {
        // The bytes are taken as given, so the same address in lower case gives a different UUID.
        return UUID.nameUUIDFromBytes(mac.getBytes(StandardCharsets.US_ASCII)).toString();
    }

    /**
     * The app's version code, 0 if it cannot be read.
     */
    public static long getSSAVersionId(Context context) {
        try {
            // versionCode is an int, widened to long here.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Makes the profile with this _id the chosen one and returns the intent to the scan home.
     */
    public static Intent getProfileSelectedIntent(Context context, int id) {
        // The id must be stored first, because getCurrentProfile looks the row up by it; if no row
        // has that id, the name stored is whatever a new Profiles carries.
        setChosenProfileId(context, id);
        setChosenProfileName(context, getCurrentProfile(context).getProfile_name());
        return new Intent(context, ScanHomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * The intent parameters of the start methods are the callers' own intents (or null); nothing
     * in them is needed by the next screen.
     */
    public static void startActivatingWorkFlow(Context context, Intent intent) {
        start(context, new Intent(context, ActivateActivity.class));
    }

    /**
     * Opens ProfilesActivity to create the first profile.
     */
    public static void startProfilesActivity(Context context, Intent intent) {
        start(context, new Intent(context, ProfilesActivity.class).putExtra(ProfilesActivity.EXTRA_PROFILE_CREATE, true));
    }

    public static void startScanScreen(Context context, Intent intent) {
        // LAUNCHING_HOME false tells ScanActivity it was not opened as the home screen.
        start(context, new Intent(context, ScanActivity.class).putExtra(ScanActivity.LAUNCHING_HOME, false));
    }

    private static void start(Context context, Intent next) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity, such as
        // the application context.
        context.startActivity(next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
