/*
 * Cuts received bytes into frames for one channel and hands each frame to a FrameCallback. Real
 * data and a 10 ms timer tick both enter through the synchronized dispatchData. Depending on the
 * mode, it passes bytes straight through, gathers them in a 1024-byte buffer until a fixed-length
 * frame is complete, or delivers everything buffered once the timeout has passed. The tick is what
 * lets a timeout fire while no bytes arrive. start must run first, because the buffer and the
 * timer exist only after it.
 */
package cn.zenmerel.ch934xlib.e.d;

import androidx.annotation.NonNull;

import cn.zenmerel.ch934xlib.e.FrameMode;
import cn.zenmerel.ch934xlib.e.FrameSettings;
import cn.zenmerel.ch934xlib.util.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>
 * Description:  数据帧组装类
 * </p>
 */
public class FrameAssembler {

    private int channel = 0;


    // 存储从buffer里面拿出来的数据量 组合其传递给帧设置回调
    byte[] frameBuffer;

    /**
     * Null until start. It holds bytes not yet framed, and its position equals their count.
     */
    private ByteBuffer buffer;

    private final FrameSettings settings;

    // 检测帧超时定时器
    private ScheduledExecutorService scheduler;
    private final FrameCallback callback;


    private final int bufferCapacity = 1024;

    // 定长
    int frameLength = 0;
    int timeout = 0;

    public FrameAssembler(int channel,@NonNull FrameSettings settings, @NonNull FrameCallback callback) {
        this.settings = settings;
        this.callback = callback;
        this.channel = channel;
    }


    private volatile boolean isRun = true;
    private volatile boolean lastState = true;
    private final Lock lock = new ReentrantLock(true);

    boolean hasFlag;
    // 上一次发送数据的时间戳
    private volatile long lastReceiveTime = 0;


    /**
     * This is called only after a flush or a timeout, never on append, so the timeout counts from
     * the last delivery rather than from the last byte.
     */
    private synchronized void updateLastReceiveTime() {
        lastReceiveTime = System.currentTimeMillis();
    }

    /**
     * 定长帧处理
     */
    private boolean flushFixedFrame(int frameLength) {

        if (buffer.position() < frameLength) {
            return false;

        } else {
            int dataSize = readIntoFrame(frameBuffer);
            if (dataSize > 0) {
                // frameBuffer is reused for every frame, so the callback gets the same array each
                // time and must copy it to keep the data past the call.
                callback.onFrame(channel, frameBuffer, frameBuffer.length);
            }
        }

        return true;
    }

    /**
     * 非定长帧处理
     */
    private void flushUnfixedFrame() {
        if (buffer.position() > 0) {
            byte[] byteArray = drainBuffer();
            if (byteArray != null) {
                callback.onFrame(channel, byteArray, byteArray.length);
            }
        }
    }


    private void appendData(byte[] data, int size) {
        if (data == null || size <= 0) {
            return;
        }
        try {
            lock.lock();
            // A full buffer is emptied before storing, which discards 1024 unframed bytes to make
            // room.
            if (buffer.remaining() == 0) {
                buffer.clear();
            }

            // 如果剩余空间大于需要添加的数据
            if (buffer.remaining() >= size) {
                // Otherwise only what fits is kept. For example, with 1000 bytes held and 50
                // arriving, 24 are stored and 26 are dropped.
                buffer.put(data, 0, size);
            } else {
                // 剩余空间小于需要添加数据，则添加剩余空间大小的数据
                buffer.put(data, 0, buffer.remaining());
            }
        } finally {
            lock.unlock();
        }

    }


    /**
     * 读取缓存中的所有数据后返回
     *
     * @return 没有数据时返回null
     */
    private byte[] drainBuffer() {
        if (buffer == null) return null;
        if (buffer.position() == 0) return null;
        try {
            lock.lock();
            byte[] byteArray = new byte[buffer.position()];
            buffer.flip();
            buffer.get(byteArray);
            buffer.compact();
            return byteArray;
        } finally {
            lock.unlock();
        }

    }

    /**
     * 读取指定长度缓存中的数据后返回
     *
     * @return 长度小于或等于0表示没有数据
     */
    private int readIntoFrame(byte[] byteArray) {
        if (buffer == null)
            return -1;
        // -2 means fewer bytes are held than the array needs, so only whole frames are read. After
        // compact, any extra bytes move to the front.
        if (buffer.position() == 0 || buffer.position() < byteArray.length)
            return -2;
        try {
            lock.lock();
            buffer.flip();
            buffer.get(byteArray);
            buffer.compact();
        } finally {
            lock.unlock();
        }
        return byteArray.length;
    }


    private void clearBuffer() {
        if (buffer == null) return;
        if (buffer.position() == 0) return;
        try {
            lock.lock();
            buffer.clear();
        } finally {
            lock.unlock();
        }
    }


    private void startTimer() {
        Logger.log("startCountTime--->");
        //创建一个定时器
        scheduler = Executors.newScheduledThreadPool(1);
        // Fixed delay: each tick starts 10 ms after the previous run ends, so a timeout is noticed
        // about 10 ms plus dispatch time late. Its null data makes appendData a no-op.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                dispatchData(null, 0);
            }
        }, 0, 10, TimeUnit.MILLISECONDS);
    }

    private void stopTimerNow() {
        Logger.log("stopCountTime--->");
        // scheduler is null after this, so calling stop without a new start throws
        // NullPointerException.
        scheduler.shutdownNow();
        scheduler = null;
    }

    private void stopTimer() {
        scheduler.shutdown();
        scheduler = null;
    }

    public void start() {
        // A new buffer is allocated on each start, so restarting drops bytes still buffered.
        this.buffer = ByteBuffer.allocate(bufferCapacity);
        if (settings.getMode() == FrameMode.FIXED_FRAME)
            this.frameBuffer = new byte[settings.getFrameLength()];


        frameLength = settings.getFrameLength();
        hasFlag = settings.hasFlag();
        timeout = settings.getTimeout();
        // The timer starts last: its first tick runs at once and needs the values above.
        startTimer();
    }

    public void stop() {
        stopTimerNow();
    }

    /**
     * 检查是否超时
     */
    synchronized public void dispatchData(byte[] bytes, int size) {
        Logger.log("triggerEvent-->");
        FrameMode mode = settings.getMode();
        if (mode == FrameMode.NONE) {
            // Timer ticks carry null, so in pass-through mode only real data reaches the callback,
            // with the caller's array and size unchanged.
            if (bytes != null && size != 0)
                callback.onFrame(channel, bytes, size);
        } else if (mode == FrameMode.FIXED_FRAME) {
            // 定长
            if (System.currentTimeMillis() - lastReceiveTime > timeout) {
                // A stale partial frame is dropped; the bytes of this call are still framed below.
                flushFixedFrame(frameLength);
                clearBuffer();
                // lastReceiveTime starts at 0, so the first tick after start always takes this
                // branch.
                updateLastReceiveTime();
            }
            appendData(bytes, size);
            if (flushFixedFrame(frameLength)) {
                // Bytes beyond the first frame are dropped. With frameLength 8, a single 12-byte
                // arrival delivers 8 bytes and clears the other 4.
                clearBuffer();
                updateLastReceiveTime();
            }

        } else if (mode == FrameMode.UNFIXED_FRAME) {
            // 非定长
            appendData(bytes, size);
            // With timeout 50, bytes that arrive steadily are delivered in chunks about every 50
            // to 60 ms, because the clock restarts only here.
            if (System.currentTimeMillis() - lastReceiveTime > timeout) {
                flushUnfixedFrame();
                updateLastReceiveTime();
            }

        }


    }

}
