/*
 * Tests VaultEnvelope's contract: a sealed record opens to the same bytes only under the same key,
 * account and record name; an empty record seals to exactly OVERHEAD bytes beginning with "TVA1";
 * sealing the same text twice gives different output; and bad scopes or sizes throw
 * IllegalArgumentException.
 */
package app.pelnerio.mobile.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.Test;

public final class VaultEnvelopeTest {
    private static final byte[] TEXT = "pin 4821".getBytes(StandardCharsets.UTF_8);
    /**
     * JUnit 4 creates a new instance for each test method, so each test gets its own fresh key.
     */
    private final SecretKey key = newKey();

    /**
     * Turns the checked exception into an AssertionError so this method can be called from a field
     * initializer.
     */
    private static SecretKey newKey() {
        try {
            return KeyGenerator.getInstance("AES").generateKey();
        } catch (GeneralSecurityException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Always seals under acct_1/notes, the scope that the decrypt calls below must repeat to open
     * it.
     */
    private byte[] seal(byte[] plaintext) throws GeneralSecurityException {
        return VaultEnvelope.encrypt(key, "acct_1", "notes", plaintext);
    }

    @Test
    public void sealThenOpenGivesTheBytesBack() throws Exception {
        assertArrayEquals(TEXT, VaultEnvelope.decrypt(key, "acct_1", "notes", seal(TEXT)));
    }

    @Test
    public void emptyRecordSealsToOverheadWithMagic() throws Exception {
        byte[] envelope = seal(new byte[0]);
        // With no plaintext the envelope holds only fixed overhead, so OVERHEAD counts every byte
        // that is not plaintext.
        assertEquals(VaultEnvelope.OVERHEAD, envelope.length);
        assertArrayEquals("TVA1".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(envelope, 4));
    }

    @Test
    public void sameTextSealedTwiceDiffers() throws Exception {
        // Two seals of identical text must differ, so encrypt can't be deterministic.
        assertFalse(Arrays.equals(seal(TEXT), seal(TEXT)));
    }

    @Test
    public void openRefusesAnotherScopeKeyOrChangedBytes() throws Exception {
        byte[] envelope = seal(TEXT);
        assertThrows(GeneralSecurityException.class,
                () -> VaultEnvelope.decrypt(key, "acct_2", "notes", envelope));
        assertThrows(GeneralSecurityException.class,
                () -> VaultEnvelope.decrypt(key, "acct_1", "cards", envelope));
        assertThrows(GeneralSecurityException.class,
                () -> VaultEnvelope.decrypt(newKey(), "acct_1", "notes", envelope));
        // Flips the low bit of the first byte and of the last byte; both changed copies must fail
        // to open.
        for (int i : new int[] {0, envelope.length - 1}) {
            byte[] changed = envelope.clone();
            changed[i] ^= 1;
            assertThrows(GeneralSecurityException.class,
                    () -> VaultEnvelope.decrypt(key, "acct_1", "notes", changed));
        }
        // One byte short of OVERHEAD can't hold even an empty record, and must fail with
        // GeneralSecurityException.
        assertThrows(GeneralSecurityException.class, () -> VaultEnvelope.decrypt(key, "acct_1", "notes",
                Arrays.copyOf(envelope, VaultEnvelope.OVERHEAD - 1)));
    }

    @Test
    public void sealRefusesInvalidScopeOrSize() {
        assertThrows(IllegalArgumentException.class,
                () -> VaultEnvelope.encrypt(key, "", "notes", TEXT));
        // An empty account is refused, as is the record name Notes1, though notes is accepted.
        assertThrows(IllegalArgumentException.class,
                () -> VaultEnvelope.encrypt(key, "acct_1", "Notes1", TEXT));
        assertThrows(IllegalArgumentException.class, () -> seal(null));
        // MAX_PLAINTEXT is the largest size allowed: one byte more is refused.
        assertThrows(IllegalArgumentException.class,
                () -> seal(new byte[VaultEnvelope.MAX_PLAINTEXT + 1]));
    }
}
