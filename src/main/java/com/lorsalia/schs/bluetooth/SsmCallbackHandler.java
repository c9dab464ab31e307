/*
 * Routes Scout device events to the screens that handle them. Code elsewhere sends Messages to the
 * one shared handler, and handleMessage dispatches each by its what code to the registered
 * connection, firmware update or scan listener, on the thread the handler is bound to. Each
 * listener kind has a single slot, which its register method replaces and removeAllCallBack
 * clears. As a SignalProcessingThread.Listener it also forwards measurement, quality and
 * inspection data straight to the registered ScanActivity on the caller's thread, so
 * registerScanActivity must come first.
 */
package com.lorsalia.schs.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorsalia.sal.MeasurementSet;
import com.lorsalia.schs.bluetooth.SsmCallbackUtils.SSM_MESSAGE;
import com.lorsalia.schs.sal.SignalProcessingThread;
import com.lorsalia.schs.ui.activities.ScanActivity;

/**
 * Central handler for all events related to the Scout Study Manager functions.
 * The IDs are listed so that managers will quickly be able to see the overall
 * event catalog.
 * 
 * Keeping the handlers so that they can be called from all over the application
 * space
 */
public class SsmCallbackHandler extends Handler implements
		SignalProcessingThread.Listener {
	private static final String TAG = SsmCallbackHandler.class.getSimpleName();

	/**
	 * Created lazily by getInstance and kept in this static field for the rest of the process.
	 */
	private static SsmCallbackHandler m_handler = null;

	/** Interface for the connection callback */
	public interface SsmConnectionListener {
		public void onSsmDeviceFound(ScoutDevice device);

		public void onSsmDeviceNotFound();

		public void onSsmDeviceConnected(BluetoothDevice device);

		public void onSsmDeviceDisconnected(BluetoothDevice device);
		
		public void onSsmConnectionStart(BluetoothDevice device);
	}

	/** Interface for a GATT based scan */
	public interface SsmScanListener {
		public void onLockAcquired();

		public void onLockFailed();
		
		public void onSsmOutOfStudy();
	}

	/** Interface for the firmware update procedure */
	public interface SsmFwUpdateListener {

		public void onFirmwareUpdateSuccess(String newFirmware);

		public void onFirmwareUpdateFail();

		public void onFirmwareUpdateProgress(int percentage);

		public void onFirmwareUpdateSkip(String msg);
		
		public void onFirmwareUpdateLowBattery(int percent);

		public void onFirmwareUpdateHardwareError(String code);

		public void onFirmwareUpdateLockError();

		public void onFirmwareUpdateQuery(String question);
	}

	// Listeners
	private ScanActivity scanActivity;
	/**
	 * There is one slot per listener kind, so only the most recently registered listener receives
	 * events.
	 */
	private SsmConnectionListener ssm_conn_listener = null;
	private SsmFwUpdateListener ssm_fw_update_listener = null;
	private SsmScanListener ssm_scan_listener = null;

	/**
	 * The no-argument Handler constructor binds to the calling thread's Looper. The first
	 * getInstance call therefore fixes the thread that handleMessage runs on, and it must come
	 * from a thread that has a Looper.
	 */
	private SsmCallbackHandler() {
	}

	/**
	 * Synchronized so that two threads calling at once cannot each create a handler.
	 */
	public static synchronized SsmCallbackHandler getInstance() {
		if (m_handler == null) {
			m_handler = new SsmCallbackHandler();
		}
		return m_handler;
	}

	@Override
	public void handleMessage(Message msg) {

		try {

			// msg.obj is cast according to the code: a ScoutDevice for DEVICES_DISCOVERED, a
			// BluetoothDevice for the other connection events, and a String or Integer for
			// firmware events.
			switch (msg.what) {

			// SSM found
			case SSM_MESSAGE.DEVICES_DISCOVERED:
				// With no connection listener registered, connection events are dropped without
				// notice.
				if (ssm_conn_listener != null)
					ssm_conn_listener.onSsmDeviceFound((ScoutDevice) msg.obj);
				break;

			// SSM connected
			case SSM_MESSAGE.DEVICES_CONNECTED:
				if (ssm_conn_listener != null)
					ssm_conn_listener.onSsmDeviceConnected((BluetoothDevice) msg.obj);
				break;

			// SSM disconnected
			case SSM_MESSAGE.DEVICES_DISCONNECTED:
				if (ssm_conn_listener != null)
					ssm_conn_listener
							.onSsmDeviceDisconnected((BluetoothDevice) msg.obj);
				break;

			// SSM connection started
			case SSM_MESSAGE.DEVICES_START_CONNECTION:
				if (ssm_conn_listener != null)
					ssm_conn_listener
							.onSsmConnectionStart((BluetoothDevice) msg.obj);
				break;
			// SSM not found
			case SSM_MESSAGE.DEVICES_NOT_FOUND:
				if (ssm_conn_listener != null)
					ssm_conn_listener.onSsmDeviceNotFound();
				break;

			/* FW update finished */
			case SSM_MESSAGE.FW_UPDATE_SUCCEEDED:
				// The firmware cases call the listener without a null check, so with none
				// registered the resulting NullPointerException ends in the catch below and is
				// only logged.
				ssm_fw_update_listener.onFirmwareUpdateSuccess((String) msg.obj);
				break;

			case SSM_MESSAGE.FW_UPDATE_FAILED:
				ssm_fw_update_listener.onFirmwareUpdateFail();
				break;

			case SSM_MESSAGE.FW_UPDATE_PROGRESS:
				ssm_fw_update_listener
							.onFirmwareUpdateProgress((Integer) msg.obj);
				break;

			case SSM_MESSAGE.FW_UPDATE_SKIP:
				ssm_fw_update_listener.onFirmwareUpdateSkip((String) msg.obj);
				break;
			
			case SSM_MESSAGE.FW_UPDATE_LOW_BATTERY:
		    // The low-battery percentage arrives in arg1, not obj.
		    ssm_fw_update_listener.onFirmwareUpdateLowBattery(msg.arg1);
		    break;
		    
			case SSM_MESSAGE.FW_UPDATE_HW_ERROR:
				ssm_fw_update_listener
							.onFirmwareUpdateHardwareError((String) msg.obj);
				break;

			case SSM_MESSAGE.FW_UPDATE_LOCK_ERROR:
				ssm_fw_update_listener.onFirmwareUpdateLockError();
				break;

			case SSM_MESSAGE.FW_UPDATE_QUERY:
				ssm_fw_update_listener.onFirmwareUpdateQuery((String) msg.obj);
				break;

			// lock acquired
			case SSM_MESSAGE.LOCK_ACQUIRED:
				if (ssm_scan_listener != null) {
					ssm_scan_listener.onLockAcquired();
				}
				break;

			// lock failed
			case SSM_MESSAGE.LOCK_FAILED:
				if (ssm_scan_listener != null) {
					ssm_scan_listener.onLockFailed();
				}
				break;
			// SSM out of study
			case SSM_MESSAGE.SSM_OUT_OF_STUDY:
				if (ssm_scan_listener != null) {
					ssm_scan_listener.onSsmOutOfStudy();
				}
				
				break;
			default:
				break;

			}
		} catch (Exception e) {
			// The catch keeps a bad cast or a listener exception inside handleMessage; the message
			// is logged and then dropped.
			Log.e(TAG, "Error processing SSM callback",e);
		}
	}
	
	/**
	 * Passing null empties this slot, the same as removeAllCallBack does for all three slots.
	 */
	public synchronized void registerScanListener(SsmScanListener listener) {
		this.ssm_scan_listener = listener;
	}

	public synchronized void registerFwUpdateListener(SsmFwUpdateListener listener) {
		this.ssm_fw_update_listener = listener;
	}

	public synchronized void registerConnectionListener(SsmConnectionListener listener) {
		this.ssm_conn_listener = listener;
	}
	
	/**
	 * This is the target of the SignalProcessingThread.Listener methods below, and
	 * removeAllCallBack does not clear it.
	 */
	public synchronized void registerScanActivity(ScanActivity activity) {
		scanActivity = activity;
	}

	/**
	 * Clears out all registered callbacks
	 */
	public void removeAllCallBack() {
		// Messages already queued still reach handleMessage afterwards and find these slots empty.
		ssm_conn_listener = null;
		ssm_fw_update_listener = null;
		ssm_scan_listener = null;
	}
	/*
   * (non-Javadoc)
   * 
   * @see
   * com.lorsalia.schs.sal.SignalProcessingThread.Listener#applyMeasurementSet
   * (com.lorsalia.sal.MeasurementSet)
   */
  @Override
  public void applyMeasurementSet(MeasurementSet data) {
    // Runs on the signal processing caller's thread rather than through the message queue.
    this.scanActivity.onMeasurementSetUpdated(data);

  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.lorsalia.schs.sal.SignalProcessingThread.Listener#applyProgressUpdate
   * (int, int, int)
   */
  @Override
  public void applyProgressUpdate(int quality, int progress, int ind) {
    // quality, progress and ind are passed on unchanged.
    this.scanActivity.onQualityUpdated(quality, progress, ind);
  }
  
  /* (non-Javadoc)
   * @see com.lorsalia.schs.sal.SignalProcessingThread.Listener#applyInspectionBuffer(java.lang.String, int[])
   */
  @Override
  public void applyInspectionBuffer(String tag, int[] values) {
    // The int and float overloads reach the matching ScanActivity.onInspectionBuffer with the same
    // tag.
    this.scanActivity.onInspectionBuffer(tag,values);
  }
  
  /* (non-Javadoc)
   * @see com.lorsalia.schs.sal.SignalProcessingThread.Listener#applyInspectionBuffer(java.lang.String, float[])
   */
  @Override
  public void applyInspectionBuffer(String tag, float[] values) {
    this.scanActivity.onInspectionBuffer(tag,values);
    
  }

  /* (non-Javadoc)
   * @see com.lorsalia.schs.sal.SignalProcessingThread.Listener#applyInspectionBuffer(java.lang.String, double[])
   */
  @Override
  public void applyInspectionBuffer(String tag, double[] values) {
    // double buffers are not forwarded
  }
	
}
