/*
 * Pairs each of the two GPIO directions with a byte code, IN as 0 and OUT as 1, returned by
 * getValue.
 */
package cn.zenmerel.ch934xlib.gpio;

public enum GPIO_DIR {

    IN((byte) 0x00),
    OUT((byte) 0x01);

    byte value;

    GPIO_DIR(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

}
