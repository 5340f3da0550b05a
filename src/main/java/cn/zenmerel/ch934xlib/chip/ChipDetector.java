/*
 * Finds, on a USB device, the interface that carries the four endpoints a chip type needs and
 * returns them in a ChipInfo. detect dispatches on the requested ChipType to one of two scans that
 * differ only in the type they stamp on the result. In both scans, endpoint number 1 fills the
 * control pair and endpoint number 2 fills the bulk pair, split by direction. The result is null
 * when no interface completes all four endpoints, or when the type matches neither branch.
 */
package cn.zenmerel.ch934xlib.chip;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import androidx.annotation.NonNull;

import cn.zenmerel.ch934xlib.util.Logger;

/**
 * 芯片类型检测
 *
 */
public class ChipDetector {

    /**
     * 检测芯片是否匹配
     *
     * @param usbManager
     * @param device
     * @param chipType
     */
    public static ChipInfo detect(@NonNull UsbManager usbManager,
                                  @NonNull UsbDevice device,
                                  @NonNull ChipType chipType) {

        // Stays null for any ChipType other than the two handled below.
        ChipInfo chipInfo = null;
        if (chipType == ChipType.CH934X) {
            chipInfo = findCh934x(device);
            if (chipInfo != null) {
                // Logged only on success, since toString reads the number of every endpoint and
                // needs all four set.
                Logger.log("get chip info: " + chipInfo.toString());
            }
        } else if (chipType == ChipType.CH348) {
            chipInfo = findCh348(device);
            if (chipInfo != null) {
                Logger.log("get chip info: " + chipInfo.toString());
            }
        }
        return chipInfo;
    }

    /**
     * Scans interfaces in index order and returns at the first one after which all four endpoints
     * are set. One ChipInfo is shared across the loop, so endpoints set while scanning earlier
     * interfaces stay set. For example, control endpoints on interface 0 and bulk endpoints on
     * interface 1 complete on interface 1, which becomes the stored interface.
     */
    private static ChipInfo findCh934x(@NonNull UsbDevice device) {
        ChipInfo chipInfo = new ChipInfo();
        UsbInterface intf;
        int intfCount = device.getInterfaceCount();
        for (int i = 0; i < intfCount; i++) {
            intf = device.getInterface(i);
            UsbEndpoint ep;
            int epCount = intf.getEndpointCount();
            for (int j = 0; j < epCount; j++) {
                ep = intf.getEndpoint(j);
                // Endpoints with other numbers are ignored; if two endpoints share a number and
                // direction, the later one overwrites the earlier.
                if (ep.getEndpointNumber() == 1) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        chipInfo.setCtrlIn(ep);
                    } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        chipInfo.setCtrlOut(ep);
                    }
                } else if (ep.getEndpointNumber() == 2) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        chipInfo.setBulkIn(ep);
                    } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        chipInfo.setBulkOut(ep);
                    }
                }
            }
            // Checked after each interface, so once one completes, later interfaces are never
            // examined.
            if (chipInfo.isComplete()) {
                chipInfo.setChipType(ChipType.CH934X);
                chipInfo.setInterface(intf);
                chipInfo.setDevice(device);
                return chipInfo;
            }
        }
        // Reached when no interface completes the set, including a device with zero interfaces.
        return null;
    }

    /**
     * Same scan as findCh934x, but it stamps CH348 as the chip type.
     */
    private static ChipInfo findCh348(@NonNull UsbDevice device) {
        ChipInfo chipInfo = new ChipInfo();
        UsbInterface intf;
        int intfCount = device.getInterfaceCount();
        for (int i = 0; i < intfCount; i++) {
            intf = device.getInterface(i);
            UsbEndpoint ep;
            int epCount = intf.getEndpointCount();
            for (int j = 0; j < epCount; j++) {
                ep = intf.getEndpoint(j);
                if (ep.getEndpointNumber() == 1) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        chipInfo.setCtrlIn(ep);
                    } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        chipInfo.setCtrlOut(ep);
                    }
                } else if (ep.getEndpointNumber() == 2) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        chipInfo.setBulkIn(ep);
                    } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        chipInfo.setBulkOut(ep);
                    }
                }
            }
            if (chipInfo.isComplete()) {
                chipInfo.setChipType(ChipType.CH348);
                chipInfo.setInterface(intf);
                chipInfo.setDevice(device);
                return chipInfo;
            }
        }
        return null;
    }

}
