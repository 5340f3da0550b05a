/*
 * Keeps one process-wide manager that finds USB serial chips, opens them and sends every
 * per-device call to the ChipController stored for that device in connectedDevices. init must run
 * first: it fetches the UsbManager and registers a UsbReceiver, whose attach, detach and
 * permission events come back through the IUsbStateChange methods at the end and are passed on to
 * the app's listener. openDevice checks permission, matches the chip type and detects the chip's
 * interfaces, and only then creates and opens a controller. A detach event, disconnect and close
 * all clear the device from the five per-device stores and close its controller, so later calls
 * for that device throw or return 0.
 */
package cn.zenmerel.ch934xlib;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.annotation.NonNull;

import cn.zenmerel.ch934xlib.callback.IDataCallback;
import cn.zenmerel.ch934xlib.callback.IModemStatus;
import cn.zenmerel.ch934xlib.callback.IUsbStateChange;
import cn.zenmerel.ch934xlib.chip.ChipDetector;
import cn.zenmerel.ch934xlib.chip.ChipInfo;
import cn.zenmerel.ch934xlib.chip.ChipMatcher;
import cn.zenmerel.ch934xlib.chip.ChipModel;
import cn.zenmerel.ch934xlib.chip.ChipType;
import cn.zenmerel.ch934xlib.chip.LineError;
import cn.zenmerel.ch934xlib.chip.Mode;
import cn.zenmerel.ch934xlib.d.Constants;
import cn.zenmerel.ch934xlib.exception.ChipException;
import cn.zenmerel.ch934xlib.exception.NoPermissionException;
import cn.zenmerel.ch934xlib.exception.UartLibException;
import cn.zenmerel.ch934xlib.receiver.UsbReceiver;
import cn.zenmerel.ch934xlib.util.Logger;
import cn.zenmerel.ch934xlib.util.UsbUtils;
import cn.zenmerel.ch934xlib.gpio.GPIO_DIR;
import cn.zenmerel.ch934xlib.gpio.GPIO_VALUE;
import cn.zenmerel.ch934xlib.state.FlowCounterStore;
import cn.zenmerel.ch934xlib.state.GpioStore;
import cn.zenmerel.ch934xlib.state.ModeStore;
import cn.zenmerel.ch934xlib.state.ModemRecordStore;
import cn.zenmerel.ch934xlib.state.ModemStore;
import cn.zenmerel.ch934xlib.transfer.ChipController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 管理类，采用单例模式。
 */
public final class CH934XManager implements IUsbStateChange {

    /**
     * A new receiver is created each time one is registered; receiverRegistered stops init from
     * registering twice and stops unregisterUsbReceiver from removing a receiver that was never
     * registered.
     */
    private UsbReceiver usbReceiver;
    private boolean receiverRegistered = false;
    /**
     * Static and volatile, so one value is shared by every caller and a write on one thread is
     * seen by the others; it starts at 0, which setReadTimeout's documentation defines as no
     * timeout.
     */
    private static volatile int readTimeout; // 串口读超时时间
    private static boolean debugMode = false; // 调试模式
    private UsbManager usbManager;
    // 权限请求码
    private AtomicInteger requestCodeCounter = new AtomicInteger(110);
    // 缓存数据结构  记录已连接设备  <usb设备,芯片控制器>
    private HashMap<UsbDevice, ChipController> connectedDevices;

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        CH934XManager.debugMode = debugMode;
    }

    /**
     * Double-checked locking: the unlocked null test skips the lock once the manager exists, and
     * the second test inside the lock stops two threads that both saw null from each building a
     * manager; instance is volatile, so other threads see a fully constructed object.
     */
    public static CH934XManager getInstance() {
        if (instance == null) {
            synchronized (CH934XManager.class) {
                if (instance == null) {
                    instance = new CH934XManager();
                }
            }
        }
        return instance;
    }

    /**
     * Receives the forwarded USB events; while it is null the events are only logged, and a detach
     * still releases the device.
     */
    private IUsbStateChange usbStateListener;
    private static volatile CH934XManager instance;


    /**
     * Private, so getInstance is the only way to get the manager; usbManager stays null until init
     * runs, and every method that needs it throws until then.
     */
    private CH934XManager() {
        connectedDevices = new HashMap<>();
    }

    /**
     * The filter takes device attach and detach plus the library's own permission action, so one
     * receiver serves both plug events and permission answers.
     */
    private void registerUsbReceiver(@NonNull Context context) {
        // 注册广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED); //接收到新设备插入的广播
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);  //接收到拔出已有设备的广播
        filter.addAction(Constants.PERMISSION_ACTION);
        usbReceiver = new UsbReceiver();
        // 支持在android 13版本上注册广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 (TIRAMISU) the overload with export flags is used;
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter);
        }
        // The flag is set only after registerReceiver returns, so if registration throws, a later
        // init tries again.
        receiverRegistered = true;
        // 将当前对象传入
        usbReceiver.setStateListener(this);
    }

    // 取消注册的广播接收器
    private void unregisterUsbReceiver(@NonNull Context context) {
        // The flag is cleared before unregistering, so a second call does nothing even if this one
        // throws.
        if (receiverRegistered) {
            receiverRegistered = false;
            context.unregisterReceiver(usbReceiver);
        }
    }

    // 移除设备，释放对应的资源
    private void releaseDevice(@NonNull UsbDevice usbDevice) {
        // 若监听到设备拔出，则需将当前对象在XXStore中移除
        Logger.log("设备移除：" + usbDevice.getDeviceName());
        // Each store is keyed by UsbDevice; all five are cleared before the controller is closed,
        // whether or not the device was ever opened.
        ModeStore.getInstance().removeDevice(usbDevice); //将当前device从ModeStore中移除
        GpioStore.getInstance().removeDevice(usbDevice);
        ModemStore.getInstance().removeDevice(usbDevice);
        ModemRecordStore.getInstance().removeDevice(usbDevice);
        FlowCounterStore.getInstance().removeDevice(usbDevice);
        // A device that was unplugged without being opened has no controller, so only the stores
        // are cleared for it.
        ChipController controller = connectedDevices.get(usbDevice);
        if (controller != null) {
            controller.close(); // 关闭 并 释放固件
            // The entry is removed after close, so from now on isConnected is false and per-device
            // calls throw or return 0.
            connectedDevices.remove(usbDevice);
        }
    }

    /**
     * 设置串口超时时间
     *
     * @param readTimeout 超时时间 0代表无超时时间 正数代表有超时时间 其他值无效 单位ms 默认0
     */
    public static void setReadTimeout(int readTimeout) {
        // The value is stored as given, with no range check.
        CH934XManager.readTimeout = readTimeout;
    }

    /**
     * 获取当前读超时时间
     *
     * @return readTimeout 超时时间 单位ms
     */
    public static int getReadTimeout() {
        return readTimeout;
    }

    /**
     * 初始化USB管理类，传入Application的Context。
     *
     * @param context 调用方法的Context应为Application，否则有内存泄漏风险
     */
    public void init(Application context) {
        // in order to avoid memory leakage, the context should be type of Application other Activity or Service.
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Calling init again refreshes usbManager but does not register a second receiver.
        if (!receiverRegistered)
            registerUsbReceiver(context);
    }

    /**
     * 枚举USB
     *
     * @return 已连接的USB设备，只有具有相应VID、PID信息的设备才会被搜索到
     */
    public ArrayList<UsbDevice> enumDevice() throws UartLibException {
        // usbManager is null only when init has not run.
        if (usbManager != null) {
            // 获取已连接设备
            return UsbUtils.listChipDevices(usbManager);
        } else {
            // 调用enumDevice之前未调用init方法
            throw new UartLibException("invoke method init() firstly in Application");
        }
    }

    /**
     * 获取设备的芯片类型
     *
     * @param usbDevice USB设备
     * @return 芯片类型
     */
    public ChipType getChipType(@NonNull UsbDevice usbDevice) {
        // Needs neither init nor an open device; the result can be null for a device ChipMatcher
        // does not know, which is why openDevice checks it.
        return ChipMatcher.findChipType(usbDevice);
    }

    /**
     * 打开USB，进行相应的初始化配置
     *
     * @param usbDevice 待打开的USB设备
     */
    public synchronized boolean openDevice(@NonNull UsbDevice usbDevice) throws UartLibException, NoPermissionException, ChipException {
        // The checks run in order: init done, permission held, chip type known, interfaces
        // detected; each failure throws its own exception type, so the method never returns false.
        if (usbManager != null) {
            if (UsbUtils.hasUsbPermission(usbManager, usbDevice)) {
                // found usbDevice
                ChipType type = ChipMatcher.findChipType(usbDevice);
                if (type != null) {
                    // found chipModel
                    // 查看当前芯片接口是否与可用相符
                    ChipInfo chipInfo = ChipDetector.detect(usbManager, usbDevice,type);
                    // A null result means the detected interfaces do not fit the matched chip
                    // type.
                    if (chipInfo != null) {
                        // 匹配到芯片
                        if (isConnected(usbDevice)) {
                            // An already open device returns early, so a second controller is
                            // never made and the existing one keeps its state.
                            return true;
                        }
                        // 将当前设备的功能配置在数据结构中
                        ChipController controller = new ChipController(usbManager, usbDevice, chipInfo);
                        // The controller is put into the map only after open returns. If open
                        // throws, connectedDevices is left unchanged and the connection it made is
                        // closed again.
                        try {
                            controller.open();
                        } catch (ChipException e) {
                            if (controller.getConnection() != null)
                                controller.getConnection().close();
                            throw e;
                        }
                        connectedDevices.put(usbDevice, controller);
                        // 返回true
                    } else {
                        throw new ChipException("the chip contains incorrect interface");
                    }
                } else {
                    // 未匹配到芯片
                    throw new ChipException("chip is unknown ");
                }
            } else {
                // The message carries the device's toString so the caller can tell which device
                // lacks permission.
                throw new NoPermissionException("No permission: " + usbDevice.toString());
            }
        } else {
            throw new UartLibException("invoke method init() firstly in Application");
        }
        // Reached only after the put, since every other branch throws or returns.
        return true;
    }

    /* -------------------------------------设备权限管理---------------------------------- */

    /**
     * 若不通过广播接收器，可使用该方法获取设备权限
     *
     * @param usbDevice
     */
    public void requestPermission(@NonNull Context context, @NonNull UsbDevice usbDevice) throws UartLibException {
        if (usbManager != null) {
            UsbUtils.listChipDevices(usbManager);
            if (!UsbUtils.hasUsbPermission(usbManager, usbDevice)) {
                // Each request takes a new code from the counter, which starts at 110, so two
                // pending requests never share a code; nothing is requested if permission is
                // already held, and the answer arrives later through usbDevicePermission.
                UsbUtils.requestUsbPermission(usbManager, context, usbDevice, requestCodeCounter.getAndIncrement());
            }
        } else {
            throw new UartLibException("invoke method init() firstly in Application");
        }
    }

    /**
     * 设置监听函数，当设备插入、拔出、获取权限回调，反馈相关设备信息。
     *
     * @param stateChange 监听回调
     */
    public void setUsbStateListener(@NonNull IUsbStateChange stateChange) {
        // Only one listener is kept; a later call replaces the earlier one.
        this.usbStateListener = stateChange;
    }

    /* -------------------------------------设备通用方法---------------------------------- */

    /**
     * 获取当前USB设备的串口数目
     *
     * @param usbDevice
     * @return
     */
    public int getSerialCount(@NonNull UsbDevice usbDevice) {
        // Returns 0 for a device that is not connected, so disconnect's per-port loop runs no
        // times for it.
        ChipController controller = connectedDevices.get(usbDevice);
        if (controller != null)
            return controller.getSerialCount();
        return 0;
    }

    /**
     * 设置串口参数，波特率 数据位 停止位 校验位 流量控制
     *
     * @param serialId  目标串口ID
     * @param baudRate  target baud rate
     * @param dataBits  data bits
     * @param stopBits  stop bits
     * @param parity    校验类型
     * @param flowValue 流量控制
     * @return 是否设置成功
     */
    public synchronized boolean setSerialParameter(@NonNull UsbDevice usbDevice, int serialId, int baudRate, int dataBits, int stopBits,
                                                   int parity, boolean flowValue) throws UartLibException, ChipException {
        // Synchronized on the manager like openDevice, so a parameter change cannot interleave
        // with an open on another thread.
        ChipController controller = connectedDevices.get(usbDevice);
        if (controller != null)
            return controller.configureSerial(serialId, baudRate, dataBits, stopBits, parity, flowValue);
        else
            throw new UartLibException("this usbDevice isn't connected");
    }

    /**
     * 向指定串口写数据
     *
     * @param serialId 串口号
     * @param buffer   数据
     * @param length   待发送数据长度
     * @return 是否发送完成 (根据具体设备确定，若大于0即可认为发送)
     */
    public int writeData(@NonNull UsbDevice usbDevice, int serialId, byte[] buffer, int offset, int length) throws UartLibException, ChipException {
        // The controller gets a fixed write timeout of 2000 ms, independent of the readTimeout
        // setting.
        ChipController controller = connectedDevices.get(usbDevice);
        if (controller != null)
            return controller.writeData(serialId, buffer, offset, length, 2000);
        throw new UartLibException("this usbDevice isn't connected");
    }

    /**
     * canRead information in the buffer, return immediately. ([number] is changeable)
     * @param usbDevice the target Device
     * @param serialId  the target Serial
     * @return null or bytes that can read
     * @throws ChipException throw Chipexception
     */

    public byte[] readData(@NonNull UsbDevice usbDevice, int serialId) throws ChipException {
        ChipController controller = connectedDevices.get(usbDevice);
        if (controller != null) {
            // Per the documentation above, returns at once with null or the bytes already
            // available; nothing is waited for.
            return controller.readAvailable(serialId);
        }
        throw new ChipException("this device isn't connected");
    }

    /**
     * set read thread to handle received data
     *
     * @param usbDevice
     * @param iDataCallback the callback of data manager data
     * @throws ChipException throw ChipException
     */

    public void registerDataCallback(@NonNull UsbDevice usbDevice, IDataCallback iDataCallback) throws ChipException {
        // One callback is held per controller; registering again replaces it, and
        // removeDataCallback sets it to null.
        ChipController controller = connectedDevices.get(usbDevice);
        if (controller != null) {
            controller.setDataCallback(iDataCallback);
            Logger.log("register data callback");
            return;
        }
        throw new ChipException("the device isn't connected");
    }

    /**
     * remove data callback fun
     *
     * @param usbDevice
     */
    public void removeDataCallback(@NonNull UsbDevice usbDevice) {
        // Unlike registerDataCallback, a device that is not connected is silently ignored.
        ChipController controller = connectedDevices.get(usbDevice);
        if (controller != null) {
            controller.setDataCallback(null);
            Logger.log("remove data callback");
        }
    }

    /* -------------------------------------设备模式----------------------------------*/

    /**
     * 用于查询某个串口的当前模式
     *
     * @param usbDevice
     * @param port      端口号
     * @return 当前串口的工作模式
     */
    public Mode getCurrentMode(UsbDevice usbDevice, int port) throws UartLibException {
        ChipController controller = connectedDevices.get(usbDevice);
        if (controller != null) {
            // The mode comes from the ModeStore cache, not from the chip, and CH348 devices are
            // refused because no mode is kept for them.
            if (controller.getChip().getChipType() != ChipType.CH348) {
                return ModeStore.getInstance().getMode(usbDevice, port);
            } else {
                throw new UartLibException("CH348 does not maintain the current mode");
            }
        }
        throw new UartLibException("this usbDevice isn't connected");
    }

    /**
     * 控制串口TxD线输出低电平，表示输出间隔符<br/>
     * 对应调用此方法后是否恢复正常状态；该函数是否会把串口数据缓冲区数据输出完成与具体串口驱动实现有关
     *
     * @param breakValue value for set this port's TxD as breakValue
     * @param port       indicate the port number
     * @return 是否设置成功<br/>
     * true 成功<br/>
     * false 失败
     */
    public boolean setBreak(@NonNull UsbDevice usbDevice, int port, boolean breakValue) throws Exception {
        ChipController controller = connectedDevices.get(usbDevice);
        if (controller != null) {
            // Any exception from the controller passes straight to the caller, which is why the
            // method declares Exception.
            return controller.setBreak(port, breakValue);
        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }

    /* -------------------------------------callback of modem status and error count---------------------------- */

    public void registerModemStatusCallback(@NonNull UsbDevice usbDevice, IModemStatus iModemStatus) throws Exception {
        ChipController controller = connectedDevices.get(usbDevice);
        if (controller != null) {
            // Stored on the controller, so it is dropped with the controller on disconnect or
            // detach.
            controller.setModemStatusCallback(iModemStatus);
            Logger.log("register modem callback");
        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }

    /* ---------------------------------------- 串口异常记录查询 ---------------------------------------------*/
    public int querySerialErrorCount(@NonNull UsbDevice usbDevice, int serialId, @NonNull LineError lineError) throws Exception {
        ChipController controller = connectedDevices.get(usbDevice);
        if (controller != null) {
            // Counts are kept per serial port and per LineError kind by the controller.
            return controller.getErrorCount(serialId, lineError);
        } else {
            throw new UartLibException("the usbDevice isn't connected");
        }
    }


    /* ---------------------------------------- 调制解调器模式(电平) ---------------------------------------------*/

    /**
     * 用于电平控制<br/>
     * 实现方法为：控制串口DTR(Data Terminal Ready)实现
     *
     * @param usbDevice
     * @param port
     * @param enable    true  设置为高电平
     *                  false 设置为低电平
     * @return true 设置成功
     * false 设置失败
     */
    public boolean setDTR(UsbDevice usbDevice, int port, boolean enable) throws UartLibException, ChipException {
        ChipController controller = connectedDevices.get(usbDevice);
        if (controller != null) {
            // Per the documentation, true drives DTR high and false drives it low; disconnect uses
            // false on every port.
            return controller.setDtr(port, enable);
        } else {
            throw new UartLibException("this usbDevice isn't connected");
        }
    }

    /**
     * 用于电平控制<br/>
     * 实现方法为：控制串口RTS(Request To Send)实现
     *
     * @param usbDevice
     * @param port
     * @param enable    true  设置为高电平
     *                  false 设置为低电平
     * @return true 设置成功
     * false 设置失败
     */
    public boolean setRTS(UsbDevice usbDevice, int port, boolean enable) throws UartLibException, ChipException {
        ChipController controller = connectedDevices.get(usbDevice);
        if (controller != null) {
            // Same pattern as setDTR, for RTS; disconnect also drives it low on every port.
            return controller.setRts(port, enable);
        } else {
            throw new UartLibException("this usbDevice isn't connected");
        }
    }
    // =================================================================================================================

    /**
     * 获取指定设备的具体型号
     *
     * @param usbDevice usb设备
     * @return 具体的型号
     */
    public ChipModel getSpecificType(UsbDevice usbDevice) throws UartLibException {
        ChipController controller = connectedDevices.get(usbDevice);
        if (controller != null) {
            // Unlike getChipType, which works from the USB device alone, the model comes from the
            // open controller, so the device must be connected.
            return controller.getChipModel();
        } else {
            throw new UartLibException("this usbDevice isn't connected");
        }
    }

    /**
     * 获取设备的GPIO总数，注意：设备必须已打开（连接）
     *
     * @param usbDevice
     * @return GPIO总数
     */
    public int getGPIOCount(UsbDevice usbDevice) throws UartLibException {
        ChipController controller = connectedDevices.get(usbDevice);
        if (controller != null)
            return controller.getGpioCount();
        else
            throw new UartLibException("this usbDevice isn't connected");
    }

    /**
     * 获取每组GPIO的管脚数
     *
     * @param usbDevice
     * @return 每组GPIO的管脚数
     */
    public int getGPIOGroup(UsbDevice usbDevice) throws UartLibException {
        ChipController controller = connectedDevices.get(usbDevice);
        if (controller != null)
            return controller.getGpioGroupCount();
        else
            throw new UartLibException("this usbDevice isn't connected");
    }

    /**
     * 打开或关闭GPIO模式的硬件
     *
     * @param usbDevice
     * @param chipType  仅支持CH934X、CH348
     * @param serial    串口号
     * @param mode      串口模式
     * @return true     设置成功
     * false    设置失败
     */
    public boolean enableGPIO(@NonNull UsbDevice usbDevice, ChipType chipType, int serial, int mode) throws UartLibException {
        // The branch is chosen by the caller's chipType, not the controller's chip, so passing the
        // wrong type sends the request down the other chip's path.
        ChipController controller = connectedDevices.get(usbDevice);
        if (controller != null) {
            // For CH934X, mode 1 turns the port's pins into GPIO and any other value turns them
            // back into the serial port. For CH348, mode is the level byte written to the group.
            if (chipType == ChipType.CH934X) {
                return controller.setGpioMode(serial, mode == 1);
            } else if (chipType == ChipType.CH348) {
                return controller.writeGpioGroup(serial, mode);
            } else {
                // Chip types other than CH934X and CH348 throw even when the device is connected.
                throw new UartLibException("only support ch934x,ch348");
            }

        } else {
            throw new UartLibException("this usbDevice isn't connected");
        }
    }

    /**
     * 设置GPIO管脚的方向
     *
     * @param usbDevice
     * @param gpioGroup GPIO组号
     * @param gpioPin   GPIO管脚号
     * @param gpioDir   GPIO管脚的方向
     */
    public boolean setGPIODir(@NonNull UsbDevice usbDevice, int gpioGroup, int gpioPin, @NonNull GPIO_DIR gpioDir) throws UartLibException {
        ChipController controller = connectedDevices.get(usbDevice);
        if (controller != null)
            return controller.setGpioDirection(gpioGroup, gpioPin, gpioDir);
        else
            throw new UartLibException("this usbDevice isn't connected");

    }

    /**
     * 从缓存中查询指定GPIO管脚的方向
     * <br>注意：GPIO引脚的方向，可以通过此方法查询，也可通过系统指令来查询。由于设备无法判断是否已被系统指令修改（例如：在adb命令行修改了引脚方向），
     * 故建议使用adb中相关指令来查询引脚状态以获得准确值。
     *
     * @param usbDevice
     * @param group
     * @param pin
     * @return
     */
    public GPIO_DIR queryGPIODirFromCache(@NonNull UsbDevice usbDevice, int group, int pin) throws UartLibException {
        if (connectedDevices.get(usbDevice) != null) {
            // Only the connection is checked; the direction comes from GpioStore, which per the
            // note above can differ from the pin if it was changed outside this library.
            return GpioStore.getInstance().getDirection(usbDevice, group, pin);
        } else {
            throw new UartLibException("this usbDevice isn't connected");
        }
    }

    /**
     * 设置GPIO管脚的值
     *
     * @param usbDevice
     * @param gpioGroup GPIO组号
     * @param gpioPin   GPIO管脚号
     * @param gpioValue GPIO管脚的电平
     * @return 是否成功
     */
    public boolean setGPIOValue(@NonNull UsbDevice usbDevice, int gpioGroup, int gpioPin, @NonNull GPIO_VALUE gpioValue) throws UartLibException {
        ChipController controller = connectedDevices.get(usbDevice);
        if (controller != null) {
            // Writes the level through the controller; the cached value read by
            // queryGPIOValueFromCache comes from the controller as well.
            return controller.setGpioValue(gpioGroup, gpioPin, gpioValue);
        } else {
            throw new UartLibException("this usbDevice isn't connected");
        }
    }

    public boolean getGPIOValue(@NonNull UsbDevice usbDevice) throws UartLibException {
        ChipController controller = connectedDevices.get(usbDevice);
        if (controller != null) {
            // Returns the controller's boolean result, not pin levels; single-pin levels are read
            // through queryGPIOValueFromCache.
            return controller.readGpioValues();
        } else {
            throw new UartLibException("this usbDevice isn't connected");
        }
    }


    /**
     * 在缓存中查询对应GPIO管脚的值
     * <br>注意：由于设备无法判断是否已被系统指令修改，故建议使用adb中相关指令来查询,以获得准确值。
     *
     * @param usbDevice
     * @param group
     * @param pin
     * @return GPIO管脚的电平
     */
    public GPIO_VALUE queryGPIOValueFromCache(@NonNull UsbDevice usbDevice, int group, int pin) throws UartLibException {
        ChipController controller = connectedDevices.get(usbDevice);
        if (controller != null) {
            // Unlike queryGPIODirFromCache, which reads GpioStore directly, the value is asked of
            // the controller.
            return controller.getGpioValue(group, pin);
        } else {
            throw new UartLibException("this usbDevice isn't connected");
        }
    }

    // ======================================设备连接相关操作 ===========================================================

    /**
     * 查询目标设备是否已连接
     *
     * @param usbDevice 目标usb设备
     * @return true  已连接
     * false 未连接
     */
    public boolean isConnected(@NonNull UsbDevice usbDevice) {
        ChipController controller = connectedDevices.get(usbDevice);
        // Both conditions are needed: an entry whose controller is no longer open counts as not
        // connected, and openDevice would then make a new controller.
        return controller != null && controller.isOpened();
    }

    public ArrayList<UsbDevice> getConnectedDevices() {
        // A new list is returned, so callers can change it and close can loop over it while
        // disconnect removes entries from the map.
        ArrayList<UsbDevice> devices = new ArrayList<>(connectedDevices.keySet());
        Logger.log("当前连接设备数目：" + devices.size());
        return devices;
    }

    /**
     * 断开所有的连接
     */
    public void disconnectAll() {
        // 遍历副本，disconnect 会从 connectedDevices 中移除设备
        for (UsbDevice usbDevice : new ArrayList<>(connectedDevices.keySet())) {
            disconnect(usbDevice);
        }
    }

    /**
     * Steps run in this order: clear the hardware flow flag of each port, drive DTR and RTS low,
     * clear the five stores, then close and remove the controller.
     */
    public void disconnect(@NonNull UsbDevice usbDevice) {
        Logger.log("主动断开连接 " + usbDevice.getDeviceName());
        //  切断硬流控引脚
        int serialCount = getSerialCount(usbDevice); // 串口数目
        // For a device that is not connected, serialCount is 0, so no port is touched, yet the
        // stores below are still cleared.
        for (int serialId = 0; serialId < serialCount; serialId++) {
            // 关闭DTR、RTS(软流控)
            boolean isHardFlow = false;
            try {
                // A failed mode lookup is logged and the port is treated as not using hardware
                // flow control.
                isHardFlow = ModeStore.getInstance().isHardFlow(usbDevice, serialId); // 当前模式为硬流控
            } catch (UartLibException e) {
                Logger.log(e.getMessage());
            }
            if (isHardFlow) {
                // set flag -> false
                ChipController controller = connectedDevices.get(usbDevice);
                if (controller != null) {
                    // set flag to false
                    controller.setSerialFlag(serialId, false);
                }
            }
            try {
                // If setDTR throws, setRTS for that port is skipped; the error is printed and the
                // loop goes on to the next port.
                setDTR(usbDevice, serialId, false);
                setRTS(usbDevice, serialId, false);
            } catch (UartLibException | ChipException e) {
                e.printStackTrace();
            }
        }
        // 释放数据
        ModemStore.getInstance().removeDevice(usbDevice);
        ModeStore.getInstance().removeDevice(usbDevice);
        GpioStore.getInstance().removeDevice(usbDevice);
        ModemRecordStore.getInstance().removeDevice(usbDevice);
        FlowCounterStore.getInstance().removeDevice(usbDevice);
        // The same release as releaseDevice, done after the ports are driven low so the lines are
        // set while the controller is still open.
        ChipController controller = connectedDevices.get(usbDevice);
        if (controller != null) {
            controller.close();
            connectedDevices.remove(usbDevice);
        }
    }

    /**
     * Loops over the list copy from getConnectedDevices, then unregisters the receiver and clears
     * its flag, so a later init registers again.
     */
    public void close(@NonNull Context context) {
        // 关闭已连接的设备
        for (UsbDevice usbDevice : getConnectedDevices()) {
            disconnect(usbDevice);
        }
        // 取消注册监听函数
        unregisterUsbReceiver(context);
    }


    /**
     * 设备拔出的回调
     *
     * @param usbDevice 拔出的设备信息
     */
    @Override
    public void usbDeviceDetach(UsbDevice usbDevice) {
        Logger.log(String.format(Locale.getDefault(), "设备%s移除", usbDevice.getDeviceName()));
        // Resources are released before the listener is told, so the listener already finds the
        // device disconnected.
        releaseDevice(usbDevice);
        if (usbStateListener != null) {
            usbStateListener.usbDeviceDetach(usbDevice);
        }
    }

    /**
     * 返回插入设备的信息
     *
     * @param usbDevice 插入的设备信息
     */
    @Override
    public void usbDeviceAttach(UsbDevice usbDevice) {

        Logger.log(String.format(Locale.getDefault(), "设备%s插入", usbDevice.getDeviceName()));
        // An attached device is not opened here; the app's listener decides whether to ask for
        // permission and call openDevice.
        if (usbStateListener != null) {
            usbStateListener.usbDeviceAttach(usbDevice);
        }
    }

    /**
     * 设备请求权限回调
     *
     * @param usbDevice  对应设备信息
     * @param permission 用户是否允许该权限 true  允许
     *                   false 拒绝
     */
    @Override
    public void usbDevicePermission(UsbDevice usbDevice, boolean permission) {
        Logger.log(String.format(Locale.getDefault(), "设备%s请求权限结果：" + permission, usbDevice.getDeviceName()));
        if (usbStateListener != null) {
            // Only the answer is passed on; an allowed device is not opened automatically.
            usbStateListener.usbDevicePermission(usbDevice, permission);
        }
    }
    // ==================================================================================================================
}
