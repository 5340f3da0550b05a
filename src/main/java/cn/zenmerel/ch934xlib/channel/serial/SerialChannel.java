package cn.zenmerel.ch934xlib.channel.serial;

import androidx.annotation.NonNull;

import cn.zenmerel.ch934xlib.e.FrameConfig;
import cn.zenmerel.ch934xlib.e.d.FrameAssembler;
import cn.zenmerel.ch934xlib.e.d.FrameCallback;

import java.util.concurrent.Executor;

/**
 * One port's framing: the bytes the port receives go through a FrameAssembler made from the frame
 * settings in force when the channel is created, and each frame goes to the listener on the
 * executor.
 */
public class SerialChannel {
    private final FrameAssembler assembler;

    public SerialChannel(final int index, @NonNull final Executor executor, @NonNull final ChannelListener listener) {
        // The frame settings are read once here; later changes in FrameConfig do not reach this
        // channel.
        this.assembler = new FrameAssembler(index, FrameConfig.getInstance().getSettings(), new FrameCallback() {
            @Override
            public void onFrame(int channel, byte[] frameData, final int frameLength) {
                // The assembler may reuse frameData, so the listener gets a copy.
                final byte[] value = new byte[frameLength];
                System.arraycopy(frameData, 0, value, 0, frameLength);
                // Only the copy crosses to the executor. When the executor is ChannelManager's
                // single thread, frames from every channel reach listeners in arrival order.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Reports the index given to the constructor, not the channel argument of
                        // onFrame.
                        listener.onChannelData(index, value, frameLength);
                    }
                });
            }
        });
    }

    public void start() {
        assembler.start();
    }

    public void stop() {
        assembler.stop();
    }

    /**
     * Takes the bytes the port received.
     */
    public void receive(byte[] data, int size) {
        // Only the first size bytes of data are taken as received.
        assembler.dispatchData(data, size);
    }
}
