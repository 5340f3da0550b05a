/*
 * Drives one USB multi-serial chip of type CH934X or CH348 once open() has claimed its interface,
 * read its model and sent the init commands. The EndpointReader task reads the bulk-in endpoint,
 * and the DataDispatcher task takes packets from PacketQueue and passes them to FrameParser.
 * Parsed frames come back through onFrame to the SerialChannel for that port, and channel data
 * comes back through onChannelData to either the user callback or a per-port ByteBuffer that
 * readAvailable and readBlocking drain. writeData splits outgoing bytes into framed packets, and
 * each packet is sent only after the status poll task reports that port's send buffer empty. Port
 * and GPIO commands go to ChipUartConfigurator after index and chip-type checks, using the
 * connection and counts that open() fills in.
 */
package cn.zenmerel.ch934xlib.transfer;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import androidx.annotation.NonNull;

import cn.zenmerel.ch934xlib.callback.IDataCallback;
import cn.zenmerel.ch934xlib.callback.IModemStatus;
import cn.zenmerel.ch934xlib.channel.ChannelManager;
import cn.zenmerel.ch934xlib.channel.serial.ChannelListener;
import cn.zenmerel.ch934xlib.channel.serial.SerialChannel;
import cn.zenmerel.ch934xlib.chip.ChipInfo;
import cn.zenmerel.ch934xlib.chip.ChipInitializer;
import cn.zenmerel.ch934xlib.chip.ChipModel;
import cn.zenmerel.ch934xlib.chip.ChipState;
import cn.zenmerel.ch934xlib.chip.ChipType;
import cn.zenmerel.ch934xlib.chip.ChipUartConfigurator;
import cn.zenmerel.ch934xlib.chip.LineError;
import cn.zenmerel.ch934xlib.exception.ChipException;
import cn.zenmerel.ch934xlib.exception.UartLibException;
import cn.zenmerel.ch934xlib.gpio.GPIO_DIR;
import cn.zenmerel.ch934xlib.gpio.GPIO_VALUE;
import cn.zenmerel.ch934xlib.state.PortStatusTracker;
import cn.zenmerel.ch934xlib.state.FlowCounterStore;
import cn.zenmerel.ch934xlib.state.FrameParser;
import cn.zenmerel.ch934xlib.state.GpioStore;
import cn.zenmerel.ch934xlib.state.ModeStore;
import cn.zenmerel.ch934xlib.state.ModemRecordStore;
import cn.zenmerel.ch934xlib.state.ModemStore;
import cn.zenmerel.ch934xlib.util.ByteUtil;
import cn.zenmerel.ch934xlib.util.Logger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 采用策略模式，包装实现各种芯片的具体方法
 */
public final class ChipController implements FrameParser.FrameListener, ChannelListener {
    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    private final ChipInfo chip;
    private UsbDeviceConnection connection;
    private boolean opened = false;
    /**
     * Receive buffers keyed by port index 0 to serialCount-1, created in open(); they are used
     * only while no data callback is set.
     */
    private final HashMap<Integer, ByteBuffer> buffers;
    //用于读线程分发读取的数据
    private DataDispatcher dataDispatcher;
    private FrameParser frameParser;
    private PortStatusTracker statusTracker;
    private IDataCallback dataCallback;
    private int gpioCount, gpioGroupCount;
    /**
     * 1024 * 70 = 71680 bytes per port.
     */
    private final int bufferSize = 1024 * 70;
    private ThreadPoolExecutor executor;
    private PollThread statusPollThread;
    private EndpointReader dataReadThread;
    private final HashMap<UsbEndpoint, UsbRequest> endpointRequests;
    /**
     * Fair lock around every change to a receive buffer's position, shared by appendToBuffer and
     * the two read methods.
     */
    private final Lock lock = new ReentrantLock(true);
    /**
     * Added to the port index in the first header byte of every packet writeData sends; open()
     * sets 4 for CH934X and 0 for CH348, and being static it holds one value for all instances.
     */
    public static int portOffset = 0;
    /**
     * Stays 0 until open() succeeds, so every index range check below rejects any index before
     * then.
     */
    private int serialCount = 0;
    private SerialChannel transferCallback;
    private ChipState chipState;
    private HashMap<Integer, SerialChannel> channels;

    /**
     * Only builds the parser, tracker and empty maps; no USB I/O happens until open().
     */
    public ChipController(@NonNull UsbManager usbManager, @NonNull UsbDevice device, @NonNull ChipInfo chip) {
        this.usbDevice = device;
        this.chip = chip;
        this.usbManager = usbManager;
        this.endpointRequests = new HashMap<>();
        this.buffers = new HashMap<>();
        frameParser = new FrameParser(device);
        statusTracker = new PortStatusTracker();
        channels = new HashMap<>();
    }

    /**
     * 根据串口数量，创建缓冲区
     */
    private void allocateBuffers(int count) {
        for (int i = 0; i < count; i++) {
            buffers.put(i, ByteBuffer.allocate(bufferSize));
        }
    }

    /**
     * 根据串口数量，初始化Channels
     */
    private void initChannels(int count) {
        for (int i = 0; i < count; i++) {
            // Each channel shares the ChannelManager executor and gets this controller as its
            // ChannelListener; it is started before it is stored.
            SerialChannel channel = new SerialChannel(i, ChannelManager.getInstance().getExecutor(), this);
            channel.start();
            channels.put(i, channel);
        }
    }

    private void stopChannels(int count) {
        for (int i = 0; i < count; i++) {
            // Relies on the keys 0 to count-1 that initChannels stored.
            channels.get(i).stop();
        }
    }


    /**
     * Returns false without sending if the port's buffer-empty flag is not seen within
     * waitTimeout.
     */
    private boolean sendPacket(int serial, byte[] buffer, int waitTimeout, int timeout) {
        Logger.info("try send："+ ByteUtil.toHexString(buffer, buffer.length));
        if (statusTracker.waitForEmpty(serial, waitTimeout)) {
            Logger.info("succeed to Wait for buffer empty flag ");
        } else {
            Logger.info("failed to wait for buffer empty flag");
            return false;
        }
        // The flag is cleared before the transfer, so the next packet for this port waits until
        // the status poll reports the buffer empty again.
        statusTracker.setSendEmpty(serial, false);
        // Success needs the whole packet transferred; a short count or the -1 that bulkTransfer
        // returns on failure both give false.
        if (connection.bulkTransfer(chip.getBulkOut(), buffer, buffer.length, timeout) == buffer.length) {
            Logger.info("send success");
            return true;
        }
        Logger.info("send fail");
        return false;
    }

    private void appendToBuffer(int serial, byte[] source, int count) {
        ByteBuffer readBuffer = buffers.get(serial);
        // No buffer exists for an index outside 0 to serialCount-1, or before open() has run; the
        // data is then dropped.
        if (readBuffer == null) {
            Logger.warn("\u672a\u627e\u5230\u5bf9\u5e94\u7684\u8bbe\u5907\u7f13\u51b2\u533a");
            return;
        }
        try {
            lock.lock();
            // A full buffer is emptied first, so all unread bytes are lost before the new ones are
            // stored.
            if (readBuffer.remaining() == 0) {
                readBuffer.clear();
                Logger.warn("\u7f13\u51b2\u533a\u6ca1\u6709\u8db3\u591f\u7a7a\u95f4\uff0c\u6e05\u9664\u7f13\u51b2\u533a");
            }

            if (readBuffer.remaining() >= count) {
                readBuffer.put(source, 0, count);
            } else {
                // Only what fits is kept: with 10 bytes free and count 25, 10 are stored and 15
                // dropped.
                readBuffer.put(source, 0, readBuffer.remaining());
                Logger.warn("\u7f13\u51b2\u533a\u6ca1\u6709\u8db3\u591f\u7a7a\u95f4\uff0c\u8d85\u51fa\u7684\u90e8\u5206\u653e\u5f03\u5b58\u5165");
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Every failed step throws ChipException with its own message, checked in order: openDevice,
     * claimInterface, readModel, serial count, initChip.
     */
    public void open() throws ChipException {
        //打开设备
        connection = usbManager.openDevice(usbDevice);
        if (connection != null) {
            //声明数据接口
            boolean claimed = connection.claimInterface(chip.getInterface(), true);
            if (claimed) {
                //读取芯片信息
                chipState = ChipInitializer.readModel(connection, chip);
                if (chipState != null) {
                    setChipLayout();
                    serialCount = chipState.getSerialCount();
                    // Only 2, 4 or 8 ports are accepted.
                    if (serialCount != 2 && serialCount != 4 && serialCount != 8) {
                        throw new ChipException(String.format(Locale.getDefault(), "get incorrect chip serial count\uff1a%d", serialCount));
                    }
                    Logger.info(String.format(Locale.getDefault(), "chip serial count: %d", serialCount));
                    if (chip.getChipType() == ChipType.CH934X){
                        ModeStore.getInstance().initModes(usbDevice, serialCount);
                    }
                    // The pins per group are gpioCount divided by gpioGroupCount, which
                    // setChipLayout fills first; CH934X gives 12/4 = 3 pins, CH348L 48/6 = 8 and
                    // CH348Q 12/2 = 6. Another CH348 model leaves gpioGroupCount at 0, and this
                    // division then throws.
                    GpioStore.getInstance().initGpio(usbDevice, gpioGroupCount, gpioCount / gpioGroupCount);
                    // These singleton stores keep their state per usbDevice, sized by the port
                    // count.
                    ModemStore.getInstance().initModem(usbDevice, serialCount);
                    ModemRecordStore.getInstance().initModem(usbDevice, serialCount);
                    FlowCounterStore.getInstance().initCounters(usbDevice, serialCount);
                    if (chip.getChipType() == ChipType.CH934X){
                        portOffset = 4;
                    }else if (chip.getChipType() == ChipType.CH348){
                        portOffset = 0;
                    }
                    //向芯片发送配置命令，使芯片按照指定的方式工作。
                    boolean initSuccess = ChipInitializer.initChip(chip, connection, serialCount, chipState.isReady());
                    if (!initSuccess) {
                        throw new ChipException("init chip fail");
                    }
                    Logger.info("\u521d\u59cb\u5316\u82af\u7247\u6210\u529f");
                    // Buffers, channels and the frame listener are set up before any reader task
                    // starts, so arriving frames find a channel.
                    allocateBuffers(serialCount);
                    initChannels(serialCount);
                    frameParser.setListener(this);
                    statusTracker.initPorts(serialCount, chip);
                    // Three long-running tasks go to a pool with 4 core threads, so each gets its
                    // own thread; a rejected task is only logged and never runs.
                    executor = new ThreadPoolExecutor(4, 9,
                            5, TimeUnit.SECONDS,
                            new ArrayBlockingQueue<Runnable>(8), Executors.defaultThreadFactory(), new RejectedExecutionHandler() {
                        @Override
                        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                            Logger.info("\u7ebf\u7a0b\u6c60\u62d2\u7edd\u4e86");
                        }
                    });
                    // The poll task reads the control-in endpoint and hands each result to
                    // statusListener.
                    statusPollThread = new PollThread(connection, chip.getCtrlIn());
                    statusPollThread.setCallback(statusListener);
                    executor.execute(statusPollThread);
                    dataReadThread = new EndpointReader(connection, chip.getBulkIn());
                    executor.execute(dataReadThread);
                    // setListener also sets the dispatcher's running flag, so it must come before
                    // execute or run would exit at once.
                    dataDispatcher = new DataDispatcher();
                    dataDispatcher.setListener(dispatchListener);
                    executor.execute(dataDispatcher);
                    // opened becomes true only after every step above has worked; on a
                    // ChipException openDevice closes the connection again.
                    opened = true;
                } else {
                    throw new ChipException("get chip feature fail");
                }
            } else {
                throw new ChipException("claimInterface fail");
            }
        } else {
            throw new ChipException("open device fail");
        }
    }

    /**
     * The layout depends on type and model; for a CH348 that is neither L nor Q, gpioCount and
     * gpioGroupCount stay 0.
     */
    public void setChipLayout() {
        if (chip.getChipType() == ChipType.CH934X) {
            gpioCount = 12;
            gpioGroupCount = 4;
        } else {
            if (chip.getModel() == ChipModel.CH348L) {
                gpioCount = 48;
                gpioGroupCount = 6;
            } else if (chip.getModel() == ChipModel.CH348Q) {
                gpioCount = 12;
                gpioGroupCount = 2;
            }
        }
    }

    public int getGpioCount() {
        return gpioCount;
    }

    public int getGpioGroupCount() {
        return gpioGroupCount;
    }

    public ChipModel getChipModel() {
        return chip.getModel();
    }

    /**
     * Each port-level method checks 0 <= index < serialCount first and throws ChipException
     * otherwise.
     */
    public boolean configureSerial(int index, int baudRate, int dataBit, int stopBit, int parity, boolean enable) throws ChipException {
        if (index >= 0 && index < serialCount) {
            return ChipUartConfigurator.applyUartConfig(usbDevice, connection, index, baudRate, dataBit, stopBit, parity, enable,
                    chip, serialCount, chipState.isReady());
        } else {
            throw new ChipException(String.format("this chip only has %d serial", serialCount));
        }
    }

    public boolean setDtr(int serialIndex, boolean level) throws ChipException {
        if (serialIndex >= 0 && serialIndex < serialCount) {
            return ChipUartConfigurator.setDtr(usbDevice, connection, chip, serialIndex, level);
        } else {
            throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", serialCount));
        }
    }

    public boolean setRts(int serialIndex, boolean level) throws ChipException {
        if (serialIndex >= 0 && serialIndex < serialCount) {
            return ChipUartConfigurator.setRts(usbDevice, connection, chip, serialIndex, level);
        } else {
            throw new ChipException(String.format("this chip only has %d serial", serialCount));
        }
    }

    public boolean setBreak(int serialIndex, boolean level) throws ChipException {
        if (serialIndex >= 0 && serialIndex < serialCount) {
            return ChipUartConfigurator.setBreak(usbDevice, connection, chip, serialIndex, level);
        } else {
            throw new ChipException(String.format("this chip only has %d serial", serialCount));
        }
    }

    /**
     * Forwards the port index and serialCount without a range check of its own.
     */
    public boolean setSerialFlag(int portIndex, boolean value) {
        return ChipUartConfigurator.setSerialMode(usbDevice, connection, chip.getCtrlOut(), portIndex,
                value, serialCount, chip.getChipType());
    }

    /**
     * CH934X only; other types get UartLibException, not ChipException.
     */
    public boolean setGpioMode(int portIndex, boolean value) throws UartLibException {
        if (chip.getChipType() == ChipType.CH934X) {
            return ChipUartConfigurator.setGpioMode(usbDevice, connection, chip.getCtrlOut(), portIndex,
                    value, serialCount, chip.getChipType());
        } else {
            throw new UartLibException("only support ch934x");
        }
    }

    /**
     * CH348 only; gpioGroupCount comes from setChipLayout.
     */
    public boolean writeGpioGroup(int group, int levels) throws UartLibException {
        if (chip.getChipType() == ChipType.CH348) {
            return ChipUartConfigurator.writeGpioGroup(usbDevice, connection, chip.getCtrlOut(), group, levels, gpioGroupCount);
        } else {
            throw new UartLibException("only support ch348");
        }
    }

    /**
     * CH934X uses the per-pin call and CH348 the bit-based one, both given gpioCount from
     * setChipLayout.
     */
    public boolean setGpioDirection(int portIndex, int pinIndex, @NonNull GPIO_DIR direction) throws UartLibException {
        if (chip.getChipType() == ChipType.CH934X) {
            return ChipUartConfigurator.setGpioDirection(usbDevice, connection, chip.getCtrlOut(), portIndex,
                    pinIndex, direction, gpioCount);
        } else if (chip.getChipType() == ChipType.CH348) {
            return ChipUartConfigurator.setGpioDirectionBits(usbDevice, portIndex, connection, chip.getCtrlOut(),
                    pinIndex, direction, gpioCount);
        } else {
            throw new UartLibException("only support ch934x and ch348");
        }
    }

    public boolean setGpioValue(int portIndex, int pinIndex, @NonNull GPIO_VALUE value) throws UartLibException {
        if (chip.getChipType() == ChipType.CH934X) {
            return ChipUartConfigurator.setGpioValue(usbDevice, connection, chip.getCtrlOut(), portIndex,
                    pinIndex, value, gpioCount);
        } else if (chip.getChipType() == ChipType.CH348) {
            return ChipUartConfigurator.setGpioValueBits(usbDevice, portIndex, connection, chip.getCtrlOut(),
                    pinIndex, value, gpioCount);
        } else {
            throw new UartLibException("only support ch934x and ch348");
        }
    }

    /**
     * The boolean reports only whether the request worked; pin levels are not returned here, and
     * getGpioValue asks for them separately.
     */
    public boolean readGpioValues() throws UartLibException {
        if (chip.getChipType() == ChipType.CH934X) {
            return ChipUartConfigurator.readGpioValues(usbDevice, connection, chip.getCtrlOut(), gpioCount, 2000L);
        } else if (chip.getChipType() == ChipType.CH348) {
            return ChipUartConfigurator.queryGpioValues(connection, chip.getCtrlOut());
        } else {
            throw new UartLibException("only support ch934x and ch348");
        }
    }

    /**
     * Gets no connection, only the device, chip type, indexes and gpioCount.
     */
    public GPIO_VALUE getGpioValue(int portIndex, int pinIndex) throws UartLibException {
        return ChipUartConfigurator.getGpioValue(usbDevice, chip.getChipType(), portIndex, pinIndex, gpioCount);
    }

    /**
     * Loops and channels are told to stop before the executor is shut down and the connection
     * closed. Buffers and the frame listener are kept as they are.
     */
    public void close() {
        if (statusPollThread != null) {
            statusPollThread.stop();
        }
        if (dataReadThread != null) {
            dataReadThread.stop();
        }
        if (dataDispatcher != null) {
            dataDispatcher.stop();
        }
        // Stops the channels by the indexes 0 to size-1 stored in initChannels; before open() the
        // map is empty and nothing is stopped.
        stopChannels(channels.size());

        // Packets not yet dispatched are discarded.
        PacketQueue.clear();
        if (executor != null) {
            // shutdown does not interrupt running tasks; they end through the stop flags set
            // above.
            executor.shutdown();
        }
        if (connection != null) {
            connection.close();
        }
        opened = false;
        statusTracker.clear();
    }

    public boolean isOpened() {
        return opened;
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public ChipInfo getChip() {
        return chip;
    }

    public UsbDeviceConnection getConnection() {
        return connection;
    }

    public int getSerialCount() {
        return serialCount;
    }

    @Override
    public synchronized void onFrame(int serialIndex, byte[] data, int size) {
        Logger.info(String.format(Locale.getDefault(), "serial %d(%d) receive\uff1a%s",
                serialIndex, size, ByteUtil.toHexString(data, size)));
        SerialChannel channel = channels.get(serialIndex);
        if (channel != null) {
            channel.receive(data, size);
        }
    }

    @Override
    public void onChannelData(int serialIndex, byte[] value, int size) {
        if (dataCallback != null){
            dataCallback.onData(serialIndex, value, size);
        }else {
            appendToBuffer(serialIndex, value, size);
        }
    }

    /**
     * Runs on the DataDispatcher thread; FrameParser calls back onFrame for each frame it
     * completes.
     */
    private DataDispatcher.DataListener dispatchListener = new DataDispatcher.DataListener() {
        @Override
        public void onData(byte[] value, int size) {
            frameParser.parseFrames(value, size);
        }
    };

    /**
     * Runs on the status poll thread.
     */
    private PollThread.TransferCallback statusListener = new PollThread.TransferCallback() {
        @Override
        public void onTransfer(UsbEndpoint endpoint, byte[] buffer, int length) {
            // Data from the control-in endpoint goes to the status tracker, which updates the
            // buffer-empty flags that sendPacket waits on.
            statusTracker.parseResponse(usbDevice, buffer, length);
        }
    };

    /**
     * Passing null switches back to buffering in the per-port ByteBuffers.
     */
    public void setDataCallback(IDataCallback callback) {
        dataCallback = callback;
    }

    public void setModemStatusCallback(IModemStatus listener){
        statusTracker.setListener(listener);
    }

    /**
     * The index is checked before the type; counts come from FlowCounterStore for this device.
     */
    public int getErrorCount(int index, LineError type) throws ChipException {
        if (index >= 0 && index < serialCount) {
            if (type == LineError.OVERRUN) {
                return FlowCounterStore.getInstance().getOverrunCount(usbDevice, index);
            } else if (type == LineError.PARITY) {
                return FlowCounterStore.getInstance().getParityCount(usbDevice, index);
            } else if (type == LineError.FRAME) {
                return FlowCounterStore.getInstance().getFrameCount(usbDevice, index);
            } else {
                throw new ChipException("unknown error type");
            }
        } else {
            throw new ChipException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", serialCount));
        }
    }

    /**
     * Returns everything buffered for the port and empties the buffer, or null if the port has no
     * buffer or no bytes.
     */
    public byte[] readAvailable(int index) {
        ByteBuffer readBuffer = buffers.get(index);
        if (readBuffer == null) {
            Logger.info("\u672a\u627e\u5230\u5bf9\u5e94\u7684\u8bbe\u5907\u7f13\u51b2\u533a");
            return null;
        }
        // Read without the lock only as a quick empty check.
        int readable = readBuffer.position();
        if (readable == 0) {
            return null;
        }
        byte[] data = null;
        try {
            lock.lock();
            // The size is read again under the lock, so bytes appended since the check are
            // included.
            data = new byte[readBuffer.position()];
            readBuffer.flip();
            readBuffer.get(data);
            // After a full get, compact leaves position 0, ready for appendToBuffer.
            readBuffer.compact();
        } finally {
            lock.unlock();
        }
        return data;
    }

    /**
     * Returns all buffered bytes once at least amount are present, which can be more: with amount
     * 10 and 25 buffered, all 25 come back.
     */
    public byte[] readBlocking(int index, int amount, int timeoutMillis) {
        ByteBuffer readBuffer = buffers.get(index);
        if (readBuffer == null) {
            Logger.info("\u672a\u627e\u5230\u5bf9\u5e94\u7684\u8bbe\u5907\u7f13\u51b2\u533a");
            return null;
        }
        int expiration = timeoutMillis;
        byte[] data = null;
        // The timeout is counted as loop passes of about 1 ms sleep each, so the real wait can be
        // longer. If amount bytes never arrive before it ends, or the thread is interrupted, null is
        // returned.
        while (expiration-- > 0) {
            // An amount of 0 or less matches at once, returning an empty array even when nothing
            // is buffered.
            if (readBuffer.position() >= amount) {
                try {
                    lock.lock();
                    data = new byte[readBuffer.position()];
                    readBuffer.flip();
                    readBuffer.get(data);
                    readBuffer.compact();
                } finally {
                    lock.unlock();
                }
                break;
            }
            try {
                //毫秒
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt cancels the read and stays visible to the caller.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return data;
    }

    /**
     * Returns how many payload bytes were sent, which is less than size when a packet fails.
     */
    public int writeData(int index, byte[] source, int offset, int size, int timeout) throws ChipException {
        if (connection == null) {
            throw new ChipException("device isn't opened");
        } else if (source == null || source.length < offset + size) {
            throw new ChipException("the function parameter data and length are invalid");
        }
        // Each packet fills one max-size bulk packet including a 3-byte header; with a max packet
        // size of 64 the payload is 61 bytes.
        int mps = chip.getBulkOut().getMaxPacketSize();
        int packetSize = mps - 3;
        int countWritten = 0;
        // Only size bytes from offset are sent even when source is longer; writeData already
        // rejected a source shorter than offset plus size.
        int n = Math.min(source.length, size);
        // With size 150 and a 61-byte payload, len is 2, covering 122 bytes, and 28 are left for
        // the final packet.
        int len = n / packetSize;
        for (int i = 0; i < len; i++) {
            //需要额外的3个字节用于帧头
            byte[] temp = new byte[mps];
            // Header: port index plus portOffset, then payload length low byte and high byte; port
            // 1 on CH934X with 61 bytes gives 5, 0x3D, 0x00.
            temp[0] = (byte) (index + portOffset);
            temp[1] = (byte) (packetSize & 0xFF);
            temp[2] = (byte) ((packetSize >> 8) & 0xFF);
            System.arraycopy(source, offset + i * packetSize, temp, 3, packetSize);
            if (sendPacket(index, temp, timeout, timeout)) {
                countWritten += packetSize;
            } else {
                // A failed packet ends the write; later bytes are not tried.
                return countWritten;
            }
            if (i == len - 1) {
                if (source.length % packetSize == 0) {
                    break;
                }
            }
        }
        // For the 150-byte case remain is 28, sent as a 31-byte packet.
        int remain = n % packetSize;
        if (remain != 0) {
            byte[] temp = new byte[remain + 3];
            if (temp.length != 0) {
                temp[0] = (byte) (index + portOffset);
                temp[1] = (byte) (remain & 0xFF);
                temp[2] = (byte) ((remain >> 8) & 0xFF);
                System.arraycopy(source, offset + len * packetSize, temp, 3, remain);
                // If this last packet fails, the count so far is returned without it.
                if (sendPacket(index, temp, timeout, timeout)) {
                    countWritten += remain;
                }
            }
        }
        return countWritten;
    }

}
