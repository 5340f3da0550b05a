/*
 * Reads one USB bulk endpoint in a loop on the thread that runs it and hands each read, with its
 * byte count, to PacketQueue until stop is called.
 */
package cn.zenmerel.ch934xlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import androidx.annotation.NonNull;

public class EndpointReader implements Runnable {
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;
    private int maxPacketSize;
    private volatile boolean running = false;

    public EndpointReader(@NonNull UsbDeviceConnection connection, @NonNull UsbEndpoint endpoint) {
        this.endpoint = endpoint;
        this.connection = connection;
        this.maxPacketSize = endpoint.getMaxPacketSize();
        // Set here, so run loops as soon as it starts; stop before run makes run return at once.
        running = true;
    }

    private void sleep(long millis, int nanos) {
        try {
            Thread.sleep(millis, nanos);
        } catch (InterruptedException ignored) {

        }
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        while (running) {
            // Fresh array each pass, one max packet in size.
            byte[] buffer = new byte[maxPacketSize];
            int count = connection.bulkTransfer(endpoint, buffer, buffer.length, 200);
            // A negative count means the transfer failed or its 200 ms timeout passed: nothing is
            // queued and the loop pauses 100 µs. A zero count is still queued.
            if (count < 0) {
                sleep(0, 100000);
                continue;
            }
            PacketQueue.enqueue(buffer, count);
        }
    }
}
