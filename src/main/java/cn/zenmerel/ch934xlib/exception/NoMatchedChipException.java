/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package cn.zenmerel.ch934xlib.exception;

/**
 * <p>
 * Description: 不支持的芯片异常
 * </p>
 */
public class NoMatchedChipException extends Exception{
    public NoMatchedChipException(String message) {
        super(message);
    }
}
