/*
 * Three port modes, each pairing a descriptive label with a byte value read through getValue;
 * toString prints only the label, not the value.
 */
package cn.zenmerel.ch934xlib.chip;

/**
 * 定义三个模式
 */
public enum Mode {

    NORMAL("normal", (byte) 0),
    HARDFLOW("hardFlow", (byte) 0x03),
    GPIO("gpio", (byte) 0x02);

    private String des = "";
    private byte value;

    Mode(String des, byte value) {
        this.des = des;
        this.value = value;
    }

    public String getDes() {
        return des;
    }

    public byte getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Mode{" +
                "des='" + des + '\'' +
                '}';
    }
}
