/*
 * Seals a byte record with AES-GCM under a caller's key and opens it again. The record is bound to
 * an account and record scope through associated data. encrypt and decrypt share one layout: a
 * 4-byte magic, a 12-byte IV, then the ciphertext with its 16-byte tag. Both build the same
 * associated data via aad, so opening a record under a different scope fails the tag check.
 * Temporary buffers are zeroed in finally blocks.
 */
package app.pelnerio.mobile.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class VaultEnvelope {
    public static final int MAX_PLAINTEXT = 16 * 1024 * 1024;
    /**
     * Magic, IV and GCM tag; an empty plaintext yields an envelope of exactly 32 bytes.
     */
    public static final int OVERHEAD = 4 + 12 + 16;
    private static final int MAGIC = 0x54564131; // TVA1

    private VaultEnvelope() {}

    public static byte[] encrypt(SecretKey key, String accountId, String recordId, byte[] plaintext)
            throws GeneralSecurityException {
        if (plaintext == null || plaintext.length > MAX_PLAINTEXT) {
            throw new IllegalArgumentException("Vault record too large");
        }
        // Working on a copy lets the finally block zero it without wiping the caller's array.
        byte[] owned = plaintext.clone();
        byte[] aad = aad(accountId, recordId);
        byte[] encrypted = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cipher.updateAAD(aad);
            // The provider generates the IV at init, so it is read back and stored in the envelope
            // for decrypt.
            byte[] iv = cipher.getIV();
            if (iv == null || iv.length != 12) {
                throw new GeneralSecurityException("Unsupported GCM IV");
            }
            encrypted = cipher.doFinal(owned);
            return ByteBuffer.allocate(4 + 12 + encrypted.length)
                    .putInt(MAGIC).put(iv).put(encrypted).array();
        } finally {
            Arrays.fill(owned, (byte) 0);
            Arrays.fill(aad, (byte) 0);
            // ByteBuffer.put has already copied the ciphertext into the returned array, so wiping
            // this buffer leaves the result intact.
            if (encrypted != null) Arrays.fill(encrypted, (byte) 0);
        }
    }

    public static byte[] decrypt(SecretKey key, String accountId, String recordId, byte[] envelope)
            throws GeneralSecurityException {
        // Under 32 bytes cannot hold magic, IV and tag; above 32 bytes plus 16 MiB exceeds
        // anything encrypt produces.
        if (envelope == null || envelope.length < OVERHEAD || envelope.length > OVERHEAD + MAX_PLAINTEXT) {
            throw new GeneralSecurityException("Invalid vault envelope");
        }
        ByteBuffer buffer = ByteBuffer.wrap(envelope);
        if (buffer.getInt() != MAGIC) throw new GeneralSecurityException("Unsupported vault version");
        byte[] iv = new byte[12];
        byte[] aad = aad(accountId, recordId);
        buffer.get(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            cipher.updateAAD(aad);
            // Ciphertext and tag start at offset 16; a wrong key, scope or altered byte raises
            // AEADBadTagException.
            return cipher.doFinal(envelope, 4 + 12, envelope.length - 4 - 12);
        } finally {
            Arrays.fill(iv, (byte) 0);
            Arrays.fill(aad, (byte) 0);
        }
    }

    private static byte[] aad(String accountId, String recordId) {
        // The restricted alphabets exclude NUL, so the separators below split account and record
        // unambiguously.
        if (!accountId.matches("[A-Za-z0-9_-]{1,128}") || !recordId.matches("[a-z-]{1,32}")) {
            throw new IllegalArgumentException("Invalid vault scope");
        }
        return ("Pelnerio/AndroidVault/v1\0" + accountId + "\0" + recordId)
                .getBytes(StandardCharsets.UTF_8);
    }
}
