/*
 * Both directions build a fresh Cipher on each call from the same iv and key strings, so no state
 * is shared between calls. Any failure is logged and turned into an empty string instead of being
 * thrown to the caller.
 */
package com.core.adnsdk;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps stored data (session cache, tracking rows) encrypted: AES/CBC/PKCS5Padding with a 16-byte
 * IV and a 32-byte key, as Base64 text without line breaks.
 */
class HidingUtil {
    private static final String TAG = "HidingUtil";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    static String encryptAES(String iv, String key, String text) {
        try {
            // A null text, or an iv or key whose UTF-8 bytes are not a valid AES length, throws
            // inside the try and so yields "".
            byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, iv, key).doFinal(text.getBytes("UTF-8"));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            VLog.e(TAG, "encryptAES: error = " + Utils.getExceptionCallStack(e));
            return "";
        }
    }

    /**
     * Empty or unreadable text gives "".
     */
    static String decryptAES(String iv, String key, String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            byte[] decrypted = getCipher(Cipher.DECRYPT_MODE, iv, key).doFinal(Base64.decode(text, Base64.NO_WRAP));
            // A caller cannot tell a failed decryption from a successfully decrypted empty string,
            // since both return "".
            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            VLog.e(TAG, "decryptAES: error = " + Utils.getExceptionCallStack(e));
            return "";
        }
    }

    private static Cipher getCipher(int mode, String iv, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
                new IvParameterSpec(iv.getBytes("UTF-8")));
        return cipher;
    }
}
