package cn.zenmerel.ch934xlib.callback;

import android.hardware.usb.UsbDevice;

/**
 * USB连接状态回调接口
 *
 */

public interface IUsbStateChange {
    /**
     * usb拔出
     *
     * @param device
     */
    public void usbDeviceDetach(UsbDevice device);

    /**
     * usb连接
     *
     * @param device
     */
    public void usbDeviceAttach(UsbDevice device);

    /**
     * USB设备授权
     *
     * @param device
     * @param hasPermission
     */
    public void usbDevicePermission(UsbDevice device, boolean hasPermission);
}
