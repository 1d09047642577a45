/*
 * Produces an encrypted backup envelope: encrypt gzips the plaintext, derives a 32-byte key with
 * pbkdf2 from the UTF-8 password and a random 16-byte salt, and seals it with AES-GCM under a
 * random 12-byte IV. It then returns a JSON string carrying the KDF parameters, IV and ciphertext,
 * using b64u and json to format the fields.
 */
package de.eltezo.verkehr;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Verschlüsselte Backups: AES-256-GCM mit PBKDF2-SHA256 (600000 Iterationen).
 *  Der Plaintext wird vor der Verschlüsselung GZIP-komprimiert; Ausgabe ist ein
 *  JSON-Umschlag im Format v1. */
public final class BackupCrypto {
    private BackupCrypto() {}
    public static final int ITER = 600000;

    /**
     * URL-safe alphabet without padding, so the 16-byte salt becomes 22 characters and the 12-byte
     * IV 16.
     */
    static String b64u(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    // PBKDF2-SHA256 mit einem Ausgabeblock (32 Byte), HmacSHA256 aus javax.crypto.
    static byte[] pbkdf2(byte[] pw, byte[] salt, int iter) throws Exception {
        // An empty password is rejected here, before it can reach SecretKeySpec.
        if (pw.length == 0) throw new IllegalArgumentException("Passwort fehlt");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(pw, "HmacSHA256"));
        // Only block index 1 is computed, because one HMAC-SHA256 output is exactly the 32-byte
        // AES-256 key.
        mac.update(salt); mac.update(new byte[]{0, 0, 0, 1}); // INT(1)
        byte[] u = mac.doFinal(); byte[] t = u.clone();
        // doFinal resets the Mac, so each round HMACs the previous U with the same key and XORs it
        // into T.
        for (int i = 1; i < iter; i++) { u = mac.doFinal(u);
            for (int j = 0; j < t.length; j++) t[j] ^= u[j]; }
        return t;
    }

    // GZIP-Kompression für den Backup-Plaintext.
    static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, data.length / 4));
        // Closing the stream writes the GZIP trailer, so the buffer may only be read after the try
        // block.
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) { gz.write(data); }
        return bos.toByteArray();
    }

    // JSON-String-Escape – Zeichen ab 0x20 (auch Umlaute) bleiben roh.
    static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    /** data = Klartext der Sicherung, Rückgabe = verschlüsselter Umschlag-JSON (Format v1). */
    public static String encrypt(byte[] data, String password) throws Exception {
        SecureRandom sr = new SecureRandom();
        byte[] salt = new byte[16], iv = new byte[12];
        sr.nextBytes(salt); sr.nextBytes(iv);
        byte[] key = pbkdf2(password.getBytes(StandardCharsets.UTF_8), salt, ITER);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // With NoPadding GCM, the ciphertext is the input length plus the 16-byte tag.
        byte[] ct = c.doFinal(gzip(data));
        Arrays.fill(key, (byte) 0);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Only created goes through json; the other values are fixed text or Base64url characters
        // that need no escaping.
        return "{\"app\":\"acme-fahrtenbuch-sicherung\",\"v\":1,\"created\":" + json(fmt.format(new Date()))
            + ",\"kdf\":{\"alg\":\"PBKDF2-SHA256\",\"iter\":" + ITER + ",\"salt\":\"" + b64u(salt) + "\"}"
            + ",\"enc\":\"AES-256-GCM\",\"iv\":\"" + b64u(iv) + "\",\"gz\":true,\"auto\":true"
            + ",\"data\":\"" + b64u(ct) + "\"}";
    }
}
