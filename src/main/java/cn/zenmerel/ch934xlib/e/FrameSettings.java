/*
 * Read-only view of the framing mode, frame length, timeout in milliseconds, and flag.
 */
package cn.zenmerel.ch934xlib.e;

public interface FrameSettings {
    FrameMode getMode();
    int getFrameLength();

    int getTimeout();
    boolean hasFlag();
}
