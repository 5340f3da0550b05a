/*
 * Receives line status changes with four modem signal flags, plus separate per-port overrun,
 * parity and framing error notices.
 */
package cn.zenmerel.ch934xlib.callback;

/**
 * descri: 线路状态接口
 *
 */
public interface IModemStatus {
    public void onStatusChanged(int status, boolean cts, boolean dsr, boolean ri, boolean cd);

    public void onOverrunError(int portNum);

    public void onParityError(int portNum);

    public void onFrameError(int portNum);
}
