package com.lorsalia.schs.bluetooth;

import android.bluetooth.BluetoothGatt;

/**
 * This class is used to record any static definitions related to Bluetooth LE
 * / GATT as well as any conversions
 */
public class GattHelper {
	/**
	 * Returns the converted text string
	 */
	public static String gattStatus(int status) {
		// Codes not listed come back as decimal text, so 133 gives "133".
		switch (status) {
		case BluetoothGatt.GATT_SUCCESS:
			return "GATT_SUCCESS";

		case BluetoothGatt.GATT_READ_NOT_PERMITTED:
			return "GATT_READ_NOT_PERMITTED";

		case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
			return "GATT_WRITE_NOT_PERMITTED";

		case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
			return "GATT_INSUFFICIENT_AUTHENTICATION";
		case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
			return "GATT_REQUEST_NOT_SUPPORTED";
		case BluetoothGatt.GATT_INVALID_OFFSET:
			return "GATT_INVALID_OFFSET";
		case BluetoothGatt.GATT_FAILURE:
			return "GATT_FAILURE";
		case 0x08:
			return "GATT_SERVER";
		case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
			return "GATT_INVALID_ATTRIBUTE_LENGTH";
		case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
			return "GATT_INSUFFICIENT_ENCRYPTION";
		}
		return String.valueOf(status);
	}

	/**
	 * Unknown states also fall back to their decimal text.
	 */
	public static String connectionState(int state) {
		switch (state) {
		case BluetoothGatt.STATE_CONNECTED:
			return "Connected";
		case BluetoothGatt.STATE_CONNECTING:
			return "Connecting";
		case BluetoothGatt.STATE_DISCONNECTED:
			return "Disconnected";
		case BluetoothGatt.STATE_DISCONNECTING:
			return "Disconnecting";
		}
		return String.valueOf(state);
	}

}
