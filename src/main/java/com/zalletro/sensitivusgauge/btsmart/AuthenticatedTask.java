/*
 * Builds a keyed proof for a device command: deriveSessionKey takes a fresh challenge and the
 * device address from the connection, hashes them with the command bytes under SHA-256, and
 * encrypts that digest with BlockCipher into a 40-byte buffer for subclasses to send.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.util.Base64;

import com.zalletro.sensitivusgauge.crypto.BlockCipher;
import com.zalletro.sensitivusgauge.util.StringUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

abstract class AuthenticatedTask implements Runnable {
    // encoded key material (placeholder)
    protected final byte[] key = new byte[30];
    protected final DeviceConnection connection;

    protected AuthenticatedTask(DeviceConnection connection) {
        this.connection = connection;
    }

    protected byte[] deriveSessionKey(byte[] cmd) throws BleException, IOException, NoSuchAlgorithmException {
        byte[] salt = connection.getChallenge();
        byte[] bd = connection.readAddress();
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // The update order is part of the result; hashing the same inputs in another order gives a
        // different digest.
        sha.update(salt);
        sha.update(bd);
        sha.update(cmd);
        byte[] digest = sha.digest();
        // The key field becomes a string through StringUtil and is then Base64-decoded with flags
        // 0 to give the cipher key.
        byte[] discipline = Base64.decode(StringUtil.bytesToXorString(key), 0);

        byte digest2[] = new byte[40];
        BlockCipher.encrypt(discipline, digest, digest2);
        return digest2;
    }
}
