/*
 * Holds the Bluetooth LE UUIDs the app uses: the standard Device Information service and
 * characteristics, and the custom Lorsalia services and characteristics. It also holds a table
 * that maps many of these UUIDs to their constant names for readable output. The static block
 * fills the table once at class load, keyed by each UUID's toString text. lookup reads the table
 * to turn a characteristic into a name, falling back to the raw UUID text when there is no entry.
 * Every member is static, so no per-connection state is kept.
 */
package com.lorsalia.schs.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.HashMap;
import java.util.UUID;

public class SBP2_Constant {
	/* ---------------------------------------------------------------------- */
    /* String UUIDs */
    
    /* Device Information GATT Service */
    public static final UUID DEVICE_INFO_SERVICE_UUID       = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * These standard characteristics are built on the Bluetooth base UUID, where only the 16-bit
     * value in the first group changes, 0x2A23 through 0x2A29 here.
     */
    public static final UUID SYSTEM_ID_UUID                 = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");
    public static final UUID MODEL_NUMBER_UUID              = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_NUMBER_UUID             = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REV_UUID              = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_REV_UUID              = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_REV_UUID              = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID MANUFACTURER_NAME_UUID         = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    /**
     * FWUPDATE_STM_BLE_VERSION_CHAR_UUID has the value of SOFTWARE_REV_UUID (0x2A28), in upper
     * case. UUID.fromString ignores case, so the two are equal.
     */
    public static final UUID IEEE_11073_CERT_DATA_UUID      = UUID.fromString("00002a2a-0000-1000-8000-00805f9b34fb");
    
    /* Lorsalia Custom GATT Services */
    public static final UUID BIOMETRIC_SERVICE_UUID         = UUID.fromString("7017F001-A74A-1761-1A17-5CA17AD115C0");
    /**
     * The custom services differ only in the last hex digit of the first group, F001 to F004, and
     * share their remaining groups with every custom characteristic below.
     */
    public static final UUID SCAN_PROCEDURE_SERVICE_UUID    = UUID.fromString("7017F002-A74A-1761-1A17-5CA17AD115C0");
    public static final UUID FWUPDATE_SERVICE_UUID          = UUID.fromString("7017F003-A74A-1761-1A17-5CA17AD115C0");
    public static final UUID SETTINGS_SERVICE_UUID          = UUID.fromString("7017F004-A74A-1761-1A17-5CA17AD115C0");
    
    /* Lorsalia Characteristics (under Biometric Service) */
    public static final UUID BIOMETRIC_TEMP_CHAR_UUID       = UUID.fromString("70170001-A74A-1761-1A17-5CA17AD115C0");
    /**
     * Biometric characteristics use 0x0001 to 0x0006 in the low half of the first group; the scan
     * ones below use 0x01xx, firmware update 0x02xx and settings 0x03xx.
     */
    public static final UUID BIOMETRIC_PPG_CHAR_UUID        = UUID.fromString("70170002-A74A-1761-1A17-5CA17AD115C0");
    public static final UUID BIOMETRIC_BP_CHAR_UUID         = UUID.fromString("70170003-A74A-1761-1A17-5CA17AD115C0");
    public static final UUID BIOMETRIC_ECG_CHAR_UUID        = UUID.fromString("70170004-A74A-1761-1A17-5CA17AD115C0");
    public static final UUID BIOMETRIC_RESP_CHAR_UUID       = UUID.fromString("70170005-A74A-1761-1A17-5CA17AD115C0");
    public static final UUID BIOMETRIC_PPG2_CHAR_UUID       = UUID.fromString("70170006-A74A-1761-1A17-5CA17AD115C0");
    
    /* Lorsalia Characteristics (under Scan Procedure Service) */
    public static final UUID SCAN_QUALITY_CHAR_UUID         = UUID.fromString("70170101-A74A-1761-1A17-5CA17AD115C0");
    public static final UUID SCAN_STATE_CHAR_UUID           = UUID.fromString("70170102-A74A-1761-1A17-5CA17AD115C0");
    public static final UUID SCAN_SUBJECT_CHAR_UUID         = UUID.fromString("70170103-A74A-1761-1A17-5CA17AD115C0");
    public static final UUID SCAN_STREAM_CHAR_UUID          = UUID.fromString("70170104-A74A-1761-1A17-5CA17AD115C0");
    public static final UUID SCAN_DEVINFO_CHAR_UUID         = UUID.fromString("70170105-A74A-1761-1A17-5CA17AD115C0");
    
    /* Lorsalia Characteristics (under Settings Service) */
    public static final UUID SETTINGS_MODEL_INFO_CHAR_UUID  = UUID.fromString("70170301-A74A-1761-1A17-5CA17AD115C0");
    public static final UUID SETTINGS_DEVICE_NAME_CHAR_UUID = UUID.fromString("70170302-A74A-1761-1A17-5CA17AD115C0");
    public static final UUID SETTINGS_DEVICE_KEY_EXCHANGE_UUID = UUID.fromString("70170303-A74A-1761-1A17-5CA17AD115C0");
    
    /* Lorsalia Characteristics (under Firmware Update Service) */
    public static final UUID FWUPDATE_FILE_INFO_CHAR_UUID          = UUID.fromString("70170202-A74A-1761-1A17-5CA17AD115C0");
    public static final UUID FWUPDATE_MISSING_BLOCKS_CHAR_UUID     = UUID.fromString("70170203-A74A-1761-1A17-5CA17AD115C0");
    public static final UUID FWUPDATE_CHUNK_PAYLOAD_CHAR_UUID      = UUID.fromString("70170204-A74A-1761-1A17-5CA17AD115C0");
    /* Lorsalia Characteristics (just firmware version) */
    public static final UUID FWUPDATE_STM_BLE_VERSION_CHAR_UUID    = UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB");
    
    /* Configuration Characteristics */
    public static final UUID CLIENT_CONFIG_CHAR             = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    
    public static final int DATA_TO_WRITE_SIZE = 20;
    
    /**
     * Maps lowercase UUID text to a constant's name. Being private, it is filled only by the
     * static block and read only by lookup, so it stays fixed after class load.
     */
    private static HashMap<String, String> attributes = new HashMap<String, String>();
    
    static {
        // Keys come from UUID.toString, which always yields lowercase hex. The upper-case custom
        // UUIDs above are therefore stored in lowercase and match the text lookup builds the same
        // way.
        attributes.put(DEVICE_INFO_SERVICE_UUID.toString(), "DEVICE_INFO_SERVICE_UUID");
        
        attributes.put(SYSTEM_ID_UUID.toString(), "SYSTEM_ID_UUID");
        attributes.put(MODEL_NUMBER_UUID.toString(), "MODEL_NUMBER_UUID");
        attributes.put(SERIAL_NUMBER_UUID.toString(), "SERIAL_NUMBER_UUID");
        attributes.put(FIRMWARE_REV_UUID.toString(), "FIRMWARE_REV_UUID");
        attributes.put(HARDWARE_REV_UUID.toString(), "HARDWARE_REV_UUID");
        // FWUPDATE_STM_BLE_VERSION_CHAR_UUID produces the same key, so a lookup on it also returns
        // SOFTWARE_REV_UUID.
        attributes.put(SOFTWARE_REV_UUID.toString(), "SOFTWARE_REV_UUID");
        attributes.put(MANUFACTURER_NAME_UUID.toString(), "MANUFACTURER_NAME_UUID");
        attributes.put(IEEE_11073_CERT_DATA_UUID.toString(), "IEEE_11073_CERT_DATA_UUID");
        
        // SETTINGS_SERVICE_UUID, the settings characteristics, SCAN_STREAM_CHAR_UUID and
        // SCAN_DEVINFO_CHAR_UUID get no entry, so lookup returns their raw UUID text.
        attributes.put(SCAN_PROCEDURE_SERVICE_UUID.toString(), "SCAN_PROCEDURE_SERVICE_UUID");
        attributes.put(BIOMETRIC_SERVICE_UUID.toString(), "BIOMETRIC_SERVICE_UUID");
        attributes.put(FWUPDATE_SERVICE_UUID.toString(), "FWUPDATE_SERVICE_UUID");
        
        attributes.put(SCAN_STATE_CHAR_UUID.toString(), "SCAN_STATE_CHAR_UUID");
        attributes.put(SCAN_QUALITY_CHAR_UUID.toString(), "SCAN_QUALITY_CHAR_UUID");
        attributes.put(SCAN_SUBJECT_CHAR_UUID.toString(), "SCAN_SUBJECT_CHAR_UUID");
        // CLIENT_CONFIG_CHAR is the standard 0x2902 client configuration UUID, which is a
        // descriptor in GATT, while lookup only takes characteristics.
        attributes.put(CLIENT_CONFIG_CHAR.toString(), "CLIENT_CONFIG_CHAR");
        attributes.put(BIOMETRIC_BP_CHAR_UUID.toString(), "BIOMETRIC_BP_CHAR_UUID");
        attributes.put(BIOMETRIC_ECG_CHAR_UUID.toString(), "BIOMETRIC_ECG_CHAR_UUID");
        attributes.put(BIOMETRIC_PPG_CHAR_UUID.toString(), "BIOMETRIC_PPG_CHAR_UUID");
        attributes.put(BIOMETRIC_PPG2_CHAR_UUID.toString(), "BIOMETRIC_PPG2_CHAR_UUID");
        attributes.put(BIOMETRIC_RESP_CHAR_UUID.toString(), "BIOMETRIC_RESP_CHAR_UUID");
        attributes.put(BIOMETRIC_TEMP_CHAR_UUID.toString(), "BIOMETRIC_TEMP_CHAR_UUID");
        
        attributes.put(FWUPDATE_FILE_INFO_CHAR_UUID.toString(), "FWUPDATE_FILE_INFO_CHAR_UUID");
        attributes.put(FWUPDATE_MISSING_BLOCKS_CHAR_UUID.toString(), "FWUPDATE_MISSING_BLOCKS_CHAR_UUID");
        attributes.put(FWUPDATE_CHUNK_PAYLOAD_CHAR_UUID.toString(), "FWUPDATE_CHUNK_PAYLOAD_CHAR_UUID");
    }
    
    /**
     * Returns the constant name when the characteristic's UUID is in the table and the UUID's own
     * text otherwise. For example, 70170004-A74A-... gives BIOMETRIC_ECG_CHAR_UUID, while
     * 70170105-... gives 70170105-a74a-1761-1a17-5ca17ad115c0.
     */
    public static final String lookup(BluetoothGattCharacteristic gattCharacteristic) {
        
        String result;
        
        // A null characteristic or UUID yields an empty string rather than an exception.
        if (gattCharacteristic == null) {
            result = "";
        } else {
            UUID uuid = gattCharacteristic.getUuid();
            if (uuid == null) {
                result = "";
            }
            else {
                result = attributes.get(uuid.toString());
                // On a miss the UUID text is used instead, so the result is never null.
                if (result == null) {
                    result = uuid.toString();
                }
            }
        }
        
        return result;
    }
}
