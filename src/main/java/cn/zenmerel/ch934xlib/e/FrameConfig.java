/*
 * Holds one process-wide framing configuration and gives out copies of it. A caller picks
 * fixed-length or timeout-only framing through the singleton, then calls getSettings to copy the
 * current values into a FrameSettings for a frame assembler. Later configure calls do not change
 * copies already taken. Until a configure method runs, the mode is NONE, with zero length and zero
 * timeout.
 */
package cn.zenmerel.ch934xlib.e;

import android.app.Application;

/**
 * <p>
 * Description:  帧配置类（单例）
 * </p>
 */
public class FrameConfig {
    // 传输模式 默认透传
    private FrameMode mode = FrameMode.NONE;

    // 定长
    private int frameLength = 0;

    // 超时，单位毫秒
    private int timeout = 0;

    // 表示是否是标记帧
    private boolean flag = false;

    /**
     * volatile, so a thread that skips the lock in getInstance sees a fully built instance.
     */
    private static volatile FrameConfig instance;

    public static FrameConfig getInstance() {
        if (instance == null)
            synchronized (FrameConfig.class) {
                // This second check, made inside the lock, stops two threads that both saw null
                // from each creating an instance.
                if (instance == null)
                    instance = new FrameConfig();
            }
        return instance;
    }

    /**
     * 定长模式
     *
     * @param application 上下文
     * @param frameLen    定长长度
     * @param timeout     超时时间（单位ms）：超过这段时间还没收满一帧的长度就会进行超时处理。
     * @param hasFlag     是否带标志位
     */
    public void configureFixedFrame(Application application, int frameLen, int timeout, boolean hasFlag) {
        // Both negative cases throw with the timeout message. A zero frameLen is rejected just
        // below, so any accepted length is at least 1.
        if (timeout < 0 || frameLen < 0)
            throw new RuntimeException("timeout mustn't be negative");
        if (frameLen == 0)
            throw new RuntimeException("frameLen must be positive");
        this.frameLength = frameLen;
        this.timeout = timeout;
        this.flag = hasFlag;
        this.mode = FrameMode.FIXED_FRAME;

    }

    /**
     * 非定长
     *
     * @param application 上下文
     * @param timeout     超时时间：超过这段时间还没来数据来就交付处理，单位毫秒
     */
    public void configureUnfixedFrame(Application application, int timeout) {
        // Only timeout and mode change here. frameLength and flag keep whatever an earlier
        // fixed-frame call set, and timeout is not range-checked.
        this.timeout = timeout;
        this.mode = FrameMode.UNFIXED_FRAME;
    }

    public FrameSettings getSettings() {
        // Each call builds a new snapshot, so settings already handed out stay fixed if the
        // singleton is reconfigured.
        return new FrameConfigSnapshot(mode, frameLength, timeout, flag);
    }

    private static class FrameConfigSnapshot implements FrameSettings {
        // 传输模式 默认透传
        public FrameMode mode = FrameMode.NONE;

        // 定长
        public int frameLength = 0;

        // 超时，单位毫秒
        public int timeout = 0;

        // 表示是否是标记帧
        public boolean flag = false;

        public FrameConfigSnapshot(FrameMode mode, int frameLength, int timeout, boolean flag) {
            this.mode = mode;
            this.frameLength = frameLength;
            this.timeout = timeout;
            this.flag = flag;
        }

        @Override
        public FrameMode getMode() {
            return mode;
        }

        @Override
        public int getFrameLength() {
            return frameLength;
        }

        @Override
        public int getTimeout() {
            return timeout;
        }

        @Override
        public boolean hasFlag() {
            return flag;
        }
    }
}
