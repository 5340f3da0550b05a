/*
 * Lists concrete chip models with vendor id, product id and a flag; ChipInitializer.readModel
 * picks one from status bytes.
 */
package cn.zenmerel.ch934xlib.chip;

/**
 * 芯片的具体型号
 *
 */
public enum ChipModel {

    CH9344Q(0x1A86, 0xE018, 0),
    CH9344L(0x1A86, 0xE018, 0),
    CH348L(0x1A86, 0x55D9, 0),
    CH348Q(0x1A86, 0x55D9, 1);

    int vid;
    int pid;
    int flags;


    ChipModel(int vid, int pid, int flag) {
        this.vid = vid;
        this.pid = pid;
        this.flags = flag;
    }

    /**
     * valueOf throws IllegalArgumentException for unknown names.
     */
    public static ChipModel fromName(String name) {
        return ChipModel.valueOf(ChipModel.class, name);
    }
}
