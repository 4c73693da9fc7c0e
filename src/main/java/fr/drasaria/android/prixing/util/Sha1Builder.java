package fr.drasaria.android.prixing.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes a SHA-1 digest from data fed in chunks, for example while reading a file.
 */
public class Sha1Builder {
    private final MessageDigest mDigest;

    public Sha1Builder() {
        try {
            mDigest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds length bytes of data, starting at offset, to the digest.
     */
    public void update(byte[] data, int offset, int length) {
        mDigest.update(data, offset, length);
    }

    /**
     * The digest of everything added so far, as 40 lower-case hexadecimal characters. The builder
     * is then reset, as after construction.
     */
    public String build() {
        byte[] hash = mDigest.digest();
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16));
            hex.append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
