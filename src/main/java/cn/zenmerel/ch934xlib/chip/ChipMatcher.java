/*
 * Maps a USB device to a ChipType by comparing its vendor and product ids with each constant in
 * declaration order; the first match wins.
 */
package cn.zenmerel.ch934xlib.chip;

import android.hardware.usb.UsbDevice;

import androidx.annotation.NonNull;

public class ChipMatcher {

    public static boolean isSupported(@NonNull UsbDevice device) {
        ChipType[] chipTypes = ChipType.values();
        for (int index = 0; index < chipTypes.length; index++) {
            ChipType chipType = chipTypes[index];
            if (device.getVendorId() == chipType.getVid() &&
                    device.getProductId() == chipType.getPid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when no constant matches; isSupported is the same scan reduced to a boolean.
     */
    public static ChipType findChipType(@NonNull UsbDevice device) {
        ChipType[] chipTypes = ChipType.values();
        for (int index = 0; index < chipTypes.length; index++) {
            ChipType chipType = chipTypes[index];
            if (device.getVendorId() == chipType.getVid() &&
                    device.getProductId() == chipType.getPid()) {
                return chipType;
            }
        }
        return null;
    }

    /**
     * Returns 4 for CH934X and 0 for CH348, and also 0 for unsupported devices, so a zero result
     * alone does not show a match.
     */
    public static int getSpecCode(@NonNull UsbDevice device) {
        ChipType chipType = findChipType(device);
        if (chipType != null) {
            if (chipType == ChipType.CH348) {
                return 0;
            } else if (chipType == ChipType.CH934X) {
                return 4;
            }
        }
        return 0;
    }


}
