/*
 * Drives BlePlugin as the Dart UI would, calling methods on channel ble_plugin of a MainActivity
 * started under Robolectric and comparing each answer as Reply text. Bluetooth state is set on the
 * shadowed default adapter before or between calls. Started intents are read back from the
 * activity's shadow and rendered by Phone.describe. Advertisements are read from the
 * RecordingAdvertiser shadow with Phone.advertised, which polls because broadcasting goes on after
 * a call has answered. The last test registers the plugin through the older Registrar path on a
 * bare engine instead.
 */
package com.cyrovan.lamp;

import static com.cyrovan.lamp.Phone.advertised;
import static com.cyrovan.lamp.Phone.advertiser;
import static com.cyrovan.lamp.Phone.call;
import static com.cyrovan.lamp.Phone.describe;
import static com.cyrovan.lamp.Phone.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.norvoria.ble_plugin.BlePlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

/**
 * Installing RecordingAdvertiser as the advertiser shadow records the data of every legacy
 * advertisement, in the order they start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingAdvertiser.class)
public class BlePluginTest {
    /**
     * Two lists of hex strings; the first advertising test expects the second list's UUIDs to go
     * out before the first list's, so their order matters.
     */
    private static final Map<String, Object> ADVERTISE =
            Map.of("duration", 1000, "data", List.of(List.of("0a0b", "0c0d"), List.of("1a1b")));

    @Test
    public void startAnswersOnTheChannel() {
        assertEquals("success true", call(start(true), "isAvailable", null).toString());
    }

    @Test
    public void withoutBluetoothOnlyIsAvailableAnswers() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            // The activity is built directly rather than through Phone.start, whose first step
            // sets state on the default adapter.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // An empty log under this tag means no plugin registration was reported as failing on
            // a device without Bluetooth.
            assertEquals(List.of(), ShadowLog.getLogsForTag("GeneratedPluginRegistrant"));
            // isAvailable still answers, with false, while isOn answers with the error code
            // bluetooth_unavailable.
            assertEquals("success false", call(activity, "isAvailable", null).toString());
            assertEquals("error bluetooth_unavailable: the device does not have bluetooth",
                    call(activity, "isOn", null).toString());
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
    }

    @Test
    public void isOnFollowsTheAdapter() {
        MainActivity activity = start(true);
        assertEquals("success true", call(activity, "isOn", null).toString());
        // Switching the adapter off after startup shows that isOn reads the adapter on each call
        // rather than keeping the state it saw at start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("success false", call(activity, "isOn", null).toString());
    }

    @Test
    public void openAsksToEnableBluetooth() {
        // Started with Bluetooth off; open answers success null and asks the system to enable
        // Bluetooth through an activity started for result.
        MainActivity activity = start(false);
        assertEquals("success null", call(activity, "open", null).toString());
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.getAction());
        assertEquals(80, started.requestCode);
    }

    @Test
    public void launchOpensPlayStorePage() {
        MainActivity activity = start(true);
        // android_id picks the package whose store page opens.
        assertEquals("success null", call(activity, "launch", Map.of("android_id", "com.example.other")).toString());
        assertEquals("android.intent.action.VIEW https://play.google.com/store/apps/details?id=com.example.other",
                describe(shadowOf(activity).getNextStartedActivity()));
        // With no arguments, the app's own package, com.cyrovan.lamp, is used instead.
        call(activity, "launch", null);
        assertEquals("android.intent.action.VIEW https://play.google.com/store/apps/details?id=com.cyrovan.lamp",
                describe(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void xiaomiOpensItsMarket() {
        MainActivity activity = start(true);
        assertEquals("success null", call(activity, "xiaomi", null).toString());
        // Phone.describe prints flags in hex; 0x10000000 is Intent.FLAG_ACTIVITY_NEW_TASK.
        assertEquals("android.intent.action.VIEW market://details?id=com.cyrovan.lamp package=com.xiaomi.market"
                + " flags=0x10000000", describe(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void huaweiOpensItsAppGallery() {
        MainActivity activity = start(true);
        assertEquals("success null", call(activity, "huawei", null).toString());
        // Huawei's store gets an action, a package and the app's package name as an extra, with no
        // data URI.
        assertEquals("com.huawei.appmarket.intent.action.AppDetail package=com.huawei.appmarket"
                + " APP_PACKAGENAME=com.cyrovan.lamp", describe(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void startAdvertisingBroadcastsSecondListThenFirst() throws Exception {
        MainActivity activity = start(true);
        // The reply comes at once; the broadcasts follow on their own, so advertised polls for up
        // to 5000 ms until the first list's UUIDs show up.
        assertEquals("success true", call(activity, "startAdvertising", ADVERTISE).toString());
        List<String> advertised = advertised(advertiser(), 0, 5000, all -> all.contains("0a0b 0c0d"));
        assertEquals("1a1b", advertised.get(0));
        assertTrue(advertised.contains("0a0b 0c0d"));
    }

    @Test
    public void startAdvertisingWithBluetoothOffBroadcastsNothing() throws Exception {
        MainActivity activity = start(true);
        RecordingAdvertiser advertiser = advertiser();
        // Bluetooth goes off after start, so the plugin finds it off at the call and answers
        // false; advertised then waits the full 1000 ms for any broadcast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("success false", call(activity, "startAdvertising", ADVERTISE).toString());
        assertEquals(List.of(), advertised(advertiser, 0, 1000, all -> !all.isEmpty()));
    }

    @Test
    public void stopAdvertisingLeavesNothingRunningAfterTheRounds() throws Exception {
        MainActivity activity = start(true);
        RecordingAdvertiser advertiser = advertiser();
        call(activity, "startAdvertising", ADVERTISE);
        // stopAdvertising answers true while rounds are still running.
        assertEquals("success true", call(activity, "stopAdvertising", null).toString());
        // the last rounds send the placeholder, then the plugin stops
        assertTrue(advertised(advertiser, 0, 10000, all -> all.contains("bbaa 3412")).contains("bbaa 3412"));
        // roundsOver is true once the advertiser has had nothing running for 400 ms within 10 s.
        assertTrue(Phone.roundsOver(advertiser));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // A method the plugin does not know, such as scan, is answered with notImplemented.
        assertEquals("notImplemented", call(start(true), "scan", null).toString());
    }

    @Test
    public void olderEmbeddingRegistersThroughRegistrar() {
        // A bare engine with no MainActivity, so registerWith is the plugin's only way onto the
        // channel.
        FlutterEngine engine = new FlutterEngine();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The Registrar hands over just the host activity and the engine as messenger.
        BlePlugin.registerWith(new PluginRegistry.Registrar() {
            @Override
            public Activity activity() {
                return host;
            }

            @Override
            public BinaryMessenger messenger() {
                return engine;
            }
        });
        Phone.Reply reply = new Phone.Reply();
        // The engine is called directly, since no FlutterActivity exists here.
        engine.invokeMethod("ble_plugin", "huawei", null, reply);
        assertEquals("success null", reply.toString());
        // The Huawei intent is started from the Registrar's activity.
        assertEquals("com.huawei.appmarket", shadowOf(host).getNextStartedActivity().getPackage());
    }
}
