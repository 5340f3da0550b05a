/*
 * Checks CH934XManager against ChipStandIn models of the CH9344L, CH9344Q, CH348L and CH348Q. The
 * tests cover the lifecycle, enumeration, permission, opening, port configuration, writing,
 * reading, callbacks, modem lines, line errors and disconnect. Most tests plug a chip, open it
 * through ChipTestBase.open and act on the manager. They then compare the exact control packets
 * the chip received using assertCommands, or inspect the chip's per-port buffers. USB and modem
 * events go as strings into one shared events list through two listener fields, so a test can
 * assert their order. Broadcast events need idleMainLooper, and bytes handled on other threads
 * need waitFor.
 */
package cn.zenmerel.ch934xlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.hardware.usb.UsbDevice;

import cn.zenmerel.ch934xlib.callback.IModemStatus;
import cn.zenmerel.ch934xlib.callback.IUsbStateChange;
import cn.zenmerel.ch934xlib.chip.ChipModel;
import cn.zenmerel.ch934xlib.chip.ChipType;
import cn.zenmerel.ch934xlib.chip.LineError;
import cn.zenmerel.ch934xlib.chip.Mode;
import cn.zenmerel.ch934xlib.exception.ChipException;
import cn.zenmerel.ch934xlib.exception.NoPermissionException;
import cn.zenmerel.ch934xlib.exception.UartLibException;
import cn.zenmerel.ch934xlib.receiver.UsbReceiver;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.ChipStandIn;
import standin.ChipStandIn.Model;

public class CH934XManagerTest extends ChipTestBase {

    /**
     * The list is synchronized because the listeners may be called from other threads while
     * waitFor reads it from the test thread.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private final IUsbStateChange usbListener = new IUsbStateChange() {
        @Override
        public void usbDeviceDetach(UsbDevice device) {
            // isConnected is read inside the callback, so the entry shows whether the device was
            // already released when detach was reported.
            events.add("detach " + device.getDeviceName() + " connected=" + manager.isConnected(device));
        }

        @Override
        public void usbDeviceAttach(UsbDevice device) {
            events.add("attach " + device.getDeviceName());
        }

        @Override
        public void usbDevicePermission(UsbDevice device, boolean granted) {
            events.add("permission " + device.getDeviceName() + " " + granted);
        }
    };

    private final IModemStatus modemListener = new IModemStatus() {
        @Override
        public void onStatusChanged(int status, boolean cts, boolean dsr, boolean ri, boolean cd) {
            events.add("status " + status + " cts=" + cts + " dsr=" + dsr + " ri=" + ri + " cd=" + cd);
        }

        @Override
        public void onOverrunError(int portNum) {
            events.add("overrun " + portNum);
        }

        @Override
        public void onParityError(int portNum) {
            events.add("parity " + portNum);
        }

        @Override
        public void onFrameError(int portNum) {
            events.add("frame " + portNum);
        }
    };

    /**
     * Counts only the registered receivers that are UsbReceiver instances, so receivers of other
     * kinds don't change the result.
     */
    private int usbReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper w : Shadows.shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver r = w.getBroadcastReceiver();
            if (r instanceof UsbReceiver) count++;
        }
        return count;
    }

    @Test
    public void initRegistersTheReceiverOnceAndCloseUnregistersIt() throws Exception {
        ChipStandIn chip = ChipStandIn.plug(Model.CH9344L, true);
        manager.init(app);
        // The second init must not register a second receiver, which the count of 1 below proves.
        manager.init(app);
        assertEquals(1, usbReceivers());
        manager.openDevice(chip.device);
        // close both unregisters the receiver and disconnects the opened device.
        manager.close(app);
        assertEquals(0, usbReceivers());
        assertFalse(manager.isConnected(chip.device));
    }

    @Test
    public void callsBeforeInitOrOnAnUnconnectedDeviceThrow() throws Exception {
        ChipStandIn chip = ChipStandIn.plug(Model.CH9344L, true);
        UsbDevice device = chip.device;
        assertThrows(UartLibException.class, () -> manager.enumDevice());
        assertThrows(UartLibException.class, () -> manager.requestPermission(app, device));
        assertThrows(UartLibException.class, () -> manager.openDevice(device));
        manager.init(app);
        // After init the device is still unopened. getSerialCount returns 0 rather than throwing,
        // while each call below throws: readData and registerDataCallback throw ChipException, and
        // the others throw UartLibException.
        assertEquals(0, manager.getSerialCount(device));
        assertThrows(UartLibException.class, () -> manager.setSerialParameter(device, 0, 9600, 8, 1, 0, false));
        assertThrows(UartLibException.class, () -> manager.writeData(device, 0, new byte[1], 0, 1));
        assertThrows(ChipException.class, () -> manager.readData(device, 0));
        assertThrows(ChipException.class, () -> manager.registerDataCallback(device, null));
        assertThrows(UartLibException.class, () -> manager.setDTR(device, 0, true));
        assertThrows(UartLibException.class, () -> manager.getCurrentMode(device, 0));
        assertThrows(UartLibException.class, () -> manager.getSpecificType(device));
        assertThrows(UartLibException.class, () -> manager.getGPIOValue(device));
        assertThrows(UartLibException.class, () -> manager.querySerialErrorCount(device, 0, LineError.FRAME));
    }

    @Test
    public void enumDeviceListsTheChipsOnlyAndNamesTheirType() throws Exception {
        ChipStandIn ch9344 = ChipStandIn.plug(Model.CH9344L, true);
        ChipStandIn ch348 = ChipStandIn.plug(Model.CH348Q, true);
        // plugOther adds a USB device that is none of the chips, and enumDevice must leave it out
        // of the list.
        UsbDevice other = ChipStandIn.plugOther();
        manager.init(app);
        ArrayList<UsbDevice> found = manager.enumDevice();
        assertEquals(2, found.size());
        assertTrue(found.contains(ch9344.device) && found.contains(ch348.device) && !found.contains(other));
        assertEquals(ChipType.CH934X, manager.getChipType(ch9344.device));
        assertEquals(ChipType.CH348, manager.getChipType(ch348.device));
    }

    @Test
    public void permissionAnswersReachTheListenerAndOpenNeedsTheGrant() throws Exception {
        ChipStandIn chip = ChipStandIn.plug(Model.CH9344L, false);
        manager.init(app);
        manager.setUsbStateListener(usbListener);
        // The chip was plugged without permission, so opening fails before any request is made.
        assertThrows(NoPermissionException.class, () -> manager.openDevice(chip.device));

        // answerPermission sets the reply that the next request will get. Each answer reaches the
        // listener only once the main looper is idled.
        ChipStandIn.answerPermission(false);
        manager.requestPermission(app, chip.device);
        idleMainLooper();
        assertThrows(NoPermissionException.class, () -> manager.openDevice(chip.device));

        ChipStandIn.answerPermission(true);
        manager.requestPermission(app, chip.device);
        idleMainLooper();
        assertTrue(manager.openDevice(chip.device));
        String name = chip.device.getDeviceName();
        // events holds exactly these two entries, so both answers were reported in order and
        // nothing else reached the listener.
        assertEquals(Arrays.asList("permission " + name + " false", "permission " + name + " true"), events);
    }

    @Test
    public void attachAndDetachReachTheListenerAndDetachReleasesTheDevice() throws Exception {
        ChipStandIn chip = ChipStandIn.plug(Model.CH348L, true);
        UsbDevice device = open(chip);
        // The listener is set after open, so the list holds only the attach and detach entries.
        manager.setUsbStateListener(usbListener);
        chip.attach();
        idleMainLooper();
        chip.detach();
        idleMainLooper();
        String name = device.getDeviceName();
        // The detach entry reads connected=false, so the manager drops the device before it calls
        // the listener.
        assertEquals(Arrays.asList("attach " + name, "detach " + name + " connected=false"), events);
        assertTrue(manager.getConnectedDevices().isEmpty());
        // After detach, readData throws as it does for any unopened device.
        assertThrows(ChipException.class, () -> manager.readData(device, 0));
    }

    @Test
    public void openReadsModelAndPortsAndInitialisesEveryPort() throws Exception {
        // Each row holds the ChipStandIn model, the expected ChipModel, the serial port count, the
        // GPIO count and the GPIO group count.
        Object[][] cases = {
                {Model.CH9344L, ChipModel.CH9344L, 4, 12, 4}, {Model.CH9344Q, ChipModel.CH9344Q, 4, 12, 4},
                {Model.CH348L, ChipModel.CH348L, 8, 48, 6}, {Model.CH348Q, ChipModel.CH348Q, 8, 12, 2}};
        manager.init(app);
        for (Object[] c : cases) {
            ChipStandIn chip = ChipStandIn.plug((Model) c[0], true);
            UsbDevice device = chip.device;
            assertTrue(manager.openDevice(device));
            assertTrue(manager.isConnected(device));
            // Each device is disconnected at the end of its loop pass, so exactly one device is
            // connected at a time.
            assertEquals(Collections.singletonList(device), manager.getConnectedDevices());
            assertEquals(c[1], manager.getSpecificType(device));
            assertEquals(c[2], manager.getSerialCount(device));
            assertEquals(c[3], manager.getGPIOCount(device));
            assertEquals(c[4], manager.getGPIOGroup(device));
            // commands() lists every control packet since the chip was plugged, which here means
            // the set-up packets openDevice sent to each port.
            List<byte[]> init = chip.commands();
            if (c[0] == Model.CH9344L || c[0] == Model.CH9344Q) {
                // Port 1's registers start at 8 + 16.
                assertEquals(12, init.size());
                assertArrayEquals(bytes(0xC0, 0x1A, 0x87), init.get(3));
                assertArrayEquals(bytes(0xC0, 0x1B, 0x03), init.get(4));
                assertArrayEquals(bytes(0xC0, 0x1C, 0x08), init.get(5));
            } else {
                // Port 5's registers start at 8 + 16 (ports 4 to 7 sit between 0 to 3).
                assertEquals(16, init.size());
                assertArrayEquals(bytes(0xC0, 0x1A, 0x87), init.get(10));
                assertArrayEquals(bytes(0xC0, 0x1C, 0x08), init.get(11));
            }
            manager.disconnect(device);
        }
    }

    @Test
    public void setSerialParameterSendsEachModelsConfiguration() throws Exception {
        ChipStandIn l = ChipStandIn.plug(Model.CH9344L, true);
        UsbDevice device = open(l);
        // 9600 baud, 7 data bits, even parity (2), 2 stop bits, no flow on port 1.
        assertTrue(manager.setSerialParameter(device, 1, 9600, 7, 2, 2, false));
        assertCommands(l, bytes(0x80, 0x19, 0x50), bytes(0x20, 0x1B, 0x0C, 0x00, 0x00, 0x00),
                bytes(0xC0, 0x1B, 0x1E), bytes(0x95, 0x9C, 0x05, 0x10), bytes(0xC0, 0x19, 0x0F));
        // Without flow, the port's mode reads NORMAL.
        assertEquals(Mode.NORMAL, manager.getCurrentMode(device, 1));
        // Port 4 is past the CH9344L's ports 0 to 3, so the call throws.
        assertThrows(ChipException.class, () -> manager.setSerialParameter(device, 4, 9600, 8, 1, 0, false));
        manager.disconnect(device);

        ChipStandIn q = ChipStandIn.plug(Model.CH9344Q, true);
        UsbDevice qDevice = open(q);
        // 921600 baud with hardware flow: the port's flow register and the mode byte follow.
        assertTrue(manager.setSerialParameter(qDevice, 1, 921600, 8, 1, 0, true));
        // With flow on, two packets follow the five that a no-flow set-up sends, and the mode
        // turns HARDFLOW.
        assertCommands(q, bytes(0x80, 0x19, 0x51), bytes(0x20, 0x1B, 0, 0, 0, 0x00, 0x10, 0x0E, 0x00),
                bytes(0xC0, 0x1B, 0x03), bytes(0x95, 0x9C, 0x05, 0x05), bytes(0xC0, 0x19, 0x0F),
                bytes(0x80, 0x1C, 0x51), bytes(0x95, 0x97, 0x0C, 0x00));
        assertEquals(Mode.HARDFLOW, manager.getCurrentMode(qDevice, 1));
        // Turning port 2's flow off writes port 2's own flow register, and port 0 keeps its flow.
        assertTrue(manager.setSerialParameter(qDevice, 0, 9600, 8, 1, 0, true));
        assertTrue(manager.setSerialParameter(qDevice, 2, 9600, 8, 1, 0, true));
        // Clearing here leaves only the packets from turning port 2's flow off for the check
        // below.
        q.clearCommands();
        assertTrue(manager.setSerialParameter(qDevice, 2, 9600, 8, 1, 0, false));
        assertCommands(q, bytes(0x80, 0x29, 0x50), bytes(0x20, 0x2B, 0, 0, 0, 0x80, 0x25, 0x00, 0x00),
                bytes(0xC0, 0x2B, 0x03), bytes(0x96, 0x9C, 0x06, 0x10), bytes(0xC0, 0x29, 0x0F),
                bytes(0x80, 0x2C, 0x50), bytes(0x94, 0x97, 0x0F, 0x00));
        assertEquals(Mode.HARDFLOW, manager.getCurrentMode(qDevice, 0));
        manager.disconnect(qDevice);

        ChipStandIn ch348 = ChipStandIn.plug(Model.CH348L, true);
        UsbDevice ch348Device = open(ch348);
        assertTrue(manager.setSerialParameter(ch348Device, 2, 115200, 8, 2, 1, false));
        List<byte[]> sent = ch348.commands();
        // There are three packets: a configuration packet checked byte by byte, whose third byte
        // holds port 2 in its low four bits, then two register writes.
        assertEquals(3, sent.size());
        assertEquals(0x92, sent.get(0)[0] & 0xFF);
        assertEquals(0xA1, sent.get(0)[1] & 0xFF);
        assertEquals(2, sent.get(0)[2] & 0x0F);
        // baud 115200, 2 stop bits, parity 1, 8 data bits, divisor 15000000 / 115200 / 100 + 1.
        assertArrayEquals(bytes(0x00, 0x01, 0xC2, 0x00, 2, 1, 8, 2), ch348.config(2));
        assertArrayEquals(bytes(0xC0, 0x21, 0x0F), sent.get(1));
        assertArrayEquals(bytes(0x80, 0x24, 0x50), sent.get(2));
        // getCurrentMode on a CH348 port throws UartLibException.
        assertThrows(UartLibException.class, () -> manager.getCurrentMode(ch348Device, 2));
    }

    @Test
    public void writeDataSendsLengthBytesFromOffsetInPacketsAfterEachSendEmpty() throws Exception {
        byte[] source = new byte[140];
        for (int i = 0; i < source.length; i++) source[i] = (byte) i;
        for (Model model : new Model[]{Model.CH9344L, Model.CH348Q}) {
            ChipStandIn chip = ChipStandIn.plug(model, true);
            UsbDevice device = open(chip);
            // 130 bytes from offset 5 go out as 61 + 61 + 8 behind the 3-byte header.
            assertEquals(130, manager.writeData(device, 1, source, 5, 130));
            // line(1) shows that port 1's far end got source[5..134] in order, and port 0's buffer
            // stays empty.
            assertArrayEquals(Arrays.copyOfRange(source, 5, 135), chip.line(1));
            assertEquals(0, chip.line(0).length);
            // Offset 20 plus 130 bytes reaches 150, past the 140-byte source, so the call throws
            // ChipException.
            assertThrows(ChipException.class, () -> manager.writeData(device, 1, source, 20, 130));
            manager.disconnect(device);
        }
    }

    @Test
    public void readDataReturnsWhatThePortReceivedSinceTheLastRead() throws Exception {
        for (Model model : new Model[]{Model.CH9344Q, Model.CH348L}) {
            ChipStandIn chip = ChipStandIn.plug(model, true);
            UsbDevice device = open(chip);
            // Nothing has been received yet, so readData returns null rather than an empty array.
            assertNull(manager.readData(device, 2));
            byte[] sent = new byte[45];
            Arrays.fill(sent, (byte) 0x5A);
            chip.receive(2, sent);
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            // The 45 bytes may come back over several reads, so each part is appended until all of
            // them have arrived.
            waitFor(() -> {
                byte[] part = manager.readData(device, 2);
                if (part != null) got.write(part);
                return got.size() >= sent.length;
            });
            assertArrayEquals(sent, got.toByteArray());
            // Reading empties the buffer, so a second read finds nothing, and port 1 never had
            // data.
            assertNull(manager.readData(device, 2));
            assertNull(manager.readData(device, 1));
            manager.disconnect(device);
        }
    }

    @Test
    public void aDataCallbackTakesTheBytesUntilItIsRemoved() throws Exception {
        for (Model model : new Model[]{Model.CH9344L, Model.CH348Q}) {
            ChipStandIn chip = ChipStandIn.plug(model, true);
            UsbDevice device = open(chip);
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            // The callback writes the port number before the bytes, so one 3-byte delivery on port
            // 3 yields 4 bytes in got.
            manager.registerDataCallback(device, (port, data, size) -> {
                synchronized (got) {
                    got.write(port);
                    got.write(data, 0, size);
                }
            });
            chip.receive(3, bytes(1, 2, 3));
            waitFor(() -> got.size() == 4);
            assertArrayEquals(bytes(3, 1, 2, 3), got.toByteArray());
            // While a callback is registered, the bytes go to it and not to the read buffer.
            assertNull(manager.readData(device, 3));

            manager.removeDataCallback(device);
            chip.receive(3, bytes(4));
            // After removal, the byte lands in readData's buffer instead, and got stays at 4.
            waitFor(() -> manager.readData(device, 3) != null);
            assertEquals(4, got.size());
            manager.disconnect(device);
        }
    }

    @Test
    public void modemLinesGoOutToThePortsRegisters() throws Exception {
        // CH9344 port 1 sits at 8 + 16, CH348 port 2 at 2 * 16.
        Object[][] cases = {{Model.CH9344L, 1, 0x18}, {Model.CH348L, 2, 0x20}};
        for (Object[] c : cases) {
            ChipStandIn chip = ChipStandIn.plug((Model) c[0], true);
            UsbDevice device = open(chip);
            int port = (Integer) c[1], base = (Integer) c[2];
            assertTrue(manager.setDTR(device, port, true));
            assertTrue(manager.setRTS(device, port, true));
            assertTrue(manager.setBreak(device, port, true));
            assertTrue(manager.setBreak(device, port, false));
            assertTrue(manager.setRTS(device, port, false));
            assertTrue(manager.setDTR(device, port, false));
            // These are the expected packets in call order, one per call, each writing base + 3 or
            // base + 4.
            assertCommands(chip, bytes(0x80, base + 3, 0x61), bytes(0x80, base + 4, 0x01),
                    bytes(0x80, base + 4, 0x11), bytes(0x80, base + 4, 0x10), bytes(0x80, base + 4, 0x00),
                    bytes(0x80, base + 3, 0x60));
            // Port 8 is past the last port of both models, so the call throws.
            assertThrows(ChipException.class, () -> manager.setRTS(device, 8, true));
            manager.disconnect(device);
        }
    }

    @Test
    public void modemChangesAndLineErrorsAreReportedAndCountedPerPort() throws Exception {
        for (Model model : new Model[]{Model.CH9344L, Model.CH348Q}) {
            events.clear();
            ChipStandIn chip = ChipStandIn.plug(model, true);
            UsbDevice device = open(chip);
            // The callback is registered per device and receives both modem line changes and line
            // errors.
            manager.registerModemStatusCallback(device, modemListener);
            // All four lines change: RI and CTS go high, DSR and CD low.
            chip.modemChange(2, 0x0F, 0x09);
            // The expected events show that 0x0E reports overrun, parity and frame errors on port
            // 2, while 0x08 reports a frame error alone on port 3.
            chip.lineErrors(2, 0x0E);
            chip.lineErrors(3, 0x08);
            // Five events are expected: one status change, three errors on port 2 and one on port
            // 3. They arrive off the test thread, so the test waits for them.
            waitFor(() -> events.size() == 5);
            assertEquals(Arrays.asList("status 9 cts=true dsr=false ri=true cd=false",
                    "overrun 2", "parity 2", "frame 2", "frame 3"), events);
            // Each reported error also adds one to that port's counter for that error kind.
            assertEquals(1, manager.querySerialErrorCount(device, 2, LineError.OVERRUN));
            assertEquals(1, manager.querySerialErrorCount(device, 2, LineError.PARITY));
            assertEquals(1, manager.querySerialErrorCount(device, 2, LineError.FRAME));
            assertEquals(0, manager.querySerialErrorCount(device, 3, LineError.PARITY));
            assertEquals(1, manager.querySerialErrorCount(device, 3, LineError.FRAME));
            // Port 0 saw no errors, so its count is 0.
            assertEquals(0, manager.querySerialErrorCount(device, 0, LineError.FRAME));
            assertThrows(ChipException.class, () -> manager.querySerialErrorCount(device, 8, LineError.FRAME));
            manager.disconnect(device);
        }
    }

    @Test
    public void disconnectDropsTheModemLinesAndHardwareFlowAndReleasesTheDevice() throws Exception {
        ChipStandIn chip = ChipStandIn.plug(Model.CH9344L, true);
        UsbDevice device = open(chip);
        // Port 0 gets flow, DTR and RTS turned on, so disconnect has something to undo.
        manager.setSerialParameter(device, 0, 9600, 8, 1, 0, true);
        manager.setDTR(device, 0, true);
        manager.setRTS(device, 0, true);
        chip.clearCommands();
        manager.disconnect(device);
        // Port 0 gets its flow turned off first, then the base + 3 and base + 4 writes that
        // setDTR(false) and setRTS(false) send. Ports 1 to 3 each get only the base + 3 write, at
        // 0x1B, 0x2B and 0x3B.
        assertCommands(chip, bytes(0x80, 0x0C, 0x50), bytes(0x94, 0x97, 0x00, 0x00), bytes(0x80, 0x0B, 0x60),
                bytes(0x80, 0x0C, 0x00), bytes(0x80, 0x1B, 0x60), bytes(0x80, 0x2B, 0x60), bytes(0x80, 0x3B, 0x60));
        assertFalse(manager.isConnected(device));
        assertTrue(manager.getConnectedDevices().isEmpty());

        ChipStandIn first = ChipStandIn.plug(Model.CH348L, true);
        ChipStandIn second = ChipStandIn.plug(Model.CH348Q, true);
        manager.openDevice(first.device);
        manager.openDevice(second.device);
        // disconnectAll releases both CH348 devices at once, after which queries on them throw.
        manager.disconnectAll();
        assertTrue(manager.getConnectedDevices().isEmpty());
        assertThrows(UartLibException.class, () -> manager.getSpecificType(first.device));
    }

    @Test
    public void debugModeAndReadTimeoutSettings() throws Exception {
        ChipStandIn chip = ChipStandIn.plug(Model.CH348L, true);
        // Debug mode is a static flag set before open, so opening writes USBLOG entries.
        CH934XManager.setDebugMode(true);
        UsbDevice device = open(chip);
        assertFalse(ShadowLog.getLogsForTag("USBLOG").isEmpty());
        CH934XManager.setDebugMode(false);
        // The log is reset so the check below sees only what setDTR writes with debug off.
        ShadowLog.reset();
        manager.setDTR(device, 0, true);
        assertTrue(ShadowLog.getLogsForTag("USBLOG").isEmpty());

        CH934XManager.setReadTimeout(250);
        assertEquals(250, CH934XManager.getReadTimeout());
        // The read timeout is a static setting that outlives this test, so it is put back to 0
        // here.
        CH934XManager.setReadTimeout(0);
    }
}
