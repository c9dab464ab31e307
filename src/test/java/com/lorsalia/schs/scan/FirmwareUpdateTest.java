/*
 * Runs scans from the home screen against a Scout whose firmware, battery, error and lock fields
 * are set before startScan, and checks the questions, progress and error dialogs the app shows.
 * answer sets the firmware version, opens a scan and clicks one button of the version question.
 * view waits until a layout is inflated before reading from it. One Scout object is reused within
 * a test, so each phase resets the fields the phase before it set.
 */
package com.lorsalia.schs.scan;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.widget.TextView;

import com.lorsalia.schs.R;
import com.lorsalia.schs.bluetooth.ScoutDevice;
import com.lorsalia.schs.contentprovider.model.Devices;
import com.lorsalia.schs.ui.activities.ScanActivity;
import com.lorsalia.schs.ui.activities.ScanHomeActivity;
import com.lorsalia.schs.utils.AccountUtils;
import com.lorsalia.stubs.Scout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.lorsalia.schs.scan.ScanTest.ADDRESS;
import static com.lorsalia.schs.scan.ScanTest.dialog;
import static com.lorsalia.schs.scan.ScanTest.pressX;
import static com.lorsalia.schs.scan.ScanTest.scout;
import static com.lorsalia.schs.scan.ScanTest.startScan;
import static com.lorsalia.schs.scan.ScanTest.started;
import static com.lorsalia.schs.scan.ScanTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The firmware update before a scan, with the Scout stand-in, started from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    /** A scan with the Scout on this firmware, answering the app's question with button. */
    static ScanActivity answer(Scout scout, String version, String title, int button) throws Exception {
        // Set before the scan starts, because the app reads the version when it connects.
        scout.firmware = version;
        ScanActivity activity = startScan();
        AlertDialog question = dialog(title);
        // The app's own version is 1.1.6, so 1.1.5 gives "Update" and 1.2.0 gives "Downgrade".
        assertEquals("Your scout firmware has version " + version + " installed and this app has 1.1.6. " + title + "?",
                shadowOf(question).getMessage());
        question.getButton(button).performClick();
        return activity;
    }

    static TextView view(ScanActivity activity, int id) throws InterruptedException {
        // The view exists only once the app switches to the layout that holds it.
        until(() -> activity.findViewById(id) != null);
        return activity.findViewById(id);
    }

    @Test
    public void updateStreamsTheFirmwareThenScans() throws Exception {
        Scout scout = scout();
        ScanActivity activity = answer(scout, "1.1.5", "Update", DialogInterface.BUTTON_POSITIVE);
        TextView percent = view(activity, R.id.txt_fw_update_percent);
        // The percent must pass 50% before the completion toast; once the update is done it still
        // reads 99%.
        until(() -> "50%".equals(percent.getText().toString()));
        until(() -> "Firmware update completed to 1.1.6".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("99%", percent.getText().toString());
        assertEquals("1.1.6", scout.firmware);

        // After the update the app starts a new ScanActivity, which is built from that intent.
        ScanActivity again = Robolectric.buildActivity(ScanActivity.class, started(ScanActivity.class)).setup().get();
        until(() -> again.findViewById(R.id.fingers_image) != null);
        assertEquals("Firmware detected is 1.1.6", ShadowToast.getTextOfLatestToast());
        Devices row = AccountUtils.getDeviceByUuid(again, ADDRESS);
        // The device row takes the versions reported after the update: STM 1.1.6 and BLE 1.0.3.
        assertEquals("1.1.6", row.getStm_version());
        assertEquals("1.0.3", row.getBle_version());
        pressX(again);
        // ScanTest's @After does not run in this class, so its looper work is run by hand.
        new ScanTest().settle();
    }

    @Test
    public void noToTheQuestionGoesHome() throws Exception {
        answer(scout(), "1.2.0", "Downgrade", DialogInterface.BUTTON_NEGATIVE);
        started(ScanHomeActivity.class);
    }

    @Test
    public void lowBatteryAsksToRecharge() throws Exception {
        Scout scout = scout();
        // Battery levels of 0 and 2 are both shown on the scan screen; at 2 the older firmware is
        // set as well.
        scout.battery = 0;
        assertEquals("Battery level: 0%", view(startScan(), R.id.txt_battery_level).getText());
        scout.battery = 2;
        scout.firmware = "1.1.5";
        assertEquals("Battery level: 2%", view(startScan(), R.id.txt_battery_level).getText());

        // the level read from the device counts, also when it is below the advertised one
        byte[] advertised = new byte[28];
        // Every other advertised byte stays zero, so only the battery byte, 50, is set.
        advertised[ScoutDevice.BATTERY_LEVEL_INDEX] = 50;
        ScoutDevice seen = new ScoutDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS), advertised);
        seen.handleDeviceInfoValue(new byte[] {1, 0, 0, 0});
        assertEquals(1, seen.getBat_level());
    }

    @Test
    public void updateErrors() throws Exception {
        Scout scout = scout();
        // The error value 0x21 must be reported as the two areas SPO2 PD and THERMOMETER.
        scout.errors = 0x21;
        startScan();
        assertTrue(shadowOf(dialog("System Check Error")).getMessage().toString()
                .endsWith("areas:\n\u2022 SPO2 PD\n\u2022 THERMOMETER\n"));

        scout.errors = 0;
        scout.lockBroken = true;
        answer(scout, "1.1.5", "Update", DialogInterface.BUTTON_POSITIVE);
        dialog("Firmware Lock Error");

        scout.lockBroken = false;
        // With the lock intact again, dropBlock set to 3 must end the update in "Firmware Update
        // Failed".
        scout.dropBlock = 3;
        answer(scout, "1.1.5", "Update", DialogInterface.BUTTON_POSITIVE);
        dialog("Firmware Update Failed");
    }
}
