/*
 * Reads one USB endpoint on its own thread and passes each received chunk to a ReadCallback. The
 * mode is chosen from CH934XManager.getReadTimeout(), which is checked on every pass. A nonzero
 * value means a blocking bulk read into a 16 KiB array with that timeout. Zero means asynchronous
 * UsbRequest reads through the RequestManager singleton, which owns the request and its buffer and
 * queues it again after each completion. stop() clears the running flag and releases the endpoint.
 */
package cn.zenmerel.ch934xlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import androidx.annotation.NonNull;

import cn.zenmerel.ch934xlib.CH934XManager;
import cn.zenmerel.ch934xlib.chip.ChipType;
import cn.zenmerel.ch934xlib.util.ByteUtil;
import cn.zenmerel.ch934xlib.util.Logger;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

public class ReadThread2 implements Runnable{

    private int portIndex;
    private volatile boolean running = false;

    private UsbDeviceConnection connection;

    private ReadCallback callback;

    private final int bufferSize = 64;
    private UsbEndpoint endpoint;
    ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
    private ChipType chipType;

    private byte[] readBuffer;

    public interface ReadCallback{
        void onRead(UsbEndpoint usbEndpoint, byte[] data, int length);
    }

    public ReadThread2(@NonNull ChipType chipType, @NonNull UsbDeviceConnection connection, @NonNull UsbEndpoint usbEndpoint) {
        this.endpoint = usbEndpoint;
        this.connection = connection;
        this.chipType = chipType;

        allocateBuffer();
    }

    public void allocateBuffer() {

        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        // This is 16 * 1024 = 16384 bytes, the most one blocking bulk read can return in a single
        // pass.
        readBuffer = new byte[1024 * 16];
    }

    public void log(String msg) {
    }

    public void logPort(String msg) {
        Logger.log(String.format(Locale.getDefault(), "串口%d %s", portIndex, msg));
    }

    @Override
    public void run() {
        running = true;
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        if (CH934XManager.getReadTimeout() == 0) { // 超时为0时使用UsbRequest方式读取
            try {
                RequestManager.getInstance().initEndpoint(connection, endpoint);
            } catch (Exception e) {
                Logger.log(e.getMessage());
                // If setup fails, run() ends before the loop starts, so no reads happen in either
                // mode.
                return;
            }
        }


        while (running) {
            if (CH934XManager.getReadTimeout() != 0) {
                int receiveLen = connection.bulkTransfer(endpoint, readBuffer, readBuffer.length, CH934XManager.getReadTimeout());
                if (receiveLen > 0) {
                    if (callback != null) {
                        // The callback receives the shared readBuffer, which the next pass
                        // overwrites, so it must use or copy the first receiveLen bytes before
                        // returning.
                        callback.onRead(endpoint, readBuffer, receiveLen);

                    }
                }

            } else {
                UsbRequest request;

                /*
                  非阻塞的request：每次循环等待一个已完成的request，处理其数据后重新入队。
                */
                log("-----read loop-----");
                if (connection == null) {
                    Logger.log("connection is null");
                    break;
                }
                // From Android O the wait is limited to 500 ms, and a timeout just restarts the
                // loop so it rechecks running; on older versions requestWait() blocks until some
                // request completes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        //超时后，会抛出超时异常
                        request = connection.requestWait(500);
                    } catch (TimeoutException ex) {
                        continue;
                    }
                } else {
                    request = connection.requestWait();
                }
                if (request != null) {
                    //处理读返回数据
                    log("request返回数据");

                    // requestWait() returns a completed request from any endpoint of the
                    // connection. This check only logs, and the buffer below is looked up by the
                    // request's own endpoint.
                    if (!request.equals(RequestManager.getInstance().getRequest(endpoint))) {
                        log("该request属于其他端点");
                    }

                    UsbEndpoint usbEndpoint = request.getEndpoint();

                    int endpointNum = request.getEndpoint().getEndpointNumber();
                    log("该request属于端点:" + endpointNum);

                    //获取该request对应的缓冲区
                    ByteBuffer buffer = RequestManager.getInstance().getBuffer(usbEndpoint);
                    if (buffer == null) {
                        log("该request的缓冲区不存在");
                        continue;
                    }
                    //获取读取的数据长度
                    int readCount = buffer.position();
                    log("readCount " + readCount);
                    byte[] array = buffer.array();
                    // The buffer's position is taken as the byte count. For example, an 8-byte
                    // read gives readCount 8, and onRead gets the first 8 bytes of the backing
                    // array.
                    if (readCount > 0) {
                        log("read value: "+ ByteUtil.toHexString(array, readCount));
                        if (callback != null) {
                            // array is the backing array of the request buffer, which resetBuffer
                            // queues again right after this call, so the callback must be done
                            // with it before returning.
                            callback.onRead(usbEndpoint, array, readCount);
                        }
                    } else if (readCount < 0) {
                        log("read error: " + readCount);
                    }

                    // Clears the buffer and queues the request again so the next read is pending;
                    // without this, requestWait would have nothing left to complete for this
                    // endpoint.
                    RequestManager.getInstance().resetBuffer(usbEndpoint);

                } else {
                    log("get null request");
                }

            }
        }

        Logger.log("read thread end!");
    }

    public void setCallback(ReadCallback callback) {
        this.callback = callback;
    }

    /**
     * running is volatile, so the reader thread sees this change. Releasing the endpoint cancels
     * the pending request.
     */
    public void stop() {
        running = false;

        RequestManager.getInstance().stopEndpoint(endpoint);
    }
}
