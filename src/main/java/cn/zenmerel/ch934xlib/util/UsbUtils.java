/*
 * Lists attached USB devices that ChipMatcher accepts, and checks or requests permission to open
 * them. The answer to a request comes back as a broadcast with the library's permission action,
 * which UsbReceiver handles.
 */
package cn.zenmerel.ch934xlib.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.annotation.NonNull;

import cn.zenmerel.ch934xlib.chip.ChipMatcher;
import cn.zenmerel.ch934xlib.d.Constants;

import java.util.ArrayList;

/**
 * <p>
 * Description: usb权限工具类
 * </p>
 */
public class UsbUtils {
    public static ArrayList<UsbDevice> listChipDevices(@NonNull UsbManager usbManager) {
        ArrayList<UsbDevice> result = new ArrayList<>();
        for (UsbDevice dev : usbManager.getDeviceList().values()) {
            if (ChipMatcher.isSupported(dev)) {
                result.add(dev);
            }
        }
        return result;
    }

    public static boolean hasUsbPermission(@NonNull UsbManager usbManager, @NonNull UsbDevice device) {
        return usbManager.hasPermission(device);
    }

    public static void requestUsbPermission(@NonNull UsbManager usbManager, @NonNull Context context, @NonNull UsbDevice device, int requestCode) {
        Intent intent = new Intent(Constants.PERMISSION_ACTION);
        // Limiting the intent to this package keeps the result broadcast inside the app.
        intent.setPackage(context.getPackageName());
        PendingIntent permissionIntent;
        // From Android 12 on, a PendingIntent must state whether it is mutable. Making it mutable
        // lets the system add the device and granted extras that UsbReceiver reads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            permissionIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);
        }

        usbManager.requestPermission(device, permissionIntent);
    }
}
