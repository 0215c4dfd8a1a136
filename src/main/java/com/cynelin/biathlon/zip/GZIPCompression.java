package com.cynelin.biathlon.zip;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZIPCompression {

    /**
     * GZIP string.
     *
     * @param str string.
     * @return byte[].
     */
    public static byte[] compress(String str) throws IOException  {
        // Null or empty input returns null, not an empty gzip stream.
        if ((str == null) || (str.length() == 0)) {
            return null;
        }
        // Encoded as UTF-8 so that decompress, which reads UTF-8, gets back the same text.
        return compress(str.getBytes("UTF-8"));
    }

    /**
     * GZIP byte[].
     *
     * @param data bytes to compress.
     * @return byte[].
     */
    public static byte[] compress(byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bos);
        gzip.write(data);
        gzip.flush();
        // close() writes the gzip trailer. It must run before toByteArray(), or the output is cut
        // short.
        gzip.close();
        return bos.toByteArray();
    }

    /**
     * Decompress GZIP byte[] to a string; uncompressed input is returned as is.
     *
     * @param compressed byte[].
     * @return String.
     */
    public static String decompress(byte[] compressed) throws IOException  {
        String outStr = "";
        if((compressed==null) || (compressed.length==0)) {
            // nothing to decompress
        }
        else {
            if (isCompressed(compressed)) {
                GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressed));
                BufferedReader bf = new BufferedReader(new InputStreamReader(gis, "UTF-8"));
                char[] chars = new char[1024];
                int n;
                // read in blocks, so line breaks are kept
                while ((n = bf.read(chars)) != -1) {
                    outStr += new String(chars, 0, n);
                }
            } else {
                // Non-gzip input is decoded with the platform default charset.
                outStr = new String(compressed);
            }
        }
        return outStr;
    }

    /**
     * Decompress GZIP byte[]; uncompressed input is returned as is.
     *
     * @param compressed byte[].
     * @return byte[].
     */
    public static byte[] decompressToByteArray(byte[] compressed) throws IOException  {

        // Unlike decompress, empty input returns null here rather than an empty result.
        if ((compressed == null) || (compressed.length == 0)) {
            return null;
        } else {
            if (isCompressed(compressed)) {
                GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressed));
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                int nRead;
                byte[] data = new byte[1024];
                while ((nRead = gis.read(data)) > 0) {
                    buffer.write(data, 0, nRead);
                }
                compressed = buffer.toByteArray();
            }
        }

        return compressed;
    }

    /**
     * Checks for the GZIP magic header.
     *
     * @param compressed byte[].
     * @return boolean.
     */
    public static boolean isCompressed(byte[] compressed) {
        // Gzip magic bytes 0x1f 0x8b; byte is signed, so the second is compared as (byte) 139.
        // Shorter input is not compressed.
        return (compressed.length > 1) && (compressed[0] == (byte) 31) && (compressed[1] == (byte) 139);
    }

}
