package cn.zenmerel.ch934xlib.e.d;

/**
 * <p>
 * Description:  数据帧回调
 * </p>
 */
public interface FrameCallback {
    /**
     * Only the first frameLength bytes count; the array may be reused later.
     */
    void onFrame(int channel, byte[] frameData, int frameLength);
}
