package cn.zenmerel.ch934xlib.exception;

/**
 * <p>
 * Description: 通用异常
 * </p>
 */
public class ChipException extends Exception{
    /**
     * General chip failure; checked, so callers must catch or declare it.
     */
    public ChipException(String message) {
        super(message);
    }
}
