package com.lorsalia.schs.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.lorsalia.schs.SSAApplication;
import com.lorsalia.schs.contentprovider.model.Devices;
import com.lorsalia.schs.utils.AccountUtils;
import com.lorsalia.schs.utils.FormatUtils;

import java.util.ArrayList;

/**
 * Records a discovered Scout device together with the state read from its
 * advertisement and device info values
 */
public class ScoutDevice {
  private final static String TAG = ScoutDevice.class.getSimpleName();

	/** Common BLE Device Information */
	private BluetoothDevice device;
	/**
	 * Holds the signed byte from advert index 24 or device info byte 0. It stays 0 until one of
	 * these is read.
	 */
	private int bat_level;

	public String schs_identifier;

	/** Estimated time at which the device was powered on. */
	public long powerOnTime;

	/** The byte in the identifier (length specifies 2 bytes) */
	public static final int IDENTIFIER_INDEX = 21;

	/** The identifier used to detect the SSM (16962) */
	public static final int SSM_IDENTIFIER = 0x4242;
	
	// for hardware errors
	public enum SSM_HW_ERROR{
		/**
		 * Each flag is one bit of the 16-bit status. 0x08 has no entry, so that bit alone yields
		 * no error.
		 */
		SISP_STATUS_ERROR_SPO2_PD(0x01),
		SISP_STATUS_ERROR_SPO2_LED(0x02),
		SISP_STATUS_ERROR_SPO2_OTHER(0x04),
		SISP_STATUS_ERROR_SD_CARD(0x0010),
		SISP_STATUS_ERROR_THERMOMETER(0x0020),
		SISP_STATUS_ERROR_ACCELEROMETER(0x0040),
		SISP_STATUS_ERROR_COMM(0x0080);
		
		int state;
		private SSM_HW_ERROR(int state ){
			this.state = state;
		}
		public int val(){
			return state;
		} 
		
		/**
		 * Each message starts with a bullet and ends with a newline, so joined messages form a
		 * list.
		 */
		public String getStringMessage() {
			if (this == SSM_HW_ERROR.SISP_STATUS_ERROR_SPO2_PD ) {
		    return "\u2022 SPO2 PD\n";
		  } else if (this == SSM_HW_ERROR.SISP_STATUS_ERROR_SPO2_LED ) {
		    return "\u2022 SPO2 LED\n";
		  } else if (this == SSM_HW_ERROR.SISP_STATUS_ERROR_SPO2_OTHER ) {
		    return "\u2022 SPO2 OTHER\n";
		  } else if (this == SSM_HW_ERROR.SISP_STATUS_ERROR_SD_CARD ) {
		    return "\u2022 SD CARD\n";
		  } else if (this == SSM_HW_ERROR.SISP_STATUS_ERROR_THERMOMETER ) {
		    return "\u2022 THERMOMETER\n";
		  } else if (this == SSM_HW_ERROR.SISP_STATUS_ERROR_ACCELEROMETER ) {
		    return "\u2022 ACCELEROMETER\n";
		  } else if (this == SSM_HW_ERROR.SISP_STATUS_ERROR_COMM ) {
		    return "\u2022 COMM\n";
		  }
			return "\u2022 Unknown Device Error\n";
		}
	}
	private final ArrayList<SSM_HW_ERROR> hw_errors;

	/** The SQL object backing this device */
	private Devices device_sql;

	public ScoutDevice(BluetoothDevice device, byte[] scanRecord) {
		hw_errors = new ArrayList<ScoutDevice.SSM_HW_ERROR>();
		
		this.device = device;
		// Records shorter than 28 bytes (27 is the highest index read) keep bat_level 0 and no
		// errors. The power-on time then falls back to now.
		if (scanRecord == null || scanRecord.length <= SDI_STATUS_INDEX_1) {
			this.powerOnTime = System.currentTimeMillis();
			return;
		}
		// Byte 23 is seconds since power on, so a value of 30 sets powerOnTime to now minus
		// 30000 ms.
		this.bat_level = scanRecord[BATTERY_LEVEL_INDEX];

		// This should roughly be the SSM start time.
		this.powerOnTime = System.currentTimeMillis() - ((scanRecord[TIME_SINCE_POWER_INDEX] & 0xFF) * 1000L);
		
    // Byte 27 is passed before byte 26, the same high-byte-first order that handleDeviceInfoValue
    // uses.
    byte[] hardError = new byte[]{scanRecord[SDI_STATUS_INDEX_1],scanRecord[SDI_STATUS_INDEX_0]};
    int errorValue = FormatUtils.byteArrayToInt(hardError);
    if(errorValue>0){
      for(SSM_HW_ERROR error : SSM_HW_ERROR.values()){
        // A flag is added when all of its bits are set. For example, 0x0021 adds SPO2_PD and
        // THERMOMETER, in enum order.
        if(( error.val()& errorValue) == error.val()){
          hw_errors.add(error);
        }
      }
    }
	}

	/**
	 * Returns the SQL object that backs this device, looking it up by address
	 * or creating a new one if none is stored
	 * 
	 * @return
	 */
	public Devices getDevicesObject() {
		// The record is looked up once and cached, so later changes in the store are not seen
		// here.
		if (this.device_sql == null) {

			String device_uuid = device.getAddress();
			device_sql = AccountUtils.getDeviceByUuid(SSAApplication.getInstance(), device_uuid);

			// Must provide the UUID, so create a new instance here
			if (device_sql == null) {
				// The new record is only built here, not stored. Its name comes from the
				// BluetoothDevice and may be null.
				device_sql = new Devices();
				device_sql.setDevice_name(device.getName());
				device_sql.setDevice_uuid(device_uuid);
			}
		}
		return device_sql;
	}

	public BluetoothDevice getDevice() {
		return this.device;
	}

	public String getAddress() {
		return this.device.getAddress();
	}

	/**
	 * Goes through getDevicesObject(), so the first call may query the store.
	 */
	public String getName() {
		return getDevicesObject().getDevice_name();
	}

	public int getType() {
		return device.getType();
	}

	public int getBat_level() {
		return bat_level;
	}
	
  public ArrayList<SSM_HW_ERROR> getAllHardwareErrors() {
    return hw_errors;
  }
  
  public String getHardwareErrorString() {
    StringBuilder s = new StringBuilder();
    for(SSM_HW_ERROR errCode: this.getAllHardwareErrors() ){
      Log.d(TAG, "error code: " + errCode);
      s.append( errCode.getStringMessage());
    }
    return s.toString() ;
  }

	public boolean isHwError() {
		return hw_errors.size() > 0;
	}

	/** Indexes into the advertisement scan record */
  public static final int BATTERY_LEVEL_INDEX = 24;
  private static final int SDI_STATUS_INDEX_1 = 27;
  private static final int SDI_STATUS_INDEX_0 = 26;
  public static final int TIME_SINCE_POWER_INDEX = 23;

  /**
   * Applies a device info value: byte 0 is the battery level, bytes 3 and 2
   * form the hardware error bits (high byte first).
   * 
   * @param value
   */
  public void handleDeviceInfoValue(byte[] value) {
    // A value shorter than 4 bytes changes nothing.
    if (value == null || value.length < 4) {
      return;
    }
    
		// the device's current level replaces the recorded one, also when it is lower
		bat_level = value[0];
		byte[] hardError = new byte[] { value[3], value[2] };
		
		int errorValue = FormatUtils.byteArrayToInt(hardError);
		
		// A zero error value leaves the earlier error list as it is. A nonzero one replaces the
		// list.
		if(errorValue>0){
      hw_errors.clear();
      Log.d(TAG,"hw_error_code "  + errorValue + "value"+ FormatUtils.bytesToHex(value));
      for(SSM_HW_ERROR error : SSM_HW_ERROR.values()){
        if(( error.val()& errorValue) == error.val()){
          hw_errors.add(error);
        }
      }
		} 

	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof BluetoothDevice)
			return getDevice().equals(o);

		if (o instanceof ScoutDevice)
			return getAddress().equals(((ScoutDevice) o).getAddress());

		return super.equals(o);
	}

	public int hashCode() {
		return device.hashCode();
	}

	public String toString() {
		return device.toString();
	}

	/**
	 * Checks the value of the identifier flag (0x4242) to determine if this
	 * device record is for the actual Scout SDK (SSM)
	 */
	public static final boolean isSsm(BluetoothDevice device, byte[] scanRecord) {

		if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE)
			return false;

		// Indexes 21 and 22 are read, so at least 23 bytes are needed.
		if (scanRecord == null || scanRecord.length < IDENTIFIER_INDEX + 2)
			return false;

		byte[] intBytes = new byte[] { scanRecord[IDENTIFIER_INDEX],
				scanRecord[IDENTIFIER_INDEX + 1] };
		int id = FormatUtils.byteArrayToInt(intBytes);

		if (id != SSM_IDENTIFIER)
			return false;

		return true;
	}

}
