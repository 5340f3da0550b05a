/*
 * Creates a pool of sixteen UsbRequests per endpoint, each with its own buffer sized to the
 * endpoint's max packet size, and tracks a current index per endpoint. getRequest, getBuffer and
 * resetBuffer all resolve through that index. initEndpoint sets the index to 0 and nothing in this
 * class changes it, so these methods act on the first request of each pool. One shared instance is
 * reached through getInstance().
 */
package cn.zenmerel.ch934xlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class RequestPool implements UsbEndpointManager{

    private static volatile RequestPool instance;

    private int requestCount = 16;
    private HashMap<UsbEndpoint, UsbRequest[]> endpointRequests;
    private HashMap<UsbEndpoint, Integer> endpointIndex;
    private HashMap<UsbRequest, ByteBuffer> requestBuffers;

    public RequestPool() {
        endpointRequests = new HashMap<>();
        endpointIndex = new HashMap<>();
        requestBuffers = new HashMap<>();
    }

    public static RequestPool getInstance() {
        // The null check is made again inside the lock, so only one instance is ever created.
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
     * -1 marks an endpoint that initEndpoint has not set up, and getRequest turns it into null.
     */
    private int getIndex(@NonNull UsbEndpoint endpoint) {
        Integer value = endpointIndex.get(endpoint);
        if (value == null) {
            return -1;
        }
        return value;

    }

    @Override
    public void initEndpoint(@NonNull UsbDeviceConnection connection, @NonNull UsbEndpoint endpoint) {
        int maxBufferSize = endpoint.getMaxPacketSize();

        UsbRequest[] requestArr = new UsbRequest[requestCount];
        for (int i = 0; i < requestArr.length; i++) {
            // With a 64-byte max packet size, the pool holds 16 buffers of 64 bytes, 1024 bytes in
            // all.
            ByteBuffer readBuffer = ByteBuffer.allocate(maxBufferSize);
            UsbRequest request = new UsbRequest();
            request.initialize(connection, endpoint);
            requestBuffers.put(request, readBuffer);
            requestArr[i] = request;
        }

        endpointRequests.put(endpoint, requestArr);
        endpointIndex.put(endpoint, 0);

        // Only the request at the current index, 0 here, is queued; the others stay initialized
        // but idle.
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

        buffer.clear();
        usbRequest.queue(buffer, buffer.capacity());
    }

    @Override
    public UsbRequest getRequest(@NonNull UsbEndpoint endpoint) {
        int index = getIndex(endpoint);
        if (index < 0) {
            return null;
        }

        UsbRequest[] requestArr = endpointRequests.get(endpoint);
        // Guards against a missing pool or an index past its end; both give null.
        if (requestArr == null || requestArr.length <= index) {
            return null;
        }

        return requestArr[index];
    }

    @Override
    public ByteBuffer getBuffer(@NonNull UsbEndpoint endpoint) {
        UsbRequest request = getRequest(endpoint);

        if (request == null) {
            return null;
        }

        return requestBuffers.get(request);


    }
}
