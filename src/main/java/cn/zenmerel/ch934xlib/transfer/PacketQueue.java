package cn.zenmerel.ch934xlib.transfer;

import java.util.concurrent.ArrayBlockingQueue;

public class PacketQueue {

    /**
     * Fair and bounded to 2000 packets. When the queue is full, put blocks the producer until
     * space frees up.
     */
    private static final ArrayBlockingQueue<DataPacket> packetQueue = new ArrayBlockingQueue<>(2000, true);

    /**
     * If the thread is interrupted while waiting, the packet is dropped and the thread stays
     * interrupted.
     */
    public static void enqueue(byte[] data, int length) {
        DataPacket packet = new DataPacket(data, length);
        try {
            packetQueue.put(packet);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns null at once when the queue is empty.
     */
    public static DataPacket dequeue() {
        return packetQueue.poll();
    }

    public static void clear() {
        packetQueue.clear();

    }

}
