/*
 * Holds the scan tests and the static helpers that CloudTest and FirmwareUpdateTest import. until
 * steps Robolectric's main looper clock; started and dialog wait for the next matching activity
 * start or a dialog with a given title. scout stores a user with a default Scout at ADDRESS and
 * returns a Scout for it, and startScan taps "+" on a fresh home screen and builds the
 * ScanActivity it starts. Tests change the returned Scout's fields (advertising, silent,
 * lockBroken, reachable) before or during a scan to drive the app's branches. settle runs posted
 * work on the signal processing thread; other classes call it themselves.
 */
package com.lorsalia.schs.scan;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalia.schs.Fixtures;
import com.lorsalia.schs.R;
import com.lorsalia.schs.contentprovider.LorsaliaProvider;
import com.lorsalia.schs.contentprovider.database.tables.ScanResultsTable;
import com.lorsalia.schs.contentprovider.model.Devices;
import com.lorsalia.schs.contentprovider.model.RawScanResultsContentValuesHolder;
import com.lorsalia.schs.ui.activities.ActivateActivity;
import com.lorsalia.schs.ui.activities.ProfilesActivity;
import com.lorsalia.schs.ui.activities.ScanActivity;
import com.lorsalia.schs.ui.activities.ScanHomeActivity;
import com.lorsalia.schs.ui.activities.ScanResultActivity;
import com.lorsalia.schs.ui.activities.ScanTimeOutActivity;
import com.lorsalia.schs.ui.fragments.R3ScanFragment;
import com.lorsalia.schs.utils.AccountUtils;
import com.lorsalia.stubs.Phone;
import com.lorsalia.stubs.Scout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Activation and the scan with the Scout stand-in, started from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * The Bluetooth address of the default Scout; scout() saves it both as the device uuid and as
     * the last scanned device.
     */
    static final String ADDRESS = "00:1A:7D:DA:71:13";

    /**
     * Runs Robolectric's clock in 500 ms steps until done (for at most two minutes of real time):
     * the app's handler threads and the Scout's stream follow that clock.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        // 120_000_000_000 ns is 120 s of real time. Each pass advances the looper clock by 500 ms,
        // then sleeps 1 ms so that other threads can run.
        for (long end = System.nanoTime() + 120_000_000_000L; System.nanoTime() < end; Thread.sleep(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (done.getAsBoolean()) {
                return;
            }
        }
        // Reached only when done never held within the two minutes.
        fail("timed out");
    }

    /** The latest started activity, once its class is cls. */
    static Intent started(Class<?> cls) throws InterruptedException {
        // A one-element array lets the lambda keep the intent it read. getNextStartedActivity
        // removes each intent it returns, so starts of other classes are dropped while waiting.
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(cls.getName()));
        return next[0];
    }

    /** The dialog shown with this title. */
    static AlertDialog dialog(String title) throws InterruptedException {
        // Only the latest dialog is compared, so an earlier dialog with this title no longer
        // counts once another one is shown.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The user with a profile and a Scout saved as activation saves it. */
    static Scout scout() throws Exception {
        // Fixtures.user supplies the user and profile; the device row is added after that and
        // marked default.
        Application app = Fixtures.user();
        Devices dev = new Devices();
        dev.setDevice_name("Ann's Scout");
        dev.setIs_default(true);
        dev.setDevice_uuid(ADDRESS);
        AccountUtils.saveNewDevices(app, dev);
        AccountUtils.setLastScanSsm(app, ADDRESS);
        return new Scout(ADDRESS);
    }

    /** The home screen's "+". */
    static ScanActivity startScan() throws InterruptedException {
        // Robolectric does not build the activity the tap starts; started finds its intent and
        // buildActivity creates it.
        Robolectric.buildActivity(ScanHomeActivity.class).setup().get().findViewById(R.id.img_plus_sign).performClick();
        return Robolectric.buildActivity(ScanActivity.class, started(ScanActivity.class)).setup().get();
    }

    static void pressX(ScanActivity activity) throws InterruptedException {
        activity.findViewById(R.id.nav_action_left_btn).performClick();
        // X must return to the home screen; otherwise the wait fails after two minutes.
        started(ScanHomeActivity.class);
    }

    /** The app's signal processing thread outlives the test: it runs the stop the scan's end posted. */
    @After
    public void settle() {
        // Only the loopers of threads named SignalProcessingThread are idled; idle runs the tasks
        // due now without moving the clock.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("SignalProcessingThread")) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void activationSavesTheNamedScout() throws Exception {
        // Phone.setUp gives an app with no saved device, so home sends the user to activation.
        Application app = Phone.setUp();
        Scout first = new Scout(ADDRESS);
        Robolectric.buildActivity(ScanHomeActivity.class).setup();
        Robolectric.buildActivity(ActivateActivity.class, started(ActivateActivity.class)).setup();
        // The Scout advertises, so activation finds it and asks for a name.
        AlertDialog name = dialog("Name your device");
        ((EditText) shadowOf(name).getView()).setText("Kitchen Scout");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The extra must tell ProfilesActivity to create a profile.
        assertTrue(started(ProfilesActivity.class).getBooleanExtra(ProfilesActivity.EXTRA_PROFILE_CREATE, false));
        Devices dev = AccountUtils.getDeviceByUuid(app, ADDRESS);
        assertEquals("Kitchen Scout", dev.getDevice_name());
        assertTrue(dev.getIs_default());
        assertEquals("1.1.6", dev.getStm_version());
        assertEquals(ADDRESS, AccountUtils.getLastScanSsm(app));
        assertTrue(AccountUtils.isActivated(app));

        // an empty name saves the hint, also for a Scout switched on while the screen was away
        first.advertising = false;
        Scout second = new Scout("00:1A:7D:DA:71:14");
        second.advertising = false;
        ActivityController<ActivateActivity> again = Robolectric.buildActivity(ActivateActivity.class).setup();
        again.pause().stop();
        second.advertising = true;
        again.restart().start().resume();
        // This is an identity comparison: it waits for any dialog other than the first name
        // dialog, which is the one raised for the second Scout.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != name);
        // The text field is left empty, so the device gets the hint "My Scout".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(ProfilesActivity.class);
        assertEquals("My Scout", AccountUtils.getDeviceByUuid(app, "00:1A:7D:DA:71:14").getDevice_name());
    }

    @Test
    public void scanStoresAndShowsWhatTheScoutMeasured() throws Exception {
        scout();
        ScanActivity activity = startScan();
        until(() -> activity.findViewById(R.id.fingers_image) != null);
        assertEquals("Firmware detected is 1.1.6", ShadowToast.getTextOfLatestToast());
        until(() -> activity.findViewById(R.id.hand_image) != null);
        until(() -> activity.findViewById(R.id.txt_scan_progress) != null);
        TextView progress = activity.findViewById(R.id.txt_scan_progress);
        // Strips every non-digit, so "Scan Progress: 12%" gives 12; the first reading must lie
        // strictly between 0 and 50.
        int first = Integer.parseInt(progress.getText().toString().replaceAll("\\D", ""));
        assertTrue(first > 0 && first < 50);
        assertTrue(((TextView) activity.findViewById(R.id.txt_scan_quality)).getText().toString()
                .matches("(VERY )?GOOD SIGNAL|AWESOME SIGNAL"));
        R3ScanFragment.MyJavaScriptInterface wave = (R3ScanFragment.MyJavaScriptInterface)
                shadowOf((WebView) activity.findViewById(R.id.accepted_quality_view)).getJavascriptInterface("Android");
        until(() -> wave.getEcgArray() != null);
        // 30 samples a frame, drawn as 7 sums of 3
        assertEquals(7, wave.getEcgArray().split(",").length);
        assertEquals(7, wave.getPpgArray().split(",").length);

        // Waiting for the result screen also means the scan reached 100%, which the text shows.
        Intent shown = started(ScanResultActivity.class);
        assertEquals("Scan Progress: 100%", progress.getText());
        Cursor c = activity.getContentResolver().query(LorsaliaProvider.SCANRESULTS_CONTENT_URI,
                ScanResultsTable.ALL_COLUMNS, "_id=?", new String[] {shown.getStringExtra(ScanResultActivity.SCAN_RESULT_ID)}, null);
        assertTrue(c.moveToFirst());
        RawScanResultsContentValuesHolder r = new RawScanResultsContentValuesHolder(c);
        c.close();
        // Each stored vital must be positive.
        assertTrue(r.getHeart_rate() > 0 && r.getBp_syst() > 0 && r.getSpo2() > 0 && r.getTemp_core() > 0);
        ScanResultActivity result = Robolectric.buildActivity(ScanResultActivity.class, shown).setup().get();
        // The screen shows blood pressure as rounded systolic/diastolic, so 119.6 and 80.2 give
        // "120/80"; heart rate is also shown rounded.
        assertEquals(Math.round(r.getBp_syst()) + "/" + Math.round(r.getBp_dias()), vital(result, R.id.layout_vital_1));
        assertEquals(String.valueOf(Math.round(r.getHeart_rate())), vital(result, R.id.layout_vital_2));
    }

    static String vital(ScanResultActivity result, int layout) {
        return ((TextView) result.findViewById(layout).findViewById(R.id.txt_vitals_info)).getText().toString();
    }

    @Test
    public void notFoundRetriesAndXStopsTheScout() throws Exception {
        Scout scout = scout();
        scout.advertising = false;
        ScanActivity activity = startScan();
        AlertDialog notFound = dialog("Device Not Found");
        // The status line shows the same text in capitals.
        assertEquals("DEVICE NOT FOUND", ((TextView) activity.findViewById(R.id.txt_connection_status)).getText());
        scout.advertising = true;
        // The neutral button retries. The Scout now advertises, so this time the scan reaches the
        // finger picture.
        notFound.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        until(() -> activity.findViewById(R.id.fingers_image) != null);
        // Byte 8 of the Scout's lock is 1 once the scan runs and 0 after X; the assertion message
        // names the 0 case "STOP".
        assertEquals(1, scout.lock[8]);

        pressX(activity);
        assertEquals("STOP", 0, scout.lock[8]);
    }

    @Test
    public void recreatedScanScreenStillNamesTheScout() throws Exception {
        // Not advertising keeps the screen in its searching state while it is recreated.
        scout().advertising = false;
        Robolectric.buildActivity(ScanHomeActivity.class).setup().get().findViewById(R.id.img_plus_sign).performClick();
        ActivityController<ScanActivity> c = Robolectric.buildActivity(ScanActivity.class, started(ScanActivity.class)).setup();
        c.recreate();
        // After recreate, the status still names the device by its saved name, in capitals.
        assertEquals("SEARCHING FOR ANN'S SCOUT", ((TextView) c.get().findViewById(R.id.txt_connection_status)).getText());
    }

    /** A connection that fails, at the firmware check or at the scan, still closes its client. */
    @Test
    public void failedConnectionsAreClosed() throws Exception {
        Scout scout = scout();
        // With reachable at 1, two GATT clients are made and both must end closed. The wait checks
        // only the second, so the first is checked after it.
        scout.reachable = 1;
        startScan();
        List<BluetoothGatt> clients = shadowOf(scout.device).getBluetoothGatts();
        until(() -> clients.size() == 2 && shadowOf(clients.get(1)).isClosed());
        assertTrue(shadowOf(clients.get(0)).isClosed());

        // At 0, the next scan's only client, the third overall, must be closed too.
        scout.reachable = 0;
        startScan();
        until(() -> clients.size() == 3 && shadowOf(clients.get(2)).isClosed());
    }

    @Test
    public void lockReadBackDifferentIsScanLockError() throws Exception {
        // The lock read back differs from the one written, which the app must report as "Scan Lock
        // Error"; its OK button starts a new scan screen.
        scout().lockBroken = true;
        startScan();
        dialog("Scan Lock Error").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(ScanActivity.class);
    }

    @Test
    public void noProgressIn90sTimesOut() throws Exception {
        Scout scout = scout();
        // A silent Scout sends no progress after the scan starts, so the app must move to the
        // time-out screen and write 0 to lock byte 8.
        scout.silent = true;
        ScanActivity activity = startScan();
        until(() -> activity.findViewById(R.id.fingers_image) != null);
        started(ScanTimeOutActivity.class);
        assertEquals("STOP", 0, scout.lock[8]);
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() throws Exception {
        scout();
        // Bluetooth is turned off before the scan, so the app asks for it with
        // ACTION_REQUEST_ENABLE; refusing must show a toast and return home.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ScanActivity activity = startScan();
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(activity).receiveResult(enable, ScanActivity.RESULT_CANCELED, null);
        assertEquals("Bluetooth must be turned on.", ShadowToast.getTextOfLatestToast());
        started(ScanHomeActivity.class);
    }
}
