/*
 * Static helpers, with no shared state, that convert between byte arrays, hex text, GBK text and
 * 64-bit longs. toHexString writes uppercase pairs separated by spaces, and both hex parsers strip
 * spaces before reading.
 */
package cn.zenmerel.ch934xlib.util;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteUtil {

    /**
     * Formats only the first count bytes, each followed by a space, e.g. {0x0A,0xFF,0x01}, 2 gives
     * "0A FF ". Null, empty or count past the end gives "".
     */
    public static String toHexString(byte[] bytes, int count) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        if (count > bytes.length) {
            return "";
        }
        int length = Math.min(bytes.length, count);
        // Here count is at most bytes.length, so length equals count. A negative count makes this
        // constructor throw.
        StringBuffer buffer = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            // & 255 reads the byte as unsigned, so -1 becomes "ff" rather than "ffffffff".
            String hexStr = Integer.toHexString(bytes[i] & 255);
            if (hexStr.length() < 2) {
                // Pads one-digit values, so 0x0A gives "a", which is written as "0A".
                buffer.append(0);
            }
            buffer.append(hexStr.toUpperCase() + " ");
        }
        return buffer.toString();
    }

    public static byte[] hexToBytes(@NonNull String str) {
        // Null gives an empty array, and so does a string made only of spaces.
        if (str == null) {
            return new byte[0];
        } else {
            char[] stringChars = str.toCharArray();
            // 去掉空格后的字符
            char[] tempChars = new char[stringChars.length];
            int charIndex = 0;

            for (int i = 0; i < stringChars.length; ++i) {
                if (stringChars[i] != ' ') {
                    tempChars[charIndex] = stringChars[i];
                    ++charIndex;
                }
            }

            int charLength;
            if (charIndex % 2 == 0) {
                charLength = charIndex;
            } else {
                // An odd digit count gets a zero low nibble appended, so "ABC" becomes {0xAB,
                // 0xC0}.
                charLength = charIndex + 1;
            }

            if (charLength == 0) {
                return new byte[0];
            } else {
                int[] charValues = new int[charLength];
                charValues[charLength - 1] = 0;

                // A character that is not a hex digit leaves its slot at 0, so "G1" parses as
                // {0x01}.
                for (int i = 0; i < charIndex; ++i) {
                    if (tempChars[i] >= '0' && tempChars[i] <= '9') {
                        charValues[i] = tempChars[i] - 48;
                    } else if (tempChars[i] >= 'a' && tempChars[i] <= 'f') {
                        charValues[i] = tempChars[i] - 97 + 10;
                    } else if (tempChars[i] >= 'A' && tempChars[i] <= 'F') {
                        charValues[i] = tempChars[i] - 65 + 10;
                    }
                }

                byte[] byteValues = new byte[charLength / 2];

                for (int i = 0; i < byteValues.length; ++i) {
                    // Each byte is the high nibble times 16 plus the low nibble. The cast makes
                    // values above 0x7F negative, so "FF" gives -1.
                    byteValues[i] = (byte) (charValues[i * 2] * 16 + charValues[i * 2 + 1]);
                }

                return byteValues;
            }
        }
    }

    /**
     * '字符'转为16进制'字符编码'
     *
     * @param str  原字符串
     */
    public static String stringToHexCodes(String str) {
        String value = "";
        for (int i = 0; i < str.length(); i++) {
            // Each char becomes its code in lowercase hex, with no padding or separator. "A1"
            // gives "4131", and a char below 0x10 gives a single digit.
            value = value + Integer.toHexString(str.charAt(i));
        }
        return value;
    }

    /**
     * 16进制转GBK编码
     */
    public static String hexToGbkString(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return "";
        }
        hexString = hexString.replace(" ", "");
        // Only whole pairs are read, so an odd trailing digit is ignored.
        int len = hexString.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            try {
                bytes[i] = (byte) (Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16) & 0xff);
            } catch (Exception e) {
                // A pair that fails to parse is logged and leaves its byte as 0.
                e.printStackTrace();
            }
        }
        try {
            hexString = new String(bytes, "gbk");
        } catch (Exception e) {
            // If GBK decoding fails, the space-stripped hex string is returned instead.
            e.printStackTrace();
        }
        return hexString;
    }


    /**
     * 小端模式long转字节数组
     */
    public static byte[] longToBytesLittleEndian(long value) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN); // 设置字节顺序
        // The low byte comes first, so 1 becomes {1,0,0,0,0,0,0,0}. flip does not change what
        // array() returns.
        buffer.putLong(value);
        buffer.flip();
        return buffer.array();
    }

    /**
     * 小端模式读取long类型
     *
     * @param bytes  原字节数组
     * @param offset 传入开始偏移值
     */
    public static long readLongLittleEndian(byte[] bytes, int offset) {
        byte[] longBytes = new byte[8];
        // Needs 8 bytes from offset onward; with fewer, arraycopy throws
        // ArrayIndexOutOfBoundsException.
        System.arraycopy(bytes, offset, longBytes, 0, longBytes.length);
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(longBytes);
        buffer.flip();
        return buffer.getLong();

    }
    /**
     * 大端模式读取long类型
     *
     * @param bytes  原字节数组
     * @param offset 传入开始偏移值
     */
    public static long readLongBigEndian(byte[] bytes, int offset) {
        byte[] longBytes = new byte[8];
        // bytes[offset] is read as the most significant byte, so {0,0,0,0,0,0,1,0} gives 256.
        System.arraycopy(bytes, offset, longBytes, 0, longBytes.length);
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put(longBytes);
        buffer.flip();
        return buffer.getLong();
    }
    /**
     * 大端模式long转字节数组
     */
    public static byte[] longToBytesBigEndian(long value) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.BIG_ENDIAN); // 设置字节顺序
        // The high byte comes first, so 1 becomes {0,0,0,0,0,0,0,1}.
        buffer.putLong(value);
        buffer.flip();
        return buffer.array();
    }

}
