/*
 * Keeps at most one UsbRequest and one receive buffer per endpoint, in two concurrent maps:
 * endpoint to request, and request to buffer. initEndpoint drops any earlier request for the
 * endpoint, creates a ReflectiveUsbRequest with a buffer sized to the endpoint's max packet size,
 * and queues it. After each completion the reader calls resetBuffer to queue it again, and
 * stopEndpoint cancels and forgets it. One shared instance is reached through getInstance().
 */
package cn.zenmerel.ch934xlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import androidx.annotation.NonNull;

import cn.zenmerel.ch934xlib.util.Logger;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class RequestManager implements UsbEndpointManager {
    private static volatile RequestManager instance;

    private ConcurrentHashMap<UsbEndpoint, UsbRequest> endpointRequests;
    private ConcurrentHashMap<UsbRequest, ByteBuffer> requestBuffers;

    public RequestManager() {
        endpointRequests = new ConcurrentHashMap<>();
        requestBuffers = new ConcurrentHashMap<>();
    }



    public static RequestManager getInstance() {
        // The null check is made again inside the lock, so only one instance is ever created.
        if (instance == null) {
            synchronized (RequestManager.class) {
                if (instance == null) {
                    instance = new RequestManager();
                }
            }
        }

        return instance;
    }

    private void releaseEndpoint(@NonNull UsbEndpoint endpoint) {
        //去除该端点对应的request以及buffer，并cancel request
        UsbRequest usbRequest = getRequest(endpoint);
        if (usbRequest != null) {
            usbRequest.cancel();
            requestBuffers.remove(usbRequest);
        }
        // The endpoint entry is removed only after its request was fetched and cancelled above; in
        // the other order getRequest could no longer find the request to cancel it or drop its
        // buffer.
        endpointRequests.remove(endpoint);
    }

    @Override
    public void initEndpoint(@NonNull UsbDeviceConnection connection, @NonNull UsbEndpoint endpoint) throws Exception {
        releaseEndpoint(endpoint);

        int maxBufferSize = endpoint.getMaxPacketSize();

        // For example, a 64-byte max packet size gives a 64-byte buffer, and each queued read asks
        // for all 64 bytes.
        ByteBuffer readBuffer = ByteBuffer.allocate(maxBufferSize);
        UsbRequest request = new ReflectiveUsbRequest();

        if (request.initialize(connection, endpoint)) {
            endpointRequests.put(endpoint, request);
            Logger.log("put request success usbEndpoint " + endpoint.getEndpointNumber());
        } else {
            // On failure nothing is stored, so getRequest and getBuffer return null for this
            // endpoint.
            throw new Exception("request initialize fail!");
        }

        requestBuffers.put(request, readBuffer);

        resetBuffer(endpoint);

    }

    @Override
    public void resetBuffer(@NonNull UsbEndpoint endpoint) {
        UsbRequest usbRequest = getRequest(endpoint);
        if (usbRequest == null) {
            return;
        }

        ByteBuffer buffer = requestBuffers.get(usbRequest);
        if (buffer == null) {
            return;
        }

        // clear() sets position to 0 and limit to capacity, so the position after completion can
        // be read as the byte count.
        buffer.clear();
        usbRequest.queue(buffer, buffer.capacity());
    }

    @Override
    public UsbRequest getRequest(@NonNull UsbEndpoint endpoint) {
        return endpointRequests.get(endpoint);
    }

    @Override
    public ByteBuffer getBuffer(@NonNull UsbEndpoint endpoint) {
        UsbRequest request = getRequest(endpoint);

        if (request == null) {
            return null;
        }

        return requestBuffers.get(request);
    }

    public void stopEndpoint(@NonNull UsbEndpoint endpoint) {
        Logger.log(String.format(Locale.getDefault(), "UsbEndpoint %d stop", endpoint.getEndpointNumber()));
        releaseEndpoint(endpoint);
    }
}
