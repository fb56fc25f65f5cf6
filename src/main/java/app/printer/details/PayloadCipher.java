package app.printer.details;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers a device's challenge: each 16-byte block is encrypted with AES under the key given to
 * init.
 */
public class PayloadCipher {
    private byte[] key;

    public void init(byte[] key) {
        this.key = key.clone();
    }

    public byte[] encrypt(byte[] data) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("Encryption failed", e);
        }
    }
}
