/*
 * Records one Mode for each serial port of each device in a process-wide instance, and every port
 * starts at NORMAL. Hard flow control is stored as the HARDFLOW mode, not as a separate flag, so
 * setMode and setHardFlow write the same entry and isHardFlow compares that entry with HARDFLOW.
 * Every query and update throws UartLibException when initModes has not run for the device or the
 * port is outside 0 to serialCount - 1.
 */
package cn.zenmerel.ch934xlib.state;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.ch934xlib.chip.Mode;
import cn.zenmerel.ch934xlib.exception.UartLibException;
import cn.zenmerel.ch934xlib.util.Logger;

import java.util.HashMap;
import java.util.Locale;

public class ModeStore {

    /**
     * Volatile makes the instance assigned inside the class lock visible to threads that read it
     * on the unlocked first check in getInstance.
     */
    private static volatile ModeStore instance = null;

    public static ModeStore getInstance() {
        if (instance == null) {
            synchronized (ModeStore.class) {
                if (instance == null) {
                    instance = new ModeStore();
                }
            }
        }

        return instance;
    }

    /**
     * Plain HashMap keyed by device; each inner map goes from port number to that port's mode.
     */
    private HashMap<UsbDevice, HashMap<Integer, Mode>> modes = new HashMap<>();

    /**
     * Ports are numbered 0 to serialCount - 1 and all start in NORMAL mode. A second call for the
     * same device is ignored.
     */
    public void initModes(UsbDevice device, int serialCount) {
        if (modes.containsKey(device)) {
            Logger.log("the device already has flow record");
        } else {
            HashMap<Integer, Mode> deviceModes = new HashMap<>();
            for (int serial = 0; serial < serialCount; serial++) {
                deviceModes.put(serial, Mode.NORMAL);
            }
            modes.put(device, deviceModes);
        }
    }

    /**
     * 查询设备串口的模式
     *
     * @param device device
     * @param serial    serial
     * @return 返回设备串口模式
     * @throws UartLibException 可抛出异常
     */
    public Mode getMode(UsbDevice device, int serial)
            throws UartLibException {
        if (modes.containsKey(device)) {
            HashMap<Integer, Mode> deviceMode = modes.get(device);
            if (deviceMode != null && deviceMode.containsKey(serial)) {
                Mode mode = deviceMode.get(serial);
                Logger.log(String.format(Locale.getDefault(),
                        "串口%d当前模式：%s", serial, mode.getDes()));
                return mode;
            } else {
                throw new UartLibException("this device has no mode record about the serial");
            }
        } else {
            throw new UartLibException("queryMode: this device has no mode record");
        }
    }

    /**
     * 设置设备串口的模式
     *
     * @param device device
     * @param serial    serial
     * @param mode   mode
     * @throws UartLibException 可抛出异常
     */
    public void setMode(UsbDevice device, int serial, Mode mode) throws UartLibException {
        if (modes.containsKey(device)) {
            HashMap<Integer, Mode> deviceModes = modes.get(device);
            if (deviceModes != null && deviceModes.containsKey(serial)) {
                // Only existing ports are updated; an unknown port throws and adds no entry.
                deviceModes.put(serial, mode);
            } else {
                throw new UartLibException("this device has no setMode record about the serial");
            }
        } else {
            throw new UartLibException("setMode: this device has no mode record");
        }
    }

    /**
     * 查询设备串口的流控开关状态
     *
     * @param device device
     * @param serial    serial
     * @return boolean
     * @throws UartLibException 可抛出异常
     */
    public boolean isHardFlow(UsbDevice device, int serial)
            throws UartLibException {
        if (modes.containsKey(device)) {
            HashMap<Integer, Mode> deviceModes = modes.get(device);
            if (deviceModes != null && deviceModes.containsKey(serial)) {
                // True only for HARDFLOW, so NORMAL and every other mode read as flow control off.
                boolean flow = deviceModes.get(serial) == Mode.HARDFLOW;
                Logger.log(String.format(Locale.getDefault(),
                        "串口%d当前流控开关状态：%b", serial, flow));
                return flow;
            } else {
                throw new UartLibException("this device has no flow record about the serial");
            }
        } else {
            throw new UartLibException("this device has no flow record");
        }
    }

    /**
     * 设置设备串口的流控开关状态
     *
     * @param device device
     * @param serial    serial
     * @throws UartLibException 可抛出异常
     */
    public void setHardFlow(UsbDevice device, int serial, boolean enable)
            throws UartLibException {
        if (modes.containsKey(device)) {
            HashMap<Integer, Mode> deviceModes = modes.get(device);
            if (deviceModes != null && deviceModes.containsKey(serial)) {
                // Either flag overwrites the port's mode: true stores HARDFLOW and false stores
                // NORMAL, so a mode set earlier through setMode is replaced in both cases.
                deviceModes.put(serial, enable ? Mode.HARDFLOW : Mode.NORMAL);
            } else {
                throw new UartLibException("this device has no flow record about the serial");
            }
        } else {
            throw new UartLibException("this device has no flow record");
        }
    }

    /**
     * After removal every getter and setter throws for this device until initModes runs again and
     * resets all its ports to NORMAL.
     */
    public void removeDevice(UsbDevice device) {
        modes.remove(device);
    }

}
