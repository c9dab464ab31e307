/*
 * Drives one Bluetooth LE scan session with a Scout device. It checks for BLE support, that
 * Bluetooth is on and that location permission is granted, then binds the SsmDeviceManager
 * service. It swaps fragments in R.id.container as the session moves between connecting, scanning,
 * firmware update and low battery. Events from the shared SsmCallbackHandler singleton come back
 * into this activity, which passes them to the fragment held in m_curr_frag. The is_result_ready
 * and is_scan_reported flags let only the first measurement set after progress reaches 100 be
 * uploaded, stored and shown. cleanup tears down the service binding on stop or when the user
 * leaves.
 */
package com.lorsalia.schs.ui.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.lorsalia.sal.MeasurementSet;
import com.lorsalia.schs.R;
import com.lorsalia.schs.SSAApplication;
import com.lorsalia.schs.bluetooth.FirmwareUpdateController_v2;
import com.lorsalia.schs.bluetooth.ScoutDevice;
import com.lorsalia.schs.bluetooth.SsmCallbackHandler;
import com.lorsalia.schs.bluetooth.SsmDeviceManager;
import com.lorsalia.schs.contentprovider.LorsaliaProvider;
import com.lorsalia.schs.contentprovider.database.tables.DevicesTable;
import com.lorsalia.schs.contentprovider.model.Devices;
import com.lorsalia.schs.contentprovider.model.RawScanResultsContentValuesHolder;
import com.lorsalia.schs.ui.fragments.BatteryRechargeFragment;
import com.lorsalia.schs.ui.fragments.FirmwareUpdateFragment;
import com.lorsalia.schs.ui.fragments.R3ScanFragment;
import com.lorsalia.schs.utils.AccountUtils;
import com.lorsalia.schs.utils.Constant;
import com.lorsalia.schs.utils.Version;

/**
 * Runs a scan with the Scout device.
 *
 */
public class ScanActivity extends NavigationDrawerBaseActivity implements
        SsmCallbackHandler.SsmConnectionListener, SsmCallbackHandler.SsmScanListener,
        SsmCallbackHandler.SsmFwUpdateListener{

    private static final String TAG = ScanActivity.class.getSimpleName();

    public static final int STOP_SCAN_BAT_LEVEL     = 0;
    public static final int WARNING_BAT_LEVEL       = 2;
    public static final int STOP_FW_BAT_LEVEL       = 2;

    /**
     * Intent extra key read in onCreate. It defaults to true when absent, so callers must pass
     * false for this screen to stay open.
     */
    public static final String LAUNCHING_HOME       = "launching_home";
    /**
     * Request code for the system enable-Bluetooth prompt, matched in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Set once a measurement set has been stored, so later updates in the same session are
     * ignored. It is reset in onStart and cleanup.
     */
    private boolean is_scan_reported;
    /**
     * Becomes true once onQualityUpdated reports progress of 100 or more. onMeasurementSetUpdated
     * stores nothing until then.
     */
    private boolean is_result_ready;

    /**
     * Last reported firmware update percent. Any value above zero makes a device disconnect
     * restart the activity through rescan.
     */
    private int fw_update_progress;

    /**
     * Fragment now shown in R.id.container. Several callbacks cast it to R3ScanFragment, so they
     * rely on the scan fragment being current.
     */
    private Fragment m_curr_frag;
    private SsmCallbackHandler ssm_callback;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final int MY_PERMISSIONS_REQUEST = 22;

    boolean is_launching_home = true;

    /**
     * Latest PPG buffer tagged PPG_RED_DEC. It is empty until the first one arrives, and it is
     * drawn together with each ECG buffer.
     */
    private int[] ppgArray = new int[0];

    /**
     * Set in onServiceConnected and cleared in cleanup, so it is null before binding completes and
     * after teardown.
     */
    private SsmDeviceManager deviceManager;
    public ScanActivity(){

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Do not allow the screen to sleep while this activity is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        m_action_bar_title = "SCAN";

        // An intent without the extra redirects to ScanHomeActivity and finishes this activity.
        is_launching_home = getIntent().getBooleanExtra(LAUNCHING_HOME, true);
        if(is_launching_home){
            startActivityWithAnimation(ScanHomeActivity.class);
            finish();
        }

        Log.d(TAG, "Register Listeners");
        // Registers for connection, scan and firmware events on the shared handler, so the
        // service's callbacks reach the listener methods below.
        ssm_callback = SsmCallbackHandler.getInstance();
        ssm_callback.registerConnectionListener(this);
        ssm_callback.registerScanListener(this);
        ssm_callback.registerFwUpdateListener(this);
        ssm_callback.registerScanActivity(this);
    }

    @Override
    protected void onStart(){
        super.onStart();

        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Without BLE the scan cannot run, so the user is sent back to the scan home screen.
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            startActivityWithAnimation(ScanHomeActivity.class);
            finish();
        }
        else {

            // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference
            // to BluetoothAdapter through BluetoothManager.
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // getAdapter returns null when the device has no Bluetooth hardware.
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

            // Checks if Bluetooth is supported on the device.
            if (mBluetoothAdapter == null) {
                Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_LONG).show();
                startActivityWithAnimation(ScanHomeActivity.class);
                finish();
            } else {
                // Ensures Bluetooth is available on the device and it is enabled. If not,
                // displays a dialog requesting user permission to enable Bluetooth.
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    // The answer is handled in onActivityResult, where a cancel sends the user
                    // home. Setup below continues without waiting for it.
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }

                // True only when permission is already granted or not needed. Otherwise binding
                // waits for onRequestPermissionsResult.
                boolean can_proceed = false;

                // Android 6.0 permissions model: BLE scanning needs the location permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    SSAApplication.checkLocationServiceEnabled(this);

                    if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The user's answer arrives in onRequestPermissionsResult under
                                // MY_PERMISSIONS_REQUEST.
                                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST);
                            }
                        });
                    }else{
                        can_proceed = true;
                    }
                }else{
                    can_proceed = true;
                }

                if(can_proceed){
                    // Bind the device manager service.
                    Intent gattServiceIntent = new Intent(this, SsmDeviceManager.class);
                    // BIND_AUTO_CREATE creates the service if it is not
                    // already running. Scanning starts in onServiceConnected, not here.
                    bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

                    // Shows R3ScanFragment before the service connects, so status text from the
                    // first callbacks has a fragment to reach.
                    doTransitionToScanFragment();

                    // Resets the per-session flags so a restarted or returning activity can report
                    // a new result.
                    is_scan_reported = false;
                    is_result_ready = false;
                }
            }

        }

    }

    @Override
    protected void onStop(){
        super.onStop();
        Log.d(TAG, "onStop");
        // Releases the service every time the activity stops, so onStart binds again and starts a
        // fresh scan on return.
        cleanup();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if(requestCode == MY_PERMISSIONS_REQUEST){
            // An empty grantResults array counts as denial and leads to the dialog below.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                // Bind the device manager service.
                Intent gattServiceIntent = new Intent(this, SsmDeviceManager.class);
                // Same binding as in onStart, for the case where permission was granted only after
                // the prompt.
                bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

                doTransitionToScanFragment();
            }else{
                // Without location permission BLE scanning cannot go on, so the only button
                // returns to the scan home screen.
                new AlertDialog.Builder(this)
                        .setTitle("Unable To Scan")
                        .setMessage("\nNew to Android 6.0: Bluetooth LE requires the Location permission.\n")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startActivityWithAnimation(ScanHomeActivity.class);
                                finish();
                            }
                        })
                        .show();
            }
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Sets the drawer's left icon to a close icon before restoreActionBar applies it.
        left_drawable = R.drawable.x_icon_blue;

        restoreActionBar();

        // The close button stops the device, releases the service and opens the scan home screen
        // as a new task before finishing.
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shutdownSsm();
                cleanup();

                Intent scan_intent = new Intent(getApplicationContext(), ScanHomeActivity.class);
                scan_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(scan_intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                ScanActivity.this.finish();

            }
        });

        return true;
    }


    /**
     * Errors from the device manager are logged and swallowed, so callers can go on to cleanup.
     */
    public void shutdownSsm(){
        if(deviceManager != null){
            try{
                deviceManager.shutdownSsm();

            }catch (Exception e){
                Log.w(TAG, "Error shutting down ssm " + e);
            }
        }
    }

    private void cleanup(){
        // Unbinds only once onServiceConnected has set deviceManager. Unbinding a connection that
        // is not registered throws IllegalArgumentException.
        if (deviceManager != null) {
            // Unregister and stop service.
            unbindService(mServiceConnection);
            stopService(new Intent(this, SsmDeviceManager.class));
        }
        // Clearing the reference makes later shutdownSsm and cleanup calls no-ops until the next
        // connection.
        deviceManager = null;
        is_scan_reported = false;
    }


    /**
     * Restarts the whole flow by finishing and launching a fresh ScanActivity, whose onStart binds
     * the service again.
     */
    public void rescan(){
        Log.i(TAG, "Initiate New Scan");
        finish();
        startActivityWithAnimation(ScanActivity.class);
    }

    public void updateConnectionStatus(String text) {
        // Status text only reaches R3ScanFragment. With any other fragment shown, it is only
        // logged.
        if (m_curr_frag instanceof R3ScanFragment) {
            ((R3ScanFragment)m_curr_frag).onConnectionUpdate(text);
        }else {
            Log.e(TAG, "Expecting R3ScanFragment instead of " + m_curr_frag.getClass().getName());
        }
    }


    // ####################   SSM CALLBACK       #############################################


    private String getDefaultDeviceName(){
        // Looks for the row flagged is_default = 1. If several rows match, only the first is used.
        Cursor cursor = getContentResolver().query(LorsaliaProvider.DEVICES_CONTENT_URI,
                DevicesTable.ALL_COLUMNS, "is_default= 1" , null, null);
        String name = null;
        if(cursor != null){
            if(cursor.moveToFirst()){
                Devices dev = new Devices(cursor);
                name = dev.getDevice_name();
            }
            cursor.close();
        }

        // Fallback label when the query gives no cursor or no matching row.
        if(name == null){
            name = "YOUR DEVICE";
        }

        return name;
    }





    @Override
    public void onSsmDeviceFound(ScoutDevice scout) {
        String lastSSM = AccountUtils.getLastScanSsm(this);
        // Only the device whose address matches the last scanned address, ignoring case, is
        // accepted. Other advertisements are ignored and scanning continues.
        if(scout.getAddress().equalsIgnoreCase(lastSSM)) {
            // Stops scanning before resolving, so no further devices are reported while
            // connecting.
            deviceManager.stopLeScan();
            deviceManager.resolveDevice(scout);
            updateConnectionStatus("CONNECTING TO " + scout.getName());
        }
    }


    @Override
    public void onSsmConnectionStart(BluetoothDevice dev) {
    }

    @Override
    public void onSsmDeviceConnected(BluetoothDevice device) {
    }

    @Override
    public void onSsmDeviceDisconnected(BluetoothDevice device) {
        // A disconnect after any firmware progress has been reported restarts the activity.
        // Disconnects before that are ignored here.
        if(fw_update_progress > 0){
            rescan();
        }
    }

    @Override
    public void onSsmDeviceNotFound() {

        updateConnectionStatus("DEVICE NOT FOUND");
        // Retry restarts the BLE scan on the same manager, Manage Devices opens device management,
        // and Cancel leaves the screen as it is.
        new AlertDialog.Builder(this)
            .setTitle("Device Not Found")
            .setMessage("Your device was not detected. Look for a new one?")
            .setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    updateConnectionStatus("SEARCHING FOR "+getDefaultDeviceName());
                    deviceManager.startLeScan();
                }
            })
            .setPositiveButton("Manage Devices", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(ScanActivity.this, DeviceManagerActivity.class);
                    startActivity(intent);
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // continue with main ui...
                }
            })
            .show();
    }

    @Override
    public void onFirmwareUpdateProgress(int percent_completion) {
        Log.v(TAG, "onFirmwareUpdateProgress=" + percent_completion);
        fw_update_progress = percent_completion;
        // The first progress report only swaps in FirmwareUpdateFragment, so its value is stored
        // but not drawn. Later reports update that fragment.
        if(!(m_curr_frag instanceof FirmwareUpdateFragment)){
            doTransitionToFwUpdateFragment();
        }else{
            ((FirmwareUpdateFragment) m_curr_frag).updateFwProgress(percent_completion);
        }
    }

    @Override
    public void onFirmwareUpdateFail() {
        Log.e(TAG, "onFirmwareUpdateFail");
        // Acknowledging the failure restarts the whole scan flow through rescan.
        new AlertDialog.Builder(this)
            .setTitle("Firmware Update Failed")
            .setMessage("Please try your firmware update again. If this message persists, contact support@helpdesk.example.")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    rescan();
                }
            })
            .show();
    }


    @Override
    public void onFirmwareUpdateSuccess(String new_version) {
        Log.i(TAG, "onFirmwareUpdateSuccess =" + new_version);
        Toast.makeText(this, "Firmware update completed to "+new_version, Toast.LENGTH_LONG).show();
        // Restarts the activity so that the scan starts over on the new firmware.
        rescan();
    }

    @Override
    public void onFirmwareUpdateSkip(String old_version) {
        Log.i(TAG, "onFirmwareUpdateSkip =" + old_version);
        Toast.makeText(this, "Firmware detected is "+old_version, Toast.LENGTH_SHORT).show();
        // With the firmware left as it is, the scan goes on over the current connection.
        deviceManager.triggerScanProgress();
    }

    @Override
    public void onFirmwareUpdateLowBattery(int battery_level) {
        // Shows the recharge screen with the reported level instead of updating.
        doTransitionToLowBattery(battery_level);
    }

    @Override
    public void onFirmwareUpdateHardwareError(String error_msg) {
        new AlertDialog.Builder(this)
                .setTitle("System Check Error")
                .setMessage("Please try your scan again. If this message persists, contact support@helpdesk.example\n" +
                        "For support, reference related areas:\n" +
                        error_msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startActivityWithAnimation(ScanHomeActivity.class);
                    }
                })
                .show();
    }

    @Override
    public void onFirmwareUpdateLockError() {
        // Shuts the device down only while the service is still bound, then offers a return to the
        // scan home screen.
        if(deviceManager != null){
            deviceManager.shutdownSsm();
        }
        new AlertDialog.Builder(this)
                .setTitle("Firmware Lock Error")
                .setMessage("Please try your scan again. If this message persists, contact support@helpdesk.example")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startActivityWithAnimation(ScanHomeActivity.class);
                    }
                })
                .show();
    }

    @Override
    public void onFirmwareUpdateQuery(String old_version) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);


        // Firmware version bundled with the app. When it compares greater than the device's
        // version string, the dialog offers Update. An equal or newer device version is labelled
        // Downgrade.
        Version stmVersion = FirmwareUpdateController_v2.FW_VERSION;
        String action;
        if(stmVersion.compareTo(old_version) > 0){
            action = "Update";
        }else{
            action = "Downgrade";
        }
        alert.setTitle(action);

        String message = String.format("Your scout firmware has version %s installed and this app has %s. %s?",
                old_version, stmVersion.toString(), action);
        alert.setMessage(message);

        alert.setNegativeButton("No", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Declining leaves the scan and returns to the scan home screen.
                onFirmwareUpdateReject();
            }
        });
        alert.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Starts the update and shows the progress fragment at once, rather than waiting
                // for the first progress callback.
                deviceManager.startFirmwareUpdate();
                doTransitionToFwUpdateFragment();
            }
        });

        alert.show();
    }


    public void onFirmwareUpdateReject() {
        Intent intent = new Intent(this, ScanHomeActivity.class);
        // CLEAR_TOP reuses an existing ScanHomeActivity in the task and finishes the activities
        // above it, this one included.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onLockAcquired() {
        // The lock means the device is ready. The scan fragment receives the battery level and
        // moves to its hold-device step, which relies on R3ScanFragment being current.
        Log.d(TAG, "Scout Device connected. Moving to hold scout");
        ((R3ScanFragment)m_curr_frag).setBatteryLevel(deviceManager.getScoutDevice().getBat_level());
        ((R3ScanFragment)m_curr_frag).moveToHoldScout();
    }

    @Override
    public void onLockFailed() {
        // Shuts the device down when bound. The dialog's only button restarts the scan flow.
        if(deviceManager != null){
            deviceManager.shutdownSsm();
        }
        new AlertDialog.Builder(this)
                .setTitle("Scan Lock Error")
                .setMessage("Please try your scan again. If this message persists, contact support@helpdesk.example")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        rescan();
                    }
                })
                .show();
    }

    @Override
    public void onSsmOutOfStudy() {
        // A deactivated device ends the session: the device is shut down and the service is
        // released. A dialog that cannot be cancelled then forces a return home.
        updateConnectionStatus("DEVICE DEACTIVATED");
        shutdownSsm();
        cleanup();

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("Device Locked")
                .setMessage("This device has been deactivated from the Acme Consumer Health Study. Please contact support@helpdesk.example if you have any questions.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                        startActivityWithAnimation(ScanHomeActivity.class);
                    }
                })
                .show();
    }

    // ############################   HELPER METHODS     #######################################

    private void doTransitionToScanFragment(){
        // Each transition replaces the container content and records the new fragment in
        // m_curr_frag, which the callbacks check.
        m_curr_frag = R3ScanFragment.newInstance(getDefaultDeviceName());
        getFragmentManager().beginTransaction().replace(R.id.container, m_curr_frag).commit();
    }

    private void doTransitionToFwUpdateFragment(){
        m_curr_frag = FirmwareUpdateFragment.newInstance();
        getFragmentManager().beginTransaction().replace(R.id.container, m_curr_frag).commit();
    }

    private void doTransitionToLowBattery(int battery_level){
        m_curr_frag = BatteryRechargeFragment.newInstance(battery_level);
        getFragmentManager().beginTransaction().replace(R.id.container, m_curr_frag).commit();
    }

    private Uri doPersistScanResult(RawScanResultsContentValuesHolder mScanResultIn) {
        // A failed insert gives null. The device address is saved as the last scanned device
        // either way, and onSsmDeviceFound matches against it next time.
        Uri result_uri = getContentResolver().insert(LorsaliaProvider.SCANRESULTS_CONTENT_URI, mScanResultIn.getContentValues());
        AccountUtils.setLastScanSsm(this, deviceManager.getScoutDevice().getAddress());
        return result_uri;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled enable-Bluetooth prompt ends the scan. All other results go to the
        // superclass.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
            Toast.makeText(this, "Bluetooth must be turned on.", Toast.LENGTH_LONG).show();
            startActivityWithAnimation(ScanHomeActivity.class);
            finish();
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * While scanning, it posts progress to the fragment, and quality only below 80 percent; for
     * example, progress 85 moves the bar but keeps the last quality. Before scanning, the first
     * nonzero reading after the tutorial switches the fragment into scan-progress mode.
     */
    public void onQualityUpdated(final int quality, final int progress, final int timeRemaining) {
        Log.i(TAG, "Quality:" + quality + ", Progress: " + progress);
        final R3ScanFragment frag = ((R3ScanFragment)m_curr_frag);
        if(frag.getScanStatus() == R3ScanFragment.R3_ScanStatus.SCAN_IN_PROGRESS) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    frag.onScanProgressChange(progress);
                    if (progress < 80) {
                        frag.onScanQualityChanges(quality);
                    }
                }
            });
        }else if(frag.isTutorialFinished && (progress > 0 || quality > 0)){
            frag.setScanStatus(R3ScanFragment.R3_ScanStatus.SCAN_IN_PROGRESS);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    frag.showScanProgress(quality, progress);
                }
            });
        }

        // Progress of 100 or more arms onMeasurementSetUpdated to store the next measurement set.
        if(progress >= 100){
            is_result_ready = true;
        }
    }

    public void onInspectionBuffer(String tag, int[] ints) {
        // Only the PPG_RED_DEC buffer is kept. Other integer buffers are dropped.
        if("PPG_RED_DEC".equalsIgnoreCase(tag)){
            this.ppgArray = ints;
        }
    }

    public void onInspectionBuffer(String tag, final float[] floats) {
        // ECG_VIS buffers are drawn with the latest stored PPG buffer, and only while the scan is
        // in progress.
        if("ECG_VIS".equalsIgnoreCase(tag)){


            final R3ScanFragment frag = ((R3ScanFragment)m_curr_frag);
            if(frag.getScanStatus() == R3ScanFragment.R3_ScanStatus.SCAN_IN_PROGRESS) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        frag.updateGraph(floats, ppgArray);
                    }
                });
            }
        }
    }

    /**
     * Maps non-finite values to storable numbers: NaN becomes Constant.SC_NOT_A_VALUE, positive
     * infinity becomes Integer.MAX_VALUE (2147483647.0), and negative infinity becomes
     * Integer.MIN_VALUE. Finite values pass through unchanged, so 72.5 stays 72.5.
     */
    private double convertVital(double convertThis){
        double toReturn = convertThis;
        if (Double.isNaN(convertThis)) {
            Log.d(TAG, "value is NaN" + convertThis);
            toReturn = Constant.SC_NOT_A_VALUE;
        } else if (Double.isInfinite(convertThis)) {
            if (convertThis == Double.POSITIVE_INFINITY) {
                Log.d(TAG, "value is pos inf" + convertThis);
                toReturn = Integer.MAX_VALUE;
            } else {
                Log.d(TAG, "value is neg inf" + convertThis);
                toReturn = Integer.MIN_VALUE;
            }
        }
        return toReturn;
    }


    public void onMeasurementSetUpdated(final MeasurementSet measurementSet) {

        Log.i(TAG, "Result Received: \n" + measurementSet.toString());

        // Only the first set after progress reaches 100 is handled. Setting is_scan_reported right
        // away blocks any repeats.
        if(is_result_ready && !is_scan_reported){

            is_scan_reported = true;
            Log.d(TAG, "Scan complete. Show scan results.");

            // The device is shut down before the result is stored, since no further readings are
            // needed.
            shutdownSsm();


            final R3ScanFragment frag = ((R3ScanFragment)m_curr_frag);
            // Forces the bar to 100 in case the last quality update came in below that.
            if(frag.getScanStatus() == R3ScanFragment.R3_ScanStatus.SCAN_IN_PROGRESS) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((R3ScanFragment)m_curr_frag).onScanProgressChange(100);
                    }
                });
            }


            // Store scan into database.
            RawScanResultsContentValuesHolder result = new RawScanResultsContentValuesHolder();

            // Every vital and its limit go through convertVital, so NaN and infinities are stored
            // as fixed numbers.
            result.setBp_dias(convertVital(measurementSet.bp_dias));
            result.setBp_dias_limit(convertVital(measurementSet.bp_dias_limit));
            result.setBp_syst(convertVital(measurementSet.bp_syst));
            result.setBp_syst_limit(convertVital(measurementSet.bp_syst_limit));
            result.setHeart_rate(convertVital(measurementSet.hr));
            result.setHeart_rate_limit(convertVital(measurementSet.hr_limit));
            result.setSpo2(convertVital(measurementSet.spo2));
            result.setSpo2_limit(convertVital(measurementSet.spo2_limit));
            result.setTemp_core(convertVital(measurementSet.temp_core));
            result.setTemp_core_limit(convertVital(measurementSet.temp_core_limit));
            result.setPulse_rate(convertVital(measurementSet.pr));
            result.setPulse_rate_limit(convertVital(measurementSet.pr_limit));
            result.setDate_created(System.currentTimeMillis());

            // Uploads through the service, then stores the row locally. The row's URI is needed to
            // open the result screen.
            deviceManager.uploadToCloud(result);
            final Uri storedResult = doPersistScanResult(result);
            // A null URI means the insert failed. The result screen is then skipped and the
            // activity stays open.
            if(storedResult != null) {
                // After a 100 ms delay on the main looper, opens the result screen with the row id
                // parsed from the URI's last segment, then finishes this activity.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(ScanActivity.this, ScanResultActivity.class);
                        String scanResultId = Long.toString(ContentUris.parseId(storedResult));
                        intent.putExtra("scan_reuslt_id", scanResultId);
                        intent.putExtra("did finish scan", true);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_up_bottom, R.anim.abc_fade_out);
                        finish();
                    }
                }, 100);
            }else{
                Log.e(TAG, "Error saving scan results -- Skip showing", new Exception());
            }
        }
    }

    // ######################   HELPERS  ########################

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The local binder hands over the service instance directly. Scanning starts only
            // here, once the binding is live.
            deviceManager = ((SsmDeviceManager.LocalBinder) iBinder).getDeviceManager();

            deviceManager.startLeScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };



}
