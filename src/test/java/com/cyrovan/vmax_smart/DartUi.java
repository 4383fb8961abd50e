package com.cyrovan.vmax_smart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the Dart UI's part for the start and the tests: opens the app from the launcher intent
 * that the manifest names and sends method calls on "ble_plugin" through the activity's engine.
 */
public final class DartUi {
    public final ActivityController<? extends Activity> controller;
    public final FlutterEngine engine;

    private DartUi(ActivityController<? extends Activity> controller) {
        this.controller = controller;
        this.engine = ((FlutterActivity) controller.get()).getFlutterEngine();
    }

    /** Opens the launcher activity, with Robolectric's Bluetooth adapter, if any, turned on. */
    public static DartUi open() throws ClassNotFoundException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            shadowOf(adapter).setEnabled(true);
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return new DartUi(Robolectric.buildActivity(activity, launch).setup());
    }

    /** Sends a call with alternating argument names and values; returns its answer. */
    public Answer call(String method, Object... namesAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            arguments.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        Answer answer = new Answer();
        engine.getDartExecutor().send("ble_plugin", new MethodCall(method, arguments), answer);
        return answer;
    }

    /**
     * Watches Robolectric's advertiser for about the 20 rounds of a command, idling the main looper
     * so that the advertise callbacks run, and returns each payload it received in turn, as UUIDs.
     */
    public static List<List<String>> advertisedRounds() throws InterruptedException {
        List<List<String>> rounds = new ArrayList<>();
        AdvertiseData last = null;
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            AdvertiseData data = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser())
                    .getLastAdvertisingData();
            if (data != null && data != last) {
                List<String> uuids = new ArrayList<>();
                for (ParcelUuid uuid : data.getServiceUuids()) {
                    uuids.add(uuid.toString().substring(4, 8).toUpperCase());
                }
                rounds.add(uuids);
                last = data;
            }
            Thread.sleep(10);
        }
        return rounds;
    }

    /** What the plugin answered to one call. */
    public static final class Answer implements MethodChannel.Result {
        public boolean answered;
        public Object value;
        public String errorCode;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answered = true;
            this.errorCode = errorCode;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }

        @Override
        public String toString() {
            return notImplemented ? "not implemented" : errorCode != null ? "error " + errorCode
                    : answered ? "success " + value : "no answer";
        }
    }
}
