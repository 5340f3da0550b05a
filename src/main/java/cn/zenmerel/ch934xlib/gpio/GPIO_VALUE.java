/*
 * Pairs each of the two GPIO levels with a byte code, HIGH as 1 and LOW as 0, returned by
 * getValue.
 */
package cn.zenmerel.ch934xlib.gpio;

public enum GPIO_VALUE {

    HIGH((byte) 0x01),
    LOW((byte) 0x00);

    byte value;

    GPIO_VALUE(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

}
