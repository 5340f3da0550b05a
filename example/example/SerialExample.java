/*
 * Walks one CH9344L chip through the library in the order an app would: init, enumerate, ask for
 * permission, open, configure port 0, write and read, watch the modem lines, drive GPIO, then
 * close. Each step prints its result instead of asserting. The ChipStandIn object plays the far
 * end of the line, showing what was sent and injecting what is received. The tests show the order
 * these calls need: init before enumDevice, and a permission grant before openDevice succeeds.
 */
package example;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import cn.zenmerel.ch934xlib.CH934XManager;
import cn.zenmerel.ch934xlib.callback.IModemStatus;
import cn.zenmerel.ch934xlib.callback.IUsbStateChange;
import cn.zenmerel.ch934xlib.chip.ChipType;
import cn.zenmerel.ch934xlib.gpio.GPIO_DIR;
import cn.zenmerel.ch934xlib.gpio.GPIO_VALUE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.ChipStandIn;

/**
 * The library as an app uses it, on the stand-in chip under Robolectric. It asserts nothing; run
 * it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The second argument is false, so the chip starts without USB permission, and openDevice
        // would fail until the requestPermission below is answered.
        ChipStandIn chip = ChipStandIn.plug(ChipStandIn.Model.CH9344L, false);
        CH934XManager manager = CH934XManager.getInstance();

        CH934XManager.setDebugMode(true);
        manager.init(app);
        ArrayList<UsbDevice> devices = manager.enumDevice();
        System.out.println("enumDevice: " + devices.size() + " chip(s)");
        // With an empty list, get(0) throws IndexOutOfBoundsException.
        UsbDevice device = devices.get(0);
        System.out.println("getChipType: " + manager.getChipType(device).getDescription());

        manager.setUsbStateListener(new IUsbStateChange() {
            @Override
            public void usbDeviceDetach(UsbDevice d) {
            }

            @Override
            public void usbDeviceAttach(UsbDevice d) {
            }

            @Override
            public void usbDevicePermission(UsbDevice d, boolean granted) {
                System.out.println("usbDevicePermission: granted=" + granted);
            }
        });
        manager.requestPermission(app, device);
        // The permission answer arrives as a broadcast on the main looper. Idling the looper
        // delivers it and calls usbDevicePermission before openDevice runs.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        System.out.println("openDevice: " + manager.openDevice(device));
        System.out.println("getSpecificType: " + manager.getSpecificType(device)
                + ", getSerialCount: " + manager.getSerialCount(device)
                + ", getGPIOCount: " + manager.getGPIOCount(device));
        // The arguments after the port are baud, data bits, stop bits, parity and hardware flow.
        // This call sets 115200 baud, 8 data bits, 1 stop bit, parity 0 and no flow.
        System.out.println("setSerialParameter(port 0, 115200 8N1): "
                + manager.setSerialParameter(device, 0, 115200, 8, 1, 0, false));

        byte[] text = "hello, chip\r\n".getBytes(StandardCharsets.US_ASCII);
        // chip.line(0) returns what the far end of port 0 has received. trim drops the CR LF from
        // the printed text.
        System.out.println("writeData: " + manager.writeData(device, 0, text, 0, text.length)
                + " bytes; the other end got: "
                + new String(chip.line(0), StandardCharsets.US_ASCII).trim());

        // readData returns null until the bytes land. The loop polls up to 200 times, 10 ms apart,
        // which is about 2 s, and stops at the first non-null part.
        chip.receive(0, "hello, app\r\n".getBytes(StandardCharsets.US_ASCII));
        byte[] got = null;
        for (int i = 0; i < 200 && got == null; i++) {
            got = manager.readData(device, 0);
            Thread.sleep(10);
        }
        System.out.println("readData: " + (got == null ? "nothing" : new String(got, StandardCharsets.US_ASCII).trim()));

        // The latch lets this thread wait for the callback. await gives up after 2 s, and the
        // example goes on either way.
        final CountDownLatch modem = new CountDownLatch(1);
        manager.registerModemStatusCallback(device, new IModemStatus() {
            @Override
            public void onStatusChanged(int status, boolean cts, boolean dsr, boolean ri, boolean cd) {
                System.out.println("onStatusChanged: status=" + status + " cts=" + cts + " dsr=" + dsr
                        + " ri=" + ri + " cd=" + cd);
                modem.countDown();
            }

            @Override
            public void onOverrunError(int portNum) {
            }

            @Override
            public void onParityError(int portNum) {
            }

            @Override
            public void onFrameError(int portNum) {
            }
        });
        chip.modemChange(0, 0x0A, 0x0A);
        modem.await(2, TimeUnit.SECONDS);

        // The GPIO steps address pins 3 and 4 with group argument 1. Pin 3 is driven as an output,
        // and pin 4 is read as an input.
        System.out.println("enableGPIO(port 1): " + manager.enableGPIO(device, ChipType.CH934X, 1, 1));
        System.out.println("setGPIODir(pin 3 out, pin 4 in): " + manager.setGPIODir(device, 1, 3, GPIO_DIR.OUT)
                + ", " + manager.setGPIODir(device, 1, 4, GPIO_DIR.IN));
        System.out.println("setGPIOValue(pin 3 high): " + manager.setGPIOValue(device, 1, 3, GPIO_VALUE.HIGH));
        // 1 << 4 is 16, which sets bit 4 alone, the bit for pin 4.
        chip.setInputs(1 << 4);
        System.out.println("getGPIOValue: " + manager.getGPIOValue(device)
                + "; pin 4 from cache: " + manager.queryGPIOValueFromCache(device, 1, 4));

        // close releases the open device, so isConnected prints false.
        manager.close(app);
        System.out.println("close: isConnected=" + manager.isConnected(device));
        // Debug mode was switched on before init, so the library logged its steps under the USBLOG
        // tag, and this prints how many lines it wrote.
        System.out.println("debug log lines written: " + ShadowLog.getLogsForTag("USBLOG").size());
    }
}
