/*
 * Runs a Bluetooth LE firmware update for a Scout device. It connects, reads device info, battery
 * level and the BLE and SSM versions, saves them, and reports the result through
 * SsmCallbackHandler messages. GATT callbacks form a chain in which each finished read starts the
 * next one, while the connect call, file splitting, the lock write and block sending run in order
 * on a private HandlerThread. After FW_UPDATE_QUERY, startFwUpdateStream splits the bundled asset
 * into 20-byte chunks and writes a lock payload that is read back and compared. On a match, blocks
 * are sent one at a time, and each block is confirmed by reading a missing-blocks bitmap.
 * IS_SENDING_BLOCK, the block counters and mRetryCount are shared by callbacks and handler tasks,
 * and cleanup stops the thread and closes the connection, so one instance serves a single run.
 */
package com.lorsalia.schs.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.lorsalia.schs.SSAApplication;
import com.lorsalia.schs.bluetooth.SsmCallbackUtils.SSM_MESSAGE;
import com.lorsalia.schs.contentprovider.model.Devices;
import com.lorsalia.schs.utils.AccountUtils;
import com.lorsalia.schs.utils.FormatUtils;
import com.lorsalia.schs.utils.Version;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * This is the firmware update controller for the updated SSM/STM firmware.
 * The bundled firmware file is split into chunks beforehand and then
 * streamed to the device block by block.
 */
public class FirmwareUpdateController_v2 {
    private final static String TAG = FirmwareUpdateController_v2.class.getSimpleName();

    private final static boolean IS_FW_ENCRYPTED = true;
    /**
     * Asset opened in startFwUpdateStream; its byte count also goes into the lock payload.
     */
    private final static String FW_FILE_NAME = "ssm-v1_1_6e.bli";
    /**
     * Its three parts go into the lock payload as single bytes, keeping only the low 8 bits of
     * each. It is compared with the device's SSM version in isFwUpdateRequired, and its string
     * form is sent with FW_UPDATE_SUCCEEDED.
     */
    public static Version FW_VERSION = Version.getVersion("1.1.6");

    /**
     * Every value written to the device, chunks and lock data alike, is exactly this many bytes.
     */
    private final static int BLE_CHAR_SIZE = 20;
    /**
     * Each chunk carries this many file bytes after a 2-byte counter, so 2 + 18 fills one 20-byte
     * value.
     */
    private final static int FW_CHUNK_SIZE = 18;

    /* Attributes */
    private final int FW_STATUS_WAIT_PERIOD = 5000;
    /**
     * Pause between chunk writes, tuned in onMissingBlockReceived; the wait before each
     * missing-blocks read is ten times this value.
     */
    private long writeDelayMillis = 30;

    private Context m_context;

    private HandlerThread firmware_update_thread;

    private Handler firmware_update_handler;

    private BluetoothDevice m_curr_device;
    private BluetoothGatt mBluetoothGatt;

    private Devices m_current_stm;
    private SsmCallbackHandler m_activity_callback;

    /* Firmware data fields */
    ArrayList<byte[]> fw_chunks; // Firmware file content (in byte array format)
    /**
     * Taken from available() on the asset stream before any read, then packed into the lock
     * payload.
     */
    int fileLength;
    /**
     * One chunk per block for up to 160 chunks, otherwise ceil(chunks/160), which keeps the number
     * of filled blocks at 160 or fewer.
     */
    int chunk_per_block;
    /**
     * Shared counter. The device-info read uses it to allow a single retry, so such a retry leaves
     * 1 in it when streaming begins. fw_update_task uses it to cap the rounds for one block, and
     * it is reset to 0 only when a block is confirmed.
     */
    int mRetryCount;
    /**
     * Zero-based block index; block b covers chunk indices b*chunk_per_block through
     * b*chunk_per_block+chunk_per_block-1.
     */
    int current_sending_block;
    /**
     * Block index at which a non-null bitmap read ends the update: the chunk count when it is 160
     * or less, else 160.
     */
    int last_fw_block;
    /**
     * Start of the whole stream, of the current block's write-plus-read cycle, and of the current
     * bitmap read; startTime2 also drives the write-delay tuning.
     */
    long startTime0, startTime1, startTime2;

    /* BLE Firmware previous status */
    private byte[] fw_lock_data;
    /**
     * Read from the device-info value: above 0 lets the version reads go on, and above 2 lets the
     * update be offered.
     */
    private int battery_level;

    // Flag for indicating the start of stream sending
    private boolean IS_SENDING_BLOCK;

    private ScoutDevice scoutDevice;



    /**
     * Checks whether the bit at the given index is set, counting from the
     * least significant bit of the first byte.
     * @param arr
     * @param bit_index
     * @return
     */
    public boolean isBitSet(byte[] arr, int bit_index){

        // Worked: bit_index 10 gives index 1 and bitPosition 2, so bit 2 of arr[1] is tested; the
        // array needs at least bit_index/8 + 1 bytes or ArrayIndexOutOfBoundsException is thrown.
        int index = bit_index / 8;  // get the array index
        int bitPosition = bit_index % 8;// get the bit position

        //in the arr[index], get the bit value at the bitPostion
        //store this into bit.
        int bit = (arr[index]>>bitPosition) & 1;
        // The shift sign-extends the byte, but with a shift of at most 7 and the mask of 1 only
        // the wanted bit is left.
        if(bit==1){
            return true;
        } else return false;
    }

    /**
     * Writes the lock payload without response and does not check the result; the flow continues
     * in onCharacteristicWrite, which reads the value back for comparison.
     */
    final Runnable fw_lock_task = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "WRITE LOCK TASK RUNNING");
            ssaWriteCharacteristic( SBP2_Constant.FWUPDATE_SERVICE_UUID,
                    SBP2_Constant.FWUPDATE_FILE_INFO_CHAR_UUID,
                    fw_lock_data,
                    false);
        }
    };

    final Runnable fw_update_task = new Runnable() {

        @Override
        public void run() {
            // A run that reaches this check after cleanup has cleared the flag sends nothing.
            if(IS_SENDING_BLOCK){
                startTime1 = System.currentTimeMillis();
                boolean writeSucess = true;
                // Sends the current block's chunks in order, stopping at the end of the list.
                // Worked: with 200 chunks, chunk_per_block is 2, so block 5 sends chunks 10 and
                // 11. With 100 chunks, block 100 (last_fw_block) sends none.
                for (int i=0; i < chunk_per_block && (current_sending_block * chunk_per_block + i < fw_chunks.size()); i++){
                    byte[] chunk_buffer = fw_chunks.get(current_sending_block * chunk_per_block + i);

                    writeSucess = ssaWriteCharacteristic(
                            SBP2_Constant.FWUPDATE_SERVICE_UUID,
                            SBP2_Constant.FWUPDATE_CHUNK_PAYLOAD_CHAR_UUID,
                            chunk_buffer,
                            false
                    );

                    // A failed write cuts the block short, but the bitmap read below still happens
                    // and decides whether the block is resent.
                    if (!writeSucess)
                        break;

                    try {
                        Thread.sleep(writeDelayMillis);
                    } catch (InterruptedException e) {
                    }
                }

                //read response
                if (mRetryCount++ < 5) {
                    // Reached only while mRetryCount was below 5 before the increment, so from 0 a
                    // block gets five send-and-read rounds and the sixth run fails. The pause here
                    // is ten write delays, 300 ms at the starting 30 ms.
                    try {
                        Thread.sleep(writeDelayMillis*10);
                    } catch (InterruptedException e) {}
                    // One-second watchdog: onMissingBlockReceived removes all pending handler work
                    // when the read answers, so this rerun happens only when no answer comes, and
                    // it resends the same block.
                    firmware_update_handler.postDelayed(fw_update_task, 1000L);
                    Log.v(TAG, "PENDING TASK BLOCK # " + current_sending_block);
                    if(mRetryCount > 1){
                        Log.d(TAG, "------------------------------------RETRY COUNT: " + mRetryCount);
                    }

                    Log.v(TAG, "Calling Read Characteristic for Missing Blocks");
                    startTime2 = System.currentTimeMillis();
                    // The result comes back through onCharacteristicRead, which routes it to
                    // onMissingBlockReceived.
                    mBluetoothGatt.readCharacteristic(
                            mBluetoothGatt
                            .getService(SBP2_Constant.FWUPDATE_SERVICE_UUID)
                            .getCharacteristic(SBP2_Constant.FWUPDATE_MISSING_BLOCKS_CHAR_UUID));
                }else{
                    // Once one block's rounds are used up, cleanup stops the thread and connection
                    // before FW_UPDATE_FAILED is sent.
                    Log.d(TAG, "------------------------------------RETRY FAILED FOR BLOCK: " + current_sending_block);
                    // Stop update
                    cleanup();
                    m_activity_callback.sendMessage(
                            Message.obtain(null, SSM_MESSAGE.FW_UPDATE_FAILED));
                }
            }
        }
    };

    // Callback methods for GATT events: connection change, services discovered,
    // characteristic reads and writes.
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    if (gatt == null) {
                        Log.w(TAG, "mBluetoothGatt ==null");
                        return;
                    }
                    Log.d(TAG, "Connection State Change: "
                            + "Gatt Status: "+GattHelper.gattStatus(status)
                            + ": Connection state="+GattHelper.connectionState(newState));
                    if (status == BluetoothGatt.GATT_SUCCESS &&
                            newState == BluetoothProfile.STATE_CONNECTED) {
                        // The given gatt replaces the client stored by startFirmwareProcess;
                        // service discovery then starts the read chain in onServicesDiscovered.
                        Log.i(TAG, "Connected to " + m_curr_device.getName() + " Successfully!!");
                        m_activity_callback.sendMessage(
                                Message.obtain(null, SSM_MESSAGE.DEVICES_CONNECTED, m_curr_device));
                        // Use this to discover services.
                        mBluetoothGatt = gatt;
                        mBluetoothGatt.discoverServices();
                    } else if (status != BluetoothGatt.GATT_SUCCESS ||
                            newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // handle anything not SUCCESS as failure
                        Log.w(TAG, "Disconnected to Scout device!!");
                        // The message depends on whether blocks were being streamed. A success
                        // status with a state such as connecting matches neither branch and is
                        // ignored.
                        if(!IS_SENDING_BLOCK){
                            // Not sending firmware blocks: report a plain disconnect
                            m_activity_callback.sendMessage(
                                    Message.obtain(null, SSM_MESSAGE.DEVICES_DISCONNECTED, m_curr_device));
                        }else{
                            // If it is in the process of sending chunks of firmware when a disconnect happens,
                            // Send the Failure of Firmware update
                            m_activity_callback.sendMessage(
                                    Message.obtain(null, SSM_MESSAGE.FW_UPDATE_FAILED));
                        }

                        cleanup();
                    }
                }

                @Override
                // New services discovered
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // The status is not checked; the chain always begins with the Scout
                    // device-info read.
                    Log.d(TAG, "On Service Discovered");
                    // Read Scout Device Info
                    mBluetoothGatt.readCharacteristic(mBluetoothGatt.getService(SBP2_Constant.SCAN_PROCEDURE_SERVICE_UUID)
                            .getCharacteristic(SBP2_Constant.SCAN_DEVINFO_CHAR_UUID));
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
                    // Chunk writes during streaming also land here and are ignored; before
                    // streaming, only the file-info write leads to a read-back.
                    if(!IS_SENDING_BLOCK){
                        if(SBP2_Constant.FWUPDATE_FILE_INFO_CHAR_UUID.equals(characteristic.getUuid())){
                            Log.d(TAG, "READ FW FILE INFO");
                            // Read back the FW Update File Info Characteristic
                            mBluetoothGatt.readCharacteristic(
                                    mBluetoothGatt
                                    .getService(SBP2_Constant.FWUPDATE_SERVICE_UUID)
                                    .getCharacteristic(SBP2_Constant.FWUPDATE_FILE_INFO_CHAR_UUID));
                        }
                    }
                }

                @Override // result of a characteristic read operation
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic, int status) {
                    Log.d(TAG, "On Characteristic read: " + SBP2_Constant.lookup(characteristic));

                    // Reads are dispatched by UUID; most branches either issue the next read in
                    // the chain or end the run with a message and cleanup.
                    if (SBP2_Constant.FWUPDATE_MISSING_BLOCKS_CHAR_UUID.equals(characteristic.getUuid())) {
                        onMissingBlockReceived(characteristic);
                    } else if(SBP2_Constant.FWUPDATE_FILE_INFO_CHAR_UUID.equals(characteristic.getUuid())){
                        if(!IS_SENDING_BLOCK){
                            // Done reading the FW File Info Lock data that STM responded
                            boolean locksEqual = Arrays.equals(characteristic.getValue(), FirmwareUpdateController_v2.this.fw_lock_data);
                            Log.d(TAG, "Locks Equal: "+locksEqual);
                            // Drops any queued handler work, such as a pending lock write, before
                            // streaming starts or the run ends.
                            firmware_update_handler.removeCallbacksAndMessages(null);
                            if (locksEqual) {
                                // Go ahead with firmware update
                                Log.d(TAG, "Start Firmware Update");
                                // set flag to start sending firmware blocks in chunks
                                IS_SENDING_BLOCK = true;
                                // The flag must be set before posting, because fw_update_task does
                                // nothing while it is false.
                                startTime0 = System.currentTimeMillis();
                                firmware_update_handler.post(fw_update_task);
                            } else {
                                // Lock mismatch: report the failure
                                m_activity_callback.sendMessage(
                                        Message.obtain(null, SSM_MESSAGE.FW_UPDATE_LOCK_ERROR));
                                // Stop update
                                cleanup();
                            }
                        }
                    } else if(SBP2_Constant.SCAN_DEVINFO_CHAR_UUID.equals(characteristic.getUuid())){
                        byte[] data = characteristic.getValue();
                        if (data == null){
                            // Retry the read once after a short delay
                            if (++mRetryCount <= 1){
                                // From 0, the first null value raises mRetryCount to 1 and
                                // schedules one more read 500 ms later on the handler thread. A
                                // second null raises it to 2 and sends FW_UPDATE_HW_ERROR naming
                                // the characteristic.
                                firmware_update_handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBluetoothGatt.readCharacteristic(characteristic);
                                    };
                                }, 500L);
                            }else {
                                m_activity_callback.sendMessage(
                                        Message.obtain(
                                                null,
                                                SSM_MESSAGE.FW_UPDATE_HW_ERROR,
                                                "SCAN_DEVINFO_CHAR_UUID"));
                                // Stop update
                                cleanup();
                            }
                        }else {
                            // Parse device info from Scout
                            scoutDevice.handleDeviceInfoValue(characteristic.getValue());
                            // Check if there is any errors
                            battery_level = scoutDevice.getBat_level();
                            Log.v(TAG, "Battery Level: "+battery_level);

                            // A hardware error ends the run before the battery level is looked at.
                            if(scoutDevice.isHwError()){
                                // Unrecoverable error
                                m_activity_callback.sendMessage(
                                        Message.obtain(null,
                                                SSM_MESSAGE.FW_UPDATE_HW_ERROR,
                                                scoutDevice.getHardwareErrorString()));
                                // Stop update
                                cleanup();
                            }else{
                                // Battery level must be above 0 to continue
                                if(battery_level > 0){
                                    // Read the BLE Firmware Version Number
                                    mBluetoothGatt.readCharacteristic(
                                            mBluetoothGatt
                                            .getService(SBP2_Constant.DEVICE_INFO_SERVICE_UUID)
                                            .getCharacteristic(SBP2_Constant.FWUPDATE_STM_BLE_VERSION_CHAR_UUID));
                                }else{
                                    // arg1 carries the battery level, which is 0 or below on this
                                    // path.
                                    m_activity_callback.sendMessage(
                                            Message.obtain(null,
                                                    SSM_MESSAGE.FW_UPDATE_LOW_BATTERY,
                                                    battery_level, 0));
                                    cleanup();
                                }
                            }
                        }
                    } else if(SBP2_Constant.FWUPDATE_STM_BLE_VERSION_CHAR_UUID.equals(characteristic.getUuid())){
                        // Read the SSM version next, then parse the BLE version number
                        mBluetoothGatt.readCharacteristic(
                                mBluetoothGatt
                                .getService(SBP2_Constant.DEVICE_INFO_SERVICE_UUID)
                                .getCharacteristic(SBP2_Constant.FIRMWARE_REV_UUID));
                        // Held on m_current_stm and saved together with the SSM version in the
                        // FIRMWARE_REV branch.
                        String ble_version = getVersion(characteristic.getStringValue(0));
                        Log.d(TAG, "BLE version: " + ble_version);
                        m_current_stm.setBle_version(ble_version);
                    } else if (SBP2_Constant.FIRMWARE_REV_UUID.equals(characteristic.getUuid())) {
                        // getStringValue(0) decodes the whole value, and getVersion then cuts it
                        // at the first NUL character.
                        String current_ssm_version = getVersion(characteristic.getStringValue(0));
                        m_current_stm.setStm_version(current_ssm_version);
                        Log.d(TAG, "SSM version: " + current_ssm_version);
                        // The record is handed to AccountUtils.updateDevice before the update
                        // decision, including one newly built in the constructor, so the versions
                        // are stored whatever follows.
                        AccountUtils.updateDevice(m_context, m_current_stm);

                        // Check if firmware needed an update
                        if (isFwUpdateRequired(current_ssm_version)){
                            // Worked: a level of 2 passes the earlier check for above 0 but gets
                            // FW_UPDATE_LOW_BATTERY here with arg1 2, while a level of 3 leads to
                            // FW_UPDATE_QUERY.
                            Log.d(TAG, "Firmware Update Required");
                            // Battery level for firmware update must be above 2
                            if(battery_level <= 2){
                                // The update needs a battery level above 2, stricter than the
                                // level above 0 needed to keep reading.
                                m_activity_callback.sendMessage(
                                        Message.obtain(null,
                                                SSM_MESSAGE.FW_UPDATE_LOW_BATTERY, battery_level, 0));
                                cleanup();
                            }else {
                                // The connection stays open and nothing more is scheduled until
                                // startFwUpdateStream is called.
                                m_activity_callback.sendMessage(
                                        Message.obtain(
                                                null,
                                                SSM_MESSAGE.FW_UPDATE_QUERY,
                                                current_ssm_version));
                            }
                        }else {
                            // Send the Firmware Version to display to the user
                            // Indicate no firmware update is required
                            m_activity_callback.sendMessage(
                                    Message.obtain(null,
                                            SSM_MESSAGE.FW_UPDATE_SKIP,
                                            current_ssm_version));
                            cleanup();
                        }

                    }
                }
            };

    /**
     * Builds the handler thread and its Handler before startFirmwareProcess posts to it. The
     * stored record is looked up by Bluetooth address; when none exists, a new Devices entry is
     * filled from the name and address. Construction starts the connection at once.
     */
    public FirmwareUpdateController_v2(Context context, ScoutDevice scout){
        m_context = context;
        scoutDevice = scout;
        m_curr_device = scout.getDevice();
        m_activity_callback = SsmCallbackHandler.getInstance();
        fw_chunks = new ArrayList<byte[]>();
        // The thread must be started before getLooper; every handler task, including the connect
        // call and file splitting, runs on it in posting order.
        firmware_update_thread = new HandlerThread("FirmwareUpdateControllerThread");
        firmware_update_thread.start();
        firmware_update_handler = new Handler(firmware_update_thread.getLooper());
        m_current_stm = AccountUtils.getDeviceByUuid(m_context, m_curr_device.getAddress());
        if(m_current_stm == null){
            Log.w(TAG, "Device: " + m_curr_device.getAddress() + " is not yet registered");
            // Create the device entity to be saved
            m_current_stm = new Devices();
            m_current_stm.setDevice_name(m_curr_device.getName());
            m_current_stm.setDevice_uuid(m_curr_device.getAddress());
        }
        startFirmwareProcess();
    }


    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    /**
     * Little-endian layout: 4-byte chunk count, the device ID bytes, major, minor and micro bytes,
     * a file type of 0, 4-byte file length, then zeros up to 20 bytes. The 12 fixed bytes leave
     * room for an ID of at most 8 bytes; a longer one makes ByteBuffer throw
     * BufferOverflowException. Worked: an 8-byte ID fills the buffer exactly with no padding.
     * fw_chunks and fileLength must already be filled.
     */
    private final byte[] getLockDataPayLoad(){
        ByteBuffer b = ByteBuffer.allocate(BLE_CHAR_SIZE);
        b.order(ByteOrder.LITTLE_ENDIAN);

        // Append chunks length
        b.putInt(fw_chunks.size());

        // Append Device ID
        b.put(SSAApplication.getDeviceId_2());

        // Append firmware major, minor, and micro version
        b.put((byte)FW_VERSION.getMajor());
        b.put((byte)FW_VERSION.getMinor());
        b.put((byte)FW_VERSION.getMicro());

        // Firmware file type
        b.put((byte)0x00);

        // Firmware file size
        b.putInt(fileLength);

        // padding 0s at the end...
        while(b.position() < BLE_CHAR_SIZE) {
            b.put((byte) 0);
        }

        Log.d(TAG, "Firmware lock data: "+FormatUtils.bytesToHex(b.array()));
        return b.array();
    }

    /**
     * Returns the result of writeCharacteristic, which only says whether the write was started.
     * Any exception, such as from a null service after the link is gone, is caught and yields
     * false. With writeResponse true, the characteristic keeps the write type it already had.
     */
    private final boolean ssaWriteCharacteristic(UUID serviceID, UUID charactisticID, byte[] dataToWrite, boolean writeResponse){
        boolean writeCharacteristic = false;
        try{
            BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(serviceID).getCharacteristic(charactisticID);

            if(writeResponse == true){

            } else {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            }

            characteristic.setValue(dataToWrite);
            writeCharacteristic = mBluetoothGatt.writeCharacteristic(characteristic);
        } catch (Exception e){
            // Bluetooth BLE connection must be lost somewhere...
            Log.w("TAG", "Bluetooth BLE connection might be lost");
        }

        return writeCharacteristic;

    }

    /**
     * Clears the flag first so a fw_update_task run that has not yet checked it sends nothing. It
     * then drops pending work, lets the thread finish its current message and quit, and
     * disconnects and closes the client. Later posts to firmware_update_handler do not run, so the
     * instance cannot start another update.
     */
    private final void cleanup(){
        Log.d(TAG, "Clean up");
        IS_SENDING_BLOCK = false;
        firmware_update_handler.removeCallbacksAndMessages(null);
        firmware_update_thread.quitSafely();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }
    }

    /**
     * Called for each bitmap read: logs timings, tunes the write delay, cancels the watchdog
     * rerun, then finishes, advances or resends.
     */
    private final void onMissingBlockReceived(BluetoothGattCharacteristic characteristic){
        byte[] missing_block_val = characteristic.getValue();
        Log.v(TAG, "MISSING BLOCK RAW VALUE: "+ (missing_block_val == null? "NULL" : FormatUtils.bytesToHex(missing_block_val)));

        // Measured against 160 before the index moves: confirming block 40 gives 40 * 100 / 160 =
        // 25.
        int percentComplete = current_sending_block * 100 / 160;
        long runningSeconds = (System.currentTimeMillis() - startTime0)/1000;
        long writeReadMillis = System.currentTimeMillis() - startTime1;
        long readMillis = System.currentTimeMillis() - startTime2;

        Log.v(TAG,"BLOCK " + current_sending_block + "/" + last_fw_block);
        Log.v(TAG, "WRITE+READ TIME: " + writeReadMillis + "ms");
        Log.v(TAG, "READ TIME: " + readMillis + "ms");
        Log.v(TAG, "PERCENT COMPLETE: "+ percentComplete +"%");
        Log.v(TAG, "RUNNING TIME: " + String.format("%d:%02d", runningSeconds/60, runningSeconds%60));

        // Adapt the packet write delay to the read response time
        if (readMillis < 100){
            if (writeDelayMillis > 16){
                writeDelayMillis -= 2;
            }
        }
        else{
            writeDelayMillis += 2;
        }
        Log.v(TAG, "PACKET WRITE DELAY: " + writeDelayMillis );

        // Removes the watchdog posted by fw_update_task, so the next send is driven by this
        // response alone.
        firmware_update_handler.removeCallbacksAndMessages(null);

        // Worked: with 100 chunks, confirming block 99 moves the index to 100. The next run writes
        // nothing and reads the bitmap, and that non-null value ends the run here.
        if (missing_block_val != null && current_sending_block == last_fw_block){
            // TODO: Check if there are any missing blocks
            // FW Completed
            Log.v(TAG, "FIRMWARE UPDATE COMPLETE!!!");
            IS_SENDING_BLOCK = false;

            // Refresh the GATT cache through the hidden refresh() method
            try{
                Method refreshMethod = mBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
                if (refreshMethod != null) {
                    boolean result = ((Boolean) refreshMethod.invoke(mBluetoothGatt, new Object[0])).booleanValue();
                    if (!result) {
                     Log.w(TAG, "Refreshing bluetooth failed.");
                    }
                }
            }catch(Exception ex){
                // A reflection failure is only logged; cleanup and the success message follow
                // either way.
                Log.e(TAG, "Refreshing bluetooth failed.", ex);
            }
            cleanup();
            // Queued 3000 ms later on m_activity_callback, after cleanup has already closed the
            // connection.
            m_activity_callback.sendMessageDelayed(
                    Message.obtain(null,
                            SSM_MESSAGE.FW_UPDATE_SUCCEEDED,
                            FW_VERSION.toString()),
                    3000); // Delay 3 seconds
        }
        else if (missing_block_val != null && !isBitSet(missing_block_val, current_sending_block)){
            // A clear bit for the current block advances to the next block and restores the retry
            // budget; a set bit or a null value falls to the resend branch.
            current_sending_block ++;
            mRetryCount = 0;

            // Report the progress
            m_activity_callback.sendMessage(
                    Message.obtain(null,
                            SSM_MESSAGE.FW_UPDATE_PROGRESS,
                            percentComplete));

            firmware_update_handler.post(fw_update_task );
            Log.v(TAG, "START NEXT TASK FOR BLOCK: " + current_sending_block);
        } else {
            // mRetryCount is not touched here, so the increment in fw_update_task still caps the
            // rounds for this block.
            firmware_update_handler.post(fw_update_task );
            Log.d(TAG, "------------------------------------RESEND BLOCK: " + current_sending_block);
        }
    }

    private final void startFirmwareProcess(){
        firmware_update_handler.post(new Runnable() {
            @Override
            public void run() {
                // autoConnect false asks for a direct connection attempt. The result arrives in
                // onConnectionStateChange. The client is kept at once, so cleanup closes it also
                // when the attempt fails.
                mBluetoothGatt = m_curr_device.connectGatt(m_context, false, gattCallback);
            }
        });
    }

    /**
     * Needs the connection and service discovery from the read chain, since the lock write looks
     * up the service on mBluetoothGatt. The lock write is scheduled FW_STATUS_WAIT_PERIOD (5000
     * ms) after the file is split, and an error while reading the file sends FW_UPDATE_FAILED.
     */
    public void startFwUpdateStream() {
        // Prepare Firmware File to stream
        firmware_update_handler.post(new Runnable(){

            @Override
            public void run() {

                InputStream fileIn = null;
                long stime = System.currentTimeMillis();
                long dtime;
                try{
                    fileIn = new BufferedInputStream(m_context.getAssets().open(FW_FILE_NAME));

                    fileLength = fileIn.available();

                    int length;
                    byte[] rawBuff = new byte[FW_CHUNK_SIZE];
                    int chunkCounter = 0;

                    // Worked: a 40-byte file reads as 18, 18 and 4 bytes, giving three chunks with
                    // counters 0, 1 and 2; the last one carries 4 file bytes followed by zeros.
                    while ((length = fileIn.read(rawBuff)) != -1) {
                        ByteBuffer bb = ByteBuffer.allocate(BLE_CHAR_SIZE);
                        bb.order(ByteOrder.LITTLE_ENDIAN);

                        // Prepare the chunk counter to check the order
                        short chunkCounterAsUINT16 = (short) chunkCounter;
                        // Written as two little-endian bytes; the short cast makes the counter
                        // wrap after 65535 chunks.
                        bb.putShort(chunkCounterAsUINT16);
                        chunkCounter ++;

                        // All 18 bytes of rawBuff are put. Because a fresh zeroed buffer replaces
                        // it after each full chunk, the bytes past a short final read are zeros.
                        bb.put(rawBuff);

                        if(length == FW_CHUNK_SIZE){
                            // add payload
                            fw_chunks.add(bb.array());
                            rawBuff = new byte[FW_CHUNK_SIZE];
                        }else{
                            // This should be the last chunk
                            int endFillSize = FW_CHUNK_SIZE - length;

                            // Pad the end with 0s if the last chunk's payload size does not fit
                            // the 18 bytes payload size
                            // padding 0s at the end...
                            while(bb.position() < BLE_CHAR_SIZE) {
                                bb.put((byte) 0);
                            }

                            // add payload
                            fw_chunks.add(bb.array());
                        }
                    }

                    // At most 160 blocks; larger files put several chunks in one block
                    chunk_per_block = (chunkCounter > 160) ?
                            (int)Math.ceil(chunkCounter/(double)160) : 1;
                    // Worked: 161 chunks give ceil(161/160) = 2 chunks per block and last_fw_block
                    // 160; 100 chunks give 1 per block and last_fw_block 100.
                    last_fw_block = (chunkCounter > 160) ?
                            160 : chunkCounter;

                    dtime =  System.currentTimeMillis() - stime;
                    Log.v(TAG, "Finished reading " + dtime+"ms");
                    Log.v(TAG, "File chunks: "+chunkCounter+", chunk per block: "+chunk_per_block);

                    // Get the lock data
                    fw_lock_data = getLockDataPayLoad();

                    // Write the lock data after 5 seconds
                    firmware_update_handler.postDelayed(fw_lock_task, FW_STATUS_WAIT_PERIOD);

                } catch(Exception e){
                    Log.e(TAG, "Error processing FW file", e);
                    // Send the Failure of Firmware update since we cannot process the update
                    m_activity_callback.sendMessage(
                            Message.obtain(null, SSM_MESSAGE.FW_UPDATE_FAILED));
                } finally{
                    try {
                        if (fileIn != null)
                            fileIn.close();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Keeps the text before the first NUL character, so "1.1.6" followed by NULs becomes "1.1.6";
     * a string without a NUL is returned unchanged.
     */
    private final String getVersion(String vers){
        int idx = vers.indexOf(0);
        return (idx != -1)? vers.substring(0, idx): vers;
    }

    /**
     * True for any nonzero result of FW_VERSION.compareTo, so this tests for inequality rather
     * than for an older device version.
     */
    private final boolean isFwUpdateRequired(String curr_firmware){
        return (FW_VERSION.compareTo(curr_firmware) != 0);
    }

}
