/*
 * Pairs a byte array with a length supplied by the caller as one queued unit; the constructor
 * keeps the array reference as passed.
 */
package cn.zenmerel.ch934xlib.transfer;

public class DataPacket {
    private byte[] data;
    private int length;

    public DataPacket(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

}
