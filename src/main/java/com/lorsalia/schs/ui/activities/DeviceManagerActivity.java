/*
 * Shows two lists: devices stored through the content provider, newest `_id` first, and devices
 * found by a BLE scan. The user can set a stored device as the default, rename it or delete it.
 * The scan is started on a background `HandlerThread` in `onStart`, and a 1500 ms task on the UI
 * thread sweeps out stale scan results. Tapping a scanned device opens a GATT connection on that
 * thread and reads two version characteristics one after the other. It then disconnects and, on
 * the UI thread, either updates the matching stored record as default or opens the rename dialog
 * so a new record is saved. `stm_version` and `ble_version` carry the read values from one
 * callback to the next.
 */
package com.lorsalia.schs.ui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsalia.schs.R;
import com.lorsalia.schs.SSAApplication;
import com.lorsalia.schs.bluetooth.SBP2_Constant;
import com.lorsalia.schs.bluetooth.ScoutDevice;
import com.lorsalia.schs.contentprovider.LorsaliaProvider;
import com.lorsalia.schs.contentprovider.database.tables.DevicesTable;
import com.lorsalia.schs.contentprovider.model.Devices;
import com.lorsalia.schs.utils.AccountUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity itself is the scan callback, so the same instance must be passed to `startLeScan`
 * and to `stopLeScan` for the scan to stop.
 */
public class DeviceManagerActivity extends NavigationDrawerBaseActivity implements BluetoothAdapter.LeScanCallback {
    private static final String TAG = DeviceManagerActivity.class.getSimpleName();

    private BluetoothAdapter mBluetoothAdapter;
    private AvailableDeviceListAdapter avail_dev_adapter;
    private ListView avail_device_list;
    private ListView know_device_list;
    private KnownDeviceListAdapter know_dev_adapter;

    /**
     * Milliseconds between sweeps of the available list. An entry whose timeout has passed is
     * therefore removed up to 1500 ms late, so it stays listed for between 33000 and about 34500
     * ms after its `powerOnTime`.
     */
    private final long        REFRESH_PERIOD  = 1500;
    /**
     * 11 * 3000 = 33000 ms. A scanned device stays listed for 33 seconds after its
     * powerOnTime.
     */
    private final long        POWER_TIMEOUT   = 11 * 3000;
    /**
     * Created while the activity is constructed, so it is bound to the main looper and
     * `refresh_task` runs on the UI thread even when posted from `device_handler`'s thread.
     */
    private Handler           refresh_handler = new Handler();
    /**
     * Reposts itself after every sweep, so the chain keeps going until `onStop` removes the
     * handler's callbacks.
     */
    private final Runnable refresh_task = new Runnable() {
        @Override
        public void run() {
            avail_dev_adapter.refresh();
            refresh_handler.postDelayed(refresh_task, REFRESH_PERIOD);
        }
    };
    /**
     * Written by `onCharacteristicRead` during a connection and read later in the UI runnable;
     * these fields are shared by every connection the activity starts.
     */
    private String stm_version;
    private String ble_version;
    /**
     * Background looper on which `startLeScan` and `connectGatt` are called, keeping them off the
     * UI thread.
     */
    private HandlerThread handlerThread;
    private Handler       device_handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The thread must be started before `getLooper()` is called, or there is no looper yet to
        // build `device_handler` on.
        handlerThread = new HandlerThread("DeviceManagerThread");
        handlerThread.start();

        device_handler = new Handler(handlerThread.getLooper());

        FrameLayout       m_root_layout = (FrameLayout) findViewById(R.id.container);
        getLayoutInflater().inflate(R.layout.device_manager_activity, m_root_layout, true);

        know_device_list = (ListView) m_root_layout.findViewById(R.id.list_known_device);
        // Sorted by `_id` descending so the most recently stored device appears first.
        Cursor dev_cursor = getContentResolver().query(LorsaliaProvider.DEVICES_CONTENT_URI, DevicesTable.ALL_COLUMNS, null, null, "_id DESC");
        know_dev_adapter = new KnownDeviceListAdapter(this, dev_cursor);
        know_device_list.setAdapter(know_dev_adapter);
        know_device_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // `getItem` returns the adapter's cursor moved to this row, and `Devices` reads
                // that row into an object before it is made the default.
                setAsDefaultDevice(new Devices((Cursor) know_dev_adapter.getItem(position)));
            }
        });
        know_device_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                Devices dev = new Devices((Cursor)know_dev_adapter.getItem(position));
                // The default device cannot be deleted; a long click on it does nothing visible.
                if (!dev.getIs_default()) {
                    showDeleteDialog(dev);
                }
                // Returning true consumes the long click, so the ordinary click handler does not
                // also set the device as default.
                return true;
            }
        });

        avail_dev_adapter = new AvailableDeviceListAdapter();
        avail_device_list = (ListView) m_root_layout.findViewById(R.id.list_available_device);
        avail_device_list.setAdapter(avail_dev_adapter);

        avail_device_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ScoutDevice scoutDevice = (ScoutDevice)avail_dev_adapter.getItem(position);
                // The spinner in the tapped row stays visible until both version reads finish and
                // the UI runnable in `connectToDevice` hides it.
                final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);
                connectToDevice(scoutDevice, progressBar);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            // The activity closes instead of waiting for the user's answer, so it has to be opened
            // again once Bluetooth is on.
            finish();
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // The location-services check runs only on API 23 and higher.
                SSAApplication.checkLocationServiceEnabled(this);
            }
            // Both scan start and the first sweep are scheduled from the background thread; the
            // sweep still runs on the UI thread because `refresh_handler` is bound to the main
            // looper.
            device_handler.post( new Runnable() { public void run() {
                mBluetoothAdapter.startLeScan(DeviceManagerActivity.this);
                refresh_handler.postDelayed(refresh_task, REFRESH_PERIOD);
            }});
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mBluetoothAdapter != null) {
            // The adapter is null when `onStart` found no Bluetooth support, so the scan is
            // stopped only if one was obtained.
            mBluetoothAdapter.stopLeScan(this);
        }
        // The null token removes every pending callback and message on this handler, which ends
        // the self-reposting `refresh_task` chain.
        refresh_handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // `quitSafely` lets messages already due run, then stops the background looper.
        handlerThread.quitSafely();
        // `changeCursor(null)` closes the cursor opened in `onCreate`.
        know_dev_adapter.changeCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Set before `super` so the title is ready when `restoreActionBar` reads
        // `m_action_bar_title`.
        m_action_bar_title = "MANAGE DEVICES";
        changeLeftButtonToBackButton();
        return super.onCreateOptionsMenu(menu);
    }

    ///------------------------------------------------------------------------------------------
    //region Device Management

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The scan callback fires for every advertisement, so the same device usually arrives many
        // times; only devices accepted by `isSsm` are kept.
        boolean is_ssm = ScoutDevice.isSsm(device, scanRecord);
        Log.d(TAG, "FOUND DEVICE: " + device.getName() + (is_ssm? " SCOUT DEVICE!" : ""));

        if (is_ssm) {
            // Duplicates are filtered inside `addDevice` on the UI thread, not here.
            avail_dev_adapter.addDevice(new ScoutDevice(device, scanRecord));
        }
    }

    /** Available Device List Adapter **/
    private class AvailableDeviceListAdapter extends BaseAdapter {
        /**
         * Scan results currently shown, in arrival order. It is only changed on the UI thread, by
         * the sweep and by `addDevice`.
         */
        private final List<ScoutDevice> mLeDevices;

        /**
         * Scratch list reused by each sweep to hold expired entries.
         */
        private final List<ScoutDevice> removeList;

        public AvailableDeviceListAdapter() {
            mLeDevices = new ArrayList<ScoutDevice>();
            removeList = new ArrayList<ScoutDevice>();
        }

        /**
         * Collects expired entries first, then removes them, because removing inside the for-each
         * loop would throw ConcurrentModificationException. Example: powerOnTime = T drops
         * the entry once now exceeds T + 33000.
         */
        public void refresh() {
            // An empty list skips the clock read and the loop.
            if (mLeDevices.size() > 0) {
                removeList.clear();

                long currentTime = System.currentTimeMillis();
                for (ScoutDevice sd : mLeDevices) {
                    if (currentTime > (sd.powerOnTime + POWER_TIMEOUT)) {
                        removeList.add(sd);
                    }
                }

                if (removeList.size() > 0) {
                    // `removeAll` matches entries using `ScoutDevice.equals`, like the `indexOf`
                    // check in `addDevice`.
                    mLeDevices.removeAll(removeList);
                    // The adapter is notified only when something was removed, so a sweep that
                    // removes nothing does not redraw the list.
                    notifyDataSetChanged();
                }
            }
        }

        public void addDevice(final ScoutDevice device) {
            // The list is changed and the change signalled on the UI thread, where the sweep and
            // the drawing read it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // `indexOf` relies on `ScoutDevice.equals`. A repeated advertisement that
                    // compares equal is ignored, so its `powerOnTime` is the one from the first
                    // sighting.
                    if(mLeDevices.indexOf(device) == -1) {
                        mLeDevices.add(device);
                        notifyDataSetChanged();
                    }
                }
            });
        }


        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mLeDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so an id no longer points to the same device after a sweep
            // removes earlier entries.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String name = mLeDevices.get(position).getName();
            View v  = getLayoutInflater().inflate(R.layout.available_device_list_items, null);
            TextView txtview = (TextView) v.findViewById(R.id.device_name);
            // A device with a null or empty name is shown as "Unknown".
            if (name == null || name.isEmpty()) {
                name = "Unknown";
            }
            txtview.setText(name);
            return v;
        }
    }

    private void connectToDevice(final ScoutDevice scoutDevice, final ProgressBar progressBar) {
        final BluetoothDevice bluetoothDevice = scoutDevice.getDevice();
        // Reads run in a strict chain, each started only from the previous callback: connect,
        // discover services, read the firmware revision, then read the second version
        // characteristic. GATT allows one outstanding read at a time, so the second read cannot be
        // issued alongside the first.
        final BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // If `gatt` is null, the event is only logged.
                if (gatt == null) {
                    Log.w(TAG, "mBluetoothGatt ==null");
                } else if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothProfile.STATE_CONNECTED)) {
                    Log.d(TAG, "Connected to " + bluetoothDevice.getName() + " Successfully!!");

                    // Service discovery can start only after the connection succeeds; its result
                    // arrives in `onServicesDiscovered`.
                    gatt.discoverServices();
                } else if ((status != BluetoothGatt.GATT_SUCCESS) || (newState == BluetoothProfile.STATE_DISCONNECTED) ) {
                    Log.d(TAG, "Disconnected to Scout device!!");
                    // Any failed status or a disconnect releases the client with `close`, which
                    // ends this connection attempt.
                    gatt.close();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                Log.d(TAG, "On Services Discovered");
                // A missing service or characteristic throws inside this block. The exception is
                // swallowed, so the chain ends here and no version is read.
                try {
                    BluetoothGattService gattService = gatt.getService(SBP2_Constant.DEVICE_INFO_SERVICE_UUID);
                    gatt.readCharacteristic(gattService.getCharacteristic(SBP2_Constant.FIRMWARE_REV_UUID));
                } catch (Exception e) {
                    //Do Nothing
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Log.d(TAG, "On Characteristic read: " + SBP2_Constant.lookup(characteristic));
                if (SBP2_Constant.FIRMWARE_REV_UUID.equals(characteristic.getUuid())) {
                    // `getStringValue(0)` decodes the whole value from offset 0, and `getVersion`
                    // then cuts it at the first NUL character.
                    stm_version = getVersion(characteristic.getStringValue(0));
                    Log.d(TAG, "SSM VERSION: " + stm_version);

                    try {
                        BluetoothGattService gattService = gatt.getService(SBP2_Constant.DEVICE_INFO_SERVICE_UUID);
                        // The second read is requested only now that the first has completed.
                        gatt.readCharacteristic(gattService.getCharacteristic(SBP2_Constant.FWUPDATE_STM_BLE_VERSION_CHAR_UUID));
                    } catch (Exception e) {
                        //Do Nothing
                    }
                } else if (SBP2_Constant.FWUPDATE_STM_BLE_VERSION_CHAR_UUID.equals(characteristic.getUuid())) {
                    ble_version = getVersion(characteristic.getStringValue(0));
                    Log.d(TAG, "BLE VERSION: " + ble_version);

                    // Both reads are done, so the link is dropped and the client released before
                    // any UI work.
                    gatt.disconnect();
                    gatt.close();

                    // GATT callbacks run off the UI thread; views and dialogs are touched on it,
                    // also when the row has been re-inflated meanwhile.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            // Stored devices are looked up by the Bluetooth MAC address. A match
                            // is updated with the new versions and made the default right away.
                            Devices devices = AccountUtils.getDeviceByUuid(DeviceManagerActivity.this, bluetoothDevice.getAddress());
                            if (devices != null) {
                                devices.setBle_version(ble_version);
                                devices.setStm_version(stm_version);
                                setAsDefaultDevice(devices);
                            } else {
                                // An unknown device gets a new record marked default, but it is
                                // written only when the user presses Save in the rename dialog.
                                devices = scoutDevice.getDevicesObject();
                                devices.setBle_version(ble_version);
                                devices.setStm_version(stm_version);
                                devices.setDate_created(System.currentTimeMillis());
                                devices.setIs_default(true);
                                showRenameDialog(devices);
                            }
                        }
                    });
                }
            }
        };

        device_handler.post(new Runnable() { public void run() {
            // `autoConnect` false asks for a direct connection attempt. The call is made on the
            // background thread, and its callbacks arrive on a binder thread.
            bluetoothDevice.connectGatt(DeviceManagerActivity.this, false, callback);
        }});
    }

    private String getVersion(String vers) {
        // Split out just the *version* string
        int idx = vers.indexOf(0);
        // `indexOf(0)` searches for the character with code 0. For example, "1.2.3" followed by
        // two NULs gives index 5 and returns "1.2.3"; a string with no NUL is returned unchanged.
        if (idx != -1) {
            vers = vers.substring(0, idx);
        }
        return vers;
    }

    /** Known Device List Adapter **/
    private class KnownDeviceListAdapter extends CursorAdapter {

        public KnownDeviceListAdapter(Context context, Cursor c) {
            // The two-argument `CursorAdapter` constructor turns on auto-requery, so inserts,
            // updates and deletes made through the provider refresh this list.
            super(context, c);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = LayoutInflater.from(context).inflate(R.layout.known_device_list_items, parent, false);
            // The new row is bound here as well as by `CursorAdapter` after `newView`.
            bindView(v, context, cursor);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The row is copied into a `Devices` snapshot when bound. The info and rename
            // listeners use this copy, not the cursor, which later moves to other rows.
            final Devices device_sql = new Devices(cursor);

            TextView txtview = (TextView) view.findViewById(R.id.device_name);
            txtview.setText(device_sql.getDevice_name());

            View info_icon = view.findViewById(R.id.img_device_info);
            info_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dialog d = new Dialog(DeviceManagerActivity.this);
                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    d.setContentView(R.layout.device_info_called_out);
                    TextView ble_tv = (TextView) d.findViewById(R.id.txt_ble_fw);
                    ble_tv.setText(device_sql.getBle_version());
                    TextView stm_tv = (TextView) d.findViewById(R.id.txt_stm_fw);
                    stm_tv.setText(device_sql.getStm_version());
                    TextView txt_device_uuid = (TextView) d.findViewById(R.id.txt_device_uuid);
                    // The stored device UUID is shown after `AccountUtils.convertToLorsaliaUuid`
                    // transforms it.
                    txt_device_uuid.setText(AccountUtils.convertToLorsaliaUuid(device_sql.getDevice_uuid()));
                    d.show();
                }
            });

            View txt_rename = view.findViewById(R.id.txt_rename);
            // The rename link is set visible on every known row.
            txt_rename.setVisibility(View.VISIBLE);
            txt_rename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRenameDialog(device_sql);
                }
            });

            View is_default = view.findViewById(R.id.txt_is_default);
            // The default row is marked with the label and a grey background, and every other row
            // is set white.
            if (device_sql.getIs_default()) {
                is_default.setVisibility(View.VISIBLE);
                view.setBackgroundColor(getResources().getColor(R.color.LIGHT_GREY));
            } else {
                // `INVISIBLE` rather than `GONE`, so the hidden label still takes its space and
                // rows keep the same layout.
                is_default.setVisibility(View.INVISIBLE);
                view.setBackgroundColor(getResources().getColor(R.color.WHITE));
            }
        }
    }
    //endregion

    @Override
    public void restoreActionBar() {
        // Only the custom view is shown, replacing the standard title and home affordance with the
        // inflated layout.
        actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        LayoutInflater inflater = getLayoutInflater();
        View customActionBarView = inflater.inflate(
                R.layout.lorsalia_action_bar,
                null);
        ImageButton back_btn = (ImageButton) customActionBarView.findViewById(R.id.nav_action_left_btn);
        TextView m_title_text_view = (TextView) customActionBarView.findViewById(R.id.txt_nav_title);
        m_title_text_view.setText(m_action_bar_title);
        back_btn.setImageResource(R.drawable.nav_back);
        back_btn.setBackgroundColor(getResources().getColor(R.color.transparent));
        back_btn.setVisibility(View.VISIBLE);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button finishes the activity instead of opening the navigation drawer.
                finish();
            }
        });
        actionBar.setCustomView(customActionBarView);
    }

    private void showRenameDialog(final Devices device) {
        //Get rename text.
        final EditText input = new EditText(this);
        input.setText(device.getDevice_name());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // The nickname is limited to 30 characters, with each word capitalised while typing.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        new AlertDialog.Builder(this).setTitle("Rename your device")
                .setMessage("Give your device a nickname to recognize it.").setView(input)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Stored defaults are cleared only when this device is the default, as a
                        // newly found device arrives.
                        if (device.getIs_default())
                            clearDefaultDevice();
                        // The name is taken from the field only when Save is pressed; dismissing
                        // the dialog leaves the device unchanged and, if new, unsaved.
                        device.setDevice_name(input.getText().toString());
                        // A null id means the record came from a scan and was never stored, so it
                        // is inserted; otherwise the existing row is updated.
                        if (device.getId() == null) {
                            AccountUtils.saveNewDevices(DeviceManagerActivity.this, device);
                        } else {
                            AccountUtils.updateDevice(DeviceManagerActivity.this, device);
                        }
                        // The available list is redrawn too, since a rename can come from a tapped
                        // scan result.
                        avail_dev_adapter.notifyDataSetChanged();
                        know_dev_adapter.notifyDataSetChanged();
                    }
                }).show();
    }

    private void clearDefaultDevice() {
        int size = know_dev_adapter.getCount();
        // Walks every cursor row, last to first. `getItem(i)` moves the shared cursor to row `i`
        // before `Devices` reads it.
        for (int i = size-1; i >= 0; i--) {
            Devices dev = new Devices((Cursor) know_dev_adapter.getItem(i));
            if (dev.getIs_default()) {
                dev.setIs_default(false);
                // Each row that was default is written back as not default.
                AccountUtils.updateDevice(getApplicationContext(), dev);
            }
        }
    }

    private void setAsDefaultDevice(Devices sqlDevice) {
        // Every current default is cleared before this device is marked, so the chosen device is
        // the one left as default. This also holds when it was already the default, because it is
        // cleared and then set again.
        clearDefaultDevice();
        sqlDevice.setIs_default(true);
        AccountUtils.updateDevice(getApplicationContext(), sqlDevice);
        know_dev_adapter.notifyDataSetChanged();
    }

    private void showDeleteDialog(final Devices dev) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Cancelable, so the back key or a tap outside closes the dialog without deleting.
        builder.setCancelable(true);
        builder.setTitle("Delete Device?");
        builder.setMessage(getResources().getString(R.string.scan_delete_warning));
        builder.setPositiveButton("Delete",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The row is deleted by `_id`, and the known list updates through its
                        // auto-requerying cursor.
                        DeviceManagerActivity.this.getContentResolver().delete(LorsaliaProvider.DEVICES_CONTENT_URI,
                                "_id=?",
                                new String[]{Long.toString(dev.getId())});
                    }
                });
        // Cancel has an empty handler; the button only closes the dialog.
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                });

        builder.create().show();
    }
}
