package cn.zenmerel.ch934xlib.state;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import cn.zenmerel.ch934xlib.util.Logger;

/**
 * Keeps tx, rx and error counters for each serial port of each device.
 */
public class FlowCounterStore {

    private static volatile FlowCounterStore instance = null;

    /**
     * Returns the one shared store, creating it the first time it is asked for.
     */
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
     * Simple counters that the store changes directly. An int wraps to a negative value after 2^31
     * - 1 increments.
     */
    public static class Counters {
        protected int txCount = 0;
        protected int rxCount = 0;
        protected int errorCount = 0;

        public Counters(int txCount, int rxCount, int errorCount) {
            this.txCount = txCount;
            this.rxCount = rxCount;
            this.errorCount = errorCount;
        }
    }

    private ConcurrentHashMap<UsbDevice, HashMap<Integer, Counters>> counterMap =
            new ConcurrentHashMap<>();

    /**
     * Ports are numbered 0 to numOfGroup - 1 and all counters start at zero. A second call for the
     * same device keeps the existing counts.
     */
    public void initCounters(UsbDevice device, int numOfGroup) {
        if (counterMap.containsKey(device)) {
            Logger.log("the device already has modem record");
        } else {
            HashMap<Integer, Counters> deviceCounters = new HashMap<>();
            for (int serial = 0; serial < numOfGroup; serial++) {
                Counters counters = new Counters(0, 0, 0);
                deviceCounters.put(serial, counters);
            }
            counterMap.put(device, deviceCounters);
        }
    }

    /**
     * An unknown device or port is ignored without a log.
     */
    public void incrementTx(UsbDevice device, int serial) {
        if (counterMap.containsKey(device)) {
            HashMap<Integer, Counters> deviceCounters = counterMap.get(device);
            assert deviceCounters != null;
            if (deviceCounters.containsKey(serial)) {
                Counters counters = deviceCounters.get(serial);
                assert counters != null;

                counters.txCount++;

            }
        }
    }

    /**
     * Returns -3 when the device or port has no record, which a real count never reaches before it
     * wraps.
     */
    public int getTxCount(UsbDevice device, int serial) {
        if (counterMap.containsKey(device)) {
            HashMap<Integer, Counters> deviceCounters = counterMap.get(device);
            assert deviceCounters != null;
            if (deviceCounters.containsKey(serial)) {
                Counters counters = deviceCounters.get(serial);
                assert counters != null;
                return counters.txCount;
            }
        }

        return -3;
    }

    public void incrementRx(UsbDevice device, int serial) {
        if (counterMap.containsKey(device)) {
            HashMap<Integer, Counters> deviceCounters = counterMap.get(device);
            assert deviceCounters != null;
            if (deviceCounters.containsKey(serial)) {
                Counters counters = deviceCounters.get(serial);
                assert counters != null;

                counters.rxCount++;

            }
        }
    }

    /**
     * Returns -3 for an unknown device or port.
     */
    public int getRxCount(UsbDevice device, int serial) {
        if (counterMap.containsKey(device)) {
            HashMap<Integer, Counters> deviceCounters = counterMap.get(device);
            assert deviceCounters != null;
            if (deviceCounters.containsKey(serial)) {
                Counters counters = deviceCounters.get(serial);
                assert counters != null;
                return counters.rxCount;
            }
        }

        return -3;
    }

    public void incrementError(UsbDevice device, int serial) {
        if (counterMap.containsKey(device)) {
            HashMap<Integer, Counters> deviceCounters = counterMap.get(device);
            assert deviceCounters != null;
            if (deviceCounters.containsKey(serial)) {
                Counters counters = deviceCounters.get(serial);
                assert counters != null;

                counters.errorCount++;

            }
        }
    }

    /**
     * Returns -3 for an unknown device or port.
     */
    public int getErrorCount(UsbDevice device, int serial) {
        if (counterMap.containsKey(device)) {
            HashMap<Integer, Counters> deviceCounters = counterMap.get(device);
            assert deviceCounters != null;
            if (deviceCounters.containsKey(serial)) {
                Counters counters = deviceCounters.get(serial);
                assert counters != null;
                return counters.errorCount;
            }
        }

        return -3;
    }

    /**
     * Drops this device's counters. Its getters return -3 until initCounters is called again.
     */
    public void removeDevice(UsbDevice device) {
        counterMap.remove(device);
    }

}
