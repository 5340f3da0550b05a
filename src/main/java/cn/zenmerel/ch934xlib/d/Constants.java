package cn.zenmerel.ch934xlib.d;

/**
 * <p>
 * Description: usb 操作常量
 * </p>
 */
public class Constants {
    /**
     * Broadcast action shared by requestUsbPermission and UsbReceiver; both must match.
     */
    public final static String PERMISSION_ACTION = "cn.zenmerel.ch934x.permission";
}
