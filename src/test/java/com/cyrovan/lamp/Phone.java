/*
 * Gives tests the app started under Robolectric and the Dart side of channel ble_plugin. start
 * sets the shadowed adapter on or off and builds MainActivity; call invokes a method on its engine
 * and returns a Reply holding the answer as text. advertised and roundsOver poll the
 * RecordingAdvertiser while idling the main looper, because advertising goes on after a call
 * returns. uuids and describe render advertisements and intents as the strings the tests compare.
 */
package com.cyrovan.lamp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.Intent;
import android.os.ParcelUuid;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** The phone under Robolectric with the app started on it, and the Dart UI's side of channel ble_plugin. */
final class Phone {
    private Phone() {
    }

    static MainActivity start(boolean bluetoothOn) {
        // Set before the activity is built, so the adapter state is already in place when the
        // plugin registers.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Reply call(FlutterActivity activity, String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        // The engine calls the handler directly, so an answer given inside onMethodCall is already
        // in reply; a later answer leaves "no reply" here.
        activity.getFlutterEngine().invokeMethod("ble_plugin", method, arguments, reply);
        return reply;
    }

    static RecordingAdvertiser advertiser() {
        // Shadow.extract gives the shadow Robolectric made for this advertiser, a
        // RecordingAdvertiser because of the tests' @Config.
        return Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
    }

    /** The advertisements started since the from-th, each as its 16-bit UUIDs in hex, once until holds or millis pass. */
    static List<String> advertised(RecordingAdvertiser advertiser, int from, long millis, Predicate<List<String>> until)
            throws InterruptedException {
        // With millis 0 the loop runs once and returns what is already recorded.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Pending main-looper tasks run before each read, so work posted there can start its
            // advertisements.
            ShadowLooper.idleMainLooper();
            List<String> seen = new ArrayList<>();
            // Copied first, because a synchronized list's sublist iteration is not locked against
            // concurrent adds.
            List<AdvertiseData> all = new ArrayList<>(advertiser.advertised);
            for (AdvertiseData data : all.subList(from, all.size())) {
                // A null data entry is left out, so positions in seen need not match positions in
                // advertised.
                if (data != null) {
                    seen.add(uuids(data));
                }
            }
            // The predicate sees every advertisement since from, not only the newest.
            if (until.test(seen) || System.currentTimeMillis() >= end) {
                return seen;
            }
            Thread.sleep(10);
        }
    }

    /** Whether the advertiser comes to run no advertisement for 400 ms, as when the plugin's sending rounds are over. */
    static boolean roundsOver(RecordingAdvertiser advertiser) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // idleSince restarts whenever anything is running; the loop gives up after 10 s.
        long idleSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            // This counts the advertisements the shadow holds as running, so any running
            // advertisement restarts the 400 ms quiet window.
            if (advertiser.getAdvertisementRequestCount() > 0) {
                idleSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - idleSince >= 400) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    static String uuids(AdvertiseData data) {
        StringBuilder hex = new StringBuilder();
        for (ParcelUuid uuid : data.getServiceUuids()) {
            // A 16-bit UUID sits in the top 32 bits of its 128-bit base form, so >>> 32 yields it;
            // for example 00001a1b-0000-1000-8000-00805f9b34fb prints 1a1b.
            hex.append(hex.length() == 0 ? "" : " ").append(String.format("%04x", uuid.getUuid().getMostSignificantBits() >>> 32));
        }
        return hex.toString();
    }

    static String describe(Intent intent) {
        // String.valueOf prints null for an intent without an action.
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            text.append(' ').append(intent.getData());
        }
        if (intent.getPackage() != null) {
            text.append(" package=").append(intent.getPackage());
        }
        if (intent.getFlags() != 0) {
            text.append(String.format(" flags=0x%x", intent.getFlags()));
        }
        if (intent.getExtras() != null) {
            // Extras appear in the Bundle's keySet order.
            for (String key : intent.getExtras().keySet()) {
                text.append(' ').append(key).append('=').append(intent.getExtras().get(key));
            }
        }
        return text.toString();
    }

    /** What the plugin answered a call, as Dart would see it. */
    static final class Reply implements MethodChannel.Result {
        /**
         * Stays "no reply" when the plugin never answers.
         */
        private String text = "no reply";

        @Override
        public void success(Object result) {
            // Concatenation makes a null result read "success null".
            text = "success " + result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // errorDetails is dropped from the text.
            text = "error " + errorCode + ": " + errorMessage;
        }

        @Override
        public void notImplemented() {
            text = "notImplemented";
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
