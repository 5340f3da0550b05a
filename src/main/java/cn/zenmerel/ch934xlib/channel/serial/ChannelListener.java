package cn.zenmerel.ch934xlib.channel.serial;

/**
 * Receives the frames of a serial channel.
 */
public interface ChannelListener {
    /**
     * value holds its own copy of the frame; size is the number of valid bytes.
     */
    void onChannelData(int serialIndex, byte[] value, int size);
}
