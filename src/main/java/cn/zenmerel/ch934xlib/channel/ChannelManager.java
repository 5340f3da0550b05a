package cn.zenmerel.ch934xlib.channel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hands the ports' frames to the app on one shared thread, so frames keep the order they came in.
 */
public class ChannelManager {

    /**
     * volatile makes the double-checked locking below hand other threads a fully built instance.
     */
    private static volatile ChannelManager instance = null;

    /**
     * A single thread runs every handed-over frame one at a time, in submission order, across all
     * channels.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ChannelManager getInstance() {
        if (instance == null) {
            synchronized (ChannelManager.class) {
                if (instance == null) {
                    instance = new ChannelManager();
                }
            }
        }
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
