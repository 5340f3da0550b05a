/*
 * Checks the framing between a port and the data callback. FrameConfig is set before the device is
 * opened, because each port reads its framing settings when its channel is created. openWithFrames
 * registers a callback that stores each delivered frame, and the tests compare those frames with
 * the bytes the chip received. They cover fixed-length frames that span transfers, a stale partial
 * frame being dropped, unfixed frames bounded by a timeout, and invalid fixed-frame settings being
 * rejected.
 */
package cn.zenmerel.ch934xlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.ch934xlib.e.FrameConfig;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.ChipStandIn;
import standin.ChipStandIn.Model;

public class FramingTest extends ChipTestBase {

    private final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());

    private UsbDevice openWithFrames(ChipStandIn chip) throws Exception {
        UsbDevice device = open(chip);
        // Arrays.copyOf keeps only the first size bytes, so a longer array adds no stray bytes to
        // the stored frame.
        manager.registerDataCallback(device, (port, data, size) -> frames.add(Arrays.copyOf(data, size)));
        return device;
    }

    /**
     * Builds the count bytes from, from + 1, and so on; the cast wraps values past 127 into
     * negative bytes.
     */
    private static byte[] run(int from, int count) {
        byte[] out = new byte[count];
        for (int i = 0; i < count; i++) out[i] = (byte) (from + i);
        return out;
    }

    @Test
    public void fixedFramesAreDeliveredWholeEvenWhenSplitAcrossTransfers() throws Exception {
        // 40 bytes reach the port as a 30-byte and a 10-byte slot: one frame of 40.
        FrameConfig.getInstance().configureFixedFrame(app, 40, 5000, false);
        // Each model is disconnected before the next one is plugged, and the frames list is
        // cleared for it.
        for (Model model : new Model[]{Model.CH9344L, Model.CH348L}) {
            frames.clear();
            ChipStandIn chip = ChipStandIn.plug(model, true);
            UsbDevice device = openWithFrames(chip);
            chip.receive(1, run(0, 40));
            // Exactly one frame means the two parts were joined rather than delivered separately.
            waitFor(() -> frames.size() == 1);
            assertArrayEquals(run(0, 40), frames.get(0));
            manager.disconnect(device);
        }
    }

    @Test
    public void aStalePartialFrameIsDroppedAndTheNewBytesAreFramed() throws Exception {
        // With a timeout of 0 every arrival finds the last one stale.
        FrameConfig.getInstance().configureFixedFrame(app, 4, 0, false);
        ChipStandIn chip = ChipStandIn.plug(Model.CH9344Q, true);
        openWithFrames(chip);
        // These three bytes never fill a 4-byte frame, so the next arrival finds them stale and
        // drops them.
        chip.receive(0, run(0, 3));
        // Each arrival is framed, whenever it lands between the timer's ticks.
        for (int i = 1; i <= 3; i++) {
            Thread.sleep(50);
            chip.receive(0, run(10 * i, 4));
        }
        waitFor(() -> frames.size() == 3);
        // The frames hold 10..13, 20..23 and 30..33, with none of the first three bytes.
        for (int i = 1; i <= 3; i++) assertArrayEquals(run(10 * i, 4), frames.get(i - 1));
    }

    @Test
    public void anUnfixedFrameIsEverythingThatCameWithinTheTimeout() throws Exception {
        // 100 is the timeout that closes an unfixed frame.
        FrameConfig.getInstance().configureUnfixedFrame(app, 100);
        ChipStandIn chip = ChipStandIn.plug(Model.CH348Q, true);
        openWithFrames(chip);
        // The two slots land in one frame, or in two if the window closes between them.
        chip.receive(5, run(0, 45));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        waitFor(() -> {
            while (!frames.isEmpty()) got.write(frames.remove(0));
            return got.size() >= 45;
        });
        assertArrayEquals(run(0, 45), got.toByteArray());
    }

    @Test
    public void invalidFixedFrameValuesThrow() {
        FrameConfig config = FrameConfig.getInstance();
        // A length of 0 or -1, or a timeout of -1, is rejected with a RuntimeException.
        assertThrows(RuntimeException.class, () -> config.configureFixedFrame(app, 0, 100, false));
        assertThrows(RuntimeException.class, () -> config.configureFixedFrame(app, -1, 100, false));
        assertThrows(RuntimeException.class, () -> config.configureFixedFrame(app, 8, -1, false));
        // The mode is still NONE, so the rejected calls left the mode unchanged.
        assertEquals("NONE", config.getSettings().getMode().name());
    }
}
