/*
 * Tests the manager's GPIO support against simulated CH9344 and CH348 chips. Each test plugs a
 * chip, opens it and switches a port or group into GPIO mode. It then sets pin directions and
 * levels and checks the exact control packets the chip received. It also checks how input levels
 * reach the per-pin caches and which calls are refused outside GPIO mode or for a pin of the wrong
 * direction.
 */
package cn.zenmerel.ch934xlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.ch934xlib.chip.ChipType;
import cn.zenmerel.ch934xlib.chip.Mode;
import cn.zenmerel.ch934xlib.exception.UartLibException;
import cn.zenmerel.ch934xlib.gpio.GPIO_DIR;
import cn.zenmerel.ch934xlib.gpio.GPIO_VALUE;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.BlockingQueue;

import standin.ChipStandIn;
import standin.ChipStandIn.Model;

public class GpioTest extends ChipTestBase {

    @Test
    public void ch9344PortPinsBecomeGpioAndTheirLevelsAreReadFromTheChip() throws Exception {
        ChipStandIn chip = ChipStandIn.plug(Model.CH9344L, true);
        UsbDevice device = open(chip);
        // Port 1 holds pins 3 to 5; its two mode bits are bits 2 and 3 (GPIO = 2).
        assertTrue(manager.enableGPIO(device, ChipType.CH934X, 1, 1));
        assertEquals(Mode.GPIO, manager.getCurrentMode(device, 1));
        assertTrue(manager.setGPIODir(device, 1, 3, GPIO_DIR.OUT));
        assertTrue(manager.setGPIOValue(device, 1, 3, GPIO_VALUE.HIGH));
        // Pin 3 is bit 3, so the direction (0x98) and output (0x99) masks both carry 0x08 in their
        // low byte. The mode byte 0x08 is GPIO value 2 shifted into port 1's bits 2 and 3.
        assertCommands(chip, bytes(0x94, 0x97, 0x08, 0x00), bytes(0x94, 0x98, 0x08, 0x00),
                bytes(0x94, 0x99, 0x08, 0x00));
        assertEquals(GPIO_DIR.OUT, manager.queryGPIODirFromCache(device, 1, 3));
        // Pin 5 was never given a direction, so it still reads as an input.
        assertEquals(GPIO_DIR.IN, manager.queryGPIODirFromCache(device, 1, 5));

        // The chip reports outputs where direction is set and inputs elsewhere: 0x08 | 0x20 =
        // 0x28, so pin 5 is high and pin 4 low.
        chip.setInputs(1 << 5);
        assertTrue(manager.getGPIOValue(device));
        assertEquals(GPIO_VALUE.HIGH, manager.queryGPIOValueFromCache(device, 1, 5));
        assertEquals(GPIO_VALUE.LOW, manager.queryGPIOValueFromCache(device, 1, 4));
        // With inputs cleared the levels become 0x08, and the pin 5 cache follows on the next
        // read.
        chip.setInputs(0);
        assertTrue(manager.getGPIOValue(device));
        assertEquals(GPIO_VALUE.LOW, manager.queryGPIOValueFromCache(device, 1, 5));
    }

    @Test
    public void ch348GroupLevelsDirectionsAndLevelsAreWrittenAndRead() throws Exception {
        ChipStandIn chip = ChipStandIn.plug(Model.CH348L, true);
        UsbDevice device = open(chip);
        // Group 1's level byte is the second from the end of the 8-byte image.
        assertTrue(manager.enableGPIO(device, ChipType.CH348, 1, 0x5A));
        assertTrue(manager.setGPIODir(device, 0, 2, GPIO_DIR.OUT));
        assertTrue(manager.setGPIOValue(device, 0, 2, GPIO_VALUE.HIGH));
        // Direction (0xA4) and level (0xA5) masks are the last six bytes; pin 2 gives 0x04 in the
        // final byte.
        assertCommands(chip, bytes(0x97, 0xA3, 0, 0, 0, 0, 0, 0, 0x5A, 0),
                bytes(0x97, 0xA4, 0, 0, 0, 0, 0, 0, 0, 0x04), bytes(0x97, 0xA5, 0, 0, 0, 0, 0, 0, 0, 0x04));
        assertEquals(GPIO_DIR.OUT, manager.queryGPIODirFromCache(device, 0, 2));

        // Levels are 0x04 (output pin 2) | 0x08 (input pin 3) = 0x0C. Pin 3 reads high and pin 4
        // low.
        chip.setInputs(1 << 3);
        assertTrue(manager.getGPIOValue(device));
        assertCommands(chip, bytes(0x97, 0xA7, 0x00));
        // The level cache is polled with waitFor rather than asserted at once.
        waitFor(() -> manager.queryGPIOValueFromCache(device, 0, 3) == GPIO_VALUE.HIGH);
        assertEquals(GPIO_VALUE.LOW, manager.queryGPIOValueFromCache(device, 0, 4));
        // A level report may follow another sub-packet in the same status transfer.
        BlockingQueue<byte[]> status = ReflectionHelpers.getField(chip, "controlIn");
        // The sub-packet 00 02 00 comes first, then 97 A7 and eight level bytes whose last byte
        // 0x10 sets pin 4.
        status.add(bytes(0x00, 0x02, 0x00, 0x97, 0xA7, 0, 0, 0, 0, 0, 0, 0, 0x10));
        waitFor(() -> manager.queryGPIOValueFromCache(device, 0, 4) == GPIO_VALUE.HIGH);
        assertThrows(UartLibException.class, () -> manager.enableGPIO(device, ChipType.CH348, 6, 0));
        // A CH934X request on a CH348 device is refused.
        assertThrows(UartLibException.class, () -> manager.enableGPIO(device, ChipType.CH934X, 1, 1));
    }

    @Test
    public void ch9344GpioIsRefusedOutsideGpioModeOrForAPinOfTheWrongDirection() throws Exception {
        ChipStandIn chip = ChipStandIn.plug(Model.CH9344Q, true);
        UsbDevice device = open(chip);
        // Port 2 is still in serial mode here, so its pin 6 takes no direction and gives no level.
        assertThrows(UartLibException.class, () -> manager.setGPIODir(device, 2, 6, GPIO_DIR.OUT));
        assertThrows(UartLibException.class, () -> manager.queryGPIOValueFromCache(device, 2, 6));
        manager.enableGPIO(device, ChipType.CH934X, 2, 1);
        manager.setGPIODir(device, 2, 6, GPIO_DIR.OUT);
        // Pin 7 is still an input, so writing a level to it is refused.
        assertThrows(UartLibException.class, () -> manager.setGPIOValue(device, 2, 7, GPIO_VALUE.HIGH));
        // Pin 6 is now an output, and reading its level from the cache is refused.
        assertThrows(UartLibException.class, () -> manager.queryGPIOValueFromCache(device, 2, 6));
        // Pin 12 lies outside port 2's pins, so it is refused even in GPIO mode.
        assertThrows(UartLibException.class, () -> manager.setGPIODir(device, 2, 12, GPIO_DIR.OUT));

        // A port in GPIO mode takes no hardware flow, and one in hardware flow no GPIO.
        assertFalse(manager.setSerialParameter(device, 2, 9600, 8, 1, 0, true));
        assertEquals(Mode.GPIO, manager.getCurrentMode(device, 2));
        assertTrue(manager.setSerialParameter(device, 0, 9600, 8, 1, 0, true));
        assertThrows(UartLibException.class, () -> manager.enableGPIO(device, ChipType.CH934X, 0, 1));

        // Back to serial: the port's pins return to inputs.
        assertTrue(manager.enableGPIO(device, ChipType.CH934X, 2, 0));
        assertEquals(Mode.NORMAL, manager.getCurrentMode(device, 2));
        assertEquals(GPIO_DIR.IN, manager.queryGPIODirFromCache(device, 2, 6));
    }
}
