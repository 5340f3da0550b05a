/*
 * Thin helpers over UsbDeviceConnection for two transfer styles: vendor control reads, and
 * three-byte command packets or raw data on a bulk endpoint. Each uses a 500 ms timeout and
 * returns the connection's result, where a negative value means failure. The bulk helpers also
 * return -1 themselves when the endpoint is null, before any transfer.
 */
package cn.zenmerel.ch934xlib.chip;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import cn.zenmerel.ch934xlib.util.ByteUtil;
import cn.zenmerel.ch934xlib.util.Logger;

public class UsbTransfer {


    public static int controlRead(UsbDeviceConnection connection,
                                  int request, int value, int index,
                                  final byte[] buff, int length) {
        // 0xC0 is a device-to-host, vendor, device-recipient request type, so buff receives up to
        // length bytes from the device.
        return connection.controlTransfer(
                0xC0,
                request,
                value, index,
                buff, length,
                500);
    }

    public static int bulkWriteCommand(UsbDeviceConnection connection,
                                       UsbEndpoint usbEndpoint,
                                       int cmd,
                                       int value,
                                       int index) {
        if (usbEndpoint == null) {
            return -1;
        }

        // Each argument is cast to one byte, keeping only its low eight bits; for example, an
        // offset sum of 264 is sent as 8.
        byte[] cmdPacket = new byte[3];
        cmdPacket[0] = (byte) cmd;
        cmdPacket[1] = (byte) value;
        cmdPacket[2] = (byte) index;

        Logger.log("Ctrl Out：" + ByteUtil.toHexString(cmdPacket, cmdPacket.length));
        return connection.bulkTransfer(usbEndpoint, cmdPacket, cmdPacket.length, 500);
    }

    public static int bulkWrite(UsbDeviceConnection connection,
                                UsbEndpoint usbEndpoint,
                                byte[] data) {
        if (usbEndpoint == null) {
            return -1;
        }
        // Logs the whole payload in hex before sending, under the same label as command packets.
        Logger.log("Ctrl Out：" + ByteUtil.toHexString(data, data.length));
        return connection.bulkTransfer(usbEndpoint, data, data.length, 500);
    }

    public static final class Command {
        public static final int CMD_READ_CONFIG = 0x95;
        public static final int CMD_WRITE_CONFIG = 0x9a;
        public static final int CMD_READ_STATE = 0x96;
        public static final int CMD_WRITE_STATE = 0x97;
        public static final int CMD_SET_CHANNEL = 0x85;
        public static final int CMD_SET_BAUD = 0x8a;
        public static final int CMD_SET_LINE = 0x8b;
        public static final int CMD_SET_FLOW = 0x8c;
        public static final int CMD_SET_MODE = 0x8d;
    }

    public static final class RequestType {
        /**
         * VENDOR_OUT is the host-to-device vendor request type; DEVICE_OUT and DEVICE_NONE share
         * the value 0.
         */
        public static final int VENDOR_OUT = 0x40;
        public static final int DEVICE_OUT = 0x00;
        public static final int DEVICE_NONE = 0x00;
        public static final int DEVICE_IN = 0x80;
    }
}
