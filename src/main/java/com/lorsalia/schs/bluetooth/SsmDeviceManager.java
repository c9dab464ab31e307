package com.lorsalia.schs.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorsalia.schs.bluetooth.SsmCallbackUtils.SSM_MESSAGE;
import com.lorsalia.schs.contentprovider.model.RawScanResultsContentValuesHolder;
import com.lorsalia.schs.restapi.ApiConstant;
import com.lorsalia.schs.restapi.RestUtils;
import com.lorsalia.schs.restapi.SsmInfo;
import com.lorsalia.schs.utils.AccountUtils;

import java.util.List;

/**
 * Service handling the BLE discovery of and the connection to the scout device.
 */
public class SsmDeviceManager extends Service implements
		BluetoothAdapter.LeScanCallback {

	private static final String TAG = SsmDeviceManager.class.getSimpleName();

	// Local BLE Adapter
	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Discovery timeout in milliseconds: 30 * 1000 = 30000, so mStop30Runnable fires 30 s after
	 * startLeScan(true).
	 */
	private final int BLE_DISCOVERY_TIMEOUT = 30 * 1000;
	private Handler deviceScanHandler;
	private HandlerThread handlerThread;
	private final SsmCallbackHandler m_activity_callback = SsmCallbackHandler.getInstance();

	// Current device we are working with.
	private ScoutDevice scoutDevice;
	// Current device BLE state.
	private SSM_OPERATION m_ble_state;

	private ScanProcedureController scan_controller;
	private FirmwareUpdateController_v2 fw_update_controller;

	// Binder given to clients
	private final LocalBinder mBinder = new LocalBinder();

	/**
	 * Class used for the client Binder.
	 */
	public final class LocalBinder extends Binder {
		public SsmDeviceManager getDeviceManager() {
			return SsmDeviceManager.this;
		}
	}

	/**
	 * onLeScan reports devices only in DISCOVERY, and cleanup stops the adapter scan only in that
	 * state.
	 */
	public enum SSM_OPERATION {
		IDLE(1), DISCOVERY(2), FW_UPDATE(3), SCAN(4);
		int state;

		SSM_OPERATION(int s) {
			state = s;
		}

		int val() {
			return state;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// Without an adapter, no handler thread or handler is created, yet startLeScan,
		// stopLeScan, cleanup and resolveDevice all use deviceScanHandler.
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Bluetooth is not supported !!");
		} else {
			//create internal thread for handling SSM scanning
			handlerThread = new HandlerThread("DeviceManagerThread");
			handlerThread.start();
			deviceScanHandler = new Handler(handlerThread.getLooper());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "Start binding");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		cleanup();
		Log.d(TAG, "Stop binding");
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (handlerThread != null) handlerThread.quitSafely();
	}


	private void cleanup() {
		Log.d(TAG, "Clean up resources");
		// A null token removes every pending runnable and message, including a queued discovery
		// timeout.
		deviceScanHandler.removeCallbacksAndMessages(null);
		if (m_ble_state == SSM_OPERATION.DISCOVERY) {
			stopLeScan();
		}
		if(scan_controller != null) {
			scan_controller.cleanup();
		}
	}

	/**
	 * Sends the stop-scan command to the scout device.
	 */
	public void shutdownSsm() {
		// The scan controller's GATT takes precedence over the firmware controller's when both
		// exist.
		BluetoothGatt gatt = null;
		if(scan_controller != null) {
			gatt = scan_controller.getBluetoothGatt();
		} else if(fw_update_controller != null) {
			gatt = fw_update_controller.getBluetoothGatt();
		}

		if(gatt == null) {
			Log.w(TAG, "Gatt is null. Unable to shutdown scout.");
			return;
		}

		final BluetoothGattService service = gatt.getService(SBP2_Constant.SCAN_PROCEDURE_SERVICE_UUID);
		BluetoothGattCharacteristic btc = service.getCharacteristic(SBP2_Constant.SCAN_STATE_CHAR_UUID);
		// The stop command is written without waiting for a response from the device.
		btc.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		btc.setValue(ScanProcedureController.getScanLockData(ScanProcedureController.ScanType.STOP_SCAN.ordinal()));
		gatt.writeCharacteristic(btc);
	}

	public void startLeScan() {
		startLeScan(true);
	}

	public void startLeScan(boolean withTimeout) {
		// The state is set before the scan is posted, so onLeScan accepts results as soon as the
		// adapter delivers them.
		this.m_ble_state = SSM_OPERATION.DISCOVERY;
		//put ble scan in a different worker thread
		deviceScanHandler.post(new Runnable() {
			@Override
			public void run() {
				mBluetoothAdapter.startLeScan(SsmDeviceManager.this);
			}
		});

		// Without the timeout, discovery runs until stopLeScan or cleanup.
		if(withTimeout)
			deviceScanHandler.postDelayed(mStop30Runnable, BLE_DISCOVERY_TIMEOUT);
	}

	public void stopLeScan() {
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.stopLeScan(this);
		}
		m_ble_state = SSM_OPERATION.IDLE;
		// This also drops a pending timeout, so DEVICES_NOT_FOUND is never sent after a manual
		// stop.
		deviceScanHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Results arriving outside DISCOVERY, such as late callbacks after stopLeScan, are
		// ignored.
		if (m_ble_state == SSM_OPERATION.DISCOVERY) {
			final boolean is_ssm = ScoutDevice.isSsm(device, scanRecord);
			Log.d(TAG, "FOUND DEVICE: " + device.getName() + ((is_ssm) ? " SCOUT DEVICE!" : ""));
			if (is_ssm) {
				final ScoutDevice scout = new ScoutDevice(device, scanRecord);
				// Every advertisement from a scout device sends a new message; repeated devices
				// are not filtered here.
				m_activity_callback.sendMessage(Message.obtain(null, SSM_MESSAGE.DEVICES_DISCOVERED, scout));
			}
		}
	}

	protected Runnable mStop30Runnable = new Runnable() {
		@Override
		public void run() {
			stopLeScan();
			deviceScanHandler.removeCallbacksAndMessages(null);
			// Sent whenever the timeout fires, even if devices were reported earlier.
			m_activity_callback.sendMessage(Message.obtain(null, SSM_MESSAGE.DEVICES_NOT_FOUND, null));
		}
	};

	/**
	 * Check firmware version of the device and skip if not necessary.
	 */
	private void triggerFirmwareCheck() {
		// The constructor performs the check. startFirmwareUpdate dereferences this field, so it
		// must run after this method.
		fw_update_controller = new FirmwareUpdateController_v2(this, scoutDevice);
	}

	/**
	 * Start streaming the firmware update to the device.
	 */
	public void startFirmwareUpdate() {
		fw_update_controller.startFwUpdateStream();
	}

	/**
	 * Start the scanning procedure
	 */
	public void triggerScanProgress() {
		// Only FW_UPDATE moves to SCAN; any other state is left unchanged.
		if (m_ble_state == SSM_OPERATION.FW_UPDATE)
			m_ble_state = SSM_OPERATION.SCAN;

		scan_controller =  new ScanProcedureController(this, scoutDevice);
		scan_controller.startScanProgress();
	}

	/**
	 * User picked up one scout device to work with. Checking if the device still
	 * exist in the study.
	 *
	 * @param device ScoutDevice object
	 */
	public synchronized void resolveDevice(ScoutDevice device) {
		// Cancels the discovery timeout so DEVICES_NOT_FOUND is not sent after a device is chosen.
		deviceScanHandler.removeCallbacksAndMessages(null);
		scoutDevice = device;
		final String ssmCheckingEndpoint = ApiConstant.SSM_INFO_URL + "?deviceId="
				+ AccountUtils.convertToLorsaliaUuid(device.getAddress());
		Log.d(TAG, "Checking if the device still in study: " + ssmCheckingEndpoint);

		// A not-enrolled record leads to out-of-study. An enrolled record or no record passes. A
		// parse error or failed request falls back to the locally stored state.
		RestUtils.get(ssmCheckingEndpoint, new RestUtils.RestResultListener() {
			@Override
			public void onRestResultSuccess(String data) {
				Log.d(TAG, "REST Data Received: " + data);

				try {
					final Gson gson = new Gson();
					final List<SsmInfo> ssmInfos = gson.fromJson(data,
							new TypeToken<List<SsmInfo>>() {
							}.getType());

					//update device table with schs id
					if (!ssmInfos.isEmpty()) {
						scoutDevice.schs_identifier = ssmInfos.get(0).id;
						AccountUtils.updateDevice(SsmDeviceManager.this, scoutDevice.getDevicesObject());
						//kept a copy of its enroll state locally. for just in case.
						AccountUtils.updateDeviceLastKnownEnrollState(SsmDeviceManager.this,
								scoutDevice.getAddress(), true);

						//data reported: the device is NOT enrolled
						if(!ssmInfos.get(0).isEnrolled) {
							Log.i(TAG, "The device " +
									ssmInfos.get(0).deviceId + " is no longer enrolled in study");
							out_of_study_interceptor();
							return;
						}
					}

					//I don't see any record in server. assuming it is the first time
					//SSM -> pass check
					device_in_study_check_pass();
				} catch (Exception e) {
					Log.w(TAG, "Error process response for query: "
							+ ssmCheckingEndpoint, e);
					//using local registered value
					process_with_lastknown_enroll_state();
				}
			}

			@Override
			public void onRestResultFailed() {
				//using local registered value
				process_with_lastknown_enroll_state();
			}
		});
	}
	
	//decide using the locally stored enroll state of the device
	private final void process_with_lastknown_enroll_state() {
		// Rejects only when the stored state is false.
		if (!AccountUtils.lastKnowDeviceStudyEnrollState(this, scoutDevice.getAddress())) {
			out_of_study_interceptor();
		} else {
			device_in_study_check_pass();
		}
	}
	
	private final void device_in_study_check_pass() {
		// FW_UPDATE is the state triggerScanProgress turns into SCAN.
		m_ble_state = SSM_OPERATION.FW_UPDATE;
		triggerFirmwareCheck();
	}

	public ScoutDevice getScoutDevice() {
		return scoutDevice;
	}
	
	private void out_of_study_interceptor() {
		//persist to local db
		Log.d(TAG, "Device is out of study interceptor");
		AccountUtils.updateDeviceLastKnownEnrollState(this, scoutDevice.getDevice().getAddress(), false);
		//send interception message back to class listening
		m_activity_callback.sendMessage(Message.obtain(null, SSM_MESSAGE.SSM_OUT_OF_STUDY, null));
	}

	public void uploadToCloud(RawScanResultsContentValuesHolder scanResult) {
		// Requires triggerScanProgress to have created scan_controller.
		scan_controller.uploadToCloud(scanResult);
	}
}
