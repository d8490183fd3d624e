/*
 * Shadows BluetoothLeAdvertiser so each legacy startAdvertising call first appends its data to a
 * list and then runs the framework's own method body. Tests read that list by index to see what
 * was broadcast and in what order, while the advertisement itself still starts.
 */
package com.cyrovan.lamp;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps, per advertiser, the data each legacy advertisement was started with, then starts it as Android does. */
@Implements(BluetoothLeAdvertiser.class)
public class RecordingAdvertiser extends ShadowBluetoothLeAdvertiser {
    /**
     * Readers such as Phone.advertised copy this list before iterating.
     */
    final List<AdvertiseData> advertised = Collections.synchronizedList(new ArrayList<>());

    @RealObject
    private BluetoothLeAdvertiser realAdvertiser;

    @Implementation
    protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
        advertised.add(data);
        // @Direct runs BluetoothLeAdvertiser's own code and skips this shadow, so the call does
        // not loop back into this method.
        reflector(AdvertiserReflector.class, realAdvertiser).startAdvertising(settings, data, callback);
    }

    @ForType(BluetoothLeAdvertiser.class)
    interface AdvertiserReflector {
        @Direct
        void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback);
    }
}
