package com.zalletro.sensitivusgauge.crypto;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts with a 64-bit block cipher whose key length follows the key material: Blowfish, with
 * PKCS#5 padding, so a 32-byte input fills a 40-byte output.
 */
public final class BlockCipher {

    private BlockCipher() {
    }

    /**
     * A key the cipher cannot take (the empty one included) is reported as an IOException: no
     * output can be made with it.
     */
    public static void encrypt(byte[] key, byte[] in, byte[] out) throws NoSuchAlgorithmException, IOException {
        try {
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "Blowfish"));
            cipher.doFinal(in, 0, in.length, out, 0);
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("Cannot encrypt with this key: " + e.getMessage(), e);
        }
    }
}
