/*
 * Stand-in for the wire to the chip: a Robolectric shadow of UsbDeviceConnection that hands every
 * transfer to the ChipStandIn plugged in as the connection's device. Reads wait up to their
 * timeout and return -1 when nothing comes, and after close.
 */
package standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowChipConnection {
    @RealObject
    private UsbDeviceConnection real;
    private volatile boolean closed;

    private ChipStandIn chip() {
        return ChipStandIn.of((UsbDevice) ReflectionHelpers.getField(real, "mDevice"));
    }

    /**
     * Claims any interface and ignores force; a real connection asks the system, which can refuse.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return !closed;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                  int length, int timeout) {
        // READ_STATE is the only control request the library makes.
        return closed || requestType != 0xC0 || request != 0x96 ? -1 : chip().readState(buffer);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        ChipStandIn chip = chip();
        if (closed) return -1;
        switch (endpoint.getAddress()) {
            case 0x01:
                return chip.controlOut(buffer, length);
            case 0x02:
                return chip.dataOut(buffer, length);
            case 0x81:
                return read(chip, true, buffer, length, timeout);
            default:
                return read(chip, false, buffer, length, timeout);
        }
    }

    private int read(ChipStandIn chip, boolean control, byte[] buffer, int length, int timeout) {
        // Waits in short slices, so a close is seen within one.
        for (int waited = 0; !closed && waited < timeout; waited += 20) {
            int n = ChipStandIn.read(control ? chip.controlIn : chip.dataIn, buffer, length,
                    Math.min(20, timeout - waited));
            if (n >= 0) return n;
        }
        return -1;
    }

    @Implementation
    protected void close() {
        closed = true;
    }
}
