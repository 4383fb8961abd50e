/*
 * Starts the launcher activity through DartUi and checks that it is MainActivity, that its engine
 * holds a BlePlugin, and that "isOn" answers true, since DartUi.open() turns the adapter on.
 */
package com.cyrovan.vmax_smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvoria.ble_plugin.BlePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherActivityRegistersBlePluginOnItsChannel() throws Exception {
        DartUi ui = DartUi.open();

        assertEquals(MainActivity.class, ui.controller.get().getClass());
        assertTrue(ui.engine.getPlugins().get(BlePlugin.class) instanceof BlePlugin);
        assertEquals(true, ui.call("isOn").value);
    }
}
