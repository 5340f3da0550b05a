/*
 * Three line error kinds; fromName throws for unknown names.
 */
package cn.zenmerel.ch934xlib.chip;

public enum LineError {
    OVERRUN, PARITY, FRAME;

    public static LineError fromName(String name) {
        return LineError.valueOf(LineError.class, name);
    }
}
