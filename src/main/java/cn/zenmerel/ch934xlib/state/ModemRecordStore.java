/*
 * Stores one integer modem value for each serial port of each device in a process-wide instance.
 * initModem creates ports 0 to serialCount - 1 with the value 0 and ignores a repeat call for the
 * same device. An unknown device or port is only logged: getModem returns null and setModem
 * changes nothing, and neither throws. removeDevice discards all of a device's values.
 */
package cn.zenmerel.ch934xlib.state;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.ch934xlib.util.Logger;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ModemRecordStore {

    private static volatile ModemRecordStore instance = null;

    public static ModemRecordStore getInstance() {
        if (instance == null) {
            synchronized (ModemRecordStore.class) {
                if (instance == null) {
                    instance = new ModemRecordStore();
                }
            }
        }

        return instance;
    }

    /**
     * The outer map is concurrent; each inner HashMap is created in initModem, and after that only
     * its existing keys get new values.
     */
    private ConcurrentHashMap<UsbDevice, HashMap<Integer, Integer>> modemMap =
            new ConcurrentHashMap<>();

    public void initModem(UsbDevice device,
                                  int serialCount) {
        if (modemMap.containsKey(device)) {
            Logger.log("the device already has modem record");
        } else {
            HashMap<Integer, Integer> deviceModems = new HashMap<>();
            for (int serial = 0; serial < serialCount; serial++) {
                deviceModems.put(serial, 0);
            }
            modemMap.put(device, deviceModems);
        }
    }

    /**
     * 查询设备串口的 modem 值
     *
     * @param serial serial
     * @return 返回设备串口 modem 值
     */
    public Integer getModem(UsbDevice device,
                                 int serial) {
        if (modemMap.containsKey(device)) {
            HashMap<Integer, Integer> deviceModems = modemMap.get(device);
            if (deviceModems != null && deviceModems.containsKey(serial)) {
                Integer modem = deviceModems.get(serial);
                if (modem == null) {
                    Logger.log("this serial's modem is null");
                }
                // Callers get null for an unknown device or port, so the result must be checked
                // before unboxing it to int.
                return modem;
            } else {
                Logger.log("this device has no modem record about the serial");
                return null;
            }
        } else {
            Logger.log("this device has no modem record");
            return null;
        }
    }

    public void setModem(UsbDevice device,
                                  int serial,
                                  int modem) {
        if (modemMap.containsKey(device)) {

            HashMap<Integer, Integer> deviceModems = modemMap.get(device);

            if (deviceModems != null && deviceModems.containsKey(serial)) {
                deviceModems.put(serial, modem);

                // Puts the same inner map back under the same key; the port's value was already
                // changed in place by the put above.
                modemMap.put(device, deviceModems);

            } else {
                Logger.log("this device has no modem record about the serial");
            }

        } else {
            Logger.log("this device has no modem record");
        }
    }

    public void removeDevice(UsbDevice device) {
        modemMap.remove(device);
    }

}
