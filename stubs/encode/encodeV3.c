/* Stand-in for the lamp vendor's prebuilt libencodeV3, the natives of com.ixralin.encodelib.ToolV3 that BlePlugin
 * calls. Its frame is this project's own, not the vendor's: a 31-byte legacy advertisement, 02 01 1A 1B 03 then
 * version 3, devid and the low 32 bits of iid (little-endian), the command (the native's place among ToolV3's
 * byte[] natives), its other arguments as 16 bits little-endian each, zeros, and a CRC-16/CCITT-FALSE over
 * bytes 5..28. */
#include <jni.h>

static jbyteArray frame(JNIEnv *env, jint devid, jlong iid, int command, int count, const int *args)
{
    jbyte bytes[31] = {0x02, 0x01, 0x1A, 0x1B, 0x03, 0x03};
    unsigned crc = 0xFFFF;
    int i, bit;
    bytes[6] = devid;
    bytes[7] = devid >> 8;
    for (i = 0; i < 4; i++)
        bytes[8 + i] = iid >> (8 * i);
    bytes[12] = command;
    for (i = 0; i < count; i++) {
        bytes[13 + 2 * i] = args[i];
        bytes[14 + 2 * i] = args[i] >> 8;
    }
    for (i = 5; i < 29; i++) {
        crc ^= (bytes[i] & 0xFF) << 8;
        for (bit = 0; bit < 8; bit++)
            crc = (crc & 0x8000 ? crc << 1 ^ 0x1021 : crc << 1) & 0xFFFF;
    }
    bytes[29] = crc;
    bytes[30] = crc >> 8;
    jbyteArray out = (*env)->NewByteArray(env, 31);
    (*env)->SetByteArrayRegion(env, out, 0, 31, bytes);
    return out;
}

#define ENCODE(command, ...) { \
    int args[] = {__VA_ARGS__}; \
    return frame(env, devid, iid, command, sizeof args / sizeof args[0], args); \
}
#define NATIVE(name) JNIEXPORT jbyteArray JNICALL Java_com_ixralin_encodelib_ToolV3_##name

JNIEXPORT jdouble JNICALL Java_com_ixralin_encodelib_ToolV3_blevbGetLibVersion(JNIEnv *env, jclass cls)
{
    return 3.0;
}

NATIVE(blevbTemperature)(JNIEnv *env, jclass cls, jint devid, jlong iid, jint nodeid, jshort temperature, jshort offset)
ENCODE(1, nodeid, temperature, offset)

NATIVE(blevbSwingOnOff)(JNIEnv *env, jclass cls, jint devid, jlong iid, jint nodeid, jboolean swing)
ENCODE(2, nodeid, swing)

NATIVE(blevbGenericOnOff)(JNIEnv *env, jclass cls, jint devid, jlong iid, jint nodeid, jboolean onOff)
ENCODE(3, nodeid, onOff)

NATIVE(blevbAidOnOff)(JNIEnv *env, jclass cls, jint devid, jlong iid, jint nodeid, jboolean aidOnOff)
ENCODE(4, nodeid, aidOnOff)

NATIVE(blevbFanSpeed)(JNIEnv *env, jclass cls, jint devid, jlong iid, jint nodeid, jshort opcode, jshort value)
ENCODE(5, nodeid, opcode, value)

NATIVE(blevbTimingClose)(JNIEnv *env, jclass cls, jint devid, jlong iid, jint nodeid, jint second)
ENCODE(6, nodeid, second)

NATIVE(blevbDimming)(JNIEnv *env, jclass cls, jint devid, jlong iid, jint nodeid, jint light, jint second)
ENCODE(7, nodeid, light, second)

NATIVE(blevbDimmingNight)(JNIEnv *env, jclass cls, jint devid, jlong iid, jint nodeid)
ENCODE(8, nodeid)

NATIVE(blevbRgbSwitch)(JNIEnv *env, jclass cls, jint devid, jlong iid, jint nodeid, jint rgb, jint mode, jint light)
ENCODE(9, nodeid, rgb, mode, light)

NATIVE(blevbRgbAuto)(JNIEnv *env, jclass cls, jint devid, jlong iid, jint nodeid, jboolean onOff)
ENCODE(11, nodeid, onOff)

NATIVE(blevbWindDircOnOff)(JNIEnv *env, jclass cls, jint devid, jlong iid, jint nodeid, jboolean direction)
ENCODE(12, nodeid, direction)

NATIVE(blevbVentilation)(JNIEnv *env, jclass cls, jint devid, jlong iid, jint nodeid, jshort ventilat)
ENCODE(13, nodeid, ventilat)

NATIVE(blevbWarmOnOff)(JNIEnv *env, jclass cls, jint devid, jlong iid, jint nodeid, jint feeling, jboolean wind)
ENCODE(14, nodeid, feeling, wind)

NATIVE(blevbLampOnOff)(JNIEnv *env, jclass cls, jint devid, jlong iid, jint nodeid, jboolean lamp)
ENCODE(15, nodeid, lamp)

NATIVE(blevbSceneSet)(JNIEnv *env, jclass cls, jint devid, jlong iid, jint nodeid, jint index)
ENCODE(17, nodeid, index)

NATIVE(blevbSceneOn)(JNIEnv *env, jclass cls, jint devid, jlong iid, jint nodeid)
ENCODE(18, nodeid)

NATIVE(blevbSceneReset)(JNIEnv *env, jclass cls, jint devid, jlong iid, jint nodeid, jint index)
ENCODE(19, nodeid, index)

NATIVE(blevbSceneSwitch)(JNIEnv *env, jclass cls, jint devid, jlong iid, jint nodeid, jint index)
ENCODE(20, nodeid, index)

NATIVE(blevbBinding)(JNIEnv *env, jclass cls, jint devid, jlong iid, jint nodeid, jboolean value)
ENCODE(23, nodeid, value)

NATIVE(blevbFanMode)(JNIEnv *env, jclass cls, jint devid, jlong iid, jint nodeid, jshort mode)
ENCODE(24, nodeid, mode)
