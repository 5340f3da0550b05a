package cn.zenmerel.ch934xlib.chip;

/**
 * 管理芯片状态
 *
 */

public class ChipState {

    /**
     * 芯片返回的代码值
     */
    private int code;

    /**
     * 芯片是否准备好
     */
    private boolean ready;

    /**
     * Callers store the low six bits of the chip's status byte here.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public int getCode() {
        return code;
    }

    public boolean isReady() {
        return ready;
    }
}
