/*
 * Tracks per-port state of a multi-port USB serial chip by decoding the status packets it reports.
 * initPorts must run first: it marks each port's send buffer empty and stores the chip info whose
 * model and device parseResponse reads. parseResponse walks a buffer of concatenated sub-packets.
 * It sets send-empty flags through setSendEmpty, pushes GPIO values to GpioStore, merges modem
 * lines into ModemRecordStore, counts line errors in FlowCounterStore and notifies the listener.
 * waitForEmpty polls the flags that parseResponse sets, and flag reads and writes share one fair
 * lock.
 */
package cn.zenmerel.ch934xlib.state;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.ch934xlib.callback.IModemStatus;
import cn.zenmerel.ch934xlib.chip.ChipInfo;
import cn.zenmerel.ch934xlib.chip.ChipModel;
import cn.zenmerel.ch934xlib.chip.ChipType;
import cn.zenmerel.ch934xlib.util.ByteUtil;
import cn.zenmerel.ch934xlib.util.Logger;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 串口状态跟踪适配类
 */
public class PortStatusTracker {
    /**
     * Keyed by port number from zero; a port has an entry only if initPorts created it, and clear
     * empties the map and drops it.
     */
    private ConcurrentHashMap<Integer, Boolean> sendEmpty = new ConcurrentHashMap<>();
    /**
     * Fair lock that keeps the containsKey check and the read or write after it together in
     * isSendEmpty and setSendEmpty.
     */
    private final Lock lock = new ReentrantLock(true);
    private ChipInfo chipInfo;
    private IModemStatus modemStatusListener;
    /**
     * Subtracted from the chip's port index to give the port number callers use: 0 for CH348, 4
     * for CH934X, and unchanged for any other chip type.
     */
    private int portOffset = 0;

    /**
     * Ports 0 to portCount - 1 start with empty send buffers; a zero or negative count creates
     * none, so later flag writes are ignored and waits fail.
     */
    public void initPorts(int portCount, ChipInfo info) {
        for (int i = 0; i < portCount; i++) {
            sendEmpty.put(i, true);
        }
        chipInfo = info;
        if (info.getChipType() == ChipType.CH348) {
            portOffset = 0;
        } else if (info.getChipType() == ChipType.CH934X) {
            portOffset = 4;
        }
    }

    /**
     * 初始化状态回调
     */
    public void setListener(IModemStatus listener) {
        this.modemStatusListener = listener;
    }

    /**
     * 等待发送缓存区空
     *
     * @param portnum 串口号
     * @param timeout 超时时间(毫秒)
     * @return true=等待缓存区空会，缓存区变为空会false=超过指定时间一致不空, or the wait was interrupted
     */
    public boolean waitForEmpty(int portnum, long timeout) {
        // timeout counts polls of about one millisecond each, so the wait lasts at least timeout
        // ms; zero or negative returns false without checking the flag. Example: timeout 3 gives
        // at most three checks.
        while (timeout-- > 0) {
            if (isSendEmpty(portnum)) {
                return true;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // The caller's cancellation ends the wait and stays visible to it.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * 返回当前发送缓存区是否为空
     *
     * @return true=如果是合法的索引 && 对应的发送缓存区标志为true, 否则false
     */
    private boolean isSendEmpty(int index) {
        try {
            this.lock.lock();
            // A port never set up by initPorts reads as not empty, so waitForEmpty on it runs out
            // its timeout.
            if (!this.sendEmpty.containsKey(index)) {
                return false;
            }

            return this.sendEmpty.get(index);
        } finally {
            this.lock.unlock();
        }
    }


    /**
     * 解析状态数据包
     *
     * @param response 响应包内容
     * @param len      响应包有效数据长度
     */
    public void parseResponse(UsbDevice device, byte[] response, int len) {
        Logger.log("receive state package: " + ByteUtil.toHexString(response, len));
        if (response == null || response.length < len) {
            return;
        }
        // After the guard above this equals len, so only the first len bytes are parsed; fewer
        // than two bytes cannot hold even one sub-packet header.
        int maxIndex = Math.min(response.length, len);
        if (maxIndex < 2) {
            Logger.log("response is too short");
            return;
        }

        //根据芯片型号确定有效的串口索引范围
        int portStart = 0, portEnd = 0;
        // Accepted chip port indexes are 4 to 7 for CH9344L/Q and 0 to 7 for CH348L/Q; other
        // models leave an empty range, so every port-bound sub-packet is dropped.
        if (chipInfo.getModel() == ChipModel.CH9344L || chipInfo.getModel() == ChipModel.CH9344Q) {
            portStart = 4;
            portEnd = 8;
        } else if (chipInfo.getModel() == ChipModel.CH348L || chipInfo.getModel() == ChipModel.CH348Q) {
            portStart = 0;
            portEnd = 8;
        }
        // Each sub-packet has a port index in the low nibble of its first byte and a type in its
        // second; each branch advances i by that type's length, and a truncated sub-packet ends
        // the walk.
        for (int i = 0; i < maxIndex; ) {
            if (i + 1 >= maxIndex) {
                break;
            }
            byte b1 = response[i + 1];
            //0xA1子包，跳过12字节
            if (b1 == (byte) 0xA1) {
                i += 12;
                continue;
            }

            // Example: first byte 0x35 gives index 5, which on a CH9344 with offset 4 is port 1.
            byte index = (byte) (response[i] & 0x0f);
            // The bounds compare as signed bytes, which still order correctly since both lie in
            // 0x80 to 0xFF; types 0x97 to 0x9C are 4-byte config sub-packets.
            if (b1 >= (byte) 0x97 && b1 <= (byte) 0x9c) {
                //检测配置状态子包
                Logger.log("receive response: " + ByteUtil.toHexString(response, len));
                if (index >= portStart && index < portEnd) {
                    int portnum = index - portOffset;
                    Logger.log("portnum is " + portnum);
                    if (b1 == (byte) 0x9B) {
                        if (i + 3 >= maxIndex) {
                            break;
                        }
                        // Little-endian 16-bit value from bytes 2 and 3; example: 0x34 then 0x12
                        // gives 0x1234.
                        short value = (short) ((response[i + 2] & 0xFF) | ((response[i + 3] & 0xFF) << 8));
                        GpioStore.getInstance().setPending(value);
                        Logger.log("response get gpio value " + value);
                    }
                }

                i += 4;
            } else if (b1 >= (byte) 0xa3 && b1 <= (byte) 0xa7) {
                //GPIO输入通知子包
                if (b1 == (byte) 0xA7) {
                    if (i + 10 > maxIndex) {
                        break;
                    }
                    byte[] values = new byte[8];
                    System.arraycopy(response, i + 2, values, 0, 8);
                    Logger.log("gpio value:" + ByteUtil.toHexString(values, 8));
                    GpioStore.getInstance().updateLevels(device, values);
                    i += 10;//2+8
                    continue;
                }
                i += 3;
            } else {
                // Any other type byte is a 3-byte sub-packet whose low nibble picks the kind: 2
                // send-empty, 0 modem lines, 6 line errors.
                int type = b1 & 0x0f;
                if (type == 0x02) {
                    Logger.log("receive empty flag response: " + ByteUtil.toHexString(response, len));
                    //串口X发送缓冲区为空标志
                    if (index >= portStart && index < portEnd) {
                        index -= portOffset;
                        Logger.log("receive empty flag portnum: " + index);
                        setSendEmpty(index, true);//接收到相应包后，发送缓存区必然为空
                    }
                } else if (type == 0x00) {
                    // An out-of-range port here ends the whole parse, not just this sub-packet.
                    if (index < portStart || index >= portEnd) {
                        return;
                    }
                    if (i + 2 >= maxIndex) {
                        break;
                    }
                    index -= portOffset;
                    // Starts from the stored line state so bits the chip did not report keep their
                    // old value.
                    int status = ModemRecordStore.getInstance().getModem(chipInfo.getDevice(), index);
                    byte modem = response[i + 2];
                    // Each low-nibble bit of the modem byte marks a line as reported and the bit
                    // four places higher gives its level. Example: stored 0x03 and modem 0x21 give
                    // 0x02, since bit 0 is reported with 0x10 clear and bit 1 is not reported, so
                    // 0x20 is ignored.
                    if ((modem & 0x01) != 0) {
                        if ((modem & 0x10) != 0) {
                            status |= 0x01;
                        } else {
                            status &= ~(0x01);
                        }
                    }

                    if ((modem & 0x02) != 0) {
                        if ((modem & 0x20) != 0) {
                            status |= 0x02;
                        } else {
                            status &= ~(0x02);
                        }
                    }

                    if ((modem & 0x04) != 0) {
                        if ((modem & 0x40) != 0) {
                            status |= 0x04;
                        } else {
                            status &= ~(0x04);
                        }
                    }

                    if ((modem & 0x08) != 0) {
                        if ((modem & 0x80) != 0) {
                            status |= 0x08;
                        } else {
                            status &= ~(0x08);
                        }
                    }

                    if (modemStatusListener != null) {
                        // The listener gets the merged mask, then bits 0x08, 0x02, 0x01 and 0x04
                        // as booleans in that order, before the new state is stored.
                        modemStatusListener.onStatusChanged(status, (status & 0x08) != 0, (status & 0x02) != 0, (status & 0x01) != 0, (status & 0x04) != 0);
                    }
                    ModemRecordStore.getInstance().setModem(chipInfo.getDevice(), index, status);
                } else if (type == 0x06) {
                    // As for modem sub-packets, an out-of-range port stops the parse.
                    if (index < portStart || index >= portEnd) {
                        return;
                    }
                    if (i + 2 >= maxIndex) {
                        break;
                    }
                    index -= portOffset;
                    // Each set bit raises its counter and reports the port. Several bits in one
                    // byte raise several events.
                    int errState = response[i + 2];
                    if ((errState & 0x02) != 0) {
                        FlowCounterStore.getInstance().incrementOverrun(chipInfo.getDevice(), index);
                        if (modemStatusListener != null) {
                            modemStatusListener.onOverrunError(index);
                        }
                    }

                    if ((errState & 0x04) != 0) {
                        FlowCounterStore.getInstance().incrementParity(chipInfo.getDevice(), index);
                        if (modemStatusListener != null) {
                            modemStatusListener.onParityError(index);
                        }
                    }

                    if ((errState & 0x08) != 0) {
                        FlowCounterStore.getInstance().incrementFrame(chipInfo.getDevice(), index);
                        if (modemStatusListener != null) {
                            modemStatusListener.onFrameError(index);
                        }
                    }
                } else {
                    Logger.log("unknown status package");
                }

                // Shared length of every sub-packet in this branch, unknown kinds included.
                i += 3;
            }
        }
    }

    /**
     * 设置串口发送缓存区空标志
     *
     * @param portnum 串口号
     * @param enable  true=发送缓存区为空，false=发送缓存区非空
     */
    public void setSendEmpty(int portnum, boolean enable) {
        try {
            this.lock.lock();
            // Ports not created by initPorts are ignored, so the map never gains keys after
            // set-up.
            if (!this.sendEmpty.containsKey(portnum)) {
                return;
            }
            Logger.log(String.format(Locale.getDefault(), "set serial port %d send buffer empty flag:%b",
                    portnum,
                    enable));
            this.sendEmpty.put(portnum, enable);
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Leaves the map null, so no flag method may be called afterwards.
     */
    public void clear() {
        sendEmpty.clear();
        sendEmpty = null;
    }
}
