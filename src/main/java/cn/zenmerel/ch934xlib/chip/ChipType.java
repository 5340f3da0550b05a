/*
 * Supported chip families, keyed by USB vendor and product id.
 */
package cn.zenmerel.ch934xlib.chip;

/**
 * 这代表了支持的芯片类型 当前包含了348及934x
 *
 */
public enum ChipType {
    CH348(0x1A86, 0x55D9, "CH348"),
    CH934X(0x1A86, 0xE018, "CH934X");

    /**
     * ChipMatcher compares vid and pid with the device's ids, in declaration order, to pick a
     * constant.
     */
    int vid;
    int pid;
    String description;

    ChipType(int vid, int pid, String des) {
        this.vid = vid;
        this.pid = pid;
        this.description = des;
    }

    public int getVid() {
        return vid;
    }

    public int getPid() {
        return pid;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "ChipType{" +
                "vid=" + vid +
                ", pid=" + pid +
                ", description='" + description + '\'' +
                '}';
    }
}
