/*
 * Checks that RPCrypt.encode and decode round-trip text, and that decode switches from its native
 * path to JNCryptor when the native one fails. The private static flag supportsRNCryptorNative is
 * read and set through reflection, with null as the target. Being static, it outlives each test,
 * so enableNativePath sets it back to true first.
 */
package com.cybevex.barcodr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Base64;

import java.lang.reflect.Field;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RPCryptTest {

    private Field nativeSupported;

    @Before
    public void enableNativePath() throws Exception {
        nativeSupported = RPCrypt.class.getDeclaredField("supportsRNCryptorNative");
        nativeSupported.setAccessible(true);
        nativeSupported.set(null, true);
    }

    @Test
    public void encodeThenDecodeGivesTheTextBack() throws Exception {
        String json = "{\"method\":\"send\",\"data\":\"4006381333931\"}";
        assertEquals(json, RPCrypt.decode(RPCrypt.encode(json)));
        // The flag stays set after a native decode succeeds.
        assertEquals(true, nativeSupported.get(null));
    }

    @Test
    public void decodeFallsBackToJNCryptorOnceTheNativePathFails() throws Exception {
        // Base64 with line wraps: JNCryptor's path reads it, the native one does not.
        String text = "a message long enough for its Base64 to be wrapped";
        byte[] ciphertext = new AES256JNCryptor().encryptData(text.getBytes(), "YOUR_ENCRYPTION_KEY".toCharArray());
        // Base64.DEFAULT wraps lines, and RNCryptorNative's java.util.Base64 basic decoder rejects
        // the line breaks, so the native path throws here.
        assertEquals(text, RPCrypt.decode(Base64.encodeToString(ciphertext, Base64.DEFAULT)));
        // The failure has cleared the flag, and decode still round-trips with it off.
        assertFalse((Boolean) nativeSupported.get(null));
        assertEquals("next", RPCrypt.decode(RPCrypt.encode("next")));
    }
}
