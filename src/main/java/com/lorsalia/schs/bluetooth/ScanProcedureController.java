/*
 * Runs one BLE scan session against a single device and then reports the results.
 * startScanProgress connects GATT on a private HandlerThread. GATT callbacks then move
 * m_scan_state through a fixed order: a scan-lock write and read-back, scan-state notification, a
 * three-frame key exchange each way to derive a shared secret, and scan-stream notification. After
 * that, 11-packet encrypted frames are reassembled, decrypted, buffered and fed to a shared
 * SignalProcessingThread. uploadToCloud posts a usage record and a scan record. The scan JSON is
 * cached in the app cache directory until the server accepts it, and sendBacklog retries cached
 * files.
 */
package com.lorsalia.schs.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.lorsalia.sal.SubjectInfo;
import com.lorsalia.schs.SSAApplication;
import com.lorsalia.schs.bluetooth.SsmCallbackUtils.SSM_MESSAGE;
import com.lorsalia.schs.contentprovider.LorsaliaProvider;
import com.lorsalia.schs.contentprovider.database.tables.DevicesTable;
import com.lorsalia.schs.contentprovider.database.tables.ProfilesTable;
import com.lorsalia.schs.contentprovider.model.Devices;
import com.lorsalia.schs.contentprovider.model.Profiles;
import com.lorsalia.schs.contentprovider.model.RawScanResultsContentValuesHolder;
import com.lorsalia.schs.restapi.ApiConstant;
import com.lorsalia.schs.restapi.RestUtils;
import com.lorsalia.schs.restapi.ScanCollection;
import com.lorsalia.schs.restapi.UsageCollection;
import com.lorsalia.schs.sal.SignalProcessingThread;
import com.lorsalia.schs.utils.AccountUtils;
import com.lorsalia.schs.utils.FormatUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each instance starts its own HandlerThread in the constructor. cleanup() quits that thread and
 * stops the shared signal processing thread, so an instance can't be reused after cleanup.
 */
public class ScanProcedureController {
    public RawScanResultsContentValuesHolder mScanResult;
    /**
     * 11 packets of 19 payload bytes assemble to 209 bytes (COMPRESSED_CFRAME_SIZE); getCframe
     * keeps only the first 192 for decryption.
     */
    private final static int BYTES_PER_CFRAME = 192;
    public final static int COMPRESSED_CFRAME_SIZE = 209; // CFrame with Encrypted Data on BLE
    /**
     * Collects the first 190 bytes of every decrypted frame for the whole session. uploadToCloud
     * hex-encodes it as scan_raw_data. Nothing in this class resets it.
     */
    private final ByteArrayOutputStream rawDataStream = new ByteArrayOutputStream();
    private final static int BYTES_PER_LIBSAL_FRAME = 190;

    /**
     * The declared order matters because callbacks compare val() numbers with "<". INIT_SCAN is
     * the only state below LOCK_ACQUIRED, which gates the lock read-back in onCharacteristicWrite.
     */
    public enum SCAN_STATE {
        INIT_SCAN(0),
        LOCK_ACQUIRED(1),
        REGISTER_SCAN_STATE_NOTIFICATION(2),
        SCAN_START(3),
        KEY_EXCHANGE_SEND(4),
        KEY_EXCHANGE_RECEIVE(5),
        REGISTER_SCAN_STREAM_NOTIFICATION(6),
        SCAN_INPROGRESS(7),
        SCAN_DONE(8)
        ;

        int state;

        SCAN_STATE(int state) {
            this.state = state;
        }

        int val() {
            return state;
        }
    }

    /**
     * The ordinal becomes the scan-type byte of the lock value; HEAD_SCAN has ordinal 1.
     */
    public enum ScanType {
        STOP_SCAN, HEAD_SCAN, CHEST_SCAN
    }

    private final static String TAG = ScanProcedureController.class.getSimpleName();

    /**
     * Counts own key frames confirmed by read-back; reaching 3 ends the send phase.
     */
    private final AtomicInteger send_key_frames = new AtomicInteger();
    private final AtomicInteger receive_key_frames = new AtomicInteger();
    /**
     * True after a key frame write, so the next exchange tick reads it back instead of writing
     * again.
     */
    private final AtomicBoolean is_writing_keyframes = new AtomicBoolean();
    /**
     * Stays null until startScanProgress. The callbacks switch on or dereference it, so connecting
     * any other way would fail.
     */
    private SCAN_STATE m_scan_state        = null;
    /**
     * Built lazily on the first lock write and then reused, so the read-back comparison in
     * didReceiveScanLockCharacteristic always sees the same bytes.
     */
    private byte[] scanLockData;
    private byte[] lastFrameData;
    private BluetoothDevice m_curr_device  = null;
    private ScoutDevice scout_device       = null;
    private long startTime;

    private HandlerThread scan_thread;
    private Handler scan_handler;

    private SsmCallbackHandler m_activity_callback;
    Context m_context;

    /**
     * The lock is rewritten at this interval for as long as scanLockTasks stays posted.
     */
    private static final int KEEP_ALIVE_PERIOD        = 900; //milli seconds;
    private static final int KEY_EXCHANGE_PERIOD      = 1000; //milli seconds;

    /**
     * Each notification is one counter byte plus 19 payload bytes, and 11 such packets form one
     * frame.
     */
    private static final int CHUNK_PER_FRAMES         = 11;
    private static final int BYTES_PER_CHUNK          = 19;
    /**
     * Key exchange frames carry a frame id in byte 2 (0x40 to 0x42) and 16 key bytes starting at
     * byte 4. Three frames give the 48-byte device key.
     */
    private static final int KEY_FRAME_LENGTH         = 16;
    private static final int KEY_DATA_OFFSET          = 4;
    private static final int RECEIVED_KEYFRAME_1      = 0x40;
    private static final int RECEIVED_KEYFRAME_2      = 0x41;
    private static final int RECEIVED_KEYFRAME_3      = 0x42;
    private byte[] stm_public_key;
    private BluetoothGatt mBluetoothGatt;

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    // ssm - stm
    private BleEncryptionUtils ble_encrytion_utils;
    /**
     * Static, so it is shared by all instances; init_ble_encryption replaces it with an empty map
     * on every construction.
     */
    private static HashMap<Integer, byte[]> receive_ssm_key_frames;
    /**
     * Created once and reused by later controllers. Each constructor starts it, sets the subject
     * and resets it; cleanup stops it.
     */
    private static SignalProcessingThread signalProcessingThread;

    /**
     * Derives the subject's age from the current profile, starts the scan thread and prepares
     * signal processing. Example: a birthday 946,728,000,000 ms ago gives 946,728,000 s, 10,957.5
     * days and 30.0 years before rounding to the 0.01 interval.
     */
    public ScanProcedureController(Context context, ScoutDevice scout) {
        init_ble_encryption();

        mScanResult = new RawScanResultsContentValuesHolder();
        m_activity_callback = SsmCallbackHandler.getInstance();
        m_context = context;
        scout_device = scout;
        m_curr_device = scout.getDevice();

        Profiles profiles = AccountUtils.getCurrentProfile(context);
        double age = System.currentTimeMillis() - profiles.getBirthday();
        age /= 1000;
        age /= 3600;
        age /= 24;
        age /= 365.25;
        age = FormatUtils.roundNumberToInterval(age, 0.01);
        double height = profiles.getHeight();
        double weight = profiles.getWeight();
        boolean isFemale = (profiles.getGender() == Profiles.SubjectGender.SubjectGenderFemale);
        Log.d(TAG, "Scan Subject gender: " + profiles.getGender() + " AGE: " + age);

        // Connects, lock writes, key exchange ticks and delayed reads all run on this thread's
        // looper.
        scan_thread = new HandlerThread("ScanProcedureControllerThread");
        scan_thread.start();
        scan_handler = new Handler(scan_thread.getLooper());

        if (signalProcessingThread == null) {
            signalProcessingThread = new SignalProcessingThread(SsmCallbackHandler.getInstance());
        }
        // The subject is set after start and before reset, using the age, height, weight and
        // gender computed above.
        signalProcessingThread.startSigProc();
        signalProcessingThread.setSubject(new SubjectInfo(age, height, weight, isFemale));
        signalProcessingThread.resetSigProc();
    }

    /**
     * An exception while getting the encryption singleton is only logged, so construction
     * continues. The counters, flag and received-key map are reset every time.
     */
    private void init_ble_encryption() {
        try {
            ble_encrytion_utils = BleEncryptionUtils.getBleEncryptionInstance();
        } catch (Exception e) {
            Log.e(TAG, "Error initialize BleEncryptionUtils", e);
        }

        is_writing_keyframes.set(false);
        send_key_frames.set(0);
        receive_key_frames.set(0);
        receive_ssm_key_frames = new HashMap<Integer, byte[]>();
        // 48 bytes matches the three 16-byte frames assembled in is_complete_receive_stm_key.
        stm_public_key = new byte[48];
    }

    /**
     * Runs on disconnect, on lock failure, and when callers invoke it. Removing all callbacks
     * stops the keep-alive, the key exchange and the pending delayed reads. quitSafely lets
     * messages that are already due finish.
     */
    public void cleanup() {
        Log.d(TAG, "Clean up resources");

        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt.disconnect();
            mBluetoothGatt = null;
        }

        scan_handler.removeCallbacksAndMessages(null);
        scan_thread.quitSafely();
        signalProcessingThread.stopSigProc();
    }

    /**
     * The state is set before the connect is posted, so callbacks never see a null state.
     * autoConnect is false, so the device is connected directly.
     */
    public void startScanProgress() {
        m_scan_state =  SCAN_STATE.INIT_SCAN;

        scan_handler.post(new Runnable() {
            @Override
            public void run() {
                mBluetoothGatt = m_curr_device.connectGatt(m_context, false, mGattCallBack);
            }
        });
    }

    /**
     * Writes the lock and reposts itself every 900 ms until removed. onDescriptorWrite removes it
     * for the key exchange, and enableNotification posts it again once stream notifications are
     * requested.
     */
    private final Runnable scanLockTasks = new Runnable() {
        @Override
        public void run() {
            writeScanLock();
            scan_handler.postDelayed(scanLockTasks, KEEP_ALIVE_PERIOD);
        }
    };

    /**
     * Without a GATT connection it does nothing. A false return from writeCharacteristic is turned
     * into an exception so both failure paths reach the same warning. In INIT_SCAN,
     * onCharacteristicWrite reads the value back 300 ms later to check the lock.
     */
    private void writeScanLock() {
        try {
            if (mBluetoothGatt != null) {
                if (scanLockData == null)
                    scanLockData = getScanLockData(ScanType.HEAD_SCAN.ordinal());

                Log.d(TAG, "Writing Scan Lock");
                BluetoothGattCharacteristic btc = mBluetoothGatt
                        .getService(SBP2_Constant.SCAN_PROCEDURE_SERVICE_UUID)
                        .getCharacteristic(SBP2_Constant.SCAN_STATE_CHAR_UUID);
                btc.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                btc.setValue(scanLockData);
                boolean writeVal = mBluetoothGatt.writeCharacteristic(btc);
                if (!writeVal) {
                    throw new Exception("Scan Lock Write Failure");
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Error getting the ssm scan lock", e);
        }
    }

    /**
     * Builds a 20-byte value: the device id, then the type byte, then 0x01, then zero padding.
     * Example: a 16-byte id fills bytes 0 to 15, the type goes in byte 16, 0x01 in byte 17, and
     * bytes 18 and 19 are 0. The id must be at most 18 bytes or the index runs past the buffer.
     */
    public static byte[] getScanLockData(int type) {
        byte ssmScanType = (byte)type;

        byte[] bufferDataToSend = new byte[20];
        byte[] deviceId = SSAApplication.getDeviceId_2();
        System.arraycopy(deviceId, 0, bufferDataToSend, 0, deviceId.length);
        int idLength = deviceId.length;
        bufferDataToSend[idLength++] = ssmScanType;

        bufferDataToSend[idLength++] = 0x01;

        while (idLength < 20)
            bufferDataToSend[idLength++] = 0x00;

        Log.d(TAG, "SCAN LOCK VALUE: " + FormatUtils.bytesToHex(bufferDataToSend));
        return bufferDataToSend;
    }

    /**
     * Repeats every second as a retry. onCharacteristicRead removes it and posts it again to run
     * at once whenever the exchange makes progress.
     */
    private final Runnable exchangeKeyTask = new Runnable() {
        @Override
        public void run() {
            exchangeKeys();
            scan_handler.postDelayed(exchangeKeyTask, KEY_EXCHANGE_PERIOD);
        }
    };

    /**
     * In KEY_EXCHANGE_SEND, ticks alternate between writing frame send_key_frames and reading it
     * back. In KEY_EXCHANGE_RECEIVE, each tick only reads the next device frame. In any other
     * state the tick does nothing but reschedule.
     */
    private void exchangeKeys() {
        if (m_scan_state.val() == SCAN_STATE.KEY_EXCHANGE_SEND.val() && mBluetoothGatt != null) {
            Log.d(TAG, "Exchange SSA Keys : " + send_key_frames.get());
            if (is_writing_keyframes.get()) {
                read_key_frames();
            } else {
                write_key_frames(ble_encrytion_utils.getBleKeyExData(send_key_frames.get()));
            }
        } else if (m_scan_state.val() == SCAN_STATE.KEY_EXCHANGE_RECEIVE.val()) {
            Log.d(TAG, "Exchange SSM Keys");
            read_key_frames();
        }
    }

    /**
     * A null frame or a missing connection leaves the flag unchanged, so the next tick tries to
     * write again. The flag is set before the write so the following tick reads back instead.
     */
    private void write_key_frames(byte[] data) {
        if (mBluetoothGatt != null && data != null) {
            BluetoothGattCharacteristic btc = mBluetoothGatt
                    .getService(SBP2_Constant.SETTINGS_SERVICE_UUID)
                    .getCharacteristic(SBP2_Constant.SETTINGS_DEVICE_KEY_EXCHANGE_UUID);

            btc.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            btc.setValue(data);

            Log.d(TAG, "Send Key frame data: " + FormatUtils.bytesToHex(data));

            is_writing_keyframes.set(true);
            mBluetoothGatt.writeCharacteristic(btc);
        }
    }

    /**
     * Clearing the flag means that, if this read doesn't confirm the frame, the next send-phase
     * tick writes it again.
     */
    private void read_key_frames() {
        if (mBluetoothGatt != null) {
            BluetoothGattCharacteristic btc = mBluetoothGatt
                    .getService(SBP2_Constant.SETTINGS_SERVICE_UUID)
                    .getCharacteristic(SBP2_Constant.SETTINGS_DEVICE_KEY_EXCHANGE_UUID);
            Log.d(TAG, "Send Read Key frame command");

            is_writing_keyframes.set(false);
            mBluetoothGatt.readCharacteristic(btc);
        }
    }

    /**
     * The result only reflects the local setCharacteristicNotification call, not the descriptor
     * write, whose outcome arrives in onDescriptorWrite. An exception, for example from a missing
     * descriptor, is logged, and the value set so far is returned.
     */
    public boolean setBleCharacteristicNotify(BluetoothGatt gatt, BluetoothGattCharacteristic bleCharacteristic) {
        boolean returnVal = false;
        Log.d(TAG, "Set notification for characteristic: " + bleCharacteristic.getUuid());

        try {
            returnVal = gatt.setCharacteristicNotification(bleCharacteristic, true);
            BluetoothGattDescriptor desc = bleCharacteristic.getDescriptor(SBP2_Constant.CLIENT_CONFIG_CHAR);
            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(desc);
        } catch (Exception e) {
            Log.w(TAG, "Failed to set notification for characteristic: " + bleCharacteristic.getUuid());
        }

        return returnVal;
    }

    private BluetoothGattCallback mGattCallBack = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // startTime marks the connection moment and later becomes scan_elapsed_time in the
            // usage record.
            if (status == BluetoothGatt.GATT_SUCCESS
                    && newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to " + m_curr_device.getName() + " Successfully !!");

                m_activity_callback.sendMessage(Message.obtain(null, SSM_MESSAGE.DEVICES_CONNECTED, m_curr_device));
                mBluetoothGatt = gatt;
                gatt.discoverServices();
                startTime = System.currentTimeMillis();
            }else if (status != BluetoothGatt.GATT_SUCCESS
                    || newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.w(TAG, "Disconnected to Scout device Successfully !!");
                if (m_scan_state.val() < SCAN_STATE.SCAN_DONE.val()) {
                    m_activity_callback.sendMessage(Message.obtain(null, SSM_MESSAGE.DEVICES_DISCONNECTED, m_curr_device));
                }

                cleanup();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            scan_handler.post(scanLockTasks);
        }

        // Only the two REGISTER_* states act here. The second one also restarts the lock
        // keep-alive that was paused during the key exchange.
        public void enableNotification(BluetoothGatt gatt) {
            try {
                switch (m_scan_state) {
                    case REGISTER_SCAN_STATE_NOTIFICATION:
                        setBleCharacteristicNotify(gatt,
                                gatt.getService(SBP2_Constant.SCAN_PROCEDURE_SERVICE_UUID)
                                        .getCharacteristic(SBP2_Constant.SCAN_STATE_CHAR_UUID));
                        Log.d(TAG, "Setting Notifications for SCAN_STATE");
                        break;
                    case REGISTER_SCAN_STREAM_NOTIFICATION:
                        Log.d(TAG, "Setting Notifications for SCAN_STREAM");
                        setBleCharacteristicNotify(gatt,
                                gatt.getService(SBP2_Constant.SCAN_PROCEDURE_SERVICE_UUID)
                                        .getCharacteristic(SBP2_Constant.SCAN_STREAM_CHAR_UUID));

                        // resume the periodic scan lock writes
                        scan_handler.post(scanLockTasks);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error Setting Notification: ", e);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            switch(m_scan_state) {
                case REGISTER_SCAN_STATE_NOTIFICATION:
                    Log.d(TAG, "SCAN STATE NOTIFICATION DESCRIPTOR WRITTEN");
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        m_scan_state = SCAN_STATE.KEY_EXCHANGE_SEND;
                        Log.d(TAG, "Start writing key frames");

                        scan_handler.removeCallbacks(scanLockTasks);
                        scan_handler.post(exchangeKeyTask);
                    }
                    break;
                case REGISTER_SCAN_STREAM_NOTIFICATION:
                    Log.d(TAG, "SCAN STREAM NOTIFICATION DESCRIPTOR WRITTEN");

                    if (status == BluetoothGatt.GATT_SUCCESS)
                        m_scan_state = SCAN_STATE.SCAN_INPROGRESS;
                    break;
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "Read characteristic: "
                        + SBP2_Constant.lookup(characteristic));
            switch(m_scan_state) {
                case INIT_SCAN:
                    didReceiveScanLockCharacteristic(characteristic);
                    break;
                case KEY_EXCHANGE_SEND:
                    Log.d(TAG, "KEY EXCHANGE SSA READ: " + FormatUtils.bytesToHex(characteristic.getValue()));
                    // Compares the read-back value to the frame that was just written. Example:
                    // frames 0, 1 and 2 confirmed in turn push the counter to 3 and switch to the
                    // receive phase. A mismatch leaves the periodic task to write the frame again.
                    boolean isEqual = Arrays.equals(characteristic.getValue(),
                                                    ble_encrytion_utils.getBleKeyExData(send_key_frames.get()));
                    Log.d(TAG, "KEYS EQUAL: " + isEqual);
                    if (isEqual) {
                        scan_handler.removeCallbacks(exchangeKeyTask);
                        if (send_key_frames.addAndGet(1) == 3) {
                            m_scan_state = SCAN_STATE.KEY_EXCHANGE_RECEIVE;
                        }
                        scan_handler.post(exchangeKeyTask);
                    }
                    break;
                // Each read delivers one device key frame. When all three are held and the secret
                // is derived, stream notification is requested; otherwise the task is reposted to
                // read again.
                case KEY_EXCHANGE_RECEIVE:
                    byte[] keyData = characteristic.getValue();
                    Log.d(TAG, "KEY EXCHANGE READ RECEIVE: " + FormatUtils.bytesToHex(keyData));

                    scan_handler.removeCallbacks(exchangeKeyTask);
                    if (is_complete_receive_stm_key(characteristic)) {
                        m_scan_state = SCAN_STATE.REGISTER_SCAN_STREAM_NOTIFICATION;
                        enableNotification(gatt);
                    } else {
                        scan_handler.post(exchangeKeyTask);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d(TAG, "Write characteristic: "
                    + SBP2_Constant.lookup(characteristic));
            if(characteristic.getUuid().equals(SBP2_Constant.SETTINGS_DEVICE_KEY_EXCHANGE_UUID)) {
                scan_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        read_key_frames();
                    }
                }, 300);
            } else if (characteristic.getUuid().equals(SBP2_Constant.SCAN_STATE_CHAR_UUID)) {
                if (m_scan_state.val() < SCAN_STATE.LOCK_ACQUIRED.val()) {
                    scan_handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gatt.readCharacteristic(characteristic);
                        }
                    }, 300);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            switch(m_scan_state) {
                case SCAN_INPROGRESS:
                    if (SBP2_Constant.SCAN_STREAM_CHAR_UUID.equals(characteristic.getUuid())) {
                        doScanStreamReceived(characteristic);
                    }
                    break;
                default:
                    break;
            }
        }

        // A matching read-back moves on to scan-state notification. A mismatch reports LOCK_FAILED
        // and tears the session down. Reads of other characteristics are ignored. The lock
        // keep-alive keeps running until the descriptor write succeeds.
        private void didReceiveScanLockCharacteristic(BluetoothGattCharacteristic characteristic) {
            if (SBP2_Constant.SCAN_STATE_CHAR_UUID.equals(characteristic.getUuid())) {
                if (Arrays.equals(characteristic.getValue(), scanLockData)) {
                    Log.i(TAG, "Scan Lock Acquired Successfully");
                    m_activity_callback.sendMessage(Message.obtain(null, SSM_MESSAGE.LOCK_ACQUIRED));
                    m_scan_state = SCAN_STATE.REGISTER_SCAN_STATE_NOTIFICATION;
                    enableNotification(mBluetoothGatt);
                } else {
                    Log.i(TAG, "Scan Lock Acquired Failed");
                    m_activity_callback.sendMessage(Message.obtain(null, SSM_MESSAGE.LOCK_FAILED));
                    cleanup();
                }
            }
        }

        /*
         *  Frame format:
         *  1 byte counter (highest nibble frame number (0-15), lowest nibble packet counter (0-10)
         *  19 bytes chunk encrypted data
         */
        private final void doScanStreamReceived(BluetoothGattCharacteristic characteristic) {
            // Example: a first byte of 0x3A gives frame 3, packet 10. That is the last packet
            // (CHUNK_PER_FRAMES - 1), so the frame is assembled. The frame nibble is only logged;
            // packets are grouped by arriving between a packet 0 and a packet 10.
            final byte[] char_value = characteristic.getValue();

            if(char_value == null) {
                return;
            }

            int cframe_index = (char_value[0] & 0xF0) >> 4;
            int cframe_packet_index = char_value[0] & 0x0F;

            Log.d(TAG, "Processing frame: " + cframe_index + " packets counter: " + cframe_packet_index);
            // Packet 0 discards any partial frame, so a frame with a lost packet is dropped when
            // the next frame begins.
            if (cframe_packet_index == 0) {
                initFrames();
                putPacket(char_value);
            } else {
                putPacket(char_value);

                if (cframe_packet_index == CHUNK_PER_FRAMES - 1) {
                    byte[] data = getCframe();
                    // getCframe returns null when any of the 11 packets is missing, so that frame
                    // is skipped.
                    if(data != null) {
                        lastFrameData = new byte[data.length];
                        try {
                            lastFrameData = ble_encrytion_utils.deCrypt(data);
                            // If the decrypted data is shorter than 190 bytes, copyOfRange pads
                            // the slice with zeros. If decryption throws, the frame is neither
                            // buffered nor processed.
                            rawDataStream.write(Arrays.copyOfRange(lastFrameData, 0, BYTES_PER_LIBSAL_FRAME));
                        } catch (Exception e) {
                            Log.d(TAG, "Error decrypt data. SKIP FRAME !!", e);
                            return;
                        }
                        signalProcessingThread.processCompressedChunk(lastFrameData);
                    }
                }
            }
        }
    };


    /**
     * Maps a packet index to its 19-byte payload with the counter byte removed.
     */
    private final Map<Integer, byte[]> m_frames = new HashMap<>();

    /**
     * Pre-fills 11 null slots so that getCframe sees packets that haven't arrived as null.
     */
    private final void initFrames() {
        m_frames.clear();
        for (int i = 0; i < CHUNK_PER_FRAMES; i++) {
            m_frames.put(i, null);
        }
    }

    /**
     * The index comes from the low nibble. An index above 10 is stored but never read by
     * getCframe.
     */
    private final void putPacket(byte[] data) {
        int packetIndex = data[0] & 0x0F;
        m_frames.put(packetIndex, Arrays.copyOfRange(data, 1, data.length));
    }

    /**
     * Concatenates packets 0 to 10 in order; a null packet means null is returned and the packets
     * are kept. Example: 11 × 19 = 209 bytes, of which the first 192 are returned. Clearing on
     * success makes a repeated last packet without a new packet 0 return null.
     */
    private final byte[] getCframe() {
        byte[] frame = null;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < CHUNK_PER_FRAMES; i++) {
                byte[] packet = m_frames.get(i);
                if (packet == null) {
                    return frame;
                }
                out.write(packet);
            }
            out.close();
        } catch (Exception ex) {
            Log.w(TAG, "Error copying packet to frame data.", ex);
            return frame;
        }
        frame = Arrays.copyOfRange(out.toByteArray(), 0, BYTES_PER_CFRAME);
        m_frames.clear();

        return frame;
    }

    /**
     * Byte 2 is read as an unsigned frame id, and ids outside 0x40 to 0x42 are ignored. A repeated
     * id overwrites the earlier frame. Values shorter than 20 bytes are zero-padded by
     * copyOfRange.
     */
    private boolean is_complete_receive_stm_key(BluetoothGattCharacteristic characteristic) {
        boolean is_complete = false;
        int read_key_frame  = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);

        switch (read_key_frame) {
            case RECEIVED_KEYFRAME_1:
                receive_ssm_key_frames.put(RECEIVED_KEYFRAME_1, Arrays.copyOfRange(characteristic.getValue(), KEY_DATA_OFFSET, KEY_FRAME_LENGTH + KEY_DATA_OFFSET));
                break;

            case RECEIVED_KEYFRAME_2:
                receive_ssm_key_frames.put(RECEIVED_KEYFRAME_2, Arrays.copyOfRange(characteristic.getValue(), KEY_DATA_OFFSET, KEY_FRAME_LENGTH + KEY_DATA_OFFSET));
                break;

            case RECEIVED_KEYFRAME_3:
                receive_ssm_key_frames.put(RECEIVED_KEYFRAME_3, Arrays.copyOfRange(characteristic.getValue(), KEY_DATA_OFFSET, KEY_FRAME_LENGTH + KEY_DATA_OFFSET));
                break;
        }

        // Completeness is checked after every read. If generateSharedSecret throws, false is
        // returned and the exchange task keeps reading and retrying with whatever frames arrive
        // next.
        if (receive_ssm_key_frames.containsKey(RECEIVED_KEYFRAME_1) && receive_ssm_key_frames.containsKey(RECEIVED_KEYFRAME_2) && receive_ssm_key_frames.containsKey(RECEIVED_KEYFRAME_3)) {
            // The frames are placed in the order 0x40, 0x41, 0x42: 3 × 16 = 48 bytes.
            ByteBuffer keyBuffer = ByteBuffer.allocate(48);
            keyBuffer.put(receive_ssm_key_frames.get(RECEIVED_KEYFRAME_1));
            keyBuffer.put(receive_ssm_key_frames.get(RECEIVED_KEYFRAME_2));
            keyBuffer.put(receive_ssm_key_frames.get(RECEIVED_KEYFRAME_3));
            stm_public_key = keyBuffer.array();

            try {
                ble_encrytion_utils.generateSharedSecret(stm_public_key);
                is_complete = true;
            } catch (Exception e) {
                Log.e(TAG, "Error generate Shared Secret with STM", e);
            }
        }

        return is_complete;
    }


    /** upload data to cloud */
    public void uploadToCloud(RawScanResultsContentValuesHolder scanResult) {
        /* Post UsageCollection */
        UsageCollection usageCollection = new UsageCollection();
        // Builds the usage record, posts it with no result listener, then builds the scan record,
        // caches it to a file and posts it.
        usageCollection.phone_model = "Android" + "-" + Build.MANUFACTURER + "-"  + Build.MODEL;
        usageCollection.os_version = Build.VERSION.RELEASE;
        usageCollection.ssm_system_uuid = AccountUtils.convertToLorsaliaUuid(m_curr_device.getAddress());
        // Measured from the connection moment. Example: 95,500 ms gives 95.5 seconds.
        usageCollection.scan_elapsed_time = (System.currentTimeMillis() - startTime) / 1000.0;
        // The error count is always reported as 0.
        usageCollection.num_scan_errors = 0;
        usageCollection.ssa_version_id = AccountUtils.getSSAVersionId(m_context);
        usageCollection.ssm_schs_identifier = scout_device.schs_identifier;
        usageCollection.profile_id = AccountUtils.getCurrentProfile(m_context).getProfile_id();

        // Looks up the stored device row by its BLE address. If no row matches, ble_version and
        // stm_version keep their defaults, and the scan record copies them as well.
        String selection = "device_uuid = '" + m_curr_device.getAddress() + "'";
        Cursor cursor = m_context.getContentResolver().query(LorsaliaProvider.DEVICES_CONTENT_URI,
                DevicesTable.ALL_COLUMNS, selection, null, null);
        if(cursor.moveToFirst()) {
            Log.w(TAG, "Using device: " + m_curr_device.getAddress());
            final Devices devices = new Devices(cursor);
            usageCollection.ble_version = devices.getBle_version();
            usageCollection.stm_version = devices.getStm_version();
        } else {
            Log.w(TAG, "Failed to find device: " + m_curr_device.getAddress());
        }
        cursor.close();
        usageCollection.ssa_version_string = SSAApplication.getAppVersionName();

        Gson gson = new Gson();
        final String postString = gson.toJson(usageCollection);
        Log.d(TAG, "Usage collection: " + postString);
        // A null listener means the outcome of this post is not observed.
        RestUtils.post(ApiConstant.USAGE_COLLECTION_URL, postString, null);

        /* Post ScanCollection */
        final ScanCollection scanCollection = new ScanCollection();
        scanCollection.profile_id = usageCollection.profile_id;
        scanCollection.os_version = Build.VERSION.RELEASE;
        scanCollection.ble_version = usageCollection.ble_version;
        scanCollection.stm_version = usageCollection.stm_version;
        // Holds every decrypted 190-byte slice buffered during the session.
        scanCollection.scan_raw_data = FormatUtils.bytesToHex(rawDataStream.toByteArray());
        scanCollection.phone_model = "Android" + "-" + Build.MANUFACTURER + "-"  + Build.MODEL;

        final RawScanResultsContentValuesHolder scanValue = scanResult;
        scanCollection.bp_dias = scanValue.getBp_dias();
        scanCollection.bp_dias_limit = scanValue.getBp_dias_limit();
        scanCollection.bp_syst = scanValue.getBp_syst();
        scanCollection.bp_syst_limit = scanValue.getBp_syst_limit();
        scanCollection.ecg_hr = scanValue.getHeart_rate();
        scanCollection.ecg_hr_limit = scanValue.getHeart_rate_limit();
        scanCollection.ppg_pr = scanValue.getPulse_rate();
        scanCollection.ppg_pr_limit = scanValue.getPulse_rate_limit();
        scanCollection.ppg_spo2 = scanValue.getSpo2();
        scanCollection.ppg_spo2_limit = scanValue.getSpo2_limit();
        scanCollection.ssm_system_uuid = usageCollection.ssm_system_uuid;
        scanCollection.temp_body = scanValue.getTemp_core();
        scanCollection.temp_body_limit = scanValue.getTemp_core_limit();
        scanCollection.creationTime = System.currentTimeMillis() / 1000;
        scanCollection.ssa_version_id = usageCollection.ssa_version_id;
        scanCollection.ssa_version_string = usageCollection.ssa_version_string;
        scanCollection.ssm_schs_identifier = scout_device.schs_identifier;

        // The subject fields come from the profile chosen by getChosenProfileId, queried by _id.
        // If no row matches, they keep their defaults.
        int profile_id = AccountUtils.getChosenProfileId(m_context);
        cursor = m_context.getContentResolver().query(LorsaliaProvider.PROFILES_CONTENT_URI,
                ProfilesTable.ALL_COLUMNS, "_id=?", new String[]{Integer.toString(profile_id)}, null);
        if(cursor.moveToFirst()) {
            Profiles p = new Profiles(cursor);
            // Divided by 1000 because the profile birthday is in milliseconds, as in the
            // constructor's age calculation.
            scanCollection.birthdate = p.getBirthday() / 1000.0;
            scanCollection.weight = p.getWeight();
            scanCollection.height = p.getHeight();
            scanCollection.sex = (p.getGender() == Profiles.SubjectGender.SubjectGenderFemale)
                    ? Profiles.SubjectGender.SubjectGenderFemale.getValue() : Profiles.SubjectGender.SubjectGenderMale.getValue();
        }
        cursor.close();

        final String scanPostData = gson.toJson(scanCollection);
        Log.d(TAG, "Scan collection: " + scanPostData);
        // Each scan gets its own millisecond-stamped file, and the file stays there until a
        // successful post deletes it.
        final File dir = new File(m_context.getCacheDir(), "lorsalia/scout/");
        final File file = new File(dir, System.currentTimeMillis() + "-scan.json");
        try {
            final OutputStream out = new BufferedOutputStream (new FileOutputStream (file));
            out.write(scanPostData.getBytes());
            out.flush();
            out.close();
            Log.d(TAG, "Scan Saved To " + file + " LENGTH: " + file.length());
        } catch (Exception ex) {
            Log.w(TAG, "Failed to save scan data", ex);
        }

        // The post goes out even if saving failed. Passing true lets a successful post trigger a
        // retry of other cached scans.
        postScanCollection(file, scanPostData, true);
    }

    /**
     * On success the cached file is deleted, and the backlog is sent only if that deletion
     * succeeded and backLogCheck is set. On failure nothing happens, so the file stays for a later
     * backlog run.
     */
    private static void postScanCollection(final File file, String data, final boolean backLogCheck) {
        RestUtils.post(ApiConstant.SCAN_COLLECTION_URL, data, new RestUtils.RestResultListener() {
            @Override
            public void onRestResultSuccess(String data) {
                if (!file.delete()) {
                    Log.d(TAG, "Failed to Remove " + file);
                } else {
                    Log.d(TAG, "Scan Removed " + file);
                    if (backLogCheck) sendBacklog();
                }
            }

            @Override
            public void onRestResultFailed() {

            }
        });
    }

    /**
     * Runs in an AsyncTask background thread. The "\A" delimiter makes Scanner return the whole
     * file as one token. Each file is posted with backLogCheck false so backlog posts don't start
     * another backlog run. Files that can't be read are deleted.
     */
    public static void sendBacklog() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                final File dir = new File(SSAApplication.getInstance().getCacheDir(), "lorsalia/scout/");
                for (final File file : dir.listFiles()) {
                    Log.d(TAG, "Found backlog file: " + file);
                    try {
                        final InputStream is = new BufferedInputStream(new FileInputStream(file));
                        final String data = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
                        Log.d(TAG, "Backlog Data: " + data);
                        is.close();

                        postScanCollection(file, data, false);
                    } catch (Exception ex) {
                        Log.w(TAG, "Failed to read " + file, ex);
                        file.delete();
                    }
                }
                return null;
            }
        }.execute();
    }
}
