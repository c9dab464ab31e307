/*
 * Integer codes for device-callback messages, grouped by hundreds into discovery and connection,
 * lock and study state, and firmware update.
 */
package com.lorsalia.schs.bluetooth;

public class SsmCallbackUtils {

	public static class SSM_MESSAGE {
		/**
		 * Negative, so it stays outside every positive band below.
		 */
		public static final int ERROR = -1;

		/**
		 * DEVICES_DISCOVERED carries the found scout device as its message object.
		 */
		public static final int DEVICES_DISCOVERED = 101;
		public static final int DEVICES_CONNECTED = 102;
		public static final int DEVICES_DISCONNECTED = 103;
		public static final int DEVICES_START_CONNECTION = 104;
		public static final int DEVICES_NOT_FOUND = 105;

		public static final int LOCK_FAILED = 203;
		public static final int LOCK_ACQUIRED = 204;
		public static final int WROTE_LOCK = 205;
		/**
		 * Sent when the device is no longer enrolled in the study.
		 */
		public static final int SSM_OUT_OF_STUDY = 207;

		public static final int FW_UPDATE_SUCCEEDED = 302;
		public static final int FW_UPDATE_FAILED = 303;
		public static final int FW_UPDATE_PROGRESS = 304;
		public static final int FW_UPDATE_SKIP = 305;
		public static final int FW_UPDATE_LOW_BATTERY = 306;
		public static final int FW_UPDATE_HW_ERROR = 307;
		public static final int FW_UPDATE_LOCK_ERROR = 308;
		public static final int FW_UPDATE_QUERY = 309;
	}
}
