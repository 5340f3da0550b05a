/*
 * Tests ByteUtil's conversions between hex text, GBK text and bytes, and between longs and 8-byte
 * arrays in both byte orders. The cases cover odd digit counts, non-hex characters, blank input
 * and reading at an offset.
 */
package cn.zenmerel.ch934xlib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteUtilTest {

    /**
     * Each int is cast to byte, so 0xFF is stored as -1 and matches what ByteUtil returns.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void hexTextAndBytesConvertBothWays() {
        assertArrayEquals(bytes(0x0A, 0xFF, 0x01), ByteUtil.hexToBytes("0a Ff 01"));
        // Only the first 2 bytes are formatted, in upper case, each followed by a space.
        assertEquals("0A FF ", ByteUtil.toHexString(bytes(0x0A, 0xFF, 0x01), 2));
        // A count larger than the array gives an empty string.
        assertEquals("", ByteUtil.toHexString(bytes(0x0A), 2));
        // An odd digit count gets a trailing 0 nibble; a non-hex character counts as 0.
        assertArrayEquals(bytes(0xAB, 0xC0), ByteUtil.hexToBytes("ABC"));
        assertArrayEquals(bytes(0x01), ByteUtil.hexToBytes("G1"));
        assertArrayEquals(new byte[0], ByteUtil.hexToBytes("  "));
    }

    @Test
    public void textToHexCodesAndHexToGbkText() {
        // Each character becomes its code in lower-case hex without padding: 'A' gives 41 and '\n'
        // gives a.
        assertEquals("41a", ByteUtil.stringToHexCodes("A\n"));
        // Unlike hexToBytes, the lone trailing digit 4 does not become a 0x40 byte; only D6 D0 and
        // 41 are decoded.
        assertEquals("中A", ByteUtil.hexToGbkString("D6 D0 41 4"));
        assertEquals("", ByteUtil.hexToGbkString(""));
    }

    @Test
    public void longsAndBytesInBothByteOrders() {
        long value = 0x0102030405060708L;
        byte[] big = bytes(1, 2, 3, 4, 5, 6, 7, 8);
        byte[] little = bytes(8, 7, 6, 5, 4, 3, 2, 1);
        assertArrayEquals(big, ByteUtil.longToBytesBigEndian(value));
        assertArrayEquals(little, ByteUtil.longToBytesLittleEndian(value));
        // Offset 1 skips the leading 0xEE, so the eight bytes after it are read.
        assertEquals(value, ByteUtil.readLongBigEndian(bytes(0xEE, 1, 2, 3, 4, 5, 6, 7, 8), 1));
        assertEquals(value, ByteUtil.readLongLittleEndian(little, 0));
    }
}
