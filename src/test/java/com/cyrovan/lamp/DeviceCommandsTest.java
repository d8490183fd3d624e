/*
 * Checks that each device command sent on channel ble_plugin makes the plugin advertise the frame
 * built from its arguments, by rebuilding that frame byte by byte here. frame lays out a fixed
 * header, the command number and the chosen values little-endian, then appends a CRC. uuids turns
 * the frame into the hex form that Phone.advertised reports, two bytes per 16-bit UUID. Each
 * command is compared only against advertisements recorded after its own call, so earlier
 * commands' broadcasts do not interfere.
 */
package com.cyrovan.lamp;

import static com.cyrovan.lamp.Phone.advertised;
import static com.cyrovan.lamp.Phone.advertiser;
import static com.cyrovan.lamp.Phone.call;
import static com.cyrovan.lamp.Phone.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingAdvertiser.class)
public class DeviceCommandsTest {
    /**
     * Written little-endian as frame bytes 1 and 2.
     */
    private static final int TYPE = 0x0200;
    /**
     * Only the low 32 bits reach the frame, in bytes 3 to 6, so 0x1_89AB_CDEF is encoded as EF CD
     * AB 89 and the top bit is dropped.
     */
    private static final long IID = 0x1_89AB_CDEFL;
    /**
     * Each value has differing high and low bytes, so a swapped or misplaced byte shows in the
     * comparison.
     */
    private static final Map<String, Integer> VALUES = Map.of("var2", 0x1102, "var3", 0x2203, "var4", 0xF304, "var5", 0x4405);

    /** Each command, its number in the frame, and the keys BlePlugin hands the native, in the native's order. */
    private static final Object[][] COMMANDS = {
            {"blevbGenericOnOff", 3, "var2 flag"},
            {"blevbWarmOnOff", 14, "var2 var3 flag"},
            {"blevbDimmingNight", 8, "var2"},
            {"blevbFanSpeed", 5, "var2 var3 var4"},
            {"blevbWindDircOnOff", 12, "var2 flag"},
            {"blevbLampOnOff", 15, "var2 flag"},
            {"blevbAidOnOff", 4, "var2 flag"},
            {"blevbSwingOnOff", 2, "var2 flag"},
            {"blevbRgbAuto", 11, "var2 flag"},
            {"blevbSceneReset", 19, "var2 var3"},
            {"blevbVentilation", 13, "var2 var3"},
            {"blevbSceneOn", 18, "var2"},
            {"blevbSceneSet", 17, "var2 var3"},
            {"blevbTimingClose", 6, "var2 var3"},
            {"blevbDimming", 7, "var2 var3 var4"},
            {"blevbSceneSwitch", 20, "var2 var3"},
            {"blevbTemperature", 1, "var2 var3 var4"},
            {"blevbBinding", 23, "var2 flag"},
            {"blevbFanMode", 24, "var2 var3"},
            {"blevbRgbSwitch", 9, "var2 var3 var4 var5"},
    };

    @Test
    public void eachCommandAdvertisesItsFrame() throws Exception {
        MainActivity activity = start(true);
        RecordingAdvertiser advertiser = advertiser();
        for (Object[] command : COMMANDS) {
            // Every command gets all four values and flag, so the expected frame checks that only
            // its listed keys, in their order, reach the frame.
            Map<String, Object> arguments = new HashMap<>(Map.of("duration", 1000, "type", TYPE, "var1", IID, "flag", true));
            arguments.putAll(VALUES);
            // Index of the first advertisement this command can start.
            int from = advertiser.advertised.size();
            // The command name is the assertion message, so a failure names the command.
            assertEquals((String) command[0], "success true", call(activity, (String) command[0], arguments).toString());
            List<String> advertised = advertised(advertiser, from, 5000, all -> !all.isEmpty());
            // Only the first advertisement since from is compared; an empty result is reported as
            // nothing.
            assertEquals((String) command[0], uuids(frame((int) command[1], ((String) command[2]).split(" "))),
                    advertised.isEmpty() ? "nothing" : advertised.get(0));
        }
    }

    @Test
    public void commandWithDataBroadcastsDataFirst() throws Exception {
        MainActivity activity = start(true);
        // With data given as well, the test expects the second data list first and the command's
        // own frame later.
        call(activity, "blevbLampOnOff", Map.of("duration", 1000, "type", TYPE, "var1", IID, "var2", 0x1102,
                "flag", true, "data", List.of(List.of("0a0b"), List.of("1a1b"))));
        String own = uuids(frame(15, "var2", "flag"));
        List<String> advertised = advertised(advertiser(), 0, 5000, all -> all.contains(own));
        assertEquals("1a1b", advertised.get(0));
        assertTrue(advertised.contains(own));
    }

    @Test
    public void libVersionIsThree() {
        assertEquals("success 3.0", call(start(true), "blevbGetLibVersion", null).toString());
    }

    /** Bytes 5..30 of the frame the stand-in encoder is to make for these arguments. */
    private static byte[] frame(int command, String... keys) {
        // Byte 0 is 3, then type and the low 32 bits of IID little-endian, then the command number
        // at byte 7; bytes 8 to 23 hold up to eight two-byte values, zero when unused, and bytes
        // 24 and 25 hold the CRC.
        byte[] frame = {3, (byte) TYPE, (byte) (TYPE >> 8), (byte) IID, (byte) (IID >> 8), (byte) (IID >> 16),
                (byte) (IID >> 24), (byte) command, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < keys.length; i++) {
            // flag takes a two-byte slot as 1; for blevbGenericOnOff, bytes 8 to 11 become 02 11
            // 01 00.
            int value = keys[i].equals("flag") ? 1 : VALUES.get(keys[i]);
            frame[8 + 2 * i] = (byte) value;
            frame[9 + 2 * i] = (byte) (value >> 8);
        }
        // CRC-16 with polynomial 0x1021 and start value 0xFFFF, high bit first
        // (CRC-16/CCITT-FALSE), over bytes 0 to 23.
        int crc = 0xFFFF;
        for (int i = 0; i < 24; i++) {
            crc ^= (frame[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                // The mask keeps crc at 16 bits after each shift.
                crc = ((crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1) & 0xFFFF;
            }
        }
        // Stored low byte first, like the other fields.
        frame[24] = (byte) crc;
        frame[25] = (byte) (crc >> 8);
        return frame;
    }

    private static String uuids(byte[] frame) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < frame.length; i += 2) {
            // Each byte pair becomes one UUID with the high byte printed first, so 02 11 reads
            // 1102; %02x prints a negative Byte unsigned, so 0xF3 gives f3; 26 bytes give 13
            // UUIDs.
            hex.append(i == 0 ? "" : " ").append(String.format("%02x%02x", frame[i + 1], frame[i]));
        }
        return hex.toString();
    }
}
