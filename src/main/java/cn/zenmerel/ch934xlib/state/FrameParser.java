/*
 * Splits a USB read buffer into fixed 32-byte slots and hands each slot's payload and port number
 * to a FrameListener. A slot holds a port code in its first byte, a payload length in its second
 * and the payload after them; the port is the code minus the chip-specific offset. Slots parsed
 * before setListener is called are dropped.
 */
package cn.zenmerel.ch934xlib.state;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.ch934xlib.chip.ChipMatcher;
import cn.zenmerel.ch934xlib.util.Logger;

@SuppressWarnings({"MismatchedReadAndWriteOfArray", "WeakerAccess"})
public class FrameParser {

    public interface FrameListener {
        /**
         * 解析出一个数据帧就回调该方法
         *
         * @param serialIndex 串口号
         * @param data   数据
         * @param length 数据长度
         */
        void onFrame(int serialIndex, byte[] data, int length);
    }

    private final int frameSize = 32;
    private int portOffset = 0x0;
    private FrameListener listener;

    // The chip-specific code is subtracted when the port is computed from a slot's first byte.
    public FrameParser(UsbDevice device) {
        portOffset = ChipMatcher.getSpecCode(device);
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    private boolean isValidIndex(int index) {
        return index >= 0;
    }

    public void parseFrames(byte[] source, int size) {
        if (source == null || source.length == 0) return;
        if (source.length < size) return;

        int minLimit = Math.min(source.length, size);
        int count = 0;
        int left = minLimit;

        while (count < minLimit) {
            if (left < 2) {
                Logger.log("无法获取帧信息");
                break;
            }
            // With a spec code of S, a first byte of S + 2 gives port 2, and any byte below S
            // gives a negative port.
            int serialIndex = (source[count] & 0xFF) - portOffset;
            int len = source[count + 1] & 0xFF;
            // A slot is skipped only when its length is zero and its port is negative. A zero
            // length with a port of 0 or more still reaches the listener with an empty array, and
            // a nonzero length is reported even when the port is negative.
            if (len == 0 && !isValidIndex(serialIndex)) {
                // 空帧：跳过，剩余不足一帧时结束
                if (left >= frameSize) {
                    count += frameSize;
                    left = minLimit - count;
                } else {
                    break;
                }
            } else {
                // The payload must fit in the bytes left in the buffer after the two header bytes;
                // otherwise parsing stops and no later slot is reported.
                if (len > left - 2) {
                    Logger.log("帧长度超出数据范围");
                    break;
                }
                byte[] data = new byte[len];
                System.arraycopy(source, count + 2, data, 0, len);
                if (listener != null) {
                    listener.onFrame(serialIndex, data, len);
                }
                count += frameSize;
                left = minLimit - count;
            }
        }
    }

}
