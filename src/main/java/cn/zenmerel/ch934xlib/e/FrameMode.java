package cn.zenmerel.ch934xlib.e;

/**
 * <p>
 * Description:  帧配置  不带帧模式 FrameMode.NONE，带帧模式 FrameMode.FIXED_FRAME（定长）和 FrameMode.UNFIXED_FRAME (非定长)。
 * </p>
 */
public enum FrameMode {
    /**
     * 无帧
     */
    NONE,
    /**
     * 定长
     */
    FIXED_FRAME,
    /**
     * 非定长
     */
    UNFIXED_FRAME;

    /**
     * Name must match a constant exactly, including case, or Enum.valueOf throws.
     */
    public static FrameMode fromName(String name) {
        return Enum.valueOf(FrameMode.class, name);
    }

}
