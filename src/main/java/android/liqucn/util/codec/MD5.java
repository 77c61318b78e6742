/*
 * Computes MD5 digests of text, bytes or a file's content and formats them with toHex; each call
 * takes a fresh MessageDigest from newDigest.
 */
package android.liqucn.util.codec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lowercase hex digits.
 */
public class MD5 {

    /** The MD5 of the text's UTF-8 bytes. */
    public static String md5Hex(String text) {
        return md5Hex(text.getBytes(Charset.forName("UTF-8")));
    }

    public static String md5Hex(byte[] data) {
        return toHex(newDigest().digest(data));
    }

    /** The MD5 of the file's content. */
    public static String getFileMD5(File file) throws IOException {
        MessageDigest md = newDigest();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            int n;
            // Hashes the file in 8 KB chunks, so it is never held whole in memory; only the n
            // bytes read go into the digest.
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return toHex(md.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bytes as lowercase hex, two digits each. */
    public static String toHex(byte[] digest) {
        // BigInteger with signum 1 reads the bytes as a positive number, and the width pads
        // leading zeros: 16 bytes give %032x, so a digest starting with byte 0x0a keeps its
        // leading 0.
        return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
    }
}
