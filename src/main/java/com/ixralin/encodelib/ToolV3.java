/*
 * Repeats Tool's constants and native methods and adds blevbFanMode, but binds all of them to a
 * separately loaded library, encodeV3. JNI looks up native symbols by fully qualified class name,
 * so these methods link to ToolV3 entry points in that library, not to Tool's. Each class
 * initializes and loads its own library independently, so using one never triggers loading the
 * other.
 */
package com.ixralin.encodelib;

public class ToolV3 {
    /**
     * Same values as in Tool, but declared separately, so changing one class's constants leaves
     * the other's unchanged. Callers compiled against them keep the inlined value until they are
     * recompiled.
     */
    public static final int TYPE_LMP = 0x0100;//lamp
    public static final int TYPE_FAN = 0x0200;//fan
    public static final int TYPE_FLP = 0x0400;//floorlamp 地灯
    public static final int TYPE_BTH = 0x0800;//bath 浴霸
    public static final boolean GENERIC_ON = true;//上
    public static final boolean GENERIC_OFF = false;//下
    /**
     * The short type matches the opcode parameter of blevbFanSpeed, so these pass without a cast.
     */
    public static final short GENERIC_INCREACE = 0x0011;//加
    public static final short GENERIC_DECREACE = 0x0010;//减
    public static final short GENERIC_GEAR = 0x0030;//档位
    public static final short GENERIC_ACT_VALUE = 0x0020;//值

    static {
        // Executes on first active use of ToolV3, for example the first native call. A missing or
        // unlinkable encodeV3 throws UnsatisfiedLinkError here and makes the class unusable, even
        // if encode loads without error.
        System.loadLibrary("encodeV3");
    }

    /**
     * Reports whatever number encodeV3 returns, which may differ from what Tool reports from its
     * own library.
     */
    public static native double blevbGetLibVersion();

    /**
     * 浴霸=>值
     *
     * @param devid       设备类型
     * @param iid         设备id
     * @param nodeid      指令节点id
     * @param temperature 过热偏差
     * @param offset      偏移因子
     * @return byte[] 如果为null则获取失败;反之，获取数据
     */
    public static native byte[] blevbTemperature(int devid, long iid, int nodeid, short temperature, short offset);

    public static native byte[] blevbSwingOnOff(int devid, long iid, int nodeid, boolean swing);

    public static native byte[] blevbGenericOnOff(int devid, long iid, int nodeid, boolean onOff);

    public static native byte[] blevbAidOnOff(int devid, long iid, int nodeid, boolean aidOnOff);

    public static native byte[] blevbFanSpeed(int devid, long iid, int nodeid, short opcode, short value);

    public static native byte[] blevbTimingClose(int devid, long iid, int nodeid, int second);

    public static native byte[] blevbDimming(int devid, long iid, int nodeid, int light, int second);

    public static native byte[] blevbDimmingNight(int devid, long iid, int nodeid);

    public static native byte[] blevbRgbSwitch(int devid, long iid, int nodeid, int rgb, int mode, int light);

    public static native byte[] blevbRgbOnOff(int devid, long iid, int nodeid, int speed);

    public static native byte[] blevbRgbAuto(int devid, long iid, int nodeid, boolean onOff);

    public static native byte[] blevbWindDircOnOff(int devid, long iid, int nodeid, boolean direction);

    public static native byte[] blevbVentilation(int devid, long iid, int nodeid, short ventilat);

    public static native byte[] blevbWarmOnOff(int devid, long iid, int nodeid, int feeling, boolean wind);

    public static native byte[] blevbLampOnOff(int devid, long iid, int nodeid, boolean lamp);

    public static native byte[] blevbDryOnOff(int devid, long iid, int nodeid, boolean dry);

    public static native byte[] blevbSceneSet(int devid, long iid, int nodeid, int index);

    public static native byte[] blevbSceneOn(int devid, long iid, int nodeid);

    public static native byte[] blevbSceneReset(int devid, long iid, int nodeid, int index);

    public static native byte[] blevbSceneSwitch(int devid, long iid, int nodeid, int index);

    public static native byte[] blevbFanSwayOnOff(int devid, long iid, int nodeid, int value);

    public static native byte[] blevbBathOnOff(int devid, long iid, int nodeid, boolean bath);

    public static native byte[] blevbBinding(int devid, long iid, int nodeid, boolean value);

    /**
     * The only method absent from Tool. Like the others, it takes devid, iid and nodeid first,
     * here followed by a short mode, and its bytes come solely from encodeV3.
     */
    public static native byte[] blevbFanMode(int devid, long iid, int nodeid, short mode);


}
