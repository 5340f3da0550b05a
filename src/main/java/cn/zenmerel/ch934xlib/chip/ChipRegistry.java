/*
 * Keeps three int counters per port index in a static map, which init creates and the other
 * methods then increment or read by index. Every method is static, so all callers share one map
 * whether or not they go through getInstance. For an index that init did not create, an increment
 * changes nothing and a read returns -3.
 */
package cn.zenmerel.ch934xlib.chip;

import java.util.HashMap;

/**
 * 芯片管理
 *
 */
public class ChipRegistry {
    /**
     * Double-checked singleton; volatile makes the fully constructed instance visible to threads
     * that pass the first null check.
     */
    private static volatile ChipRegistry sInstance = null;

    /**
     * Keys are port indexes from 0 to count - 1 after init.
     */
    private static HashMap<Integer, Counters> chipRegistry = new HashMap<>();

    public static ChipRegistry getInstance() {
        if (sInstance == null) {
            synchronized (ChipRegistry.class) {
                if (sInstance == null) {
                    sInstance = new ChipRegistry();
                }
            }
        }
        return sInstance;
    }


    /**
     * 数量
     * @param count
     */
    public static void init(int count) {
        // A zero or negative count leaves the map as it is.
        if (count <= 0) {
            return;
        }
        // Calling init again resets the counters for indexes below count to zero; higher indexes
        // from an earlier call remain.
        for (int index = 0; index < count; index++) {
            Counters counters = new Counters(0, 0, 0);
            chipRegistry.put(index, counters);
        }
    }

    /**
     * 第一个增加
     *
     * @param portIndex
     */
    public static void incrementFirst(int portIndex) {
        Counters counters;
        // Unknown indexes are ignored silently; for example, after init(2), incrementFirst(5)
        // changes nothing.
        if (chipRegistry.containsKey(portIndex)) {
            counters = chipRegistry.get(portIndex);
            if (counters == null) {
                return;
            }
            counters.first++;
            // Counters is mutated in place, so this put stores the same object again.
            chipRegistry.put(portIndex, counters);
        }
    }

    /**
     * 第一个获取
     *
     * @param portIndex
     */
    public static int getFirst(int portIndex) {
        Counters counters;
        if (chipRegistry.containsKey(portIndex)) {
            counters = chipRegistry.get(portIndex);
            if (counters == null) {
                // -3 marks a missing index and is kept apart from real counts, which start at 0.
                return -3;
            }
            return counters.first;
        }
        return -3;
    }

    /**
     * 第二个增加
     *
     * @param portIndex
     */
    public static void incrementSecond(int portIndex) {
        Counters counters;
        if (chipRegistry.containsKey(portIndex)) {
            counters = chipRegistry.get(portIndex);
            if (counters == null) {
                return;
            }
            // Same pattern as incrementFirst, applied to the second count.
            counters.second++;
            chipRegistry.put(portIndex, counters);
        }
    }

    /**
     * 第二个获取
     *
     * @param portIndex
     */
    public static int getSecond(int portIndex) {
        Counters counters;
        if (chipRegistry.containsKey(portIndex)) {
            counters = chipRegistry.get(portIndex);
            if (counters == null) {
                return -3;
            }
            return counters.second;
        }
        return -3;
    }

    /**
     * 第三个增加
     *
     * @param portIndex
     */
    public static void incrementThird(int portIndex) {
        Counters counters;
        if (chipRegistry.containsKey(portIndex)) {
            counters = chipRegistry.get(portIndex);
            if (counters == null) {
                return;
            }
            // Same pattern as incrementFirst, applied to the third count.
            counters.third++;
            chipRegistry.put(portIndex, counters);
        }
    }

    /**
     * 第三个获取
     *
     * @param portIndex
     */
    public static int getThird(int portIndex) {
        Counters counters;
        if (chipRegistry.containsKey(portIndex)) {
            counters = chipRegistry.get(portIndex);
            if (counters == null) {
                return -3;
            }
            return counters.third;
        }
        return -3;
    }

    /**
     * Mutable holder for one port's three counts; the fields are protected, so the registry in the
     * same package reads and writes them directly.
     */
    public static class Counters {
        protected int first = 0;
        protected int second = 0;
        protected int third = 0 ;

        public Counters(int first, int second, int third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }
}
