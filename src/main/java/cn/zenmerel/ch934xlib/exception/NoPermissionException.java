/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package cn.zenmerel.ch934xlib.exception;

/**
 * <p>
 * Description: 无权限异常
 * </p>
 */
public class NoPermissionException extends Exception{
    public NoPermissionException(String message) {
        super(message);
    }
}
