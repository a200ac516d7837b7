// Stand-in for the native RNCryptor decryptor (tgio.rncryptor), which is not served: it hands the
// Base64 ciphertext on to JNCryptor, which reads the same format, and throws when it cannot.
package tgio.rncryptor;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

public class RNCryptorNative {

    public String decrypt(String encrypted, String password) {
        try {
            byte[] plaintext = new AES256JNCryptor().decryptData(Base64.getDecoder().decode(encrypted), password.toCharArray());
            return new String(plaintext, StandardCharsets.UTF_8);
        } catch (CryptorException e) {
            throw new IllegalArgumentException("Cannot decrypt", e);
        }
    }
}
