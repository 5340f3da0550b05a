/*
 * Gives each test class in this package a new CH934XManager and FrameConfig, plus helpers to drive
 * and check the ChipStandIn chip. Before each test, the static instance fields of both classes are
 * nulled so that getInstance builds new objects. After each test, the manager is closed and the
 * static debug flag and the permission answer are put back. Tests plug a chip and call open, then
 * check the results with assertCommands. They use idleMainLooper for broadcasts and waitFor for
 * work done on other threads.
 */
package cn.zenmerel.ch934xlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import cn.zenmerel.ch934xlib.e.FrameConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

import standin.ChipStandIn;

/** A fresh CH934XManager for each test, on the stand-in chip. */
@RunWith(RobolectricTestRunner.class)
public abstract class ChipTestBase {
    protected Application app;
    protected CH934XManager manager;

    @Before
    public void freshManager() {
        // Nulling the static field discards the last test's manager, so getInstance below makes a
        // new one.
        ReflectionHelpers.setStaticField(CH934XManager.class, "instance", null);
        // Without this reset, FrameConfig's settings would carry framing from one test into the
        // next.
        ReflectionHelpers.setStaticField(FrameConfig.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        manager = CH934XManager.getInstance();
    }

    @After
    public void closeManager() {
        manager.close(app);
        CH934XManager.setDebugMode(false);
        // Some tests answer permission requests with false, so this restores the grant for later
        // tests.
        ChipStandIn.answerPermission(true);
    }

    /** Plugs a chip in with permission, opens it and forgets the set-up packets. */
    protected UsbDevice open(ChipStandIn chip) throws Exception {
        manager.init(app);
        manager.openDevice(chip.device);
        // Dropping the set-up packets means assertCommands sees only the packets the test itself
        // causes.
        chip.clearCommands();
        return chip.device;
    }

    protected static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    /** The chip received exactly these packets on control-out since the last clear. */
    protected static void assertCommands(ChipStandIn chip, byte[]... expected) {
        List<byte[]> got = chip.commands();
        // The counts are compared first, so a missing or extra packet fails on the count before
        // any contents are checked.
        assertTrue("packets: " + got.size(), got.size() == expected.length);
        for (int i = 0; i < expected.length; i++) assertArrayEquals("packet " + i, expected[i], got.get(i));
        // Clearing after a match means the next call checks only the next batch of packets.
        chip.clearCommands();
    }

    protected static void idleMainLooper() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 5 ms for up to 5000 ms, trying the condition again after each sleep. The
        // assertion fails once the deadline passes with the condition unmet.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("condition not met in 5 s", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
