/*
 * Round-trips one command-line string through VaultEnvelope: args[0] and args[1] name the scope,
 * args[2] is UTF-8 encoded and sealed, the envelope's size and Base64 form are printed, then it is
 * opened again.
 */
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import app.pelnerio.mobile.core.VaultEnvelope;

// Seals TEXT under ACCOUNT/RECORD with a fresh AES key, then opens it again.
public final class VaultExample {
    public static void main(String[] args) throws Exception {
        // The key exists only in memory, so the printed envelope can't be opened after main
        // returns.
        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        byte[] envelope = VaultEnvelope.encrypt(key, args[0], args[1],
                args[2].getBytes(StandardCharsets.UTF_8));
        System.out.println("envelope: " + envelope.length + " bytes");
        System.out.println(Base64.getEncoder().encodeToString(envelope));
        byte[] opened = VaultEnvelope.decrypt(key, args[0], args[1], envelope);
        System.out.println("opened: " + new String(opened, StandardCharsets.UTF_8));
    }
}
