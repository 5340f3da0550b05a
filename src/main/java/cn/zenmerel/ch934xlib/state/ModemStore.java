/*
 * Keeps an integer modem value for each serial port of each device in one shared instance obtained
 * from getInstance. Values start at 0 when initModem registers the device, setModem replaces one
 * port's value, and getModem reads it back as an Integer. An unregistered device or port never
 * causes a throw: getModem logs and returns null, and setModem logs and changes nothing.
 */
package cn.zenmerel.ch934xlib.state;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.ch934xlib.util.Logger;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ModemStore {

    private static volatile ModemStore instance = null;

    public static ModemStore getInstance() {
        if (instance == null) {
            synchronized (ModemStore.class) {
                if (instance == null) {
                    instance = new ModemStore();
                }
            }
        }

        return instance;
    }

    /**
     * Concurrent outer map from device to a plain inner map from port number to value.
     */
    private ConcurrentHashMap<UsbDevice, HashMap<Integer, Integer>> modemMap =
            new ConcurrentHashMap<>();

    /**
     * Ports are numbered 0 to serialCount - 1. A second call for the same device keeps the existing
     * values.
     */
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
            // For example, after initModem(device, 2) and setModem(device, 1, 5), this returns 5
            // for port 1, 0 for port 0 and null for port 2.
            if (deviceModems != null && deviceModems.containsKey(serial)) {
                Integer modem = deviceModems.get(serial);
                if (modem == null) {
                    Logger.log("this serial's modem is null");
                }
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

                // Stores the same inner map again under the same device key; the port's value was
                // already replaced by the put above.
                modemMap.put(device, deviceModems);

            } else {
                Logger.log("this device has no modem record about the serial");
            }

        } else {
            Logger.log("this device has no modem record");
        }
    }

    /**
     * After removal, getModem returns null for this device until initModem runs again and sets
     * fresh zero values.
     */
    public void removeDevice(UsbDevice device) {
        modemMap.remove(device);
    }

}
