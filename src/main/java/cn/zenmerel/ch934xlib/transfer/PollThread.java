/*
 * Polls one USB endpoint in a loop. Each pass makes a blocking bulk read with a 500 ms timeout,
 * copies the received bytes into a new array of exactly that size and hands it to the callback.
 * The constructor sets the running flag and stop() clears it, but the loop only sees the change
 * after the current transfer returns.
 */
package cn.zenmerel.ch934xlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

public class PollThread implements Runnable {
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;
    private volatile boolean running = false;

    private TransferCallback callback;

    public interface TransferCallback {
        void onTransfer(UsbEndpoint usbEndpoint, byte[] transferBuffer, int bufferLen);
    }

    public PollThread(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
        running = true;
    }

    private void sleep(long ms, int ns) {
        try {
            Thread.sleep(ms, ns);
        } catch (InterruptedException ignored) {

        }
    }

    public void setCallback(TransferCallback callback) {
        this.callback = callback;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        while(running) {
            byte[] readBuf = new byte[512];
            int len = connection.bulkTransfer(endpoint, readBuf, readBuf.length, 500);

            // A zero-length read still reaches the callback, with an empty array; negative results
            // from bulkTransfer are skipped.
            if (len >= 0) {
                byte[] transferBuffer = new byte[len];
                System.arraycopy(readBuf, 0, transferBuffer, 0, len);

                if (callback != null) {
                    callback.onTransfer(endpoint, transferBuffer, len);
                }
            }

            // This is 0 ms plus 100000 ns, so each pass pauses about 0.1 ms.
            sleep(0, 100000);
        }

    }
}
