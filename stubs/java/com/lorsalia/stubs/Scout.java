package com.lorsalia.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.lorsalia.schs.R;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static com.lorsalia.schs.bluetooth.SBP2_Constant.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Scout device, the BLE peripheral, under Robolectric. {@code new Scout(address)}
 * advertises as a Scout from then on: every LE scan the app starts (BluetoothAdapter.startLeScan)
 * sees it, and connectGatt to it connects at once. It exposes SBP2_Constant's device information,
 * scan procedure, firmware update and settings services with the characteristics that the app
 * uses, echoes the locks and key frames written, answers with its own P-192 key frames, streams
 * the raw recording encrypted once the
 * stream notification is on (a frame every 200 ms of Robolectric's clock, the recording's own pace:
 * 30 samples a channel at 150 Hz; a test advances the clock to run the scan), stops and drops the
 * link on the STOP lock, and takes a firmware update. The public fields are its state for tests.
 * Radio (BluetoothAdapter) and Link (BluetoothGatt) are its shadows, registered in
 * robolectric.properties.
 */
public class Scout {
    private static final int FRAME = 190, FRAME_MS = 200;
    private static final ECDomainParameters CURVE = new ECDomainParameters(CustomNamedCurves.getByName("secp192r1"));

    public final BluetoothDevice device;
    /** false: not seen by scans. */
    public boolean advertising = true;
    /** Battery level (advertisement byte 24, SCAN_DEVINFO byte 0). */
    public int battery = 80;
    /** Hardware error bits (SSM_HW_ERROR), sent low byte first. */
    public int errors;
    /** 0x2A26 and 0x2A28; firmware becomes the file's version once an update has every block. */
    public String firmware = "1.1.6", ble = "1.0.3";
    /** A lock (SCAN_STATE or FILE_INFO) reads back other than written. */
    public boolean lockBroken;
    /** Firmware block never taken (-1: none). */
    public int dropBlock = -1;
    /** No stream even when subscribed. */
    public boolean silent;
    /** Connections still accepted; later attempts fail (status 133) as out of range. */
    public int reachable = Integer.MAX_VALUE;
    /** The last lock written to SCAN_STATE. */
    public byte[] lock;

    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Handler clock = new Handler(Looper.getMainLooper());
    private final AsymmetricCipherKeyPair keys;
    private final byte[] appKey = new byte[48], recording;
    private int keyFrames, ownFrame, frame, perBlock, blocks;
    private boolean echo;
    private byte[] missing;
    private String update;
    private Cipher cipher;
    private Link link;

    public Scout(String address) throws IOException {
        recording = RuntimeEnvironment.getApplication().getResources()
                .openRawResource(R.raw.scan_2014_12_09_14_41_47).readAllBytes();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setName("Scout");
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            Link l = Shadow.extract(gatt);
            if (reachable-- <= 0) {
                clock.post(() -> l.getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
                return;
            }
            l.scout = this;
            keyFrames = ownFrame = 0;
            services.forEach(l::addDiscoverableService);
            gatt.connect();
        });
        ((Radio) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).scouts.add(this);
        service(DEVICE_INFO_SERVICE_UUID, FIRMWARE_REV_UUID, SOFTWARE_REV_UUID);
        service(SCAN_PROCEDURE_SERVICE_UUID, SCAN_STATE_CHAR_UUID, SCAN_STREAM_CHAR_UUID, SCAN_DEVINFO_CHAR_UUID);
        service(FWUPDATE_SERVICE_UUID, FWUPDATE_FILE_INFO_CHAR_UUID, FWUPDATE_MISSING_BLOCKS_CHAR_UUID,
                FWUPDATE_CHUNK_PAYLOAD_CHAR_UUID);
        service(SETTINGS_SERVICE_UUID, SETTINGS_DEVICE_KEY_EXCHANGE_UUID);
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(CURVE, new SecureRandom()));
        keys = generator.generateKeyPair();
    }

    private void service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(c,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_CHAR, 0));
            service.addCharacteristic(characteristic);
        }
        services.add(service);
    }

    /**
     * Flags, then manufacturer data: bytes 21-22 the Scout id, 23 seconds since power-on (it is just
     * switched on), 24 battery, 26-27 error bits.
     */
    byte[] advertisement() {
        return new byte[] {2, 1, 6, 24, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x42, 0x42, 0,
                (byte) battery, 0, (byte) errors, (byte) (errors >> 8)};
    }

    private void read(BluetoothGattCharacteristic c) {
        UUID uuid = c.getUuid();
        if (uuid.equals(SCAN_DEVINFO_CHAR_UUID)) {
            c.setValue(new byte[] {(byte) battery, 0, (byte) errors, (byte) (errors >> 8)});
        } else if (uuid.equals(FIRMWARE_REV_UUID)) {
            c.setValue(firmware + "\0");
        } else if (uuid.equals(SOFTWARE_REV_UUID)) {
            c.setValue(ble);
        } else if (uuid.equals(FWUPDATE_MISSING_BLOCKS_CHAR_UUID)) {
            c.setValue(missing.clone());
        } else if (uuid.equals(SETTINGS_DEVICE_KEY_EXCHANGE_UUID) && !echo && keyFrames == 7) {
            // its own public key X||Y, 16 bytes a frame, after the app's three frames
            byte[] key = ((ECPublicKeyParameters) keys.getPublic()).getQ().getEncoded(false);
            byte[] value = new byte[20];
            value[2] = (byte) (0x40 + ownFrame);
            System.arraycopy(key, 1 + 16 * ownFrame, value, 4, 16);
            ownFrame = (ownFrame + 1) % 3;
            c.setValue(value);
        }
        echo = false;
    }

    /** Returns true for the STOP lock. */
    private boolean write(BluetoothGattCharacteristic c) throws Exception {
        UUID uuid = c.getUuid();
        byte[] v = c.getValue();
        if (uuid.equals(SETTINGS_DEVICE_KEY_EXCHANGE_UUID)) {
            echo = true;
            System.arraycopy(v, 4, appKey, 16 * (v[2] - 0x20), 16);
            keyFrames |= 1 << v[2] - 0x20;
            if (keyFrames == 7) {
                byte[] point = new byte[49];
                point[0] = 4;
                System.arraycopy(appKey, 0, point, 1, 48);
                ECDHBasicAgreement agreement = new ECDHBasicAgreement();
                agreement.init(keys.getPrivate());
                byte[] secret = BigIntegers.asUnsignedByteArray(24, agreement.calculateAgreement(
                        new ECPublicKeyParameters(CURVE.getCurve().decodePoint(point), CURVE)));
                cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(
                        Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret), 16), "AES"));
            }
        } else if (uuid.equals(FWUPDATE_FILE_INFO_CHAR_UUID)) {
            // chunk count (u32 LE), device id, version major, minor, micro, type, file length
            int chunks = (v[0] & 0xFF) | (v[1] & 0xFF) << 8;
            perBlock = chunks > 160 ? (chunks + 159) / 160 : 1;
            blocks = Math.min(chunks, 160);
            update = v[12] + "." + v[13] + "." + v[14];
            missing = new byte[20];
            Arrays.fill(missing, (byte) -1);
        } else if (uuid.equals(FWUPDATE_CHUNK_PAYLOAD_CHAR_UUID)) {
            int block = ((v[0] & 0xFF) | (v[1] & 0xFF) << 8) / perBlock;
            if (block != dropBlock) {
                missing[block / 8] &= ~(1 << block % 8);
            }
            int b = 0;
            while (b < blocks && (missing[b / 8] & 1 << b % 8) == 0) {
                b++;
            }
            if (b == blocks) {
                firmware = update;
            }
        } else if (uuid.equals(SCAN_STATE_CHAR_UUID)) {
            lock = v;
        }
        if (lockBroken && (uuid.equals(SCAN_STATE_CHAR_UUID) || uuid.equals(FWUPDATE_FILE_INFO_CHAR_UUID))) {
            c.setValue(new byte[20]);
        }
        return uuid.equals(SCAN_STATE_CHAR_UUID) && v[8] == 0;
    }

    private final Runnable stream = new Runnable() {
        @Override
        public void run() {
            try {
                if (link.dropped || (frame + 1) * FRAME > recording.length) {
                    return;
                }
                byte[] plain = Arrays.copyOf(Arrays.copyOfRange(recording, frame * FRAME, (frame + 1) * FRAME), 192);
                byte[] cframe = Arrays.copyOf(cipher.doFinal(plain), 209);
                BluetoothGattCharacteristic c = link.gatt.getService(SCAN_PROCEDURE_SERVICE_UUID)
                        .getCharacteristic(SCAN_STREAM_CHAR_UUID);
                for (int p = 0; p < 11 && !link.dropped; p++) {
                    byte[] packet = new byte[20];
                    packet[0] = (byte) (frame << 4 | p);
                    System.arraycopy(cframe, 19 * p, packet, 1, 19);
                    c.setValue(packet);
                    link.getGattCallback().onCharacteristicChanged(link.gatt, c, packet);
                }
                frame++;
                clock.postDelayed(this, FRAME_MS);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    };

    /** The phone's radio: its LE scans see every advertising Scout. */
    @Implements(BluetoothAdapter.class)
    public static class Radio extends ShadowBluetoothAdapter {
        final List<Scout> scouts = new ArrayList<>();

        @Implementation
        protected boolean startLeScan(UUID[] uuids, BluetoothAdapter.LeScanCallback callback) {
            // Each advertising Scout is reported once, inside this call, before it returns, always
            // with RSSI -60, and the uuids filter is not applied to it. Android reports scan
            // results later, on another thread, again for each advertisement heard. With a service
            // filter, Android reports only devices that advertise those UUIDs.
            boolean started = super.startLeScan(uuids, callback);
            for (Scout scout : scouts) {
                if (started && scout.advertising) {
                    callback.onLeScan(scout.device, -60, scout.advertisement());
                }
            }
            return started;
        }
    }

    /**
     * A connection to a Scout: its requests reach the device before Robolectric answers them; reads
     * are answered from the Scout's clock, after readCharacteristic has returned, as a phone's BLE
     * stack does. Once dropped (STOP lock, written on whatever thread) the stream sends nothing more.
     */
    @Implements(BluetoothGatt.class)
    public static class Link extends ShadowBluetoothGatt {
        @RealObject
        BluetoothGatt gatt;
        Scout scout;
        volatile boolean dropped;

        @Implementation
        protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
            // Always answers true, even with another request outstanding. Android's BluetoothGatt
            // returns false while an earlier read or write on the same connection is still
            // pending.
            scout.clock.post(() -> {
                scout.read(c);
                readIncomingCharacteristic(c);
            });
            return true;
        }

        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
            try {
                if (dropped) {
                    return false;
                }
                boolean stop = scout.write(c);
                boolean written = super.writeCharacteristic(c);
                if (stop) {
                    // the stream ends, then the device drops the link (no callback once closed)
                    dropped = true;
                    scout.clock.removeCallbacks(scout.stream);
                    // Calls the parent shadow's disconnect, because this class overrides
                    // disconnect with an empty body. On Android, disconnect on a live link ends in
                    // onConnectionStateChange with STATE_DISCONNECTED. Here the app's own call
                    // never ends the link or the stream.
                    scout.clock.post(super::disconnect);
                }
                return written;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Implementation
        protected boolean writeDescriptor(BluetoothGattDescriptor d) {
            boolean written = super.writeDescriptor(d);
            // Any descriptor write on the stream characteristic starts the stream, whatever value
            // is written. Under the GATT standard, a client configuration of zero turns
            // notifications off. Android also delivers onCharacteristicChanged only after
            // setCharacteristicNotification, which the stream never checks.
            if (d.getCharacteristic().getUuid().equals(SCAN_STREAM_CHAR_UUID) && !scout.silent) {
                scout.link = this;
                scout.frame = 0;
                scout.clock.removeCallbacks(scout.stream);
                scout.clock.postDelayed(scout.stream, FRAME_MS);
            }
            return written;
        }

        /** The app closes right after; a closed client gets no callback. */
        @Implementation
        protected void disconnect() {
        }
    }
}
