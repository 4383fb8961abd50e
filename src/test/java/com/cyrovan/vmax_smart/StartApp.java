package com.cyrovan.vmax_smart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The README's start: opens the launcher activity under Robolectric and plays the Dart UI with a
 * short fixed script of calls on "ble_plugin", printing each answer and what the advertiser got.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        DartUi ui = DartUi.open();
        System.out.println("opened " + ui.controller.get().getClass().getName());
        System.out.println("isAvailable -> " + ui.call("isAvailable"));
        System.out.println("isOn -> " + ui.call("isOn"));
        System.out.println("LampOnOff -> " + ui.call("LampOnOff", "type", 1, "var1", 0x12345678L, "var2", 0x0201,
                "flag", true, "duration", 200, "count", 1, "opcode", 3, "uk2", 0, "address", new byte[] {1, 2},
                "groupIndex", 0, "payloadlength2", new byte[] {0}, "payloadlength1", 10, "src", 0x0201));
        List<List<String>> rounds = DartUi.advertisedRounds();
        for (int i = 0; i < rounds.size(); i++) {
            System.out.println("advertised " + i + ": " + String.join(" ", rounds.get(i)));
        }
        System.out.println("stopAdvertising -> " + ui.call("stopAdvertising"));
    }
}
