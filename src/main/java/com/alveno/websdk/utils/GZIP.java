/*
 * Static helpers that gzip a string as UTF-8 bytes and inflate gzip bytes back into a string in an
 * encoding the caller names.
 */
package com.alveno.websdk.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZIP {
    /**
     * 压缩
     */
    public static byte[] compress(String str) throws IOException {
        // Null or empty input yields null, not an empty gzip stream.
        if (str == null || str.length() <= 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(str.getBytes("utf-8"));
        // Closing writes the gzip trailer; reading the buffer before close would give truncated
        // data.
        gzip.close();
        return out.toByteArray();
    }

    /**
     * 解压缩
     */
    public static String unCompress(byte[] bytes, String encoding) throws IOException {
        // Null or empty input yields null.
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        try (GZIPInputStream ungzip = new GZIPInputStream(in)) {
            byte[] buffer = new byte[256];
            int n;
            // read returns -1 at end of stream; the 256-byte buffer only sets the chunk size.
            while ((n = ungzip.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        // Corrupt gzip data throws IOException, and an unknown encoding name throws
        // UnsupportedEncodingException.
        return out.toString(encoding);
    }
}
