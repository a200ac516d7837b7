/*
 * Encrypts strings with AES-256 under one fixed password and Base64-encodes the result, and decode
 * reverses this. encode always uses JNCryptor. decode prefers the native RNCryptor library and
 * falls back to JNCryptor, recording a native failure in a static flag for the rest of the
 * process.
 */
package com.cybevex.barcodr.util;

import android.os.Build;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;

import java.io.UnsupportedEncodingException;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

import tgio.rncryptor.RNCryptorNative;

public class RPCrypt {

    private static final String DEFAULT_KEY = "YOUR_ENCRYPTION_KEY";
    /**
     * Starts true and is only ever set to false, after an error from the native decryptor; being
     * static, it is shared by every caller.
     */
    private static boolean supportsRNCryptorNative = true;

    public static String encode(String data) throws CryptorException, UnsupportedEncodingException {

        JNCryptor cryptor = new AES256JNCryptor();
        // getBytes() uses the platform default charset, while both decode paths rebuild text as
        // UTF-8.
        byte[] plaintext = data.getBytes();
        // NO_WRAP keeps the Base64 output on one line without newlines, matching the NO_WRAP
        // decode in decodeWithJNCryptor.
        byte[] ciphertext = Base64.encode(cryptor.encryptData(plaintext, DEFAULT_KEY.toCharArray()), Base64.NO_WRAP);
        return new String(ciphertext, "UTF-8");
    }

    public static String decode(String data) throws CryptorException, UnsupportedEncodingException {
        String message = null;

        // Below API 16 (Jelly Bean) the native path is never tried.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || !supportsRNCryptorNative) {
            message = decodeWithJNCryptor(data);
        } else {
            try {
                message = new RNCryptorNative().decrypt(data, DEFAULT_KEY);
            } catch (UnsatisfiedLinkError ule) {
                supportsRNCryptorNative = false;
                Crashlytics.logException(ule);
                message = decodeWithJNCryptor(data);
            } catch (Throwable t) {
                supportsRNCryptorNative = false;
                Crashlytics.logException(t);
                message = decodeWithJNCryptor(data);
            }
        }

        return message;
    }

    private static String decodeWithJNCryptor(String data) throws CryptorException, UnsupportedEncodingException {
        JNCryptor cryptor = new AES256JNCryptor();
        byte[] decodedstr = Base64.decode(data, Base64.NO_WRAP);
        byte[] plaintext = cryptor.decryptData(decodedstr, DEFAULT_KEY.toCharArray());
        return new String(plaintext, "UTF-8");
    }

    /* pass-through methods */
    public static String jsonEncode(String data) throws CryptorException, UnsupportedEncodingException {
       return encode(data);
    }

    public static String jsonDecode(String data) throws CryptorException, UnsupportedEncodingException {
        return decode(data);
    }
}
