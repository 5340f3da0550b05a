/*
 * Counts overrun, parity and frame errors for each serial port of each device in one process-wide
 * instance obtained from getInstance. initCounters must run for a device before increments have
 * any effect, because every increment and get looks up the device first and then the port number,
 * and does nothing when either is absent. The getters return -3 instead of a count for an unknown
 * device or port, so callers can tell it from a real count, which starts at zero. removeDevice
 * drops every port of a device at once, and gets then return -3 again.
 */
package cn.zenmerel.ch934xlib.state;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import cn.zenmerel.ch934xlib.util.Logger;

/**
 * Keeps overrun, parity and frame error counters for each serial port of each device.
 */
public class FlowCounterStore {

    /**
     * Volatile makes the instance assigned inside the class lock visible to threads that read it
     * on the unlocked first check in getInstance.
     */
    private static volatile FlowCounterStore instance = null;

    public static FlowCounterStore getInstance() {
        if (instance == null) {
            synchronized (FlowCounterStore.class) {
                if (instance == null) {
                    instance = new FlowCounterStore();
                }
            }
        }

        return instance;
    }

    /**
     * Holds the three counts for one port; the enclosing store reads and increments the protected
     * fields directly, since a nested class's members are reachable from its outer class.
     */
    public static class Counters {
        protected int overrunCount = 0;
        protected int parityCount = 0;
        protected int frameCount = 0;

        public Counters(int overrunCount, int parityCount, int frameCount) {
            this.overrunCount = overrunCount;
            this.parityCount = parityCount;
            this.frameCount = frameCount;
        }
    }

    /**
     * The outer map is keyed by the device object and the inner map by port number from 0. The
     * outer map is concurrent, while each inner map is a plain HashMap that initCounters fills
     * once and the other methods only look up.
     */
    private ConcurrentHashMap<UsbDevice, HashMap<Integer, Counters>> counterMap =
            new ConcurrentHashMap<>();

    /**
     * Ports are numbered 0 to serialCount - 1 and all counters start at zero. A second call for the
     * same device keeps the existing counts.
     */
    public void initCounters(UsbDevice device, int serialCount) {
        if (counterMap.containsKey(device)) {
            Logger.log("the device already has modem record");
        } else {
            HashMap<Integer, Counters> deviceCounters = new HashMap<>();
            for (int serial = 0; serial < serialCount; serial++) {
                Counters counters = new Counters(0, 0, 0);
                deviceCounters.put(serial, counters);
            }
            counterMap.put(device, deviceCounters);
        }
    }

    /**
     * An unknown device or port is ignored without a log, so increments that arrive before
     * initCounters or after removeDevice are lost.
     */
    public void incrementOverrun(UsbDevice device, int serial) {
        if (counterMap.containsKey(device)) {
            HashMap<Integer, Counters> deviceCounters = counterMap.get(device);
            assert deviceCounters != null;
            if (deviceCounters.containsKey(serial)) {
                Counters counters = deviceCounters.get(serial);
                assert counters != null;

                counters.overrunCount++;

            }
        }
    }

    /**
     * For example, after initCounters(device, 2) and two incrementOverrun(device, 1) calls, this
     * returns 2 for port 1, 0 for port 0 and -3 for port 2.
     */
    public int getOverrunCount(UsbDevice device, int serial) {
        if (counterMap.containsKey(device)) {
            HashMap<Integer, Counters> deviceCounters = counterMap.get(device);
            assert deviceCounters != null;
            if (deviceCounters.containsKey(serial)) {
                Counters counters = deviceCounters.get(serial);
                assert counters != null;
                return counters.overrunCount;
            }
        }

        return -3;
    }

    public void incrementParity(UsbDevice device, int serial) {
        if (counterMap.containsKey(device)) {
            HashMap<Integer, Counters> deviceCounters = counterMap.get(device);
            assert deviceCounters != null;
            if (deviceCounters.containsKey(serial)) {
                Counters counters = deviceCounters.get(serial);
                assert counters != null;

                counters.parityCount++;

            }
        }
    }

    public int getParityCount(UsbDevice device, int serial) {
        if (counterMap.containsKey(device)) {
            HashMap<Integer, Counters> deviceCounters = counterMap.get(device);
            assert deviceCounters != null;
            if (deviceCounters.containsKey(serial)) {
                Counters counters = deviceCounters.get(serial);
                assert counters != null;
                return counters.parityCount;
            }
        }

        return -3;
    }

    public void incrementFrame(UsbDevice device, int serial) {
        if (counterMap.containsKey(device)) {
            HashMap<Integer, Counters> deviceCounters = counterMap.get(device);
            assert deviceCounters != null;
            if (deviceCounters.containsKey(serial)) {
                Counters counters = deviceCounters.get(serial);
                assert counters != null;

                counters.frameCount++;

            }
        }
    }

    public int getFrameCount(UsbDevice device, int serial) {
        if (counterMap.containsKey(device)) {
            HashMap<Integer, Counters> deviceCounters = counterMap.get(device);
            assert deviceCounters != null;
            if (deviceCounters.containsKey(serial)) {
                Counters counters = deviceCounters.get(serial);
                assert counters != null;
                return counters.frameCount;
            }
        }

        return -3;
    }

    public void removeDevice(UsbDevice device) {
        counterMap.remove(device);
    }

}
