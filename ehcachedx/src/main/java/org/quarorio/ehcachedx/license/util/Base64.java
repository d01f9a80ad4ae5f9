package org.quarorio.ehcachedx.license.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 over the JDK codec, with optional gzip compression before encoding.
 */
public abstract class Base64 {

    /** Gzip the bytes before encoding them. */
    public static final int GZIP = 2;

    /** Keep the encoded text on one line; this encoder never breaks lines. */
    public static final int DONT_BREAK_LINES = 8;

    /**
     * options is a bit mask, and only GZIP changes the output. For example, GZIP |
     * DONT_BREAK_LINES = 10 gzips and gives the same text as GZIP alone.
     */
    public static String encodeBytes(byte[] source, int options) {
        byte[] bytes = source;
        if ((options & GZIP) != 0) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            // try-with-resources closes the stream before toByteArray, and closing writes the gzip
            // trailer. Reading zipped inside the block would give incomplete data.
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(source);
            } catch (IOException e) {
                throw new LicenseError("Unable to compress", e);
            }
            bytes = zipped.toByteArray();
        }
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Decodes the text, and gunzips the result when it starts with the gzip magic number.
     */
    public static byte[] decode(String source) {
        // The MIME decoder skips line breaks and other characters outside the alphabet, so wrapped
        // text decodes. Bad padding still throws IllegalArgumentException.
        byte[] bytes = java.util.Base64.getMimeDecoder().decode(source);
        // Plain data that happens to start with these two bytes is also gunzipped, and then fails
        // with a LicenseError.
        if (bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                return in.readAllBytes();
            } catch (IOException e) {
                throw new LicenseError("Unable to decompress", e);
            }
        }
        return bytes;
    }
}
