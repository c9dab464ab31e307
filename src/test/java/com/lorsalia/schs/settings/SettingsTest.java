/*
 * Drives the profile, settings, alert range and device screens through Robolectric, starting each
 * activity from the intent the app itself started. start takes the Application's next started
 * intent and builds that class; started reports its short class name. v, text and click find views
 * in an Activity's decor view or in a given View. pick changes a NumberPicker so that its listener
 * fires, and row and expand scroll list rows into view before returning them. Results are read
 * through AccountUtils and the content provider, where weight, height and temperature are stored
 * in kilograms, centimetres and kelvin, whatever units the screens show.
 */
package com.lorsalia.schs.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.lorsalia.schs.Fixtures;
import com.lorsalia.schs.R;
import com.lorsalia.schs.bluetooth.ScoutDevice;
import com.lorsalia.schs.contentprovider.LorsaliaProvider;
import com.lorsalia.schs.contentprovider.model.Alert_Settings;
import com.lorsalia.schs.contentprovider.model.Devices;
import com.lorsalia.schs.contentprovider.model.Profiles;
import com.lorsalia.schs.ui.activities.AlertSettingsActivity;
import com.lorsalia.schs.ui.activities.ProfilesActivity;
import com.lorsalia.schs.ui.activities.ScanHomeActivity;
import com.lorsalia.schs.ui.activities.ScanResultActivity;
import com.lorsalia.schs.ui.activities.SettingsActivity;
import com.lorsalia.schs.utils.AccountUtils;
import com.lorsalia.schs.utils.Constant;
import com.lorsalia.stubs.Phone;
import com.lorsalia.stubs.Scout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Profiles, settings, ranges and devices, each started where the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The activity the app started last, set up. */
    private static ActivityController<? extends Activity> start(Application app) throws Exception {
        // Consumes the intent, so a second call sees the next start; if the app started nothing, i
        // is null and getComponent throws.
        Intent i = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
    }

    private static String started(Application app) {
        // The short class name is relative to the package, for example
        // ".ui.activities.ScanHomeActivity".
        return shadowOf(app).getNextStartedActivity().getComponent().getShortClassName();
    }

    private static Activity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static View v(Object in, int id) {
        // A View is searched directly; an Activity is searched from its window's decor view.
        return (in instanceof View ? (View) in : ((Activity) in).getWindow().getDecorView()).findViewById(id);
    }

    private static String text(Object in, int... ids) {
        // Each text gets a leading space and the result is trimmed, so ids a and b give "textA
        // textB".
        String s = "";
        for (int id : ids)
            s += " " + ((TextView) v(in, id)).getText();
        return s.trim();
    }

    private static void click(Object in, int id) {
        v(in, id).performClick();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Turns a NumberPicker as a swipe does: its listener hears the change. */
    private static void pick(Activity a, int id, int value) {
        // NumberPicker.setValue does not notify the listener; the internal setter called with true
        // does, as a swipe would.
        ReflectionHelpers.callInstanceMethod(v(a, id), "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    /** A Settings row, scrolled into view. */
    private static View row(Activity a, int position) {
        ListView l = (ListView) v(a, R.id.list_setting_items);
        // setSelection scrolls the row into view and idling lays the list out. Children cover only
        // the visible rows, hence the offset from the first visible position.
        l.setSelection(position);
        idleMainLooper();
        return l.getChildAt(position - l.getFirstVisiblePosition());
    }

    @Test
    public void wizardStoresTheProfile() throws Exception {
        Application app = Phone.setUp();
        AccountUtils.setPrefsMetrics(app, Constant.PREFS_US);
        AccountUtils.startProfilesActivity(app, null);
        Activity a = start(app).get();
        click(a, R.id.btn_nav_right);
        // Next with an empty name must refuse with "Invalid name".
        assertEquals("Invalid name", shadowOf(dialog()).getTitle());
        ((EditText) v(a, R.id.txt_profile_name)).setText("Bob");
        click(a, R.id.btn_nav_right);
        // 154 lb in US units; switching the unit to kg then shows 70 kg, since 154 lb is about
        // 69.9 kg, before 72 kg is picked.
        pick(a, R.id.weight_picker, 154);
        pick(a, R.id.weight_metric_picker, 1);
        assertEquals("70 kg", text(a, R.id.txt_weight));
        pick(a, R.id.weight_picker, 72);
        click(a, R.id.btn_nav_right);
        // 180 cm; switching to feet and inches shows 5ft 10in (about 70.9 in). Picking 11 in gives
        // 5ft 11in, which is 71 in and is stored as 180.34 cm.
        pick(a, R.id.height_picker_metrics, 180);
        pick(a, R.id.height_metric_picker, 0);
        assertEquals("5ft, 10in", text(a, R.id.txt_height));
        pick(a, R.id.height_picker_in, 11);
        click(a, R.id.btn_nav_right);
        ((DatePicker) v(a, R.id.brithday_picker)).updateDate(1980, 5, 15);
        click(a, R.id.btn_nav_right);
        click(a, R.id.img_female);
        click(a, R.id.btn_done);

        assertEquals(".ui.activities.ScanHomeActivity", started(app));
        Profiles p = AccountUtils.getCurrentProfile(app);
        // Height is rounded to two decimals for the comparison. DatePicker months count from 0, so
        // updateDate(1980, 5, 15) appears as 1980-06-15.
        assertEquals("Bob 72.0 180.34 SubjectGenderFemale 1980-06-15 Bob", p.getProfile_name() + " " + p.getWeight() + " "
                + Math.round(p.getHeight() * 100) / 100.0 + " " + p.getGender() + " "
                + DateFormat.format("yyyy-MM-dd", (long) p.getBirthday()) + " " + AccountUtils.getChosenProfileName(app));
    }

    /** Opens a field from Settings, changes it and goes back; checks that only key changed. */
    private static ContentValues edit(Application app, ContentValues before, int field, String key, Consumer<Activity> change) throws Exception {
        // Each call builds a new Settings screen, opens the field's page and leaves through its
        // left nav button, which must lead back to Settings.
        v(settings(), field).performClick();
        Activity p = start(app).get();
        change.accept(p);
        click(p, R.id.nav_action_left_btn);
        assertEquals(".ui.activities.SettingsActivity", started(app));
        ContentValues after = AccountUtils.getCurrentProfile(app).getContentValues();
        // Every column except date_modified must have changed exactly when it is key; the column
        // name is the failure message.
        for (String k : after.keySet())
            if (!k.equals("date_modified"))
                assertEquals(k, k.equals(key), !Objects.equals(before.get(k), after.get(k)));
        // Returned so that the next call compares against this state.
        return after;
    }

    @Test
    public void settingsEditsOneFieldAtATime() throws Exception {
        Application app = Fixtures.user();
        ContentValues c = AccountUtils.getCurrentProfile(app).getContentValues();
        c = edit(app, c, R.id.txt_setting_profile_name, "profile_name", p -> ((EditText) v(p, R.id.txt_profile_name)).setText("Anna"));
        c = edit(app, c, R.id.btn_profile_weight, "weight", p -> pick(p, R.id.weight_picker, 80));
        c = edit(app, c, R.id.btn_profile_height, "height", p -> pick(p, R.id.height_picker_metrics, 170));
        edit(app, c, R.id.btn_profile_age, "birthday", p -> ((DatePicker) v(p, R.id.brithday_picker)).updateDate(1990, 0, 1));
        // The birthday is January 1, so it has already passed in any year the test runs, and the
        // age is the current year minus 1990.
        assertEquals("Anna 80 kg 170 cm " + (Calendar.getInstance().get(Calendar.YEAR) - 1990), text(settings(),
                R.id.txt_setting_profile_name, R.id.txt_profile_weight, R.id.txt_profile_height, R.id.txt_user_profile_age));
    }

    @Test
    public void profileListSelectsAProfile() throws Exception {
        Application app = Fixtures.user();
        Profiles bob = new Profiles();
        bob.setProfile_name("Bob");
        // Bob is inserted beside the fixture's profile, and the list shows him as the second icon.
        long id = ContentUris.parseId(app.getContentResolver().insert(LorsaliaProvider.PROFILES_CONTENT_URI, bob.getContentValues()));
        Activity a = Robolectric.buildActivity(ProfilesActivity.class, new Intent().putExtra("PROFILE_PAGE_NUMBER", 0)).setup().get();
        View icon = ((ViewGroup) v(a, R.id.profile_holder_layout)).getChildAt(1);
        assertEquals("Bob", text(icon, R.id.txt_prof_sum_name));
        icon.performClick();
        // Tapping the icon chooses that profile's id and name and goes home.
        assertEquals(id + " Bob .ui.activities.ScanHomeActivity",
                AccountUtils.getChosenProfileId(app) + " " + AccountUtils.getChosenProfileName(app) + " " + started(app));
    }

    /** A vital's box on a freshly opened result screen of the stored scan. */
    private static View result(int layout) {
        // With no intent, the screen shows the scan that Fixtures.scan stored.
        return v(Robolectric.buildActivity(ScanResultActivity.class).setup().get(), layout);
    }

    @Test
    public void unitsChangeAppWide() throws Exception {
        Application app = Fixtures.user();
        Fixtures.scan(app, System.currentTimeMillis(), 70, 120, 80, 98, 310.15);
        // Drawer item 3 opens Settings.
        shadowOf((ListView) v(Robolectric.buildActivity(ScanHomeActivity.class).setup().get(), R.id.navigation_drawer)).performItemClick(3);
        Activity s = start(app).get();
        assertEquals("Ann 70 kg 165 cm", text(s, R.id.txt_setting_profile_name, R.id.txt_profile_weight, R.id.txt_profile_height));
        // 310.15 K shows as 37.0 ℃, and after the unit switch as 98.6 ℉.
        assertEquals("37.0 \u2103", text(result(R.id.layout_vital_3), R.id.txt_vitals_info, R.id.txt_vitals_unit));

        // The switch in row 3 turns US units on, so 70 kg and 165 cm now show as 154 lbs and 5'4".
        click(row(s, 3), R.id.setting_row_swtich);
        assertEquals("154 lbs 5'4\"", text(s, R.id.txt_profile_weight, R.id.txt_profile_height));
        assertEquals("98.6 \u2109", text(result(R.id.layout_vital_3), R.id.txt_vitals_info, R.id.txt_vitals_unit));

        ((ListView) v(s, R.id.list_setting_items)).performItemClick(row(s, 3), 3, 3);
        // Clicking row 3 itself also toggles the units, here back to metric.
        assertEquals("70 kg " + Constant.PREFS_METRIC, text(s, R.id.txt_profile_weight) + " " + AccountUtils.getMetrics(app));
    }

    @Test
    public void pulseWaveAsksAndStores() throws Exception {
        Fixtures.user();
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Row 0's switch asks for confirmation before the pulse wave is shown.
        Switch sw = (Switch) v(row(c.get(), 0), R.id.setting_row_swtich);
        sw.performClick();
        idleMainLooper();
        // Cancel must leave both the stored flag and the switch off.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        assertFalse(AccountUtils.getPpgWaveVisible(c.get()) || sw.isChecked());

        sw.performClick();
        idleMainLooper();
        // The question must come back after recreate. Cancelling that one still leaves the flag
        // false, while OK on it later sets it true.
        c.recreate();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        assertFalse(AccountUtils.getPpgWaveVisible(c.get()));

        v(row(c.get(), 0), R.id.setting_row_swtich).performClick();
        idleMainLooper();
        c.recreate();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        assertTrue(AccountUtils.getPpgWaveVisible(c.get()));
    }

    @Test
    public void galleryAvatarIsStoredAndShown() throws Exception {
        Application app = Fixtures.user();
        Activity s = settings();
        click(s, R.id.img_setting_avatar);
        shadowOf(dialog()).clickOnItem(1);
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(s).receiveResult(pick, Activity.RESULT_CANCELED, null);
        // A cancelled pick must not write the avatar file.
        assertFalse(new File(app.getFilesDir(), Constant.AVATAR_FILE_NAME).exists());

        File png = new File(app.getCacheDir(), "me.png");
        OutputStream out = new FileOutputStream(png);
        // A 300 by 200 PNG, which the app must scale to 256 pixels wide.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // A new Settings screen reads the stored avatar.
        assertEquals(256, ((BitmapDrawable) ((ImageView) v(settings(), R.id.img_setting_avatar)).getDrawable()).getBitmap().getWidth());
    }

    /** Taps a vital open and returns its slider row. */
    private static View expand(ExpandableListView list, int group) {
        // Group and child positions are packed, then mapped to flat list positions; the child
        // row's view sits at its flat position minus the first visible one.
        shadowOf(list).performItemClick(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)));
        idleMainLooper();
        return list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0))
                - list.getFirstVisiblePosition());
    }

    /**
     * Both bounds are set before Done on the high field, which is when the row takes them.
     */
    private static void type(View row, String low, String high) {
        ((EditText) v(row, R.id.txt_range_left)).setText(low);
        ((EditText) v(row, R.id.txt_range_right)).setText(high);
        ((EditText) v(row, R.id.txt_range_right)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void customRangesDriveResultAlerts() throws Exception {
        Application app = Fixtures.user();
        // The scan's temperature is 311.15 K, which is 38 °C.
        Fixtures.scan(app, System.currentTimeMillis(), 70, 120, 80, 98, 311.15);
        // Settings item 1 opens the alert settings.
        shadowOf((ListView) v(settings(), R.id.list_setting_items)).performItemClick(1);
        ActivityController<? extends Activity> c = start(app);
        ExpandableListView list = (ExpandableListView) v(c.get(), R.id.alert_setting_list);
        View on = v(c.get(), R.id.switch_edit_ranges);
        // Turning editing on shows the range list.
        on.performClick();
        assertEquals(View.VISIBLE, list.getVisibility());

        View hr = expand(list, 1), slider = v(hr, R.id.rangeSeekBarView1);
        // The press starts at the slider's right edge, on the high thumb, and drags to a quarter
        // of its width; the value the row then shows is what must be stored.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, slider.getWidth(), 1, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, slider.getWidth() / 4f, 1, 0));
        int high = Integer.parseInt(text(hr, R.id.txt_range_right));
        // Group 2 is temperature, typed here in Celsius.
        type(expand(list, 2), "36", "37");
        // Pausing the screen stores the settings.
        c.pause();

        Alert_Settings stored = AccountUtils.getAlertSettings(app);
        assertEquals(high, stored.getHeart_rate_hi(), 0);
        // 36 and 37 °C are stored as 309.15 and 310.15 K, so the 38 °C scan is out of range; both
        // vitals of the stored scan must now show Out of Range.
        assertEquals(309.15, stored.getTemperature_low(), 1e-9);
        assertEquals(310.15, stored.getTemperature_hi(), 1e-9);
        assertEquals("Out of Range Out of Range", text(result(R.id.layout_vital_2), R.id.txt_vitals_alert_status)
                + " " + text(result(R.id.layout_vital_3), R.id.txt_vitals_alert_status));

        c.resume();
        on.performClick();
        // Cancelling the question keeps the switch on.
        dialog().cancel();
        idleMainLooper();
        assertTrue(((Switch) on).isChecked());
        on.performClick();
        // Item 1 restores the defaults: the heart rate high is 100 again, and the result screen
        // hides the alert status.
        shadowOf(dialog()).clickOnItem(1);
        assertTrue(AccountUtils.isDefaultAlert(app) && AccountUtils.getAlertSettings(app).getHeart_rate_hi() == 100);
        assertEquals(View.INVISIBLE, v(result(R.id.layout_vital_2), R.id.txt_vitals_alert_status).getVisibility());
    }

    @Test
    public void typedRangesKeepToTheScale() throws Exception {
        Application app = Fixtures.user();
        // US units, so the temperature range shows in Fahrenheit.
        AccountUtils.setPrefsMetrics(app, Constant.PREFS_US);
        ActivityController<AlertSettingsActivity> c = Robolectric.buildActivity(AlertSettingsActivity.class).setup();
        click(c.get(), R.id.switch_edit_ranges);
        ExpandableListView list = (ExpandableListView) v(c.get(), R.id.alert_setting_list);
        View temp = expand(list, 2);
        // The shown default is 98 to 100 ℉.
        assertEquals("98 100", text(temp, R.id.txt_range_left, R.id.txt_range_right));
        // A blank low keeps 98, and a high of 200 is cut to 104 ℉, which is stored as 313.15 K (40
        // °C).
        type(temp, "", "200");
        assertEquals("98 104", text(temp, R.id.txt_range_left, R.id.txt_range_right));
        // A high below the low is stored as the low plus one, so 130 and 90 give 130 and 131.
        type(expand(list, 1), "130", "90");
        c.pause();
        Alert_Settings stored = AccountUtils.getAlertSettings(app);
        assertEquals(313.15, stored.getTemperature_hi(), 1e-9);
        assertEquals("130.0 131.0", stored.getHeart_rate_low() + " " + stored.getHeart_rate_hi());
    }

    /** The stored devices by name, the default starred. */
    private static String saved(Application app) {
        // Ordered by _id, which is the order saved. Each name is followed by a space, with a star
        // before the space for the default.
        Cursor c = app.getContentResolver().query(LorsaliaProvider.DEVICES_CONTENT_URI, null, null, null, "_id");
        String s = "";
        while (c.moveToNext())
            s += new Devices(c).getDevice_name() + (new Devices(c).getIs_default() ? "* " : " ");
        c.close();
        return s;
    }

    /** Saves devices as activation does, the first one default, and opens Devices from Settings. */
    private static Activity devices(Application app, String... names) throws Exception {
        for (String name : names) {
            Devices d = new Devices();
            // The uuid ends in the name's length: Home gives 04, Office 06 and Gym 03. Names
            // passed together need different lengths to get different uuids.
            d.setDevice_uuid("AA:BB:CC:DD:EE:0" + name.length());
            d.setDevice_name(name);
            d.setStm_version("1.1.6");
            d.setBle_version("2.0.1");
            // A reference comparison, which is true for the first argument.
            d.setIs_default(name == names[0]);
            AccountUtils.saveNewDevices(app, d);
        }
        // Settings item 2 opens the device list.
        shadowOf((ListView) v(settings(), R.id.list_setting_items)).performItemClick(2);
        return start(app).get();
    }

    private static void rename(String name) {
        ((EditText) shadowOf(dialog()).getView()).setText(name);
        // Types into the dialog's own text field and confirms it.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
    }

    /** A finger held on the row past the long-press timeout, then lifted. */
    private static void hold(ListView list, View row) {
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // The down time stays fixed while the clock moves on by twice the long-press timeout, so
        // the press counts as long before the up event arrives.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idleMainLooper();
    }

    @Test
    public void savedDevices() throws Exception {
        Application app = Fixtures.user();
        ListView list = (ListView) v(devices(app, "Home", "Office", "Gym"), R.id.list_known_device);
        // Tapping item 1 makes it the default: its marker shows and item 0's hides.
        shadowOf(list).performItemClick(1);
        idleMainLooper();
        assertEquals(View.VISIBLE, v(list.getChildAt(1), R.id.txt_is_default).getVisibility());
        assertEquals(View.INVISIBLE, v(list.getChildAt(0), R.id.txt_is_default).getVisibility());

        // Item 0 is Gym, whose uuid ends in 03; renamed to Lab, it keeps its place in the saved
        // order.
        click(list.getChildAt(0), R.id.txt_rename);
        rename("Lab");
        assertEquals("Home Office* Lab ", saved(app));
        assertEquals("Lab", text(list.getChildAt(0), R.id.device_name));

        click(list.getChildAt(0), R.id.img_device_info);
        assertEquals("2.0.1 1.1.6 " + AccountUtils.convertToLorsaliaUuid("AA:BB:CC:DD:EE:03"),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_ble_fw, R.id.txt_stm_fw, R.id.txt_device_uuid));

        ShadowAlertDialog.reset();
        // Long-pressing the default row must raise no dialog. A long press on Lab asks to delete
        // it, and OK removes it from storage and from the list.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        assertNull(dialog());
        hold(list, list.getChildAt(0));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertEquals("Home Office* ", saved(app));
        assertEquals(2, list.getCount());
    }

    /** Runs the main looper until done; the scan and the GATT calls run on the activity's own thread. */
    private static void until(BooleanSupplier done) throws Exception {
        // At most 500 passes of a 10 ms sleep and a main looper idle, about 5 s in all, before the
        // final assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void availableScoutIsAdded() throws Exception {
        Application app = Fixtures.user();
        // A Scout advertising at this address that is not yet saved.
        new Scout("00:1A:7D:DA:71:14");
        ListView list = (ListView) v(devices(app, "Home"), R.id.list_available_device);
        // Waits for discovery to list it; it appears under the name "Scout".
        until(() -> list.getChildCount() == 1);
        assertEquals("Scout", text(list.getChildAt(0), R.id.device_name));
        shadowOf(list).performItemClick(0);
        until(() -> dialog() != null);
        rename("Travel");
        // The added device becomes the default and Home loses its star.
        assertEquals("Home Travel* ", saved(app));
        Devices added = AccountUtils.getDeviceByUuid(app, "00:1A:7D:DA:71:14");
        // The versions are read from the device: 1.1.6 and 1.0.3.
        assertEquals("1.1.6 1.0.3", added.getStm_version() + " " + added.getBle_version());

        // a Scout switched on 200 s ago advertises 200 in its seconds byte
        byte[] advertised = new byte[28];
        // (byte) 200 stores -56, so the check requires the byte to be read as an unsigned 200
        // seconds.
        advertised[ScoutDevice.TIME_SINCE_POWER_INDEX] = (byte) 200;
        ScoutDevice old = new ScoutDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:DA:71:15"), advertised);
        long after = System.currentTimeMillis();
        // after is read once construction is done, so powerOnTime must lie at least 200 000 ms
        // before it.
        assertTrue(old.powerOnTime <= after - 200_000);
    }
}
