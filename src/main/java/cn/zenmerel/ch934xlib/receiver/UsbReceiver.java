/*
 * Turns USB broadcasts into listener calls. Attach and detach pass the intent's UsbDevice, and the
 * library's permission action also passes whether access was granted. Other actions are ignored,
 * and so is any broadcast that arrives while no listener is set.
 */
package cn.zenmerel.ch934xlib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.zenmerel.ch934xlib.callback.IUsbStateChange;
import cn.zenmerel.ch934xlib.d.Constants;

/**
 * <p>
 * Description: usb权限请求和状态变化广播
 * </p>
 */
public class UsbReceiver extends BroadcastReceiver {
    private IUsbStateChange listener;

    /**
     * usb状态回调
     *
     * @param listener 回调
     */
    public void setStateListener(IUsbStateChange listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            if (listener != null) {
                listener.usbDeviceAttach(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            if (listener != null) {
                listener.usbDeviceDetach(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
            }
        } else if (Constants.PERMISSION_ACTION.equals(action)) {
            if (listener != null) {
                // The granted flag is an extra that the system adds to the PendingIntent built in
                // UsbUtils.requestUsbPermission. If the extra is missing, false is reported.
                listener.usbDevicePermission(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                        , intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
            }
        }
    }

}
