/*
 * Computes an MD5 digest over the low byte of each character: update feeds bytes, and finish
 * writes the 16-byte result into one array that getDigest returns.
 */
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of the low bytes of characters.
 */
public final class HashDigest {

    private MessageDigest md5;

    private byte[] digest = new byte[16];

    HashDigest() {
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public void update(char[] chars, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) chars[i];
        }
        md5.update(bytes, 0, length);
    }

    public void finish() {
        try {
            // Each finish overwrites the same array, so an array obtained earlier from getDigest
            // changes with it.
            md5.digest(digest, 0, 16);
        } catch (DigestException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public byte[] getDigest() {
        return digest;
    }
}
