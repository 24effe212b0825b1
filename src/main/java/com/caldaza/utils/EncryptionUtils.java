/*
 * Encrypts and decrypts with a Blowfish cipher built per call from the constant KEY. The input is
 * padded with zero bytes to the 8-byte block size because the cipher itself adds no padding.
 * getSignedString encrypts a small JSON object and Base64-encodes it without line breaks.
 * decryptionDataBlowfish reverses the cipher and trims the result.
 */
package com.caldaza.utils;

import android.content.Context;
import android.util.Base64;

import com.caldaza.component.GameConfigManager;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish (ECB, zero-padded) between the SDK and the platform: the sign and event data it
 * sends, and the "data" of the answers.
 */
public class EncryptionUtils {
    private static final String KEY = "SIGN_KEY_PLACEHOLDER";

    /** {app_key, device, time} encrypted and Base64-encoded. */
    public static String getSignedString(Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("app_key", GameConfigManager.getInstance().getAppKey(context));
            json.put("device", DeviceUtils.getDevice());
            // Seconds, not milliseconds.
            json.put("time", System.currentTimeMillis() / 1000L);
            // Returns null if building, encrypting or encoding fails.
            return Base64.encodeToString(encryptionDataBlowfish(json.toString()), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] encryptionDataBlowfish(String data) throws Exception {
        byte[] plain = data.getBytes(StandardCharsets.UTF_8);
        // Rounds up to a multiple of 8: 13 bytes become 16, 16 stay 16, and empty input stays
        // empty.
        byte[] padded = new byte[(plain.length + 7) / 8 * 8];
        System.arraycopy(plain, 0, padded, 0, plain.length);
        return cipher(Cipher.ENCRYPT_MODE).doFinal(padded);
    }

    public static String decryptionDataBlowfish(byte[] bytes) {
        // trim also strips leading and trailing spaces and control characters of the real text.
        // Input whose length is not a multiple of 8, or any other failure, gives null.
        try {
            // the zero padding is dropped
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(bytes), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Cipher cipher(int mode) throws Exception {
        // NoPadding requires input that is a whole number of 8-byte blocks, which is why
        // encryption pads by hand.
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "Blowfish"));
        return cipher;
    }
}
