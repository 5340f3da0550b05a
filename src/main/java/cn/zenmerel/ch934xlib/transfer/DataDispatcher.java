package cn.zenmerel.ch934xlib.transfer;

/**
 * 数据分发器
 */
public class DataDispatcher implements Runnable {
    /**
     * running is set by setListener and cleared by stop from another thread; it is volatile, so the
     * loop sees the stop.
     */
    private DataListener listener;
    private volatile boolean running = false;

    private void sleep(long millis, int nanos){
        try {
            Thread.sleep(millis, nanos);
        } catch (InterruptedException e) {
        }
    }

    public void setListener(DataListener listener){
        this.listener = listener;
        running = true;
    }

    public void stop(){
        running = false;
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        DataPacket packet;
        while (running){
            packet = PacketQueue.dequeue();
            if (packet == null){
                // When the queue is empty the loop sleeps about 10 µs, so polling goes on without
                // a long stall.
                sleep(0, 10000);
                continue;
            }
            if (listener != null){
                listener.onData(packet.getData(), packet.getLength());
            }
        }
    }

    public interface DataListener{
        void onData(byte[] value, int size);
    }
}
