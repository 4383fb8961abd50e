/*
 * Drives BlePlugin end to end under Robolectric. Each test opens the launcher activity through
 * DartUi, sends method calls on "ble_plugin" through the engine, and reads the outcome from the
 * Answer, the shadow activity's started intents or the shadow LE advertiser. The advertising tests
 * idle the main looper, because the plugin's callbacks run there. DartUi.advertisedRounds()
 * records each new AdvertiseData as its list of 16-bit UUIDs, so a command's bytes show up as
 * four-hex-digit groups. One test uses registerWith with a hand-made Registrar instead.
 */
package com.norvoria.ble_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.cyrovan.vmax_smart.DartUi;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.PluginRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.util.Arrays;
import java.util.List;

/** BlePlugin's jobs, each from the launcher activity through the engine and "ble_plugin". */
@RunWith(RobolectricTestRunner.class)
public class BlePluginTest {
    /**
     * These encode fields are appended to a device command's own arguments by withEncode().
     */
    private static final Object[] ENCODE_ARGUMENTS = {"duration", 300, "count", 2, "opcode", 0x55, "uk2", 7,
            "address", new byte[] {0x11, 0x22}, "groupIndex", 3, "payloadlength2", new byte[] {0x44},
            "payloadlength1", 9, "src", 0x0A0B};
    /**
     * Tool2.encode of those fields gives 02 55 07 11 22 03 44 09 0B 0A and 16 zeros. Each UUID
     * pairs two bytes low byte first, so 02 55 gives 5502, and 26 bytes make 13 UUIDs.
     */
    private static final List<String> ENCODE_UUIDS = Arrays.asList(
            "5502", "1107", "0322", "0944", "0A0B", "0000", "0000", "0000", "0000", "0000", "0000", "0000", "0000");

    /**
     * Appends ENCODE_ARGUMENTS after the given name-value pairs, so the call carries both.
     */
    private static Object[] withEncode(Object... arguments) {
        Object[] all = Arrays.copyOf(arguments, arguments.length + ENCODE_ARGUMENTS.length);
        System.arraycopy(ENCODE_ARGUMENTS, 0, all, arguments.length, ENCODE_ARGUMENTS.length);
        return all;
    }

    @Test
    public void stateAnswersFromTheAdapter() throws Exception {
        DartUi ui = DartUi.open();
        // The adapter is turned off after open(), so isOn sees the change while isAvailable still
        // answers true.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        assertEquals(true, ui.call("isAvailable").value);
        assertEquals(false, ui.call("isOn").value);
        // The test expects an unknown method to answer notImplemented rather than an error.
        assertTrue(ui.call("noSuchMethod").notImplemented);
    }

    @Test
    public void withoutAnAdapterEveryOtherMethodIsUnavailable() throws Exception {
        // This is set before open(), so there is no adapter from the start. Per the assertions,
        // isAvailable then answers false, and isOn and LampOnOff answer the error code.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        DartUi ui = DartUi.open();

        assertEquals(false, ui.call("isAvailable").value);
        assertEquals("bluetooth_unavailable", ui.call("isOn").errorCode);
        assertEquals("bluetooth_unavailable", ui.call("LampOnOff").errorCode);
    }

    @Test
    public void openAsksToEnableBluetoothOnlyWhileAnActivityIsAttached() throws Exception {
        DartUi ui = DartUi.open();
        ShadowActivity activity = shadowOf(ui.controller.get());

        assertTrue(ui.call("open").answered);
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(80, request.requestCode);
        // Clearing here means the null checks below see only what the detached calls would start.
        activity.clearNextStartedActivities();

        // After a config-change detach the plugin has no activity, so open and launch are expected
        // to start nothing until it is reattached below.
        ui.engine.detachFromActivityForConfigChanges();
        ui.call("open");
        ui.call("launch");
        assertNull(activity.getNextStartedActivityForResult());
        assertNull(activity.getNextStartedActivity());

        // Following that detach, the engine calls onReattachedToActivityForConfigChanges rather
        // than onAttachedToActivity.
        ui.engine.attachToActivity(ui.controller.get());
        ui.call("open");
        assertEquals(80, activity.getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void launchOpensTheStorePageOfTheGivenOrOwnPackage() throws Exception {
        DartUi ui = DartUi.open();
        ShadowActivity activity = shadowOf(ui.controller.get());

        assertTrue(ui.call("launch", "android_id", "com.example.other").answered);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.other",
                activity.getNextStartedActivity().getDataString());
        // With no android_id, the app's own package name goes into the store link.
        ui.call("launch");
        Intent own = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, own.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.cyrovan.vmax_smart", own.getDataString());
    }

    @Test
    public void afterTheEngineDetachesTheChannelNoLongerDispatches() throws Exception {
        DartUi ui = DartUi.open();
        // destroy() runs FlutterActivity's onDestroy, which detaches the plugins from the engine.
        // The test expects the handler to be gone afterwards, and the engine's send() answers
        // notImplemented for a channel with no handler.
        ui.controller.destroy();

        assertTrue(ui.call("isAvailable").notImplemented);
    }

    @Test
    public void oldEmbeddingRegistersOnTheSameChannelWithTheRegistrarsActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This engine's executor serves only as the messenger handed to registerWith.
        BinaryMessenger messenger = new FlutterEngine(activity).getDartExecutor();
        BlePlugin.registerWith(new PluginRegistry.Registrar() {
            @Override
            public BinaryMessenger messenger() {
                return messenger;
            }

            @Override
            public Activity activity() {
                return activity;
            }
        });

        DartUi.Answer answer = new DartUi.Answer();
        messenger.send("ble_plugin", new MethodCall("open", null), answer);
        assertEquals(80, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void startAdvertisingSendsTheGivenUuidsEveryRoundAndStopAnswersTrue() throws Exception {
        DartUi ui = DartUi.open();

        ShadowBluetoothLeAdvertiser advertiser =
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());

        assertTrue(ui.call("startAdvertising", "data", Arrays.asList("12AB", "00FF"), "duration", 300).answered);
        // The second set starts from the first one's callback, on the main looper.
        for (long end = System.currentTimeMillis() + 1000;
             advertiser.getAdvertisementRequestCount() < 2 && System.currentTimeMillis() < end; Thread.sleep(5)) {
            // Idling runs the queued callbacks. The loop waits up to one second of real time for
            // the second set to start.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, advertiser.getAdvertisementRequestCount());
        assertEquals(true, ui.call("stopAdvertising").value);
        // Stopping is expected to end both sets, so the request count drops to 0.
        assertEquals(0, advertiser.getAdvertisementRequestCount());

        // The rounds go on to the 20th, and the last one stops both sets.
        assertEquals(Arrays.asList(Arrays.asList("12AB", "00FF")), DartUi.advertisedRounds());
        assertEquals(0, advertiser.getAdvertisementRequestCount());
    }

    @Test
    public void deviceCommandAlternatesTheEncodeFrameAndTheCommandFrame() throws Exception {
        DartUi ui = DartUi.open();

        assertTrue(ui.call("Temperature",
                withEncode("type", 5, "var1", 0x1A2B3C4D5EL, "var2", 0x0102, "var3", 70000, "var4", 3)).answered);
        List<List<String>> rounds = DartUi.advertisedRounds();

        // 5, var1's low 32 bits, var2, sequence 0, opcode 6, then the two shorts 70000 & 0xffff and 3.
        List<String> command = Arrays.asList(
                "5E05", "3C4D", "022B", "0001", "7006", "0311", "0000", "0000", "0000", "0000", "0000", "0000", "0000");
        // The rounds alternate: even rounds carry the encode payload and odd rounds the command.
        // The same command list, sequence byte included, is expected in all ten odd rounds.
        assertEquals(20, rounds.size());
        for (int i = 0; i < rounds.size(); i++) {
            assertEquals("round " + i, i % 2 == 0 ? ENCODE_UUIDS : command, rounds.get(i));
        }
    }

    @Test
    public void remoteCommandSendsItsOneFrameEveryRound() throws Exception {
        DartUi ui = DartUi.open();

        assertTrue(ui.call("remoterBrightness", "type", 0x80, "var1", 1L, "var2", 2, "flag", false).answered);
        List<List<String>> rounds = DartUi.advertisedRounds();

        // Type 0x80 fills byte 0, opcode 0x15 sits at byte 8 and the false flag is byte 9. With no
        // encode fields only this payload goes out, and advertisedRounds notes a payload only when
        // a different AdvertiseData object appears, so one entry is expected.
        List<String> command = Arrays.asList(
                "0180", "0000", "0200", "0000", "0015", "0000", "0000", "0000", "0000", "0000", "0000", "0000", "0000");
        assertEquals(Arrays.asList(command), rounds);
    }
}
