/*
 * Encodes serial-port and GPIO settings for CH9344 and CH348 chips into short vendor packets and
 * sends them over the control bulk endpoint. It keeps the ModeStore, ModemStore and GpioStore
 * singletons in step with what was written. applyUartConfig turns baud, framing and parity into
 * model-specific packets, writes a per-port register, then passes flow-control switching to
 * applyUartMode; on CH934X chips applyUartMode also rewrites the mode byte that holds two bits per
 * port. Modem lines pass through updateModemBits, which compares the requested bits with the
 * stored state. GPIO writers rebuild whole direction or value masks from the stores, so every pin
 * below gpioCount needs a stored entry first, while readGpioMask sends a request and polls
 * GpioStore.takePending for the reply.
 */
package cn.zenmerel.ch934xlib.chip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import androidx.annotation.NonNull;

import cn.zenmerel.ch934xlib.exception.UartLibException;
import cn.zenmerel.ch934xlib.gpio.GPIO_DIR;
import cn.zenmerel.ch934xlib.gpio.GPIO_VALUE;
import cn.zenmerel.ch934xlib.state.GpioStore;
import cn.zenmerel.ch934xlib.state.ModeStore;
import cn.zenmerel.ch934xlib.state.ModemStore;
import cn.zenmerel.ch934xlib.util.ByteUtil;
import cn.zenmerel.ch934xlib.util.Logger;

import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

/**
 * Command, register and bit constants for the CH9344 and CH348 vendor protocol, and the methods
 * that write them to the chip.
 */
public class ChipUartConfigurator {
    /**
     * Byte constants are signed, so -64 goes out as 0xC0, Byte.MIN_VALUE as 0x80 and -112 as 0x90;
     * the private constants carry values that public ones below also hold.
     */
    private static final byte CMD_SET_CONFIG_C0 = -64;
    private static final byte CMD_SET_BAUD_80 = Byte.MIN_VALUE;
    private static final byte CMD_BAUD_RATE_20 = 32;
    private static final byte FLAG_FLOW_CTRL_4 = 4;
    public static final byte STOP_BITS_ONE_FLAG = 0;
    /**
     * Also the code for any dataBits value outside 5 to 7, so 8 and unexpected values alike end up
     * as 3 in the low two bits of the line byte.
     */
    public static final byte DATA_BITS_8_CODE = 3;
    private static final byte PORT_BASE_90 = -112;
    /**
     * A stopBits argument equal to this selects two stop bits for both chip families; any other
     * value is treated as one stop bit.
     */
    public static final byte STOP_BITS_TWO = 2;
    /**
     * Total size of the CH348 parameter packet: two header bytes, a port/group byte, eight
     * scrambled bytes and the key byte.
     */
    public static final byte CH348_CONFIG_LENGTH = 12;
    public static final byte FLOW_HARDWARE = 2;
    private static final byte LEVEL_HIGH = 1;
    private static final byte LEVEL_LOW = 0;
    private static final byte STATE_ON = 1;
    private static final byte STATE_OFF = 0;
    /**
     * Both this and CMD_GPIO_PREFIX are 0x97: the mode command sits in the second byte after an
     * address byte, while GPIO packets start with the prefix and put their command second.
     */
    public static final byte CMD_UART_MODE = -105;
    public static final byte CMD_GPIO_DIR_MASK = -104;
    public static final byte CMD_GPIO_VALUE_MASK = -103;
    public static final byte CMD_GPIO_READ = -101;
    /**
     * Added to a port or control index, plus a spec code or 4 in some packets, to form a packet's
     * first byte; for example port 1 in the CH9344 enable packet gives 1 - 112 + 4 = -107, sent as
     * 0x95.
     */
    public static final byte CMD_PORT_BASE = -112;
    public static final byte CMD_UART_ENABLE = -100;
    public static final byte CMD_BAUD_RATE = 32;
    public static final byte CMD_CH348_CONFIG = -95;
    public static final byte CMD_SET_CONFIG = -64;
    /**
     * Offsets +1, +3 and +4 are added to a port's register base, which is serial*16+8 on CH9344
     * and serial*16 or (serial-4)*16+8 on CH348.
     */
    public static final byte REG_CONFIG_OFFSET = 1;
    public static final byte CMD_WRITE_REG = -128;
    public static final byte REG_MODEM_OFFSET = 4;
    public static final byte MODEM_RTS = 1;
    public static final byte MODEM_DTR = 2;
    public static final byte CMD_GPIO_GROUP_WRITE = -93;
    public static final byte CMD_GPIO_DIRECTION = -92;
    public static final byte CMD_GPIO_VALUE = -91;
    public static final byte CMD_GPIO_QUERY = -89;
    public static final byte REG_LINE_OFFSET = 3;
    public static final byte CMD_GPIO_PREFIX = -105;
    public static final byte CH348_STOP_BITS_TWO = 2;
    public static final byte CH348_STOP_BITS_ONE = 0;
    /**
     * Length of the CH9344L baud packet; only the first five bytes are filled and the sixth stays
     * zero.
     */
    public static final byte BAUD_PACKET_LENGTH = 6;
    /**
     * BIT_n equals 1 << n as a byte, which is why BIT_7 is -128 (0x80).
     */
    public static final byte BIT_0 = 1;
    public static final byte BIT_1 = 2;
    public static final byte BIT_3 = 8;
    public static final byte BIT_2 = 4;
    public static final byte BIT_4 = 16;
    public static final byte BIT_5 = 32;
    public static final byte BIT_6 = 64;
    public static final byte BIT_7 = -128;

    /**
     * Configures framing and speed for one port in three stages: model-specific baud and line
     * packets, a write to the port's base+1 register chosen by resetMode, then flow-control
     * handling. A negative bulk-write count or an out-of-range baud rate makes it return false at
     * once, even when earlier packets have already gone out. For CH348 the result of applyUartMode
     * is returned directly; for CH9344 the port's stored mode must be readable, and the hard-flow
     * flag is recorded at the end. Models other than the four listed send nothing in stage one and
     * use register base 0 afterwards.
     */
    public static boolean applyUartConfig(@NonNull UsbDevice device, @NonNull UsbDeviceConnection connection, int serialNumber, int baudRate, int dataBits, int stopBits, int parity, boolean hardwareFlow, @NonNull ChipInfo chipInfo, int serialCount, boolean resetMode) {
        byte[] divisor;
        int parityCfg;
        int dataBitsCfg;
        int baseCmd = 0;
        // The default clock serves rates up to 115200; faster rates switch to the higher clock and
        // set baseCmd, so the value written to base+1 below becomes 81 instead of 80.
        int clockFreq = 1843200;
        int stopBitsFlag = STOP_BITS_ONE_FLAG;
        // A zero rate falls back to 9600, which also keeps the divisions in baudRateRegisterBytes
        // and baudToDivisor away from zero.
        int baudRateEffective = baudRate == 0 ? 9600 : baudRate;
        if (baudRateEffective > 115200) {
            baseCmd = 1;
            clockFreq = 44236800;
        }
        // Null only for a rate below 0 or above 12000000. Example: 9600 on the 1843200 clock gives
        // divLow 12 and divHigh 0.
        if ((divisor = baudRateRegisterBytes(clockFreq, baudRateEffective)) == null) {
            return false;
        }
        byte divLow = divisor[0];
        byte divHigh = divisor[1];
        int baudCode;
        // Only these six exact rates get a non-zero code for the CH9344L packet; every other rate,
        // including 2000000, sends 0.
        switch (baudRateEffective) {
            case 250000:
                baudCode = 1;
                break;
            case 500000:
                baudCode = 2;
                break;
            case 1000000:
                baudCode = 3;
                break;
            case 1500000:
                baudCode = 4;
                break;
            case 3000000:
                baudCode = 5;
                break;
            case 12000000:
                baudCode = 6;
                break;
            default:
                baudCode = 0;
                break;
        }
        // Two stop bits set bit 2 of the CH9344 line byte; any other value leaves it clear.
        if (stopBits == STOP_BITS_TWO) {
            stopBitsFlag = 4;
        }
        // Parity values 1 to 4 become 8, 24, 40 and 56: bit 3 set plus a two-bit field in bits 4
        // and 5 counting 0 to 3. Anything else, including 0, sets none of these bits.
        switch (parity) {
            case 1:
                parityCfg = 8;
                break;
            case 2:
                parityCfg = 24;
                break;
            case 3:
                parityCfg = 40;
                break;
            case 4:
                parityCfg = 56;
                break;
            default:
                parityCfg = 0;
                break;
        }
        // Data bits 5, 6 and 7 map to 0, 1 and 2 in the low two bits; any other value maps to 3.
        switch (dataBits) {
            case 5:
                dataBitsCfg = 0;
                break;
            case 6:
                dataBitsCfg = 1;
                break;
            case 7:
                dataBitsCfg = 2;
                break;
            default:
                dataBitsCfg = DATA_BITS_8_CODE;
                break;
        }
        if (chipInfo.getModel() == ChipModel.CH9344L || chipInfo.getModel() == ChipModel.CH9344Q) {
            // Port register bases are 16 apart starting at 8, e.g. port 0 at 8 and port 2 at 40.
            int serPortAddr = (serialNumber * 16) + 8;
            // Writes 80, or 81 when the fast clock is in use, to register base+1 before any baud
            // packet is sent.
            int dataLen = UsbTransfer.bulkWriteCommand(connection, chipInfo.getCtrlOut(), CMD_WRITE_REG, serPortAddr + REG_CONFIG_OFFSET, baseCmd + 80);
            if (dataLen < 0) {
                return false;
            }
            // The L model takes the clock divisor plus the baud code; the Q model takes the raw
            // rate instead.
            if (chipInfo.getModel() == ChipModel.CH9344L) {
                byte[] baudrateData = new byte[BAUD_PACKET_LENGTH];
                Arrays.fill(baudrateData, (byte) 0);
                baudrateData[0] = CMD_BAUD_RATE;
                baudrateData[1] = (byte) (serPortAddr + REG_LINE_OFFSET);
                baudrateData[2] = divLow;
                baudrateData[3] = divHigh;
                baudrateData[4] = (byte) baudCode;
                dataLen = UsbTransfer.bulkWrite(connection, chipInfo.getCtrlOut(), baudrateData);
                if (dataLen < 0) {
                    return false;
                }
            } else {
                byte[] baudrateData = new byte[9];
                Arrays.fill(baudrateData, (byte) 0);
                baudrateData[0] = CMD_BAUD_RATE;
                baudrateData[1] = (byte) (serPortAddr + REG_LINE_OFFSET);
                baudrateData[2] = 0;
                baudrateData[3] = 0;
                baudrateData[4] = 0;
                // The rate is written little-endian in bytes 5 to 8 after three zero bytes; 115200
                // (0x0001C200) goes out as 00 C2 01 00.
                baudrateData[5] = (byte) baudRateEffective;
                baudrateData[6] = (byte) (baudRateEffective >> 8);
                baudrateData[7] = (byte) (baudRateEffective >> 16);
                baudrateData[8] = (byte) (baudRateEffective >> 24);
                dataLen = UsbTransfer.bulkWrite(connection, chipInfo.getCtrlOut(), baudrateData);
                if (dataLen < 0) {
                    return false;
                }
            }
            byte[] configData = new byte[3];
            Arrays.fill(configData, (byte) 0);
            configData[0] = CMD_SET_CONFIG;
            configData[1] = (byte) (serPortAddr + REG_LINE_OFFSET);
            // One byte combines all three fields: 8N1 gives 3|0|0 = 3, while 7 data bits, parity 2
            // and two stop bits give 2|24|4 = 30.
            configData[2] = (byte) (dataBitsCfg | parityCfg | stopBitsFlag);
            int configLen = UsbTransfer.bulkWrite(connection, chipInfo.getCtrlOut(), configData);
            if (configLen < 0) {
                return false;
            }
            // The enable packet is addressed at port+0x94 and carries port+4 and the coarse code
            // from baudToDivisor; for 9600 on port 1 the bytes are 95 9C 05 10.
            byte[] enableData = new byte[4];
            Arrays.fill(enableData, (byte) 0);
            enableData[0] = (byte) (serialNumber + CMD_PORT_BASE + 4);
            enableData[1] = CMD_UART_ENABLE;
            enableData[2] = (byte) (serialNumber + 4);
            enableData[3] = (byte) baudToDivisor(baudRateEffective);
            int enableLen = UsbTransfer.bulkWrite(connection, chipInfo.getCtrlOut(), enableData);
            if (enableLen < 0) {
                return false;
            }
        } else if (chipInfo.getModel() == ChipModel.CH348L || chipInfo.getModel() == ChipModel.CH348Q) {
            Logger.log("set parameter #1");
            // A fresh random pair is drawn on each call: the first byte picks the number of
            // rotation rounds (0 to 15) and the second is the XOR key (0 to 124).
            byte[] randomKey = randomKeyBytes();
            int group = randomKey[0] & 15;
            int key = randomKey[1];
            byte[] ch348Config = new byte[CH348_CONFIG_LENGTH];
            // CMD_PORT_BASE is -112, so OR-ing it with the port's low nibble gives 0x90 to 0x9F;
            // port 5 becomes 0x95.
            ch348Config[0] = (byte) ((serialNumber & 15) | CMD_PORT_BASE);
            ch348Config[1] = CMD_CH348_CONFIG;
            // Low nibble is the port and high nibble the round count, so the round count travels
            // unscrambled; group 3 on port 2 gives 0x32.
            ch348Config[2] = (byte) ((serialNumber & 15) | ((group << 4) & 240));
            // Unlike the CH9344Q packet, this one stores the rate big-endian: 115200 becomes 00 01
            // C2 00 in bytes 3 to 6.
            ch348Config[3] = (byte) (baudRateEffective >> 24);
            ch348Config[4] = (byte) (baudRateEffective >> 16);
            ch348Config[5] = (byte) (baudRateEffective >> 8);
            ch348Config[6] = (byte) baudRateEffective;
            // Stop bits 2 write 2; any other value leaves the zero from allocation, the same as
            // CH348_STOP_BITS_ONE.
            if (stopBits == STOP_BITS_TWO) {
                ch348Config[7] = CH348_STOP_BITS_TWO;
            } else if (stopBits == 1) {
                ch348Config[7] = CH348_STOP_BITS_ONE;
            }
            // Parity and data bits go out as the caller's raw values, not as the encoded CH9344
            // fields.
            ch348Config[8] = (byte) parity;
            ch348Config[9] = (byte) dataBits;
            ch348Config[10] = (byte) baudToDivisor(baudRateEffective);
            ch348Config[11] = (byte) key;
            // Bytes 3 to 10 (rate, stop, parity, data, divisor code) are scrambled in place; the
            // key in byte 11 and the group in byte 2 stay unscrambled.
            byte[] block = new byte[8];
            System.arraycopy(ch348Config, 3, block, 0, 8);
            scrambleBlock(block, group & 15, key);
            System.arraycopy(block, 0, ch348Config, 3, 8);
            int configLen = UsbTransfer.bulkWrite(connection, chipInfo.getCtrlOut(), ch348Config);
            if (configLen < 0) {
                return false;
            }
        }
        Logger.log("set parameter #2");
        byte byteSerialPort = 0;
        // The register base for the base+1 write depends on the family: CH348 ports 0 to 3 sit at
        // serial*16 and ports 4 to 7 at (serial-4)*16+8, so port 5 maps to 24 and port 1 to 16.
        if (chipInfo.getModel() == ChipModel.CH9344L || chipInfo.getModel() == ChipModel.CH9344Q) {
            byteSerialPort = (byte) ((serialNumber * 16) + 8);
        } else if (chipInfo.getModel() == ChipModel.CH348L || chipInfo.getModel() == ChipModel.CH348Q) {
            if (serialNumber < 4) {
                byteSerialPort = (byte) (serialNumber * 16);
            } else {
                byteSerialPort = (byte) (((serialNumber - 4) * 16) + 8);
            }
        }
        byte[] resetData = new byte[3];
        Arrays.fill(resetData, (byte) 0);
        resetData[0] = CMD_SET_CONFIG;
        resetData[1] = (byte) (byteSerialPort + REG_CONFIG_OFFSET);
        // resetMode chooses whether 15 or 7 goes to register base+1.
        if (resetMode) {
            resetData[2] = 15;
        } else {
            resetData[2] = 7;
        }
        int resetLen = UsbTransfer.bulkWrite(connection, chipInfo.getCtrlOut(), resetData);
        if (resetLen < 0) {
            return false;
        }
        Logger.log("set parameter #3");
        Mode nowMode = null;
        // CH348 never touches ModeStore here; the two calls differ in ctrlSerial, but
        // applyUartMode returns for CH348 before that argument is used.
        if (chipInfo.getChipType() == ChipType.CH348) {
            if (hardwareFlow) {
                // Both HARDFLOW and NORMAL write to the port's own register block.
                if (applyUartMode(device, connection, chipInfo.getCtrlOut(), serialNumber, (byte) serialNumber, Mode.HARDFLOW, serialCount, chipInfo.getChipType())) {
                    return true;
                }
                return false;
            } else if (applyUartMode(device, connection, chipInfo.getCtrlOut(), 0, (byte) serialNumber, Mode.NORMAL, serialCount, chipInfo.getChipType())) {
                return true;
            } else {
                return false;
            }
        }
        // A lookup failure is only printed, which leaves nowMode null, so the method returns false
        // below.
        try {
            nowMode = ModeStore.getInstance().getMode(device, serialNumber);
        } catch (UartLibException e) {
            e.printStackTrace();
        }
        if (nowMode == null) {
            Logger.log("query mode is null!");
            return false;
        } else if (hardwareFlow) {
            // Hardware flow is refused for a port in GPIO mode; the packets already sent above are
            // not undone.
            if (nowMode == Mode.GPIO) {
                return false;
            }
            // On failure the stored mode is set to NORMAL; on success only the hard-flow flag is
            // written below, and the stored mode is left as it was read.
            if (!applyUartMode(device, connection, chipInfo.getCtrlOut(), serialNumber, (byte) serialNumber, Mode.HARDFLOW, serialCount, chipInfo.getChipType())) {
                try {
                    ModeStore.getInstance().setMode(device, serialNumber, Mode.NORMAL);
                } catch (UartLibException e) {
                    e.printStackTrace();
                }
                return false;
            }
        } else if (nowMode == Mode.HARDFLOW) {
            if (!applyUartMode(device, connection, chipInfo.getCtrlOut(), 0, (byte) serialNumber, Mode.NORMAL, serialCount, chipInfo.getChipType())) {
                try {
                    ModeStore.getInstance().setMode(device, serialNumber, nowMode);
                } catch (UartLibException e) {
                    e.printStackTrace();
                }
                return false;
            }
        }
        // Reached for CH9344 only; a store failure here makes an otherwise complete configuration
        // return false.
        try {
            ModeStore.getInstance().setHardFlow(device, serialNumber, hardwareFlow);
            return true;
        } catch (UartLibException e) {
            Logger.log(e.getMessage());
            return false;
        }
    }

    /**
     * Writes 97 (on) or 96 (off) to register base+3 of the port. Unlike setRts it neither reads
     * nor updates ModemStore, so every call sends a packet.
     */
    public static boolean setDtr(@NonNull UsbDevice device, @NonNull UsbDeviceConnection connection, ChipInfo chipInfo, int serialNumber, boolean enable) {
        byte byteSerialPort = 0;
        if (chipInfo.getModel() == ChipModel.CH9344L || chipInfo.getModel() == ChipModel.CH9344Q) {
            byteSerialPort = (byte) ((serialNumber * 16) + 8);
        } else if (chipInfo.getModel() == ChipModel.CH348L || chipInfo.getModel() == ChipModel.CH348Q) {
            if (serialNumber < 4) {
                byteSerialPort = (byte) (serialNumber * 16);
            } else {
                byteSerialPort = (byte) (((serialNumber - 4) * 16) + 8);
            }
        }
        byte[] configData = new byte[3];
        configData[0] = CMD_WRITE_REG;
        configData[1] = (byte) (byteSerialPort + REG_LINE_OFFSET);
        if (!enable) {
            configData[2] = 96;
        } else {
            configData[2] = 97;
        }
        return UsbTransfer.bulkWrite(connection, chipInfo.getCtrlOut(), configData) >= 0;
    }

    /**
     * Goes through updateModemBits, so a packet is sent only when bit 0 of the stored modem state
     * actually changes. A call that changes nothing still returns true, and a port with no stored
     * state returns false.
     */
    public static boolean setRts(@NonNull UsbDevice device, @NonNull UsbDeviceConnection connection, ChipInfo chipInfo, int serialNumber, boolean enable) {
        int nowStatus;
        if (enable) {
            nowStatus = updateModemBits(device, connection, chipInfo, serialNumber, true, false, false, false);
        } else {
            nowStatus = updateModemBits(device, connection, chipInfo, serialNumber, false, false, true, false);
        }
        return nowStatus >= 0;
    }

    /**
     * Same as setRts but for bit 1.
     */
    public static boolean setBreak(@NonNull UsbDevice device, @NonNull UsbDeviceConnection connection, ChipInfo chipInfo, int serialNumber, boolean enable) {
        int nowStatus;
        if (enable) {
            nowStatus = updateModemBits(device, connection, chipInfo, serialNumber, false, true, false, false);
        } else {
            nowStatus = updateModemBits(device, connection, chipInfo, serialNumber, false, false, false, true);
        }
        return nowStatus >= 0;
    }

    /**
     * Stored state bit 0 maps to commands 1/0 and bit 1 to 17/16. Returns -1 if no state is
     * stored, 0 if nothing changes, and otherwise the result of the last command sent. The stored
     * state is set to the new value only when that command did not fail.
     */
    private static int updateModemBits(@NonNull UsbDevice device, @NonNull UsbDeviceConnection connection, ChipInfo chipInfo, int serialNumber, boolean setRts, boolean setBreak, boolean clearRts, boolean clearBreak) {
        int res = 0;
        Integer nowStatus = ModemStore.getInstance().getModem(device, serialNumber);
        if (nowStatus == null) {
            return -1;
        }
        int status = nowStatus.intValue();
        int setBits = (setRts ? 1 : 0) | (setBreak ? 2 : 0);
        int clearBits = (clearRts ? 1 : 0) | (clearBreak ? 2 : 0);
        // Bits are cleared before new ones are set, so a bit both set and cleared ends up set.
        // Example: stored 1 with setBreak gives 3, changed is 2, and command 17 is sent.
        int newStatus = (status & ~clearBits) | setBits;
        if (newStatus == status) {
            return 0;
        }
        // The two callers each pass a single flag, so at most one of the branches below runs per
        // call.
        int changed = newStatus ^ status;
        if ((changed & 1) != 0) {
            if ((newStatus & 1) != 0) {
                res = sendModemCommand(connection, chipInfo, serialNumber, 1);
            } else {
                res = sendModemCommand(connection, chipInfo, serialNumber, 0);
            }
        }
        if ((changed & 2) != 0) {
            if ((newStatus & 2) != 0) {
                res = sendModemCommand(connection, chipInfo, serialNumber, 17);
            } else {
                res = sendModemCommand(connection, chipInfo, serialNumber, 16);
            }
        }
        // A failed write leaves the stored state as it was, so the next call compares against the
        // old value and sends again.
        if (res >= 0) {
            ModemStore.getInstance().setModem(device, serialNumber, newStatus);
        }
        return res;
    }

    /**
     * Writes mode to register base+4, using the same per-family base as setDtr, and returns the
     * raw bulkWrite count, which is negative on failure.
     */
    private static int sendModemCommand(UsbDeviceConnection connection, ChipInfo chipInfo, int serialNumber, int mode) {
        byte[] configData = new byte[3];
        byte byteSerialPort = 0;
        if (chipInfo.getModel() == ChipModel.CH9344L || chipInfo.getModel() == ChipModel.CH9344Q) {
            byteSerialPort = (byte) ((serialNumber * 16) + 8);
        } else if (chipInfo.getModel() == ChipModel.CH348L || chipInfo.getModel() == ChipModel.CH348Q) {
            if (serialNumber < 4) {
                byteSerialPort = (byte) (serialNumber * 16);
            } else {
                byteSerialPort = (byte) (((serialNumber - 4) * 16) + 8);
            }
        }
        configData[0] = CMD_WRITE_REG;
        configData[1] = (byte) (byteSerialPort + REG_MODEM_OFFSET);
        configData[2] = (byte) mode;
        return UsbTransfer.bulkWrite(connection, chipInfo.getCtrlOut(), configData);
    }

    /**
     * Each value lies in 0 to 124, so both bytes are non-negative and the key fits a byte without
     * a sign change.
     */
    private static byte[] randomKeyBytes() {
        Random rand = new Random();
        return new byte[]{(byte) rand.nextInt(125), (byte) rand.nextInt(125)};
    }

    // Rotates the 8-byte block left by one bit per round, then XORs every byte with the key
    private static void scrambleBlock(byte[] buf, int rounds, int key) {
        // A round count of 0 skips the rotation and only XORs; since group is limited to 0 to 15,
        // at most 15 rotations are done.
        for (int j = 0; j < rounds; j++) {
            // Each byte takes the top bit of its right neighbour, and tmp carries buf[0]'s
            // original top bit round to buf[7]. Example: 80 00 00 00 00 00 00 00 becomes 00 00 00
            // 00 00 00 00 01 after one round.
            int tmp = buf[0];
            buf[0] = (byte) (buf[0] << 1);
            int i = 0;
            buf[0] = (byte) (buf[0] | ((buf[1] & 128) != 0 ? 1 : 0));
            buf[1] = (byte) (buf[1] << 1);
            buf[1] = (byte) (buf[1] | ((buf[2] & 128) != 0 ? 1 : 0));
            buf[2] = (byte) (buf[2] << 1);
            buf[2] = (byte) (buf[2] | ((buf[3] & 128) != 0 ? 1 : 0));
            buf[3] = (byte) (buf[3] << 1);
            buf[3] = (byte) (buf[3] | ((buf[4] & 128) != 0 ? 1 : 0));
            buf[4] = (byte) (buf[4] << 1);
            buf[4] = (byte) (buf[4] | ((buf[5] & 128) != 0 ? 1 : 0));
            buf[5] = (byte) (buf[5] << 1);
            buf[5] = (byte) (buf[5] | ((buf[6] & 128) != 0 ? 1 : 0));
            buf[6] = (byte) (buf[6] << 1);
            buf[6] = (byte) (buf[6] | ((buf[7] & 128) != 0 ? 1 : 0));
            buf[7] = (byte) (buf[7] << 1);
            if ((tmp & 128) != 0) {
                i = 1;
            }
            buf[7] = (byte) (buf[7] | i);
        }
        // Only the low eight bits of key are used, through the cast to byte.
        for (int j = 0; j < 8; j++) {
            buf[j] = (byte) (buf[j] ^ ((byte) key));
        }
    }

    /**
     * Coarse rate code for the enable and CH348 packets: 9600 gives 1562/100+1 = 16, 115200 gives
     * 130/100+1 = 2, and every rate from 921600 up gives 5. The rate must be non-zero, because the
     * division runs before the check.
     */
    private static int baudToDivisor(int baudRate) {
        int divisor = 15000000 / baudRate;
        if (baudRate >= 921600) {
            return 5;
        }
        return (divisor / 100) + 1;
    }

    /**
     * Computes the divisor clock/(16*rate), rounded to the nearest integer using one extra decimal
     * digit, and returns it low byte first. clockHz*10 must fit an int, which holds for both
     * clocks applyUartConfig passes (at most 442368000). A rate of 0 is not rejected here, so
     * callers must pass a non-zero rate.
     */
    private static byte[] baudRateRegisterBytes(int clockHz, int baudRate) {
        if (baudRate < 0 || baudRate > 12000000) {
            return null;
        }
        byte[] divisor = new byte[2];
        // 2000000 skips the formula and uses divisor 2.
        if (baudRate == 2000000) {
            divisor[0] = 2;
            divisor[1] = 0;
        } else {
            // fract is the tenths digit of the quotient. Example: 1000000 on the 44236800 clock
            // gives 27648000/1000000 = 27, so fract is 7 and the divisor rounds up from 2 to 3;
            // 115200 on the 1843200 clock gives 10, fract 0, divisor 1.
            int fract = (((clockHz * 10) / 16) / baudRate) % 10;
            int divisor0 = ((clockHz * 10) / 16) / baudRate;
            if (fract < 5) {
                divisor[0] = (byte) (divisor0 / 10);
                divisor[1] = (byte) ((divisor0 / 10) >> 8);
            } else {
                divisor[0] = (byte) ((divisor0 / 10) + 1);
                divisor[1] = (byte) (((divisor0 / 10) + 1) >> 8);
            }
        }
        return divisor;
    }

    /**
     * Writes the flow value to serNum's own register block; the mode command keeps address 0.
     */
    public static boolean setSerialMode(UsbDevice device, UsbDeviceConnection connection, UsbEndpoint control, int serNum, boolean hardwareFlow, int serialCount, ChipType chipType) {
        return applyUartMode(device, connection, control, 0, (byte) serNum, hardwareFlow ? Mode.HARDFLOW : Mode.NORMAL, serialCount, chipType);
    }

    /**
     * Switches a port between GPIO and NORMAL by rewriting the mode byte through applyUartMode,
     * then stores the new mode. The stored mode is read before serNum is range-checked, so a
     * lookup error is thrown ahead of the range error. A port in HARDFLOW throws instead of
     * switching.
     */
    public static boolean setGpioModeAndReset(UsbDevice device, UsbDeviceConnection connection, UsbEndpoint control, int serNum, boolean gpioMode, int serialCount, ChipType chipType) throws UartLibException {
        Mode mode2set;
        if (gpioMode) {
            mode2set = Mode.GPIO;
        } else {
            mode2set = Mode.NORMAL;
        }
        Mode nowMode = ModeStore.getInstance().getMode(device, serNum);
        if (serNum >= serialCount) {
            throw new UartLibException("serialNumber is invalid");
        } else if (nowMode != Mode.HARDFLOW) {
            boolean res = applyUartMode(device, connection, control, 0, (byte) serNum, mode2set, serialCount, chipType);
            if (res) {
                ModeStore.getInstance().setMode(device, serNum, mode2set);
                if (mode2set == Mode.NORMAL) {
                    // Back in NORMAL, the port's three pins serNum*3 to serNum*3+2 (pins 6 to 8
                    // for port 2) are reset in the store to input and LOW; no GPIO packet is sent
                    // for them.
                    int i = serNum * 3;
                    while (i < (serNum * 3) + 3) {
                        GpioStore.getInstance().setDirection(device, serNum, i, GPIO_DIR.IN);
                        GpioStore.getInstance().setValue(device, serNum, i, GPIO_VALUE.LOW);
                        i++;
                    }
                }
            }
            return res;
        } else {
            throw new UartLibException("serial " + serNum + "is in HARDFLOW mode");
        }
    }

    /**
     * Performs the same checks, packet and store updates as setGpioModeAndReset.
     */
    public static boolean setGpioMode(UsbDevice device, UsbDeviceConnection connection, UsbEndpoint control, int serNum, boolean gpioMode, int serialCount, ChipType chipType) throws UartLibException {
        Mode mode2set;
        if (gpioMode) {
            mode2set = Mode.GPIO;
        } else {
            mode2set = Mode.NORMAL;
        }
        Mode nowMode = ModeStore.getInstance().getMode(device, serNum);
        if (serNum >= serialCount) {
            throw new UartLibException("serialNumber is invalid");
        } else if (nowMode != Mode.HARDFLOW) {
            boolean res = applyUartMode(device, connection, control, 0, (byte) serNum, mode2set, serialCount, chipType);
            if (res) {
                ModeStore.getInstance().setMode(device, serNum, mode2set);
                if (mode2set == Mode.NORMAL) {
                    int i = serNum * 3;
                    while (i < (serNum * 3) + 3) {
                        GpioStore.getInstance().setDirection(device, serNum, i, GPIO_DIR.IN);
                        GpioStore.getInstance().setValue(device, serNum, i, GPIO_VALUE.LOW);
                        i++;
                    }
                }
            }
            return res;
        } else {
            throw new UartLibException("serial " + serNum + "is in HARDFLOW mode");
        }
    }

    /**
     * Sets one group's eight pin levels in a ten-byte packet, 97 A3 followed by all group levels
     * as a big-endian long, so the other groups are resent with their stored levels.
     */
    public static boolean writeGpioGroup(UsbDevice device, UsbDeviceConnection connection, UsbEndpoint control, int gpioGroup, int levels, int groupCount) throws UartLibException {
        // gpioGroup must lie in 0 to groupCount-1; otherwise an exception is thrown and nothing is
        // sent.
        if (gpioGroup >= 0 && gpioGroup < groupCount) {
            byte[] configData = new byte[10];
            configData[0] = CMD_GPIO_PREFIX;
            configData[1] = CMD_GPIO_GROUP_WRITE;
            System.arraycopy(ByteUtil.longToBytesBigEndian(GpioStore.getInstance().getGroupLevels()), 0, configData, 2, 8);
            // Group 0 is the last byte and group g lands at index 9-g, so group 2 goes to byte 7.
            configData[9 - gpioGroup] = (byte) levels;
            int dataLen = connection.bulkTransfer(control, configData, configData.length, 200);
            // The store takes the whole patched block after any non-negative count, yet the method
            // reports true only for a positive count.
            if (dataLen >= 0) {
                byte[] pinLevel = new byte[8];
                System.arraycopy(configData, 2, pinLevel, 0, 8);
                GpioStore.getInstance().setGroupLevels(pinLevel);
            }
            return dataLen > 0;
        }
        throw new UartLibException("gpioGroup is invalid");
    }

    /**
     * Requires the port to be in GPIO mode and pin to be below gpioCount. The mode is looked up
     * first, so a lookup error comes before the pin check. The pin's direction bit goes out inside
     * a full 16-bit mask built by setGpioDirectionMask.
     */
    public static boolean setGpioDirection(UsbDevice device, UsbDeviceConnection connection, UsbEndpoint control, int serialNumber, int pin, @NonNull GPIO_DIR dir, int gpioCount) throws UartLibException {
        Mode mode = ModeStore.getInstance().getMode(device, serialNumber);
        if (pin >= gpioCount) {
            throw new UartLibException("gpioNumber is invalid");
        } else if (mode == Mode.GPIO) {
            boolean ret = setGpioDirectionMask(device, connection, control, 0, serialNumber, pin, dir.getValue(), gpioCount);
            if (ret) {
                GpioStore.getInstance().setDirection(device, serialNumber, pin, dir);
                // A pin switched to input is stored with a HIGH value.
                if (dir == GPIO_DIR.IN) {
                    GpioStore.getInstance().setValue(device, serialNumber, pin, GPIO_VALUE.HIGH);
                }
            }
            return ret;
        } else {
            throw new UartLibException("serial " + serialNumber + " is not in GPIO mode");
        }
    }

    /**
     * Changes one bit of the chip-wide direction mask held in GpioStore: OUT sets bit pin and IN
     * clears it. Unlike setGpioDirection, it checks no mode.
     */
    public static boolean setGpioDirectionBits(UsbDevice device, int serNum, UsbDeviceConnection connection, UsbEndpoint control, int pin, @NonNull GPIO_DIR dir, int gpioCount) throws UartLibException {
        if (pin < gpioCount) {
            byte[] configData = new byte[10];
            configData[0] = CMD_GPIO_PREFIX;
            configData[1] = CMD_GPIO_DIRECTION;
            long oldData = GpioStore.getInstance().getDirectionMask();
            long newData = dir == GPIO_DIR.OUT ? oldData | (1L << pin) : oldData & (~(1L << pin));
            // Bytes 2 and 3 stay zero and bytes 4 to 9 carry bits 47 down to 0 big-endian.
            // Starting from an empty mask, pin 3 as OUT puts 0x08 in byte 9, and pin 9 puts 0x02
            // in byte 8.
            configData[4] = (byte) (newData >> 40);
            configData[5] = (byte) (newData >> 32);
            configData[6] = (byte) (newData >> 24);
            configData[7] = (byte) (newData >> 16);
            configData[8] = (byte) (newData >> 8);
            configData[9] = (byte) newData;
            // As in writeGpioGroup, the stores update on any non-negative count while a true
            // result needs a positive one.
            int dataLen = connection.bulkTransfer(control, configData, configData.length, 200);
            if (dataLen >= 0) {
                GpioStore.getInstance().setDirectionMask(newData);
                GpioStore.getInstance().setDirection(device, serNum, pin, dir);
            }
            return dataLen > 0;
        }
        throw new UartLibException("gpioNumber is invalid");
    }

    /**
     * Sets one output pin's level through setGpioValueMask. The mode and the stored direction are
     * read before the pin is range-checked. The port must be in GPIO mode and the pin set to OUT,
     * otherwise an exception is thrown.
     */
    public static boolean setGpioValue(UsbDevice device, UsbDeviceConnection connection, UsbEndpoint control, int serialNumber, int pin, @NonNull GPIO_VALUE value, int gpioCount) throws UartLibException {
        Mode mode = ModeStore.getInstance().getMode(device, serialNumber);
        GPIO_DIR dir = GpioStore.getInstance().getDirection(device, serialNumber, pin);
        if (pin >= gpioCount) {
            throw new UartLibException("gpioNumber is invalid");
        } else if (mode == Mode.GPIO) {
            if (dir == GPIO_DIR.OUT) {
                boolean ret = setGpioValueMask(device, connection, control, 0, serialNumber, pin, value.getValue(), gpioCount);
                if (ret) {
                    GpioStore.getInstance().setValue(device, serialNumber, pin, value);
                }
                return ret;
            }
            throw new UartLibException(String.format(Locale.getDefault(), "the direction of GPIO %d (serial %d) is not OUT", pin, serialNumber));
        } else {
            throw new UartLibException("serial " + serialNumber + " is not in GPIO mode");
        }
    }

    /**
     * Value counterpart of setGpioDirectionBits: the same ten-byte layout with command A5, where
     * HIGH sets bit pin of the stored value mask and LOW clears it.
     */
    public static boolean setGpioValueBits(UsbDevice device, int serNum, UsbDeviceConnection connection, UsbEndpoint control, int pin, @NonNull GPIO_VALUE value, int gpioCount) throws UartLibException {
        if (pin < gpioCount) {
            byte[] configData = new byte[10];
            configData[0] = CMD_GPIO_PREFIX;
            configData[1] = CMD_GPIO_VALUE;
            long oldData = GpioStore.getInstance().getValueMask();
            long newData = value == GPIO_VALUE.HIGH ? oldData | (1L << pin) : oldData & (~(1L << pin));
            configData[4] = (byte) (newData >> 40);
            configData[5] = (byte) (newData >> 32);
            configData[6] = (byte) (newData >> 24);
            configData[7] = (byte) (newData >> 16);
            configData[8] = (byte) (newData >> 8);
            configData[9] = (byte) newData;
            Logger.log("设置GPIO：Group" + serNum + " Number:" + pin + "Value:" + value);
            Logger.log("设置GPIO Value:" + ByteUtil.toHexString(configData, configData.length));
            int dataLen = connection.bulkTransfer(control, configData, configData.length, 200);
            if (dataLen >= 0) {
                GpioStore.getInstance().setValueMask(newData);
                GpioStore.getInstance().setValue(device, serNum, pin, value);
            }
            return dataLen > 0;
        }
        throw new UartLibException("gpioNumber is invalid");
    }

    /**
     * Refreshes cached pin levels. readGpioMask sends the read request and waits up to delay polls
     * of 1 ms each for the reply. Bit k of the 16-bit result then becomes pin k's stored level
     * under port k/3.
     */
    public static boolean readGpioValues(UsbDevice device, UsbDeviceConnection connection, UsbEndpoint control, int gpioCount, long delay) throws UartLibException {
        Short levels = readGpioMask(device, connection, control, 0, gpioCount, delay);
        if (levels == null) {
            Logger.log("get GPIO value fail!");
            return false;
        }
        for (int k = 0; k < gpioCount; k++) {
            Logger.log("GPIO VALUE-->" + levels);
            int i = k / 3;
            // Example: levels 0x0005 marks pins 0 and 2 HIGH and the rest LOW; bits above 15 are
            // masked off by 0xFFFF.
            GPIO_VALUE value = (levels & 0xFFFF & (1 << k)) != 0 ? GPIO_VALUE.HIGH : GPIO_VALUE.LOW;
            GpioStore.getInstance().setValue(device, i, k, value);
        }
        return true;
    }

    /**
     * Sends the three-byte request 97 A7 00 and reports only whether a positive count was written;
     * any reply is not read here.
     */
    public static boolean queryGpioValues(UsbDeviceConnection connection, UsbEndpoint control) throws UartLibException {
        byte[] query = new byte[3];
        query[0] = CMD_GPIO_PREFIX;
        query[1] = CMD_GPIO_QUERY;
        return connection.bulkTransfer(control, query, query.length, 200) > 0;
    }

    /**
     * Answers from the GpioStore cache without USB traffic, so for a level read from the chip
     * readGpioValues must have run first. Only on CH934X chips must the port be in GPIO mode;
     * every chip type needs the pin stored as IN.
     */
    public static GPIO_VALUE getGpioValue(UsbDevice device, ChipType chipType, int serialNumber, int pin, int gpioCount) throws UartLibException {
        GPIO_DIR dir = GpioStore.getInstance().getDirection(device, serialNumber, pin);
        if (pin >= gpioCount) {
            throw new UartLibException("gpioNumber is invalid");
        } else if (chipType != ChipType.CH934X || ModeStore.getInstance().getMode(device, serialNumber) == Mode.GPIO) {
            if (dir == GPIO_DIR.IN) {
                return GpioStore.getInstance().getValue(device, serialNumber, pin);
            }
            throw new UartLibException(String.format(Locale.getDefault(), "the direction of GPIO %d (serial %d) is not IN", pin, serialNumber));
        } else {
            throw new UartLibException("serial " + serialNumber + " is not in GPIO mode");
        }
    }

    /**
     * Sends the flow command (81 on, 80 off) to serial's register block only when its mode changes.
     * For CH934X it then writes a mode byte holding two bits per serial.
     */
    private static boolean applyUartMode(UsbDevice device, UsbDeviceConnection connection, UsbEndpoint control, int ctrlSerial, byte serial, @NonNull Mode mode, int serialCount, ChipType chipType) {
        byte[] configData = new byte[3];
        int byteSerialPort = 0;
        byte cmd = 0;
        Logger.log("set UARTMode");
        // specCode, taken from the device, is added into the address byte of the mode packet.
        int specCode = ChipMatcher.getSpecCode(device);
        Mode nowMode;
        if (chipType == ChipType.CH348) {
            // the CH348 mode is not queried; it is taken as the opposite of the requested one
            nowMode = Mode.HARDFLOW;
            if (mode == Mode.HARDFLOW) {
                nowMode = Mode.NORMAL;
            }
        } else {
            try {
                nowMode = ModeStore.getInstance().getMode(device, serial);
            } catch (UartLibException e) {
                Logger.log(e.getMessage());
                return false;
            }
        }
        // Here the register base comes from chipType, whereas applyUartConfig picks it from the
        // model; both give the same layout of bases 16 apart.
        if (chipType == ChipType.CH934X) {
            byteSerialPort = (serial * 16) + 8;
        } else if (chipType == ChipType.CH348) {
            if (serial < 4) {
                byteSerialPort = serial * 16;
            } else {
                byteSerialPort = ((serial - 4) * 16) + 8;
            }
        }
        // A flow packet goes out only on a NORMAL/HARDFLOW transition, 81 to turn flow on and 80
        // to turn it off. Because the CH348 current mode is set to the opposite of the request,
        // CH348 always gets one. Moves to or from GPIO send no flow packet.
        if (mode == Mode.HARDFLOW && nowMode == Mode.NORMAL) {
            configData[0] = CMD_WRITE_REG;
            configData[1] = (byte) (byteSerialPort + REG_MODEM_OFFSET);
            configData[2] = 81;
            if (UsbTransfer.bulkWrite(connection, control, configData) < 0) {
                return false;
            }
        }
        if (mode == Mode.NORMAL && nowMode == Mode.HARDFLOW) {
            configData[0] = CMD_WRITE_REG;
            configData[1] = (byte) (byteSerialPort + REG_MODEM_OFFSET);
            configData[2] = 80;
            if (UsbTransfer.bulkWrite(connection, control, configData) < 0) {
                return false;
            }
        }
        // CH348 has no mode byte, so it stops after the flow packet.
        if (chipType == ChipType.CH348) {
            return true;
        }
        // Rebuilds the whole mode byte: each other port's stored mode value sits at bits sNum*2,
        // and the requested mode fills the slot of serial. Any store failure returns false before
        // the packet is sent.
        for (int sNum = 0; sNum < serialCount; sNum++) {
            if (sNum != serial) {
                try {
                    cmd |= ModeStore.getInstance().getMode(device, sNum).getValue() << (sNum * 2);
                } catch (UartLibException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        byte modeBits = (byte) (cmd | mode.getValue() << (serial * 2));
        // The address is 0x90 plus ctrlSerial plus specCode; callers pass ctrlSerial 0, except the
        // HARDFLOW calls in applyUartConfig, which pass the port number.
        byte address = (byte) (ctrlSerial + CMD_PORT_BASE + specCode);
        byte[] config = new byte[4];
        Arrays.fill(config, (byte) 0);
        config[0] = address;
        config[1] = CMD_UART_MODE;
        config[2] = modeBits;
        return UsbTransfer.bulkWrite(connection, control, config) >= 0;
    }

    /**
     * Builds a 16-bit direction mask from the stored direction of every pin except pin, each
     * looked up under port i/3, inserts dir at bit pin and sends address, 98, low byte, high byte.
     * Example: pins 0 and 4 with a stored direction value of 1, and pin 2 requested with 1, give
     * 0x15. Bits above 15 are not sent.
     */
    private static boolean setGpioDirectionMask(UsbDevice device, UsbDeviceConnection connection, UsbEndpoint control, int ctrlSerial, int serialNumber, int pin, byte dir, int gpioCount) {
        byte[] configData = new byte[4];
        int mask = 0;
        int specCode = ChipMatcher.getSpecCode(device);
        for (int i = 0; i < gpioCount; i++) {
            if (i != pin) {
                try {
                    int j = i / 3;
                    mask |= GpioStore.getInstance().getDirection(device, j, i).getValue() << i;
                } catch (UartLibException e) {
                    Logger.log(e.getMessage());
                    return false;
                }
            }
        }
        int newMask = mask | (dir << pin);
        configData[0] = (byte) (ctrlSerial + CMD_PORT_BASE + specCode);
        configData[1] = CMD_GPIO_DIR_MASK;
        configData[2] = (byte) newMask;
        configData[3] = (byte) (newMask >> 8);
        return UsbTransfer.bulkWrite(connection, control, configData) >= 0;
    }

    /**
     * Same mask construction as setGpioDirectionMask, but built from stored pin values and sent
     * with command 99.
     */
    private static boolean setGpioValueMask(UsbDevice device, UsbDeviceConnection connection, UsbEndpoint control, int ctrlSerial, int serialNumber, int pin, byte value, int gpioCount) {
        byte[] configData = new byte[4];
        int mask = 0;
        int specCode = ChipMatcher.getSpecCode(device);
        for (int i = 0; i < gpioCount; i++) {
            if (i != pin) {
                try {
                    int j = i / 3;
                    mask |= GpioStore.getInstance().getValue(device, j, i).getValue() << i;
                } catch (UartLibException e) {
                    Logger.log(e.getMessage());
                    return false;
                }
            }
        }
        int newMask = mask | (value << pin);
        configData[0] = (byte) (ctrlSerial + CMD_PORT_BASE + specCode);
        configData[1] = CMD_GPIO_VALUE_MASK;
        configData[2] = (byte) newMask;
        configData[3] = (byte) (newMask >> 8);
        return UsbTransfer.bulkWrite(connection, control, configData) >= 0;
    }

    /**
     * Sends the current direction mask with command 9B, then polls GpioStore.takePending once per
     * millisecond for up to delay attempts. Returns the first non-null value. Returns null when
     * the write fails, the sleep is interrupted or no value arrives in time; a delay of 0 or less
     * returns null without polling.
     */
    private static Short readGpioMask(UsbDevice device, UsbDeviceConnection connection, UsbEndpoint control, int ctrlSerial, int gpioCount, long delay) throws UartLibException {
        byte[] configData = new byte[4];
        int mask = 0;
        int specCode = ChipMatcher.getSpecCode(device);
        for (int i = 0; i < gpioCount; i++) {
            int j = i / 3;
            mask |= GpioStore.getInstance().getDirection(device, j, i).getValue() << i;
        }
        configData[0] = (byte) (ctrlSerial + CMD_PORT_BASE + specCode);
        configData[1] = CMD_GPIO_READ;
        configData[2] = (byte) mask;
        configData[3] = (byte) (mask >> 8);
        if (UsbTransfer.bulkWrite(connection, control, configData) < 0) {
            return null;
        }
        // poll for the reply, one millisecond per attempt
        for (int i = 0; i < delay; i++) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
            Short value = GpioStore.getInstance().takePending();
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
