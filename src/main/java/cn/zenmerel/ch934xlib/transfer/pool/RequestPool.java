/*
 * Owns the asynchronous UsbRequest for each endpoint and the ByteBuffer it reads into, as a
 * process-wide singleton. initEndpoint creates a request, pairs it with a buffer sized to the
 * endpoint's max packet, and submits a read right away through resetBuffer. resetBuffer clears the
 * buffer and queues it again. stop cancels the request and drops both map entries. buffers is
 * keyed by the request object, so a buffer can be reached only through the request currently
 * stored for its endpoint.
 */
package cn.zenmerel.ch934xlib.transfer.pool;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.zenmerel.ch934xlib.transfer.ReflectiveUsbRequest;
import cn.zenmerel.ch934xlib.transfer.UsbEndpointManager;
import cn.zenmerel.ch934xlib.util.Logger;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;

/**
 * 管理各端点的UsbRequest及其缓冲区
 */
public class RequestPool implements UsbEndpointManager {

    private static volatile RequestPool instance;

    /**
     * One request per endpoint; calling initEndpoint or prepare again for the same endpoint
     * replaces the stored request.
     */
    private HashMap<UsbEndpoint, UsbRequest> requests = new HashMap<>();
    private HashMap<UsbRequest, ByteBuffer> buffers = new HashMap<>();

    public static RequestPool getInstance() {
        if (instance == null) {
            synchronized (RequestPool.class) {
                if (instance == null) {
                    instance = new RequestPool();
                }
            }
        }
        return instance;
    }


    /**
     * 移除UsbEndPoint
     *
     * @param ep ep
     */
    private void removeRequest(@NonNull UsbEndpoint ep) {
        // The request is looked up before it leaves requests, because its buffer can only be found
        // through it.
        UsbRequest request = getRequest(ep);
        if (request != null) {
            buffers.remove(request);
        }
        requests.remove(ep);
    }

    /**
     * 初始化UsbEndPoint
     *
     * @param connection       connection
     * @param usbEndpoint      usbEndpoint
     */
    @Override
    public void initEndpoint(@NonNull UsbDeviceConnection connection,
                             @NonNull UsbEndpoint usbEndpoint) {
        // Capacity equals the endpoint's max packet size, so each queued read asks for at most one
        // packet.
        ByteBuffer buffer = ByteBuffer.allocate(usbEndpoint.getMaxPacketSize());
        UsbRequest request = new ReflectiveUsbRequest();
        request.initialize(connection, usbEndpoint);
        requests.put(usbEndpoint, request);
        buffers.put(request, buffer);
        // Submits the first read before initEndpoint returns.
        resetBuffer(usbEndpoint);
    }

    /**
     * Replaces the endpoint's request without adding a buffer, so the resetBuffer call finds no
     * buffer for the new request and queues nothing.
     */
    void prepare(UsbDeviceConnection connection, UsbEndpoint usbEndpoint) {
        UsbRequest request = new ReflectiveUsbRequest();
        request.initialize(connection, usbEndpoint);
        requests.put(usbEndpoint, request);
        resetBuffer(usbEndpoint);
    }

    /**
     * 重置内存
     *
     * @param usbEndpoint endPoint
     */
    @Override
    public synchronized void resetBuffer(@NonNull UsbEndpoint usbEndpoint) {
        UsbRequest request = getRequest(usbEndpoint);
        if (request == null) return;
        ByteBuffer byteBuffer = buffers.get(request);
        if (byteBuffer == null) return;
        // clear resets position to 0 and limit to capacity without erasing bytes, so the full
        // capacity is requested again.
        byteBuffer.clear();
        queue(request, byteBuffer, byteBuffer.capacity());
    }

    /**
     * 通过反射写入mBuffer与mLength后提交请求
     *
     * @param usbRequest usbRequest
     * @param buf        buf
     * @param length     length
     */
    public void queue(UsbRequest usbRequest, @Nullable ByteBuffer buf, int length) {
        // Reflection errors, such as a missing field, are printed and ignored; queue is still
        // called with the same buffer and length.
        try {
            Field bufferField = UsbRequest.class.getDeclaredField("mBuffer");
            bufferField.setAccessible(true);
            Field lengthField = UsbRequest.class.getDeclaredField("mLength");
            lengthField.setAccessible(true);
            bufferField.set(usbRequest, buf);
            lengthField.setInt(usbRequest, length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        usbRequest.queue(buf, length);
    }

    /**
     * 获取Request
     *
     * @param ep EndPoint
     */

    @Override
    public UsbRequest getRequest(@NonNull UsbEndpoint ep) {
        return requests.get(ep);
    }

    /**
     * 获取ByteBuffer
     *
     * @param usbEndpoint usbEndpoint
     */
    @Override
    public ByteBuffer getBuffer(@NonNull UsbEndpoint usbEndpoint) {
        UsbRequest request = getRequest(usbEndpoint);
        if (request == null) return null;
        // Null when the endpoint has no request, or its request has no buffer, as after prepare.
        return buffers.get(request);
    }


    /**
     * 停止传送数据
     *
     * @param ep ep
     */
    public void stop(@NonNull UsbEndpoint ep) {
        // Logs even when no request exists for the endpoint.
        Logger.log(String.format(Locale.getDefault(), "UsbEndpoint %d stop", ep.getEndpointNumber()));
        final UsbRequest req = getRequest(ep);
        if (req == null) {
            return;
        }
        // cancel runs while the request is still mapped; afterwards both its map entries are
        // removed.
        req.cancel();
        removeRequest(ep);
    }
}
