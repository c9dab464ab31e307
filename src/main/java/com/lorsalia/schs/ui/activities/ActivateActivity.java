/*
 * Scans over Bluetooth LE for a device that ScoutDevice.isSsm accepts, then on the first match
 * connects to it over GATT and asks the user to name it. A background HandlerThread runs these
 * steps in posting order: starting and stopping the scan, connecting, and the delayed save. GATT
 * callbacks form a chain: connect, discover services, read the firmware revision, read the second
 * version characteristic, then write a stop-scan value. The two version strings pass from the GATT
 * callbacks to the save step through volatile fields, and the save uses whichever versions have
 * arrived by then. Saving stores the device, marks activation complete and opens the profiles
 * screen.
 */
package com.lorsalia.schs.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;
import com.lorsalia.schs.R;
import com.lorsalia.schs.bluetooth.SBP2_Constant;
import com.lorsalia.schs.bluetooth.ScanProcedureController;
import com.lorsalia.schs.bluetooth.ScoutDevice;
import com.lorsalia.schs.contentprovider.model.Devices;
import com.lorsalia.schs.utils.AccountUtils;

/**
 * Implementing LeScanCallback lets startLeScan(this) and stopLeScan(this) register and remove this
 * activity as the scan listener.
 */
public class ActivateActivity extends Activity implements BluetoothAdapter.LeScanCallback {
    public static final String TAG = ActivateActivity.class.getSimpleName();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Bound to handlerThread's looper, so every posted runnable runs one at a time off the UI
     * thread.
     */
    private Handler handler;
    private HandlerThread handlerThread;
    private Shimmer shimmer = new Shimmer();
    private ShimmerTextView m_connection_status;
    /**
     * Written by GATT callbacks and read by the save runnable on another thread, hence volatile;
     * null until the matching characteristic has been read.
     */
    private volatile String ble_version;
    private volatile String stm_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        handlerThread = new HandlerThread("ActivateThread");
        // The thread must be started before getLooper is called, or the Handler below would have
        // no looper to bind to.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activate_activity);

        findViewById(R.id.btn_dont_have_scout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://r.acme.example/Products/Scout/SCHS")));
            }
        });

        findViewById(R.id.txt_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://r.acme.example/PrivacyPolicy/Scout/SCHS")));
            }
        });

        findViewById(R.id.txt_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://r.acme.example/TermsOfUse/Scout/SCHS")));
            }
        });

        m_connection_status = ((ShimmerTextView) findViewById(R.id.txt_connection_status));
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/klavika-bold.otf");
        m_connection_status.setTypeface(typeface);
        // Both values are in milliseconds: a half-second pause, then a three-second shimmer pass
        // over the status text.
        shimmer.setStartDelay(500);
        shimmer.setDuration(3000);
        shimmer.start(m_connection_status);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // The activity closes right after the enable request, so the user has to reopen it
            // once Bluetooth is on.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
        } else {
            // Use this check to determine whether BLE is supported on the device.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, "No Bluetooth LE Support.", Toast.LENGTH_SHORT)
                        .show();
                finish();
            } else {
                // The scan starts on the handler thread, the same thread that later stops it
                // before connecting.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ActivateActivity.this.mBluetoothAdapter.startLeScan(ActivateActivity.this);
                    }
                });
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops scanning while the activity is not visible; onStart starts it again.
        if (mBluetoothAdapter != null) mBluetoothAdapter.stopLeScan(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely still runs messages already due but drops later-scheduled ones, such as a
        // save posted with a delay that has not yet elapsed.
        handlerThread.quitSafely();
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // Whether a device qualifies depends on the device and its advertisement bytes.
        boolean is_ssm = ScoutDevice.isSsm(device, scanRecord);
        Log.d(TAG, "FOUND DEVICE: " + device.getName() + " " + device.toString() + (is_ssm ? " SSM DEVICE!" : ""));
        // The isFinishing check stops a result that arrives after finish from connecting or
        // opening a dialog.
        if (is_ssm && !isFinishing()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Stopping the scan and connecting share one runnable, so the scan always ends
                    // before the connection attempt.
                    ActivateActivity.this.mBluetoothAdapter.stopLeScan(ActivateActivity.this);
                    // With autoConnect false, this is a direct connection attempt to the device.
                    device.connectGatt(ActivateActivity.this, false, gattCallback);
                }
            });
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Scan results arrive off the UI thread, so every view and dialog change is
                    // posted to it.
                    shimmer.cancel();
                    m_connection_status.setVisibility(View.GONE);
                    final EditText input = new EditText(ActivateActivity.this);
                    input.setHint("My Scout");
                    input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    // Not cancelable, so the Save button is the only way to close the dialog.
                    new AlertDialog.Builder(ActivateActivity.this)
                            .setTitle("Name your device")
                            .setMessage("This is your first time using this Acme Scout. Please give it a name.")
                            .setView(input)
                            .setCancelable(false)
                            .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Log.d(TAG, "Activating");
                                    String value = input.getText().toString();
                                    // An empty entry falls back to the same text shown as the
                                    // hint.
                                    if (TextUtils.isEmpty(value)) {
                                        value = "My Scout";
                                    }
                                    final Devices dev = new Devices();
                                    dev.setDevice_name(value);
                                    dev.setIs_default(true);
                                    // The Bluetooth address serves as the device's identifier and,
                                    // below, as the preferences key for its name.
                                    dev.setDevice_uuid(device.getAddress());
                                    // Wait briefly for the firmware versions unless both are already read
                                    ActivateActivity.this.handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Both fields are read when the runnable runs, not
                                            // when it is posted. The delay is 5 ms if both
                                            // versions are already known, otherwise 500 ms. For
                                            // example, if only stm_version is set when Save is
                                            // pressed, the save waits 500 ms and leaves the BLE
                                            // version unset if it still has not arrived.
                                            if (ble_version != null) dev.setBle_version(ble_version);
                                            if (stm_version != null) dev.setStm_version(stm_version);
                                            // save this device going on
                                            AccountUtils.saveNewDevices(getApplicationContext(), dev);
                                            // Remember the device name by its address
                                            AccountUtils.put_str_prefs(getApplicationContext(),device.getAddress(),dev.getDevice_name());
                                            AccountUtils.setLastScanSsm(getApplicationContext(), device.getAddress());
                                            // Activation is marked complete before the profiles
                                            // screen is started.
                                            AccountUtils.setActivatedComplete(ActivateActivity.this, true);
                                            AccountUtils.startProfilesActivity(ActivateActivity.this, null);
                                        }
                                    },((ble_version != null && stm_version != null) ? 5 : 500));
                                }
                            })
                    .show();

                }
            });
        }
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if(gatt != null) {
                // Only a successful connect moves on to service discovery.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "Connected Successfully!!");
                    gatt.discoverServices();

                } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Any failed status or a disconnect closes the GATT client and releases its
                    // connection.
                    Log.w(TAG, "Disconnected!");
                    gatt.close();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "On Service Discovered");
            // Starts the read chain. Each next GATT operation is issued from onCharacteristicRead,
            // since Android runs one outstanding GATT operation per connection at a time.
            gatt.readCharacteristic(
                    gatt.getService(SBP2_Constant.DEVICE_INFO_SERVICE_UUID).getCharacteristic(SBP2_Constant.FIRMWARE_REV_UUID));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "On Characteristic read: " + SBP2_Constant.lookup(characteristic));
            // Dispatches on the characteristic UUID, so each read result triggers the next step.
            if (SBP2_Constant.FIRMWARE_REV_UUID.equals(characteristic.getUuid())){
                // getStringValue(0) decodes from byte offset 0, and getVersion trims trailing NUL
                // padding.
                stm_version = getVersion(characteristic.getStringValue(0));
                Log.d(TAG, "SSM VERSION: " + stm_version);
                gatt.readCharacteristic(
                        gatt.getService(SBP2_Constant.DEVICE_INFO_SERVICE_UUID).getCharacteristic(SBP2_Constant.FWUPDATE_STM_BLE_VERSION_CHAR_UUID));
            }
            else if (SBP2_Constant.FWUPDATE_STM_BLE_VERSION_CHAR_UUID.equals(characteristic.getUuid())){
                // Once this is set, both versions are known, so a save that starts now includes
                // both.
                ble_version = getVersion(characteristic.getStringValue(0));
                Log.d(TAG, "BLE VERSION: " + ble_version);
                BluetoothGattCharacteristic btc = gatt.getService(SBP2_Constant.SCAN_PROCEDURE_SERVICE_UUID).getCharacteristic(SBP2_Constant.SCAN_STATE_CHAR_UUID);
                // No-response writes get no acknowledgement, and onCharacteristicWrite is not
                // overridden, so this write ends the chain.
                btc.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                // The STOP_SCAN enum position is the value handed to getScanLockData.
                btc.setValue(ScanProcedureController.getScanLockData(ScanProcedureController.ScanType.STOP_SCAN.ordinal()));
                gatt.writeCharacteristic(btc);
            }

        }
    };

    // Cuts the version string at the first NUL character
    private String getVersion(String vers) {
        // indexOf(0) looks for the character with code 0; for "1.2\0\0" it returns 3, giving
        // "1.2". A string without NUL is returned unchanged.
        int idx = vers.indexOf(0);
        if (idx != -1) return vers.substring(0,idx);
        return vers;
    }
}
