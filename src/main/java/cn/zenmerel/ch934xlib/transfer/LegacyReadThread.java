/*
 * Keeps a set of asynchronous USB requests queued on one endpoint and forwards each completed read
 * to PacketQueue. prepareRequests builds up to 20 requests with 10 KiB buffers and must run before
 * run, since only it sets running. run queues 20 requests, prepared ones first, then loops: wait
 * for a completion, forward its bytes, give the request a buffer and queue it again.
 * cancelRequests stops the loop and cancels every listed request.
 */
package cn.zenmerel.ch934xlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeoutException;

/**
 * 使用USB Request队列的读取多包方式
 */
@Deprecated
public class LegacyReadThread implements Runnable {
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;
    private volatile boolean running = false;

    /**
     * Number of requests run keeps queued at once.
     */
    private final int requestCount = 20;
    private final ConcurrentLinkedQueue<UsbRequest> requestQueue = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<ByteBuffer> bufferQueue = new ConcurrentLinkedQueue<>();
    private int bufferSize = 10 * 1024;//10K

    public LegacyReadThread(@NonNull UsbDeviceConnection connection, @NonNull UsbEndpoint endpoint) {
        this.endpoint = endpoint;
        this.connection = connection;
    }

    private void sleep(long millis, int nanos) {
        try {
            Thread.sleep(millis, nanos);
        } catch (InterruptedException ignored) {

        }
    }

    public void prepareRequests() {
        for (int i = 0; i < requestCount; i++) {
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            UsbRequest request = new UsbRequest();
            // A request that fails to initialize is dropped, so fewer than 20 may be prepared.
            if (request.initialize(connection, endpoint)) {
                request.setClientData(buffer);
                requestQueue.offer(request);
                bufferQueue.offer(buffer);
            }
        }

        running = true;
    }

    public void cancelRequests() {
        // Cleared first so run's loop stops at its next check.
        running = false;
        if (!bufferQueue.isEmpty()) {
            // The counts are taken once: each poll shrinks the queue.
            for (int i = 0, count = bufferQueue.size(); i < count; i++) {
                ByteBuffer buffer = bufferQueue.poll();
                assert buffer != null;
                buffer.clear();
            }
        }

        if (!requestQueue.isEmpty()) {
            for (int i = 0, count = requestQueue.size(); i < count; i++) {
                UsbRequest request = requestQueue.poll();
                assert request != null;
                request.cancel();
            }
        }

        bufferQueue.clear();
        requestQueue.clear();
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        // Collects every request queued below, prepared or new.
        List<UsbRequest> armed = new ArrayList<>();
        for (int i = 0; i < requestCount; i++) {
            UsbRequest request = requestQueue.poll();
            if (request != null) {
                // A prepared request's buffer leaves the pool with it, as it is in use from now on.
                bufferQueue.poll();
            } else {
                // With fewer prepared requests than requestCount, the rest are made here, reusing
                // pooled buffers while any remain.
                request = new UsbRequest();
                if (request.initialize(connection, endpoint)) {
                    ByteBuffer buffer = bufferQueue.poll();
                    if (buffer == null) {
                        buffer = ByteBuffer.allocate(bufferSize);
                    }
                    request.setClientData(buffer);
                }
            }
            // However the request was obtained, it gets a buffer here if it has none.
            ByteBuffer buffer = (ByteBuffer) request.getClientData();
            if (buffer == null) {
                buffer = ByteBuffer.allocate(bufferSize);
                request.setClientData(buffer);
            }
            // From API 26 the buffer's own capacity sets the read size; before that the length is
            // passed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                request.queue(buffer);
            } else {
                request.queue(buffer, bufferSize);
            }
            armed.add(request);
        }
        // The queued requests stay listed, so cancelRequests reaches them and ends the wait below.
        requestQueue.addAll(armed);

        while (running) {
            UsbRequest request;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // A timeout means nothing completed; the loop checks running again.
                    request = connection.requestWait(0L);
                } catch (TimeoutException e) {
                    continue;
                }
            } else {
                request = connection.requestWait();
            }

            // No request came back; wait 20 µs and retry.
            if (request == null) {
                sleep(0, 20000);
                continue;
            }

            ByteBuffer buffer = (ByteBuffer) request.getClientData();
            if (buffer != null) {
                // The completed buffer's position is taken as the received byte count; an empty
                // read forwards nothing.
                int len = buffer.position();
                if (len > 0) {
                    PacketQueue.enqueue(buffer.array(), len);
                }
                buffer.clear();
            }

            // The request gets a pooled buffer if one is left, else a fresh one, and is queued
            // again so the number of pending reads stays the same.
            buffer = bufferQueue.poll();
            if (buffer == null) {
                buffer = ByteBuffer.allocate(bufferSize);
            } else {
                buffer.clear();
            }
            request.setClientData(buffer);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                request.queue(buffer);
            } else {
                request.queue(buffer, bufferSize);
            }
            // Pause of 100 µs after each re-queue.
            sleep(0, 100000);
        }
    }
}
