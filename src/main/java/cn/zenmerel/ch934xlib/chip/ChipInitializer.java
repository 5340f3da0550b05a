/*
 * Drives chip start-up over USB. initChip sends three-byte command packets for each port on the
 * control-out bulk endpoint. readVersion and readModel each issue one vendor control read of four
 * status bytes. Each port's command address is a per-type offset plus a small register number. Any
 * failed transfer ends the call early with false or null, and ports already written stay written.
 */
package cn.zenmerel.ch934xlib.chip;

import android.hardware.usb.UsbDeviceConnection;

import androidx.annotation.NonNull;

import cn.zenmerel.ch934xlib.util.Logger;

public class ChipInitializer {

    private static byte baseCmd = (byte) 0xc0;
    private static byte cmdOne = (byte) 0x01;
    private static byte cmdTwo = (byte) 0x02;
    private static byte cmdThree = (byte) 0x03;
    private static byte cmdFour = (byte) 0x04;

    private static byte cmdSix = (byte) 0x06;

    /**
     * 初始化芯片
     *
     * @param chipInfo
     * @param connection
     * @param countOfPorts
     * @param isMChip
     */
    public static boolean initChip(@NonNull ChipInfo chipInfo,
                                   @NonNull UsbDeviceConnection connection,
                                   int countOfPorts,
                                   boolean isMChip) {

        // For CH934X, port i uses offset 8 + 16i, so port 1 writes to 24 + 2 = 26. For CH348,
        // ports 0-3 use 16i and ports 4 and up restart at 8, so port 5 uses 8 + 16 = 24.
        // bulkWriteCommand casts the sum to a byte, so sums past 255 wrap.
        for (int i = 0; i < countOfPorts; i++) {
            int offset;
            if (chipInfo.getChipType() == ChipType.CH934X) {
                offset = 8 + i * 16;
            } else if (chipInfo.getChipType() == ChipType.CH348) {
                if (i < 4) {
                    offset = i * 16;
                } else {
                    offset = 8 + (i - 4) * 16;
                }
            } else {
                // Any other type writes every port at offset 0.
                offset = 0;
            }
            if (UsbTransfer.bulkWriteCommand(connection, chipInfo.getCtrlOut(),
                    baseCmd, offset + cmdTwo, 0x87) < 0) {
                return false;
            }

            // Only CH934X gets this middle write, so each CH348 port receives two commands instead
            // of three.
            if (chipInfo.getChipType() == ChipType.CH934X) {
                if (UsbTransfer.bulkWriteCommand(connection, chipInfo.getCtrlOut(),
                        baseCmd, offset + cmdThree, 0x03) < 0) {
                    return false;
                }
            }
            if (UsbTransfer.bulkWriteCommand(connection, chipInfo.getCtrlOut(),
                    baseCmd, offset + cmdFour, 0x08) < 0) {
                return false;
            }
        }

        // A zero or negative countOfPorts sends nothing and still returns true.
        return true;
    }

    /**
     * 读取芯片版本号
     *
     * @param connection
     */
    public static ChipState readVersion(@NonNull UsbDeviceConnection connection) {
        byte[] buff = new byte[4];
        // Any negative result from the read, such as a timeout after 500 ms, gives null.
        if (UsbTransfer.controlRead(connection, UsbTransfer.Command.CMD_READ_STATE, 0, 0,
                buff, 4) < 0) return null;

        ChipState chipState = new ChipState();
        // Only the low six bits of the second status byte are kept as the port count.
        chipState.setSerialCount(buff[1] & 0x3f);
        chipState.setReady(true);
        return chipState;
    }

    /**
     * Performs the same read as readVersion, then also stores the model in chipInfo as a side
     * effect.
     */
    public static ChipState readModel(@NonNull UsbDeviceConnection connection, ChipInfo chipInfo) {
        byte[] buff = new byte[4];
        if (UsbTransfer.controlRead(connection, UsbTransfer.Command.CMD_READ_STATE, 0, 0,
                buff, 4) < 0) return null;
        ChipState chipState = new ChipState();
        chipState.setSerialCount(buff[1] & 0x3f);
        chipState.setReady(true);
        if (chipInfo.getChipType() == ChipType.CH348) {
            // For CH348, bit 7 of the second status byte selects Q when set and L when clear.
            if ((buff[1] & 0x80) == 0) {
                chipInfo.setModel(ChipModel.CH348L);
                Logger.log("348具体型号:CH348L");
            } else {
                chipInfo.setModel(ChipModel.CH348Q);
                Logger.log("348具体型号:CH348Q");
            }
        } else {
            // For every other type, the first byte decides. It is a signed Java byte, so raw
            // values 64-127 give Q, while 0-63 and 128-255 give L.
            if (buff[0] >= 64) {
                chipInfo.setModel(ChipModel.CH9344Q);
                Logger.log("9344具体型号:CH9344Q");
            } else {
                chipInfo.setModel(ChipModel.CH9344L);
                Logger.log("9344具体型号:CH9344L");
            }
        }
        return chipState;
    }
}
