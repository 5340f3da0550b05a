/*
 * Holds the port count and ready flag that ChipInitializer fills from the chip's four-byte status
 * read; they stay zero and false until set.
 */
package cn.zenmerel.ch934xlib.chip;

/**
 * 管理芯片状态
 *
 */

public class ChipState {

    /**
     * 芯片返回的代码值
     */
    private int serialCount;

    /**
     * 芯片是否准备好
     */
    private boolean ready;

    public void setSerialCount(int serialCount) {
        this.serialCount = serialCount;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public int getSerialCount() {
        return serialCount;
    }

    public boolean isReady() {
        return ready;
    }
}
