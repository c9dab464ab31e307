/*
 * Drives scans through the app's activities against a CloudServer listening on the port of
 * ApiConstant.BASE_URL, and checks how the enrollment answer decides whether a scan may start and
 * which JSON bodies reach the server. The helpers taken from ScanTest store the user and the
 * Scout, start a scan and step Robolectric's clock. The cloud field holds whichever server
 * startCloud made last, so stopCloud can shut it after every test. A test that never starts a
 * server leaves the field null and runs the offline path, where the scan body waits as a file in
 * the app's cache.
 */
package com.lorsalia.schs.scan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import com.google.gson.Gson;
import com.lorsalia.schs.R;
import com.lorsalia.schs.contentprovider.LorsaliaProvider;
import com.lorsalia.schs.contentprovider.database.tables.ScanResultsTable;
import com.lorsalia.schs.contentprovider.model.RawScanResultsContentValuesHolder;
import com.lorsalia.schs.restapi.ApiConstant;
import com.lorsalia.schs.restapi.ScanCollection;
import com.lorsalia.schs.restapi.UsageCollection;
import com.lorsalia.schs.ui.activities.ScanActivity;
import com.lorsalia.schs.ui.activities.ScanHomeActivity;
import com.lorsalia.schs.ui.activities.ScanResultActivity;
import com.lorsalia.schs.utils.AccountUtils;
import com.lorsalia.stubs.CloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import static com.lorsalia.schs.scan.ScanTest.ADDRESS;
import static com.lorsalia.schs.scan.ScanTest.pressX;
import static com.lorsalia.schs.scan.ScanTest.scout;
import static com.lorsalia.schs.scan.ScanTest.startScan;
import static com.lorsalia.schs.scan.ScanTest.started;
import static com.lorsalia.schs.scan.ScanTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The enrollment check and the uploads of a scan, against the cloud stand-in at ApiConstant.BASE_URL. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * The uuid the app sends for the Scout at ADDRESS; the enrollment table and every posted body
     * are keyed on it.
     */
    private static final String ID = AccountUtils.convertToLorsaliaUuid(ADDRESS);
    private CloudServer cloud;

    /**
     * Takes the port from BASE_URL so that requests the app builds from that constant reach this
     * server. It also stores the server in the field, so chained calls and stopCloud act on the
     * newest one.
     */
    private CloudServer startCloud() throws Exception {
        return cloud = new CloudServer(URI.create(ApiConstant.BASE_URL).getPort(),
                new File("stubs/cloud/enrollment.properties"), new File("target/cloud"));
    }

    @After
    public void stopCloud() {
        // ScanTest's @After does not run for this class, so its looper work is run here, before
        // the server stops.
        new ScanTest().settle();
        if (cloud != null) {
            cloud.stop();
        }
    }

    /** A scan from home: true when it passes the check to the Scout's lock, false on "Device Locked". */
    private static boolean passes() throws Exception {
        // Clears the dialog left by an earlier call; otherwise locked() would see the old "Device
        // Locked" dialog and return at once.
        ShadowAlertDialog.reset();
        ScanActivity activity = startScan();
        // Either outcome ends the wait: the finger picture means the check let the scan go on to
        // the lock.
        until(() -> activity.findViewById(R.id.fingers_image) != null || locked());
        if (!locked()) {
            pressX(activity);
            return true;
        }
        // Dismissing the lock dialog must lead back home, which started waits for.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(ScanHomeActivity.class);
        return false;
    }

    private static boolean locked() {
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        return shown != null && "Device Locked".equals(shadowOf(shown).getTitle());
    }

    @Test
    public void enrollmentCheckFollowsTheCloudThenTheLastKnownState() throws Exception {
        scout();
        startCloud(); // its table file lists the Scout as enrolled
        // Trace: listed as enrolled, the scan passes; with the server down, the remembered
        // "enrolled" still passes; a fresh server without the uuid still passes; "false" locks;
        // with the server down again, the remembered "false" keeps it locked.
        assertTrue(passes());
        cloud.stop();
        assertTrue(passes());
        startCloud().enrollment.remove(ID);
        assertTrue("never seen", passes());
        cloud.enrollment.setProperty(ID, "false");
        assertFalse(passes());
        cloud.stop();
        assertFalse(passes());
    }

    /** The scan's stored row. */
    private static RawScanResultsContentValuesHolder scanned() throws Exception {
        startScan();
        Intent shown = started(ScanResultActivity.class);
        // Finds the row by the id the result screen was started with.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(LorsaliaProvider.SCANRESULTS_CONTENT_URI,
                ScanResultsTable.ALL_COLUMNS, "_id=?", new String[] {shown.getStringExtra(ScanResultActivity.SCAN_RESULT_ID)}, null);
        assertTrue(c.moveToFirst());
        RawScanResultsContentValuesHolder r = new RawScanResultsContentValuesHolder(c);
        c.close();
        return r;
    }

    private static void assertArrived(RawScanResultsContentValuesHolder r, String body) {
        ScanCollection s = new Gson().fromJson(body, ScanCollection.class);
        // A delta of 0 makes each double comparison exact, so the posted values must equal the
        // stored ones without rounding.
        assertEquals(ID, s.ssm_system_uuid);
        assertEquals(r.getHeart_rate(), s.ecg_hr, 0);
        assertEquals(r.getBp_syst(), s.bp_syst, 0);
        assertEquals(r.getBp_dias(), s.bp_dias, 0);
        assertEquals(r.getSpo2(), s.ppg_spo2, 0);
        assertEquals(r.getTemp_core(), s.temp_body, 0);
        // 70 is the weight of the profile that Fixtures.user stores, which SettingsTest shows as
        // "70 kg".
        assertEquals(70, s.weight, 0);
        assertTrue(s.scan_raw_data.length() > 0);
    }

    @Test
    public void aScanPostsItsUsageAndScanCollections() throws Exception {
        scout();
        startCloud();
        RawScanResultsContentValuesHolder r = scanned();
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lorsalia/scout/");
        // An empty cache directory shows that the scan's kept copy was removed once the upload
        // went through.
        until(() -> cloud.usage.size() == 1 && cloud.scans.size() == 1 && cache.list().length == 0);
        UsageCollection usage = new Gson().fromJson(cloud.usage.get(0), UsageCollection.class);
        assertEquals(ID, usage.ssm_system_uuid);
        assertEquals("1.1.6", usage.stm_version);
        assertArrived(r, cloud.scans.get(0));
        ScanCollection scan = new Gson().fromJson(cloud.scans.get(0), ScanCollection.class);
        assertEquals("1.1.6", scan.stm_version);
        // Both bodies must name the same profile.
        assertEquals(usage.profile_id, scan.profile_id);
    }

    @Test
    public void aScanMadeOfflineIsSentWhenHomeNextStarts() throws Exception {
        scout();
        RawScanResultsContentValuesHolder r = scanned();
        // No server runs here, so the scan's body stays as exactly one file in the cache.
        File[] kept = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lorsalia/scout/").listFiles();
        assertEquals(1, kept.length);
        String body = Files.readString(kept[0].toPath());
        assertArrived(r, body);

        startCloud();
        // Setting up the home screen sends the kept file; the body must arrive byte for byte, and
        // the file must then be gone.
        Robolectric.buildActivity(ScanHomeActivity.class).setup();
        until(() -> cloud.scans.size() == 1 && !kept[0].exists());
        assertEquals(body, cloud.scans.get(0));
    }
}
