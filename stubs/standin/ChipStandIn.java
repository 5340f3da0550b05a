/*
 * Stand-in for a CH9344 (L or Q) or CH348 (L or Q) chip plugged into Robolectric's UsbManager: a
 * device, not the real one. It answers what the library sends as the chip would, after the
 * project's own parsing code (see ../shared/chip-protocol.md), and keeps what reached it for a
 * caller to read.
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ChipStandIn {

    public enum Model { CH9344L, CH9344Q, CH348L, CH348Q }

    private static final Map<String, ChipStandIn> CHIPS = new ConcurrentHashMap<>();
    private static int nextDevice = 1;
    private static volatile boolean grantPermission = true;

    public final UsbDevice device;
    private final boolean ch348;
    private final Model model;
    private final int portOffset;
    private final List<byte[]> commands = new ArrayList<>();
    private final Map<Integer, ByteArrayOutputStream> lines = new HashMap<>();
    private final Map<Integer, byte[]> configs = new HashMap<>();
    final BlockingQueue<byte[]> controlIn = new LinkedBlockingQueue<>();
    final BlockingQueue<byte[]> dataIn = new LinkedBlockingQueue<>();
    // GPIO: a set bit in direction is an output; outputs as last written, inputs as a caller sets.
    private long direction, outputs, inputs;

    private ChipStandIn(Model model, UsbDevice device) {
        this.model = model;
        this.device = device;
        this.ch348 = model == Model.CH348L || model == Model.CH348Q;
        this.portOffset = ch348 ? 0 : 4;
    }

    /** Plugs a chip in; with permission false the app must ask for it first. */
    public static ChipStandIn plug(Model model, boolean permission) {
        boolean ch348 = model == Model.CH348L || model == Model.CH348Q;
        UsbInterface intf = new UsbInterface(0, 0, "serial", 0xFF, 0, 0);
        intf.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0),
                new UsbEndpoint(0x82, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        ChipStandIn chip = new ChipStandIn(model, newDevice(0x1A86, ch348 ? 0x55D9 : 0xE018, intf));
        CHIPS.put(chip.device.getDeviceName(), chip);
        Shadows.shadowOf(usbManager()).addOrUpdateUsbDevice(chip.device, permission);
        return chip;
    }

    /** Plugs in a device that is no chip of the library's. */
    public static UsbDevice plugOther() {
        UsbDevice other = newDevice(0x0403, 0x6001, new UsbInterface(0, 0, "other", 0xFF, 0, 0));
        Shadows.shadowOf(usbManager()).addOrUpdateUsbDevice(other, true);
        return other;
    }

    /** What the permission dialog answers from now on (it grants until told otherwise). */
    public static void answerPermission(boolean grant) {
        grantPermission = grant;
    }

    static boolean grantsPermission() {
        return grantPermission;
    }

    static ChipStandIn of(UsbDevice device) {
        return CHIPS.get(device.getDeviceName());
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private static synchronized UsbDevice newDevice(int vid, int pid, UsbInterface intf) {
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(new UsbInterface[]{intf});
        return new UsbDevice.Builder("/dev/bus/usb/001/" + nextDevice++, vid, pid, 0, 0, 0, "maker",
                "product", "1.0", new UsbConfiguration[]{config}, "serial", false, false, false, false,
                false).build(new IUsbSerialReader.Default());
    }

    /** Sends the system's attach broadcast for this chip. */
    public void attach() {
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    }

    /** Unplugs the chip and sends the system's detach broadcast. */
    public void detach() {
        Shadows.shadowOf(usbManager()).removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Every packet that came on control-out, in order. */
    public synchronized List<byte[]> commands() {
        return new ArrayList<>(commands);
    }

    public synchronized void clearCommands() {
        commands.clear();
    }

    /** The bytes port n sent out on its line. */
    public synchronized byte[] line(int port) {
        ByteArrayOutputStream out = lines.get(port);
        return out == null ? new byte[0] : out.toByteArray();
    }

    /**
     * The last CH348 set-up of port n, unscrambled: baud (4 bytes, high first), stop, parity, data
     * bits, rate divisor.
     */
    public synchronized byte[] config(int port) {
        return configs.get(port);
    }

    /** Bytes that arrive on port n's receive line: they go up on data-in in 32-byte slots. */
    public void receive(int port, byte[] data) {
        int slots = 64 / 32;
        for (int at = 0; at < data.length; ) {
            byte[] transfer = new byte[slots * 32];
            int used = 0;
            for (int s = 0; s < slots && at < data.length; s++, used += 32) {
                int n = Math.min(30, data.length - at);
                transfer[s * 32] = (byte) (port + portOffset);
                transfer[s * 32 + 1] = (byte) n;
                System.arraycopy(data, at, transfer, s * 32 + 2, n);
                at += n;
            }
            dataIn.add(Arrays.copyOf(transfer, used));
        }
    }

    /** Modem lines of port n: changed marks the lines (1 RI, 2 DSR, 4 CD, 8 CTS), levels their state. */
    public void modemChange(int port, int changed, int levels) {
        controlIn.add(new byte[]{(byte) (port + portOffset), 0x00, (byte) (changed | levels << 4)});
    }

    /** Line errors on port n: 02 overrun, 04 parity, 08 frame. */
    public void lineErrors(int port, int errors) {
        controlIn.add(new byte[]{(byte) (port + portOffset), 0x06, (byte) errors});
    }

    /** Levels of the pins that are inputs, bit k for pin k. */
    public synchronized void setInputs(long levels) {
        inputs = levels;
    }

    int readState(byte[] buffer) {
        int ports = ch348 ? 8 : 4;
        buffer[0] = (byte) (model == Model.CH9344Q ? 0x40 : 0x00);
        buffer[1] = (byte) (ports | (model == Model.CH348Q ? 0x80 : 0));
        buffer[2] = 0;
        buffer[3] = 0;
        return 4;
    }

    synchronized int controlOut(byte[] packet, int length) {
        byte[] p = new byte[length];
        System.arraycopy(packet, 0, p, 0, length);
        commands.add(p);
        int type = p[0] & 0xFF, cmd = length > 1 ? p[1] & 0xFF : 0;
        long levels = (outputs & direction) | (inputs & ~direction);
        if (!ch348 && type == 0x94 && length == 4) {
            long mask = (p[2] & 0xFF) | (p[3] & 0xFF) << 8;
            if (cmd == 0x98) direction = mask;
            if (cmd == 0x99) outputs = mask;
            if (cmd == 0x9B) controlIn.add(new byte[]{p[0], p[1], (byte) levels, (byte) (levels >> 8)});
        } else if (ch348 && type == 0x97) {
            if (cmd == 0xA3) outputs = bigEndian(p, 2, 8);
            if (cmd == 0xA4) direction = bigEndian(p, 4, 6);
            if (cmd == 0xA5) outputs = outputs & ~0xFFFFFFFFFFFFL | bigEndian(p, 4, 6);
            if (cmd == 0xA7) {
                byte[] reply = new byte[10];
                reply[0] = p[0];
                reply[1] = p[1];
                for (int i = 0; i < 8; i++) reply[2 + i] = (byte) (levels >> (56 - 8 * i));
                controlIn.add(reply);
            }
        } else if (ch348 && (type & 0xF0) == 0x90 && cmd == 0xA1 && length == 12) {
            configs.put(type & 0x0F, unscramble(p));
        }
        return length;
    }

    synchronized int dataOut(byte[] packet, int length) {
        int port = (packet[0] & 0xFF) - portOffset;
        int n = (packet[1] & 0xFF) | (packet[2] & 0xFF) << 8;
        lines.computeIfAbsent(port, k -> new ByteArrayOutputStream()).write(packet, 3, n);
        controlIn.add(new byte[]{packet[0], 0x02, 0x00});
        return length;
    }

    static int read(BlockingQueue<byte[]> queue, byte[] buffer, int length, int timeout) {
        try {
            byte[] p = queue.poll(timeout, TimeUnit.MILLISECONDS);
            if (p == null) return -1;
            int n = Math.min(length, p.length);
            System.arraycopy(p, 0, buffer, 0, n);
            return n;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    private static long bigEndian(byte[] p, int from, int count) {
        long v = 0;
        for (int i = 0; i < count; i++) v = v << 8 | (p[from + i] & 0xFF);
        return v;
    }

    // XOR every byte with the key, then rotate the 8-byte block right by one bit `group` times.
    private static byte[] unscramble(byte[] p) {
        int group = (p[2] & 0xFF) >> 4;
        long block = 0;
        for (int i = 0; i < 8; i++) block = block << 8 | ((p[3 + i] ^ p[11]) & 0xFF);
        block = Long.rotateRight(block, group);
        byte[] out = new byte[8];
        for (int i = 0; i < 8; i++) out[i] = (byte) (block >> (56 - 8 * i));
        return out;
    }
}
