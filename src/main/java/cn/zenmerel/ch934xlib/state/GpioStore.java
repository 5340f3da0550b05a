/*
 * Tracks a direction and a level for every GPIO line of each device, keyed by
 * "GPIO_<group>_<line>", plus 64-bit level and mask values and a pending read reply that all
 * devices share. initGpio must run for a device first, because every per-line getter and setter
 * throws UartLibException when the device or key is absent. updateLevels takes a level image from
 * the chip and sets each of the device's lines HIGH or LOW from the bit at its line number.
 * setPending and takePending pass one reply between threads under a fair lock, and removeDevice
 * drops a device's lines and zeroes the shared values.
 */
package cn.zenmerel.ch934xlib.state;

import android.hardware.usb.UsbDevice;

import androidx.annotation.NonNull;

import cn.zenmerel.ch934xlib.exception.UartLibException;
import cn.zenmerel.ch934xlib.util.ByteUtil;
import cn.zenmerel.ch934xlib.util.Logger;
import cn.zenmerel.ch934xlib.gpio.GPIO_DIR;
import cn.zenmerel.ch934xlib.gpio.GPIO_VALUE;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class GpioStore {

    /**
     * A new line starts as input at low level, which is the same state resetGpio restores.
     */
    public static class GpioStatus {
        private GPIO_VALUE value = GPIO_VALUE.LOW;
        private GPIO_DIR dir = GPIO_DIR.IN;

        public GpioStatus() {

        }

        public GPIO_VALUE getValue() {
            return value;
        }

        public void setValue(GPIO_VALUE value) {
            this.value = value;
        }

        public GPIO_DIR getDir() {
            return dir;
        }

        public void setDir(GPIO_DIR dir) {
            this.dir = dir;
        }

        @Override
        public String toString() {
            return "GPIOStatus{" +
                    "value=" + value +
                    ", dir=" + dir +
                    '}';
        }
    }

    private static volatile GpioStore instance = null;

    public static GpioStore getInstance() {
        if (instance == null) {
            synchronized (GpioStore.class) {
                if (instance == null) {
                    instance = new GpioStore();
                }
            }
        }

        return instance;
    }

    /**
     * Plain HashMap keyed by device; each inner map is keyed by the string that gpioKey builds.
     */
    private HashMap<UsbDevice, HashMap<String, GpioStatus>> gpioMap = new HashMap<>();

    /**
     * Fair, so waiting threads acquire it in arrival order; it guards only the pending handoff,
     * not the maps or the long fields.
     */
    private Lock lock = new ReentrantLock(true);

    /**
     * The GPIO levels of a read reply, handed from setPending to takePending. Null means nothing is
     * waiting.
     */
    private volatile Short pending;

    /**
     * This field and the three below are single values, not per-device entries, so they hold
     * whatever was last written for any device.
     */
    private long groupLevels = 0x0;

    private long directionMask = 0x0;

    private long valueMask = 0x0;

    private long readLevels = 0x0;

    // eg: GPIO_0_0
    private String gpioKey(int group, int line) {
        return String.format(Locale.getDefault(),
                "GPIO_%d_%d", group, line);
    }

    /**
     * The two throws carry different messages, one for an unknown device and one for an unknown
     * group/line key.
     */
    private GpioStatus getStatus(UsbDevice device, int group, int line) throws UartLibException {
        if (gpioMap.containsKey(device)) {

            HashMap<String, GpioStatus> deviceGPIOs = gpioMap.get(device);
            String key = gpioKey(group, line);
            if (deviceGPIOs != null && deviceGPIOs.containsKey(key)) {
                return deviceGPIOs.get(key);
            } else {
                throw new UartLibException("this device has no gpio record about the serial");
            }
        } else {
            throw new UartLibException("this device has no gpio record");
        }
    }

    /**
     * Only replaces an existing key and never adds a line that initGpio did not create. Because
     * getStatus returns the stored object, the setters have already changed it before this put
     * runs.
     */
    private void putStatus(UsbDevice device, int group, int line,
            @NonNull GpioStatus status) throws UartLibException {
        if (gpioMap.containsKey(device)) {

            HashMap<String, GpioStatus> deviceGPIOs = gpioMap.get(device);
            String key = gpioKey(group, line);
            if (deviceGPIOs != null && deviceGPIOs.containsKey(key)) {
                deviceGPIOs.put(key, status);
                gpioMap.put(device, deviceGPIOs);
            } else {
                throw new UartLibException("this device has no gpio record about the serial");
            }
        } else {
            throw new UartLibException("this device has no gpio record");
        }
    }

    /**
     * A second call for the same device is ignored, so the existing line state survives. The line
     * number in a key is the global index across groups, not the position inside the group. For
     * example, with linesPerGroup = 4, group 1 gives GPIO_1_4 to GPIO_1_7. Zero groups leaves the
     * device registered with no lines.
     */
    public void initGpio(UsbDevice device, int groupCount, int linesPerGroup) {
        if (gpioMap.containsKey(device)) {
            Logger.log("the device already has flow record");
        } else {
            HashMap<String, GpioStatus> deviceGPIOs = new HashMap<>();
            for (int group = 0; group < groupCount; group++) {
                for (int line = group * linesPerGroup; line < linesPerGroup * (group + 1); line++) {
                    Logger.log("初始化:" + gpioKey(group, line));
                    deviceGPIOs.put(gpioKey(group, line), new GpioStatus());
                }
            }
            gpioMap.put(device, deviceGPIOs);
        }
    }

    public long getReadLevels() {
        return readLevels;
    }

    public void updateLevels(UsbDevice device, byte[] levels) {
        // For an unknown device, readLevels and all line states stay unchanged.
        if (gpioMap.containsKey(device)) {
            readLevels = ByteUtil.readLongBigEndian(levels, 0);
            HashMap<String, GpioStatus> deviceGPIOs = gpioMap.get(device);
            assert deviceGPIOs != null;
            // Lines are visited in HashMap order, which does not matter because each line's level
            // depends only on its own bit.
            for (String key : deviceGPIOs.keySet()) {
                // The line number is the text after the last underscore, so GPIO_1_5 gives 5.
                // Shift binds tighter than &, so the test is readLevels & (1L << 5), and a
                // readLevels of 0x20 sets that line HIGH.
                int line = Integer.parseInt(key.substring(key.lastIndexOf("_") + 1));
                Logger.log("GPIO_" + line + "开始设置");
                GpioStatus status = deviceGPIOs.get(key);
                assert status != null;
                Logger.log("设置前:" + status);
                if ((readLevels & 0x1L << line) != 0) {
                    status.setValue(GPIO_VALUE.HIGH);
                } else {
                    status.setValue(GPIO_VALUE.LOW);
                }
                Logger.log("设置后:" + status);
            }
        }
    }

    public long getValueMask() {
        return valueMask;
    }

    public void setValueMask(long valueMask) {
        this.valueMask = valueMask;
    }

    public long getDirectionMask() {
        return directionMask;
    }

    public void setDirectionMask(long directionMask) {
        this.directionMask = directionMask;
    }

    public long getGroupLevels() {
        return groupLevels;
    }

    /**
     * Decodes the level image from offset 0, most significant byte first.
     */
    public void setGroupLevels(byte[] levels) {
        this.groupLevels = ByteUtil.readLongBigEndian(levels, 0);
    }

    public GPIO_DIR getDirection(UsbDevice device, int group, int line) throws UartLibException {
        GpioStatus status = getStatus(device, group, line);
        assert status != null;
        return status.getDir();
    }

    public void setDirection(UsbDevice device, int group, int line, GPIO_DIR dir) throws UartLibException {
        GpioStatus status = getStatus(device, group, line);
        status.setDir(dir);
        putStatus(device, group, line, status);
    }

    public GPIO_VALUE getValue(UsbDevice device, int group, int line) throws UartLibException {
        return getStatus(device, group, line).getValue();
    }

    public void setValue(UsbDevice device, int group, int line, GPIO_VALUE value) throws UartLibException {
        GpioStatus status = getStatus(device, group, line);
        status.setValue(value);
        putStatus(device, group, line, status);
    }

    public void resetGpio(UsbDevice device, int group, int line) throws UartLibException {
        GpioStatus status = getStatus(device, group, line);
        status.setDir(GPIO_DIR.IN);
        status.setValue(GPIO_VALUE.LOW);
        putStatus(device, group, line, status);
    }

    /**
     * Overwrites any reply not yet taken, and passing null empties the slot.
     */
    public void setPending(Short levels) {
        try {
            lock.lock();
            this.pending = levels;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads and clears in one locked step. After setPending(levels), the first takePending returns
     * levels and the next returns null until setPending runs again. The finally block nulls
     * pending after the return value has been evaluated, while the lock is still held.
     */
    public Short takePending() {
        try {
            lock.lock();
            return pending;
        } finally {
            pending = null;
            lock.unlock();
        }
    }

    /**
     * The shared levels and masks are zeroed even if other devices are still registered.
     */
    public void removeDevice(UsbDevice device) {
        gpioMap.remove(device);
        groupLevels = 0x0;
        directionMask = 0x0;
        valueMask = 0x0;
        readLevels = 0x0;
    }

}
