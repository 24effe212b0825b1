/*
 * Builds request signatures and decrypts server data. getSignString hashes device and SDK fields
 * with KEY into a SHA-256 hex string, and encodeBase64 feeds the header sign in NetService.
 * Response bodies go through hexToASCII, Base64 and the Blowfish decrypt keyed by KEY. getKey
 * turns a Base64 blob into a key string by Blowfish-decrypting it under the reversed package name,
 * and both the header sign and decryptionDataAES rely on it. Each decrypt method returns null
 * instead of throwing when a step fails.
 */
package com.caldaza.ads.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.caldaza.ads.AdsManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {

    private static final String TAG = "EncryptionUtils";
    private static final String KEYAES = "EBN7B4VMdHGbpShycdSHpw==";

    private static final String KEY = "SIGN_KEY_PLACEHOLDER";

    public static String encodeBase64(String str){
        byte []b = new byte[0];
        try {
            b = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Base64.DEFAULT ends the output with a line break and wraps long input, so callers that
        // compare or cut the string see those characters.
        return Base64.encodeToString(b,Base64.DEFAULT);
    }

    public static String getSignString(Context context){
        String resolution = DeviceUtils.getMarResolution(context);
        Log.d(TAG, "resolution sign: " + resolution);

        try {
            // The field order matters, because the server must join the same values in the same
            // order to reproduce the hash; any null field becomes the text "null".
            String rawSign  = Utils.getAdvertisingID(context) + resolution + AdsManager.getApiKey() +
                        Utils.getVersionOS(context) + Utils.getNetworkType(context) + Utils.getLanguage(context)
            + KEY;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(rawSign.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff stops negative bytes from sign-extending, and a one-digit
                // result gets a leading zero. So byte 0x0A gives "0a", and the 32-byte digest
                // always yields 64 hex characters.
                String hex = Integer.toHexString(0xff & hash[i]);
                if(hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }

    static String decrytionDataBlowfish(byte[] bytes) {
        try {
            byte []keyDecrytion = KEY.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(keyDecrytion, "Blowfish");
            // With ECB and NoPadding the input length must be a multiple of the 8-byte Blowfish
            // block; otherwise doFinal throws and null is returned.
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] decryptedData = cipher.doFinal(bytes);
            return new String(decryptedData, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Works like the one-argument form but is keyed by the given string, which getKey supplies.
     */
    static String decrytionDataBlowfish(String key, byte[] bytes) {
        try {
            byte []keyDecrytion = key.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(keyDecrytion, "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] decryptedData = cipher.doFinal(bytes);
            return new String(decryptedData, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getKey(String keyAes) {
        try {
            byte []dataAes = Base64.decode(keyAes, 0);
            // The key is the package name reversed character by character.
            String pack = new StringBuilder("com.caldaza.ads").reverse().toString();
            return EncryptionUtils.decrytionDataBlowfish(pack, dataAes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String decryptionDataAES(byte[] data) {
        try {
            String key = getKey(KEYAES);
            // If getKey failed, key is null and the resulting exception is caught, so the method
            // returns null; AES also needs a key of 16, 24 or 32 bytes.
            byte []keyDecrytion = key.getBytes("UTF-8");
            SecretKeySpec skeySpec = new SecretKeySpec(keyDecrytion, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");

            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            // data holds Base64 text rather than raw ciphertext, so it is decoded before the AES
            // step.
            byte[] decryptedData = cipher.doFinal(Base64.decode(data, 0));
            return new String(decryptedData, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    static String hexToASCII(String hexValue) throws NumberFormatException {
        StringBuilder output = new StringBuilder("");
        // Each pair of hex digits becomes one character, so "4142" becomes "AB". The length must
        // be even, since an odd length makes the last substring throw.
        for (int i = 0; i < hexValue.length(); i += 2) {
            String str = hexValue.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }
}
