package com.cyrovan.lamp;

import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The start: plays the Dart UI's part. With the phone's Bluetooth on it launches MainActivity, then makes each
 * call of the file -Dcalls names (a method, optionally followed by a JSON object of its arguments) on channel
 * ble_plugin and prints the reply, the activities the call started and the first advertisement it started.
 * mvn -q test -Dtest=LampRun -Dcalls=sample-calls.txt
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingAdvertiser.class)
public class LampRun {
    @Test
    public void run() throws Exception {
        MainActivity activity = Phone.start(true);
        RecordingAdvertiser advertiser = Phone.advertiser();
        // Without -Dcalls, Paths.get gets null and throws a NullPointerException.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            // The line splits at the first run of whitespace, and the rest must be one JSON
            // object.
            String[] parts = line.trim().split("\\s+", 2);
            @SuppressWarnings("unchecked")
            Map<String, Object> arguments = parts.length < 2 ? null : (Map<String, Object>) fromJson(new JSONObject(parts[1]));
            // Only advertisements started by this call are printed.
            int from = advertiser.advertised.size();
            System.out.println("> " + line.trim());
            System.out.println("  " + Phone.call(activity, parts[0], arguments));
            IntentForResult started;
            // This drains every activity the call started. A negative request code marks a plain
            // start and prints without "for result".
            while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                System.out.println("  started " + Phone.describe(started.intent)
                        + (started.requestCode >= 0 ? " for result " + started.requestCode : ""));
            }
            // This waits up to 10 s for the rounds to end, so that the next call starts from an
            // idle advertiser. The result is not used.
            Phone.roundsOver(advertiser);
            // With 0 ms and a predicate that always holds, this reads the list once and does not
            // wait.
            List<String> advertised = Phone.advertised(advertiser, from, 0, all -> true);
            if (!advertised.isEmpty()) {
                System.out.println("  advertised " + advertised.get(0));
            }
        }
    }

    /** A JSON value as Dart's codec hands it over: maps, lists, Integer where it fits, else Long. */
    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSON null becomes Java null, as a Dart null would.
        return json == JSONObject.NULL ? null : json;
    }
}
