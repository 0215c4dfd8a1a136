/*
 * Plain JUnit tests of GZIPCompression with no Android runtime: text and byte arrays must survive
 * a compress and decompress round trip, and isCompressed must tell gzip data from plain bytes. The
 * second test pins the edge cases: null or empty input yields null or an empty string, and plain
 * bytes pass through decompression unchanged.
 */
package com.cynelin.biathlon.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class GZIPCompressionTest {

    @Test
    public void compressesAndDecompressesTextAndBytes() throws Exception {
        // "ß" checks that non-ASCII text survives the round trip.
        byte[] packed = GZIPCompression.compress("Schießstand\nliegend");
        assertTrue(GZIPCompression.isCompressed(packed));
        assertEquals("Schießstand\nliegend", GZIPCompression.decompress(packed));

        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            // i * 7 wraps around within a byte, giving a repeating pattern across all 3000 bytes.
            data[i] = (byte) (i * 7);
        }
        assertArrayEquals(data, GZIPCompression.decompressToByteArray(GZIPCompression.compress(data)));
    }

    @Test
    public void emptyAndPlainInputs() throws Exception {
        assertNull(GZIPCompression.compress((String) null));
        assertNull(GZIPCompression.compress(""));
        assertNull(GZIPCompression.compress(new byte[0]));
        // decompress turns null into an empty string, while decompressToByteArray returns null for
        // empty input.
        assertEquals("", GZIPCompression.decompress(null));
        assertNull(GZIPCompression.decompressToByteArray(new byte[0]));

        byte[] plain = "plain".getBytes(StandardCharsets.UTF_8);
        assertFalse(GZIPCompression.isCompressed(plain));
        // Input without gzip data is returned as it is instead of failing.
        assertEquals("plain", GZIPCompression.decompress(plain));
        assertArrayEquals(plain, GZIPCompression.decompressToByteArray(plain));
    }
}
