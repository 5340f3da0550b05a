/*
 * Waits in a loop for completed UsbRequests on one connection and passes the bytes of each to a
 * ReadListener. RequestManager.getInstance() sets up the endpoint in initEndpoint, supplies the
 * request and ByteBuffer for an endpoint, and resets that buffer after each completion. The loop
 * runs until stopReading clears the volatile reading flag, which also asks RequestManager to stop
 * the endpoint. With no listener set, completed data is read and dropped.
 */
package cn.zenmerel.ch934xlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import androidx.annotation.NonNull;

import cn.zenmerel.ch934xlib.chip.ChipType;
import cn.zenmerel.ch934xlib.util.ByteUtil;
import cn.zenmerel.ch934xlib.util.Logger;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

/**
 * 通过UsbRequest等待端点数据的读线程
 */
public class ReadThread implements Runnable{
    /**
     * volatile because stopReading writes it from another thread while run polls it.
     */
    private volatile boolean reading = false;
    private ChipType chipType;
    private UsbDeviceConnection connection;
    private UsbRequest request;
    private UsbEndpoint endpoint;
    private ReadListener listener;

    public ReadThread(@NonNull ChipType type, @NonNull UsbDeviceConnection connection,
                      @NonNull UsbEndpoint endpoint) {
         this.endpoint = endpoint;
         this.connection = connection;
         this.chipType = type;
    }

    public void boostPriority(){
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    }

    @Override
    public void run() {
        reading = true;
        // The reader thread itself runs at the highest priority.
        boostPriority();
        logDebug("\u8bfb\u7ebf\u7a0b\u5f00\u59cb\u8fd0\u884c");
        try {
            // If the endpoint cannot be set up, the message is logged and the thread ends before
            // the loop.
            RequestManager.getInstance().initEndpoint(connection, endpoint);
        } catch (Exception e) {
            Logger.info(e.getMessage());
            return;
        }
        while (reading){
            logDebug("-----read loop-----");
            if (connection == null){
                Logger.info("connection is null");
                break;
            }
            UsbRequest usbRequest = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // On API 26 and later the wait times out after 1000 ms, so the reading flag is
                    // rechecked at least about once a second; a timeout leaves usbRequest null.
                    usbRequest = connection.requestWait(1000);
                } catch (TimeoutException e) {
                    e.printStackTrace();
                    logDebug("usbRequest wait timeout");
                }
            }else {
                // Older API levels block until some request completes.
                usbRequest = connection.requestWait();
            }
            if (usbRequest != null) {
                logDebug("request\u8fd4\u56de\u6570\u636e");
                UsbEndpoint e = usbRequest.getEndpoint();
                int endpointNumber = usbRequest.getEndpoint().getEndpointNumber();
                // requestWait returns any request completed on the connection, so it may belong to
                // another endpoint; that is only logged, and the buffer is taken for the request's
                // own endpoint e.
                if (!usbRequest.equals(RequestManager.getInstance().getRequest(endpoint))) {
                    logDebug("\u8be5request\u5c5e\u4e8e\u5176\u4ed6\u7aef\u70b9");
                }
                logDebug("\u8be5request\u5c5e\u4e8e\u7aef\u70b9:" + endpointNumber);
                ByteBuffer byteBuffer = RequestManager.getInstance().getBuffer(e);
                if (byteBuffer == null){
                    logDebug("\u8be5request\u7684\u7f13\u51b2\u533a\u4e0d\u5b58\u5728");
                    continue;
                }
                // The buffer position is the number of bytes the completed request wrote.
                int readCount = byteBuffer.position();
                logDebug("readCount " + readCount);
                // array() gives the backing array, not a copy; only the first readCount bytes are
                // valid.
                byte[] data = byteBuffer.array();

                if (readCount > 0) {
                    logDebug("read value: " + ByteUtil.toHexString(data, readCount));
                    if (listener != null) {
                        listener.onRead(e, data, readCount);
                    }
                }else if (readCount < 0){
                    logDebug("read error: " + readCount);
                }
                // Reset after every completion, including one that brought no bytes.
                RequestManager.getInstance().resetBuffer(e);
            }else{
                logDebug("get null request");
            }
        }
        logEndpointMessage("\u8bfb\u7ebf\u7a0b\u7ed3\u675f\u8fd0\u884c");
    }

    public void setReadListener(ReadListener listener){
        this.listener = listener;
    }

    /**
     * 停止读取线程
     */
    public void stopReading(){
        // The loop exits at its next check, after the current wait returns.
        reading = false;
        RequestManager.getInstance().stopEndpoint(endpoint);
    }

    public void logEndpointMessage(String content){
        Logger.info(String.format(Locale.getDefault(), "\u7aef\u70b9%d %s", endpoint.getEndpointNumber(), content));
    }

    public void logDebug(String content){
        // Returns at once, so debug messages are discarded; only logEndpointMessage reaches
        // Logger.
        return;
    }

    public interface ReadListener{
        void onRead(UsbEndpoint endpoint, byte[] value, int size);
    }
}
