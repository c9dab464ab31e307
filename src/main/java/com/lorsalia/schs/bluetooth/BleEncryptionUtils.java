/*
 * Generates one P-192 key pair per instance, splits its public key into three frames for sending,
 * and turns the peer's 48-byte public key into an AES decryption cipher that is then used for
 * every later frame. Calls must come in order: getBleKeyExData for frames 0 to 2 (in any order and
 * as often as needed), then generateSharedSecret once the peer's key is assembled, then deCrypt
 * for each frame. The cipher field is the only state that changes; calling deCrypt before
 * generateSharedSecret finds it null and throws NullPointerException, and calling
 * generateSharedSecret again replaces it.
 */
package com.lorsalia.schs.bluetooth;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key exchange with the Scout and decryption of its scan frames. Each instance (one per scan)
 * has its own key pair on the curve P-192 (secp192r1).
 * <p>
 * A public key travels raw as 48 bytes, X then Y, each 24 bytes big-endian (the uncompressed
 * point without its 0x04 prefix), in three 20-byte key frames. Frame n (0..2) carries key bytes
 * 16n..16n+15 in its bytes 4..19; byte 2 marks the frame. The app's frames are
 * [00, 00, 0x20+n, 00, 16 key bytes]; the Scout's frames have 0x40+n in byte 2 (the other header
 * bytes are not read).
 * <p>
 * Both sides compute the ECDH shared secret, the X coordinate of their private key times the
 * other's public point, as 24 bytes big-endian (left-padded with zeros). The AES-128 key is the
 * first 16 bytes of SHA-256 over those 24 bytes. Each 192-byte encrypted frame is AES/ECB/NoPadding
 * (12 blocks) over the 192 bytes of the plain frame, whose first 190 bytes are the recording frame.
 */
public class BleEncryptionUtils {

    /**
     * Curve parameters are static and shared by all instances; each instance makes only its own
     * key pair from them.
     */
    private static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp192r1");
    /**
     * Two coordinates of 24 bytes each.
     */
    private static final int KEY_LENGTH = 48;
    private static final int KEY_FRAME_DATA = 16;
    private static final int KEY_DATA_OFFSET = 4;
    private static final int KEY_FRAME_MARKER = 0x20;

    private final ECDomainParameters domain;
    /**
     * Fixed for the life of the instance, so all three key frames and the agreement use the same
     * key.
     */
    private final AsymmetricCipherKeyPair keyPair;
    /**
     * Null until generateSharedSecret runs.
     */
    private Cipher cipher;

    private BleEncryptionUtils() {
        domain = new ECDomainParameters(CURVE);
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(domain, new SecureRandom()));
        keyPair = generator.generateKeyPair();
    }

    /**
     * A new instance with a new key pair.
     */
    public static BleEncryptionUtils getBleEncryptionInstance() {
        return new BleEncryptionUtils();
    }

    /**
     * The app's key frame 0, 1 or 2 (always the same for this instance); null for any other.
     */
    public byte[] getBleKeyExData(int frame) {
        // Any frame outside 0..2 gives null rather than throwing.
        if (frame < 0 || frame > 2) {
            return null;
        }
        // getEncoded(false) is 0x04 followed by X and Y, 24 bytes each.
        byte[] key = ((ECPublicKeyParameters) keyPair.getPublic()).getQ().getEncoded(false);
        // Java zero-fills the new array, so header bytes 0, 1 and 3 stay 00.
        byte[] data = new byte[KEY_DATA_OFFSET + KEY_FRAME_DATA];
        data[2] = (byte) (KEY_FRAME_MARKER + frame);
        // The 1 skips the 0x04 prefix; frame 1, for example, copies encoded bytes 17..32, which
        // are key bytes 16..31: the last 8 bytes of X followed by the first 8 of Y.
        System.arraycopy(key, 1 + frame * KEY_FRAME_DATA, data, KEY_DATA_OFFSET, KEY_FRAME_DATA);
        return data;
    }

    /**
     * Derives the AES key from the Scout's 48-byte public key X||Y. Throws if it is not a point on
     * the curve.
     */
    public void generateSharedSecret(byte[] peer) throws Exception {
        // Rebuilds the uncompressed encoding (prefix plus X and Y) so that decodePoint can parse
        // the raw key.
        byte[] encoded = new byte[1 + KEY_LENGTH];
        encoded[0] = 0x04;
        // A peer array shorter than 48 bytes throws IndexOutOfBoundsException here; bytes after
        // the 48th are ignored.
        System.arraycopy(peer, 0, encoded, 1, KEY_LENGTH);
        ECDHBasicAgreement agreement = new ECDHBasicAgreement();
        agreement.init(keyPair.getPrivate());
        // The agreement is a BigInteger, so a secret with leading zero bytes would come out
        // shorter; the 24-byte form left-pads it so that both sides hash the same 24 bytes.
        byte[] secret = BigIntegers.asUnsignedByteArray(24, agreement.calculateAgreement(
                new ECPublicKeyParameters(CURVE.getCurve().decodePoint(encoded), domain)));
        // SHA-256 gives 32 bytes; copyOf keeps the first 16 as the AES-128 key.
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret), 16);
        cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
    }

    /**
     * Decrypts one 192-byte frame into a new 192-byte array.
     */
    public byte[] deCrypt(byte[] data) throws Exception {
        // With NoPadding, input whose length is not a multiple of 16 makes doFinal throw
        // IllegalBlockSizeException; in ECB each 16-byte block decrypts on its own.
        return cipher.doFinal(data);
    }
}
