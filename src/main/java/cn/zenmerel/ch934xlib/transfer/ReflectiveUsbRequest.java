/*
 * Extends UsbRequest so that each queue(buffer, length) call first writes the buffer and length
 * into UsbRequest's private mBuffer and mLength fields through reflection, then runs the platform
 * queue. If either field cannot be found or set, the call throws a RuntimeException instead of
 * queueing.
 */
package cn.zenmerel.ch934xlib.transfer;

import android.hardware.usb.UsbRequest;

import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

public class ReflectiveUsbRequest extends UsbRequest {
    static final String BUFFER_FIELD_NAME = "mBuffer";
    static final String LENGTH_FIELD_NAME = "mLength";

    @Override
    public boolean queue(@Nullable ByteBuffer buffer, int length) {
        try {
            Field bufferField = UsbRequest.class.getDeclaredField(BUFFER_FIELD_NAME);
            Field lengthField = UsbRequest.class.getDeclaredField(LENGTH_FIELD_NAME);
            bufferField.setAccessible(true);
            lengthField.setAccessible(true);
            bufferField.set(this, buffer);
            lengthField.set(this, length);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return super.queue(buffer, length);
    }
}
