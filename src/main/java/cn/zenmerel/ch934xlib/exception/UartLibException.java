package cn.zenmerel.ch934xlib.exception;

/**
 * <p>
 * Description: 对于串口操作异常抛出的异常
 * </p>
 */
public class UartLibException extends Exception{
    /**
     * Signals a failed serial-port operation; the message carries the detail.
     */
    public UartLibException(String message) {
        super(message);
    }
}
