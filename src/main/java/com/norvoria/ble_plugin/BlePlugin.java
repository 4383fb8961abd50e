/*
 * Bridges a Flutter method channel to Android BLE advertising and sends device commands as lists
 * of 16-bit service UUIDs that carry payload bytes. Each command call has Tool2 encode its
 * arguments, keeps 26 of the returned bytes, turns them into 13 four-digit hex strings and builds
 * an AdvertiseData from them; most commands also build a second payload from Tool2.encode.
 * startAdv puts the two payloads in a shared two-slot array, resets a shared round counter and
 * wakes one background thread. That thread runs 20 rounds of 200 ms that alternate the slots, and
 * each round starts two advertising sets through a pair of callbacks. Engine attach must come
 * first, since it creates the adapter, channel and advertiser that the calls read.
 */
package com.norvoria.ble_plugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelUuid;
import android.util.Log;

import com.cyrovan.encodelib.Tool2;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.Arrays;
import java.util.List;

/**
 * onAttachedToEngine (or registerWith) sets up the channel and adapter, the activity callbacks
 * keep an Activity for the calls that launch intents, and onDetachedFromEngine ends the send
 * thread. State is shared between the thread that handles channel calls, the send thread and the
 * advertise callbacks.
 */
public class BlePlugin implements MethodChannel.MethodCallHandler, FlutterPlugin, ActivityAware {
    /**
     * The Dart side must use this name for its MethodChannel; calls on any other name never reach
     * onMethodCall.
     */
    private static final String CHANNEL = "ble_plugin";
    private static final String TAG = "BlePlugin";

    /**
     * Handle for the second advertising set, which BleAdvertiseCallback starts; kept so that
     * stopAdvertising can stop that set as well.
     */
    private BleAdvertiseCallback2 advertiseCallback2;
    /**
     * Handle for the first advertising set of each round; its start result triggers the second
     * set.
     */
    private BleAdvertiseCallback advertiseCallback;
    /**
     * Read by the send thread and the callbacks on every start. startAdvertising and
     * buildAdvertiseData1 replace it using the caller's duration, and initBleController sets it
     * with a 2000 ms timeout.
     */
    private AdvertiseSettings advertiseSettings;
    /**
     * Null until initBleController runs with an enabled adapter.
     */
    private BluetoothLeAdvertiser bluetoothLeAdvertiser;
    /**
     * Null on a device without Bluetooth; onMethodCall then refuses every method but isAvailable.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The thread's identity serves as its run flag: the loop continues only while this field still
     * points at it, so setting it to null or to a new thread ends the old one. It is volatile so
     * the send thread sees the change.
     */
    private volatile SendThread sendThread;
    /**
     * Round counter, from 0 to 20 (21 when the plugin detaches during a round). Even rounds send
     * advertiseData[0] and odd rounds send advertiseData[1]. It starts at the limit of 20 so a new
     * send thread stays idle until startAdv resets it to 0.
     */
    private volatile int sendCount = 20;
    /**
     * Monitor that guards writes to sendCount and the wait/notify handshake between startAdv and
     * the send thread.
     */
    private final Object lock = new Object();
    /**
     * For commands that have a second payload, slot 0 holds the Tool2.encode payload and slot 1
     * holds the command itself; other calls put the same payload in both slots.
     */
    private AdvertiseData[] advertiseData = new AdvertiseData[2];

    /**
     * Only open and launch need it, and each of them skips its intent when it is null.
     */
    private Activity activity;


    /**
     * Created on engine attach and cleared on detach.
     */
    private MethodChannel methodChannel;


    //注册
    public static void registerWith(PluginRegistry.Registrar registrar) {
        // Older registration path: builds an instance and attaches it with the registrar's
        // messenger and activity at once, so the activity is known before any call.
        BlePlugin blePlugin = new BlePlugin();
        blePlugin.onAttachedToEngine(registrar.messenger(), registrar.activity());
    }

    /**
     * Command cases all follow one pattern: initConfig, read arguments, encode, build payloads,
     * startAdv, then reply success with null without waiting for the send thread. The reply
     * therefore does not tell whether advertising started.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {

        // Only isAvailable runs without an adapter; isOn, open, launch and every command reply
        // with the bluetooth_unavailable error when getDefaultAdapter returned null.
        if (bluetoothAdapter == null && !"isAvailable".equals(call.method)) {
            result.error("bluetooth_unavailable", "the device does not have bluetooth", null);
            return;
        }
        switch (call.method) {
            case "isOn": {
                // Reports the adapter's current state only; it says nothing about whether the
                // advertiser has been set up.
                result.success(bluetoothAdapter.isEnabled());
                break;
            }

            case "open": {
                // Asks the system to show its enable-Bluetooth prompt, tagged with request code 80
                // (BLE_REQUEST_CODE).
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (activity != null)
                    activity.startActivityForResult(intent, BLE_REQUEST_CODE);
                Log.i(TAG, "onMethodCall: startActivityForResult下一行");
                // Replies right away, before the user answers the prompt, so the outcome can only
                // be read later through isOn.
                result.success(null);
                break;
            }
            case "isAvailable": {
                // Also reached with a null adapter, because the guard above exempts this method,
                // so it can answer false.
                result.success(bluetoothAdapter != null);
                break;
            }
            case "startAdvertising": {
                // Creates the advertiser lazily if Bluetooth was off at engine attach; the
                // advertiser stays null if Bluetooth is still off.
                initConfig(result);
                // The value is unboxed into setTimeout(int), so the argument must be present; a
                // missing duration throws instead of replying.
                Integer duration = call.argument("duration");
                advertiseSettings = new AdvertiseSettings.Builder()
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)

                        .setTimeout(duration)//设置广播的最长时间，最大值为180000毫秒,0为不停止，如果是设置了不停止广播，必须还要调用BluetoothLeAdvertiser类的stopAdvertising方法，否则会发生异常
                        .setConnectable(true)//设置是否是可连接的
                        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                        .build();

                // Takes the caller's own list of 4-digit hex strings as UUIDs instead of Tool2
                // output, and both slots get the same payload, so all 20 rounds send it.
                AdvertiseData data = getAdvertiseData1(call);
                startAdv(data, data);
                result.success(null);
                break;

            }

            case "stopAdvertising": {

                // Stops both sets now, but the send thread keeps counting and starts the next
                // round after its 200 ms sleep until its 20 rounds are done.
                if (bluetoothLeAdvertiser != null) {
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback2);

                }
                // Replies true even when there is no advertiser to stop.
                result.success(true);
                break;
            }
            case "Binding": {//0设备类型  1设备标识（源地址）
                initConfig(result);
                // Read as Number and widened with longValue, so the value works whether the codec
                // delivers it as Integer or as Long.
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                Boolean flag = call.argument("flag");
                // copyOfRange(…, 5, 31) drops the first 5 bytes of Tool2's output and keeps the
                // next 26, the count bytes2List expects. An output shorter than 31 bytes is padded
                // with zeros, and one shorter than 5 bytes throws.
                String[] data = bytes2List(Arrays.copyOfRange(
                        Tool2.binding(call.argument("type"), deviceType.longValue(), srcAddress, flag), 5, 31));
                // The command payload: 13 UUIDs of 2 bytes each carry the 26 bytes.
                AdvertiseData data1 = getAdvertiseData2(data);
                // The second payload comes from Tool2.encode and the call's count, opcode and
                // address arguments; building it also replaces advertiseSettings with this call's
                // duration.
                AdvertiseData data2 = buildAdvertiseData1(call, data1);
                // Even rounds send the encode payload and odd rounds send the command, so each one
                // goes out 10 times in a 20-round batch.
                startAdv(data2, data1);
                result.success(null);

                break;
            }
            case "Common": {
                initConfig(result);
                // Same layout as the other commands, plus opCode and the seven parameters p0 to
                // p6, which are passed straight to Tool2.common.
                Number deviceId = call.argument("var1");
                Integer srcAdr = call.argument("var2");
                Integer opCode = call.argument("opCode");
                Integer para1 = call.argument("p0");
                Integer para2 = call.argument("p1");
                Integer para3 = call.argument("p2");
                Integer para4 = call.argument("p3");
                Integer para5 = call.argument("p4");
                Integer para6 = call.argument("p5");
                Integer para7 = call.argument("p6");
                String[] data = bytes2List(Arrays.copyOfRange(
                        Tool2.common(call.argument("type"), deviceId.longValue(), srcAdr, opCode, para1, para2, para3, para4, para5, para6, para7), 5, 31));
                AdvertiseData data1 = getAdvertiseData2(data);
                AdvertiseData data2 = buildAdvertiseData1(call, data1);
                startAdv(data2, data1);
                result.success(null);

                break;
            }
            case "GenericOnOff": {//0设备类型  1设备标识（源地址）,3onOff
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                Boolean onOff = call.argument("flag");
                String[] data = bytes2List(Arrays.copyOfRange(
                        Tool2.genericOnOff(call.argument("type"), deviceType.longValue(), srcAddress, onOff), 5, 31));
                AdvertiseData data1 = getAdvertiseData2(data);
                AdvertiseData data2 = buildAdvertiseData1(call, data1);
                startAdv(data2, data1);
                result.success(null);

                break;
            }
            case "LampOnOff": {//0设备类型  1设备标识（源地址）,3onoff
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                Boolean onOff = call.argument("flag");
                String[] data = bytes2List(Arrays.copyOfRange(
                        Tool2.lampOnOff(call.argument("type"), deviceType.longValue(), srcAddress, onOff), 5, 31));
                AdvertiseData data1 = getAdvertiseData2(data);
                AdvertiseData data2 = buildAdvertiseData1(call, data1);
                startAdv(data2, data1);
                result.success(null);

                break;
            }
            case "Dimming": {//0设备类型  1设备标识（源地址）,3亮度,4渐变时间（1000ms为单位）
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                Integer brightness = call.argument("var3");
                Integer time = call.argument("var4");
                String[] data = bytes2List(Arrays.copyOfRange(
                        Tool2.dimming(call.argument("type"), deviceType.longValue(), srcAddress, brightness, time), 5, 31));
                AdvertiseData data1 = getAdvertiseData2(data);
                AdvertiseData data2 = buildAdvertiseData1(call, data1);
                startAdv(data2, data1);
                result.success(null);

                break;
            }
            case "DimmingNight": {//0设备类型  1设备标识（源地址）
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                String[] data = bytes2List(Arrays.copyOfRange(
                        Tool2.dimmingNight(call.argument("type"), deviceType.longValue(), srcAddress), 5, 31));
                AdvertiseData data1 = getAdvertiseData2(data);
                AdvertiseData data2 = buildAdvertiseData1(call, data1);
                startAdv(data2, data1);
                result.success(null);

                break;
            }
            case "Temperature": {//0设备类型  1设备标识（源地址）,3色温,4渐变时间（1000ms为单位）
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                Integer temperature = call.argument("var3");
                Integer time = call.argument("var4");
                // Masking with 0xffff and casting keeps the low 16 bits as a signed short: 6500
                // stays 6500, 40000 (0x9C40) becomes -25536 and 70000 (0x11170) becomes 4464.
                String[] data = bytes2List(Arrays.copyOfRange(
                        Tool2.temperature(call.argument("type"), deviceType.longValue(), srcAddress,
                                (short) (temperature & 0xffff), (short) (time & 0xffff)), 5, 31));
                AdvertiseData data1 = getAdvertiseData2(data);
                AdvertiseData data2 = buildAdvertiseData1(call, data1);
                startAdv(data2, data1);
                result.success(null);

                break;
            }
            case "RgbSwitch": {//0设备类型  1设备标识（源地址）,3red,4green,5blue
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                Integer red = call.argument("var3");
                Integer green = call.argument("var4");
                Integer blue = call.argument("var5");
                String[] data = bytes2List(Arrays.copyOfRange(
                        Tool2.rgbSwitch(call.argument("type"), deviceType.longValue(), srcAddress, red, green, blue), 5, 31));
                AdvertiseData data1 = getAdvertiseData2(data);
                AdvertiseData data2 = buildAdvertiseData1(call, data1);
                startAdv(data2, data1);
                result.success(null);

                break;
            }
            case "RgbAuto": {//0设备类型  1设备标识（源地址）
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                Boolean selfCycle = call.argument("flag");
                String[] data = bytes2List(Arrays.copyOfRange(
                        Tool2.rgbAuto(call.argument("type"), deviceType.longValue(), srcAddress, selfCycle), 5, 31));
                AdvertiseData data1 = getAdvertiseData2(data);
                AdvertiseData data2 = buildAdvertiseData1(call, data1);
                startAdv(data2, data1);
                result.success(null);

                break;
            }
            case "FanMode": {//0设备类型  1设备标识（源地址）,3mode
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                Integer mode = call.argument("var3");
                String[] data = bytes2List(Arrays.copyOfRange(
                        Tool2.fanMode(call.argument("type"), deviceType.longValue(), srcAddress, (short) (mode & 0xffff)), 5, 31));
                AdvertiseData data1 = getAdvertiseData2(data);
                AdvertiseData data2 = buildAdvertiseData1(call, data1);
                startAdv(data2, data1);
                result.success(null);

                break;
            }
            case "FanSpeed": {//0设备类型  1设备标识（源地址）,3speed,4展开时间
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                Integer speed = call.argument("var3");
                Integer expandTime = call.argument("var4");
                String[] data = bytes2List(Arrays.copyOfRange(
                        Tool2.fanSpeed(call.argument("type"), deviceType.longValue(), srcAddress,
                                (short) (speed & 0xffff), (short) (expandTime & 0xffff)), 5, 31));
                AdvertiseData data1 = getAdvertiseData2(data);
                AdvertiseData data2 = buildAdvertiseData1(call, data1);
                startAdv(data2, data1);
                result.success(null);

                break;
            }
            case "FanSwayOnOff": {//0设备类型  1设备标识（源地址）,3LeftRightMove
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                Integer leftRightMove = call.argument("var3");
                String[] data = bytes2List(
                        Arrays.copyOfRange(
                                Tool2.fanSwayOnOff(call.argument("type"), deviceType.longValue(), srcAddress, leftRightMove), 5, 31));
                AdvertiseData data1 = getAdvertiseData2(data);
                AdvertiseData data2 = buildAdvertiseData1(call, data1);
                startAdv(data2, data1);
                result.success(null);

                break;
            }
            case "TimingClose": {//0设备类型  1设备标识（源地址）
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                Integer onOff = call.argument("var3");
                String[] data = bytes2List(
                        Arrays.copyOfRange(
                                Tool2.timingClose(call.argument("type"), deviceType.longValue(), srcAddress, onOff), 5, 31));
                AdvertiseData data1 = getAdvertiseData2(data);
                AdvertiseData data2 = buildAdvertiseData1(call, data1);
                startAdv(data2, data1);
                result.success(null);

                break;
            }
            case "SceneSwitch": {//0设备类型  1设备标识（源地址）,3sceneItem
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                Integer sceneItem = call.argument("var3");
                String[] data = bytes2List(
                        Arrays.copyOfRange(
                                Tool2.sceneSwitch(call.argument("type"), deviceType.longValue(), srcAddress, sceneItem), 5, 31));
                AdvertiseData data1 = getAdvertiseData2(data);
                AdvertiseData data2 = buildAdvertiseData1(call, data1);
                startAdv(data2, data1);
                result.success(null);

                break;
            }
            case "SceneSet": {
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                Integer sn = call.argument("var3");
                String[] data = bytes2List(Arrays.copyOfRange(
                        Tool2.sceneSet(call.argument("type"), deviceType.longValue(), srcAddress, sn), 5, 31));
                AdvertiseData data1 = getAdvertiseData2(data);
                AdvertiseData data2 = buildAdvertiseData1(call, data1);
                startAdv(data2, data1);
                result.success(null);

                break;

            }
            case "SceneReset": {
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                Integer sn = call.argument("var3");
                String[] data = bytes2List(Arrays.copyOfRange(
                        Tool2.sceneReset(call.argument("type"), deviceType.longValue(), srcAddress, sn), 5, 31));
                AdvertiseData data1 = getAdvertiseData2(data);
                AdvertiseData data2 = buildAdvertiseData1(call, data1);
                startAdv(data2, data1);
                result.success(null);

                break;

            }
            case "SceneOn": {//0设备类型  1设备标识（源地址）
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                String[] data = bytes2List(
                        Arrays.copyOfRange(
                                Tool2.sceneOn(call.argument("type"), deviceType.longValue(), srcAddress), 5, 31));
                AdvertiseData data1 = getAdvertiseData2(data);
                AdvertiseData data2 = buildAdvertiseData1(call, data1);
                startAdv(data2, data1);
                result.success(null);

                break;
            }
            case "Ventilation": {//0设备类型  1设备标识（源地址）,3VentilationMode
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                Integer ventilationMode = call.argument("var3");
                String[] data = bytes2List(Arrays.copyOfRange(
                        Tool2.ventilation(call.argument("type"), deviceType.longValue(), srcAddress, (short) (ventilationMode & 0xffff)), 5, 31));
                AdvertiseData data1 = getAdvertiseData2(data);
                AdvertiseData data2 = buildAdvertiseData1(call, data1);
                startAdv(data2, data1);
                result.success(null);

                break;
            }
            case "skyLightScene": {//0设备类型  1设备标识（源地址）,3sn,4a
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                // In this case the "type" argument is passed to Tool2 as sn, in the first
                // position, and var3 is passed as a.
                Integer sn = call.argument("type");
                Integer a = call.argument("var3");
                String[] data = bytes2List(
                        Arrays.copyOfRange(
                                Tool2.skyLightScene(sn, deviceType.longValue(), srcAddress, a), 5, 31));
                AdvertiseData data1 = getAdvertiseData2(data);
                // Only the command payload, in both slots. advertiseSettings is not rebuilt here,
                // so the timeout from the last call that set it applies: 2000 ms after
                // initBleController, or that call's duration.
                startAdv(data1, data1);
                result.success(null);

                break;
            }
            case "skyLightSceneAuto": {//0设备类型  1设备标识（源地址）,3a
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                // Here "type" carries a, the value Tool2.skyLightSceneAuto takes first.
                Integer a = call.argument("type");
                String[] data = bytes2List(
                        Arrays.copyOfRange(
                                Tool2.skyLightSceneAuto(a, deviceType.longValue(), srcAddress), 5, 31));
                AdvertiseData data1 = getAdvertiseData2(data);
                // As in skyLightScene, there is no encode payload and no new settings.
                startAdv(data1, data1);
                result.success(null);
                break;
            }
            case "WindDircOnOff": {//0设备类型  1设备标识（源地址）,3onOff
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                Boolean onOff = call.argument("flag");
                String[] data = bytes2List(
                        Arrays.copyOfRange(
                                Tool2.windDircOnOff(call.argument("type"), deviceType.longValue(), srcAddress, onOff), 5, 31));

                AdvertiseData data1 = getAdvertiseData2(data);
                AdvertiseData data2 = buildAdvertiseData1(call, data1);
                startAdv(data2, data1);
                result.success(null);
                break;
            }
            case "remoterBrightness": {//0设备类型  1设备标识（源地址）,3Brightness,4onOff
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                // Here "type" carries the brightness.
                Integer brightness = call.argument("type");
                Boolean onOff = call.argument("flag");
                String[] data = bytes2List(
                        Arrays.copyOfRange(
                                Tool2.remoterBrightness(brightness, deviceType.longValue(), srcAddress, onOff), 5, 31));

                AdvertiseData data1 = getAdvertiseData2(data);
                // Single payload in both slots, sent with whatever settings are current.
                startAdv(data1, data1);
                result.success(null);
                break;
            }
            case "remoterTemperature": {//0设备类型  1设备标识（源地址）,3Temperature,4onOff
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                // Here "type" carries the temperature.
                Integer temperature = call.argument("type");
                Boolean onOff = call.argument("flag");
                String[] data = bytes2List(
                        Arrays.copyOfRange(
                                Tool2.remoterTemperature(temperature, deviceType.longValue(), srcAddress, onOff), 5, 31));

                AdvertiseData data1 = getAdvertiseData2(data);
                // Single payload in both slots, sent with whatever settings are current.
                startAdv(data1, data1);
                result.success(null);
                break;
            }
            case "switchMultipleControl": {//0设备类型  1设备标识（源地址），3type，，4格式1ABCDEFG2Z23高两位为00开关开，00高两位为开开开，01高两位为开开关，10高两位为开关关,11高两位为关关关，00第6到第3位为AB（01代表关，1代表开）01第到第3位为AC,10第到第3位为BC,11第到第3位为AD,,01低3位为开关开，010低3位为关开关，011低3位为开开关,100低3位为关关开，101低3位为开关开,110低3位为关开开，111低3位为开开开，,5格式第二位开关1F00F10second,第二位开关2开播放F00F01second，第二位开关3空调控制为01,0100指令，,6,onoff
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                // type is read into a local and passed first, followed by the control value from
                // var3 and the flag.
                Integer type = call.argument("type");
                Integer control = call.argument("var3");
                Boolean onOff = call.argument("flag");
                String[] data = bytes2List(
                        Arrays.copyOfRange(
                                Tool2.multipleSwitch(type, deviceType.longValue(), srcAddress, control, onOff), 5, 31));
                AdvertiseData data1 = getAdvertiseData2(data);
                // No second payload, so all 20 rounds send the switch command.
                startAdv(data1, data1);
                result.success(null);
                break;
            }
            case "LockPairing": {//0设备类型  1设备标识（源地址）
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                Boolean flag = call.argument("flag");
                String[] data = bytes2List(Arrays.copyOfRange(
                        Tool2.lockOnOff(call.argument("type"), deviceType.longValue(), srcAddress, flag), 5, 31));
                AdvertiseData data1 = getAdvertiseData2(data);
                AdvertiseData data2 = buildAdvertiseData1(call, data1);
                startAdv(data2, data1);
                result.success(null);

                break;
            }
            case "WarmOnOff": {// 0设备类型  1设备标识（源地址）
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                // Takes both an Integer on/off value from var3 and the Boolean flag.
                Integer type = call.argument("type");
                Integer onoff = call.argument("var3");
                Boolean flag = call.argument("flag");
                String[] data = bytes2List(Arrays.copyOfRange(
                        Tool2.warmOnOff(type, deviceType.longValue(), srcAddress, onoff, flag), 5, 31));
                AdvertiseData data1 = getAdvertiseData2(data);
                AdvertiseData data2 = buildAdvertiseData1(call, data1);
                startAdv(data2, data1);
                result.success(null);

                break;
            }
            case "AidOnOff": {// 0设备类型  1设备标识（源地址）
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                Boolean onOff = call.argument("flag");
                String[] data = bytes2List(Arrays.copyOfRange(
                        Tool2.aidOnOff(call.argument("type"), deviceType.longValue(), srcAddress, onOff), 5, 31));
                AdvertiseData data1 = getAdvertiseData2(data);
                AdvertiseData data2 = buildAdvertiseData1(call, data1);
                startAdv(data2, data1);
                result.success(null);

                break;
            }
            case "SwingOnOff": {// 0设备类型  1设备标识（源地址）
                initConfig(result);
                Number deviceType = call.argument("var1");
                Integer srcAddress = call.argument("var2");
                Boolean onOff = call.argument("flag");
                String[] data = bytes2List(Arrays.copyOfRange(
                        Tool2.swingOnOff(call.argument("type"), deviceType.longValue(), srcAddress, onOff), 5, 31));
                AdvertiseData data1 = getAdvertiseData2(data);
                AdvertiseData data2 = buildAdvertiseData1(call, data1);
                startAdv(data2, data1);
                result.success(null);
                break;
            }
            case "launch": {
                // Falls back to the app's own package name when no id is given; the id is appended
                // to a Google Play details page address.
                String android_id = call.argument("android_id");
                if (android_id == null && activity != null) {
                    android_id = activity.getPackageName();
                }
                // Without an activity nothing opens, but the call still succeeds.
                if (activity != null)
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + android_id)));
                result.success(null);

                break;
            }
            default:
                // Unknown names get notImplemented, which the Dart side sees as a
                // MissingPluginException.
                result.notImplemented();
        }
    }

    /**
     * Stores both payloads, makes sure a live send thread exists, then restarts the batch at round
     * 0. A call during a running batch replaces the payloads for the next round and restarts the
     * 20-round count, so repeated calls keep advertising going.
     */
    private void startAdv(AdvertiseData data, AdvertiseData data1) {

        advertiseData[0] = data;
        advertiseData[1] = data1;
        // A thread that has returned from run cannot be started again, so a new one is made; this
        // happens on the first call and after detach has cleared the field.
        if (sendThread == null || !sendThread.isAlive()) {

            sendThread = new SendThread();
            sendThread.start();
        }
        // Written after the payloads, so because sendCount is volatile a thread that sees round 0
        // also sees the new data.
        synchronized (lock) {
            sendCount = 0;
        }
        // Wakes the thread if it is waiting. If it has not reached its wait yet, threadLock
        // rechecks, sees a count of 0 and does not wait.
        threadNotify();


    }

    /**
     * Builds the second payload from Tool2.encode. As a side effect it replaces the shared
     * advertiseSettings with low-latency, connectable, high-power settings that use this call's
     * duration.
     */
    private AdvertiseData buildAdvertiseData1(MethodCall call, AdvertiseData data1) {
        Integer duration = call.argument("duration");
        advertiseSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)

                .setTimeout(duration)//设置广播的最长时间，最大值为180000毫秒,0为不停止，如果是设置了不停止广播，必须还要调用BluetoothLeAdvertiser类的stopAdvertising方法，否则会发生异常
                .setConnectable(true)//设置是否是可连接的
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();


        Integer count = call.argument("count");
        Integer opcode = call.argument("opcode");
        Integer uk2 = call.argument("uk2");
        // address and payloadlength2 arrive as byte arrays, which is what the standard codec makes
        // of a Dart Uint8List; the other values are passed to Tool2.encode as they come.
        byte[] address = call.argument("address");
        Integer groupIndex = call.argument("groupIndex");
        byte[] payloadlength2 = call.argument("payloadlength2");
        Integer payloadlength1 = call.argument("payloadlength1");
        Integer src = call.argument("src");

        // The whole encode output goes to bytes2List without trimming, so it must be exactly 26
        // bytes long, unlike the command arrays, which are cut to 26 first.
        String[] data = bytes2List(Tool2.encode(count, opcode, uk2, address, groupIndex, payloadlength2, payloadlength1, src));
        return getAdvertiseData2(data);
    }

    private static final String BLE_IS_ON_OPEN_ERROR_CODE = "81";

    private void initConfig(MethodChannel.Result result) {
        // Retries setup only while the advertiser is still null; once created, the advertiser is
        // kept for the life of the plugin.
        if (bluetoothLeAdvertiser == null) {
            initBleController();
        }

    }


    private static final int REQUEST_COARSE_LOCATION_PERMISSIONS = 60;
    /**
     * Request code sent with the enable-Bluetooth intent in open.
     */
    private static final int BLE_REQUEST_CODE = 80;

    /**
     * Runs until the plugin detaches from the engine, which clears sendThread. It sleeps on lock
     * between batches.
     */
    class SendThread extends Thread {

        /**
         * One round stops both sets, starts set one with slot sendCount % 2, sleeps 200 ms and
         * counts up. A batch from startAdv therefore runs rounds 0 to 19, about 4 s, alternating
         * slot 0 and slot 1, then stops both sets and waits.
         */
        @Override
        public void run() {
            super.run();
            // The loop ends once sendThread no longer refers to this thread; the advertiseData
            // checks hold as long as the two-slot array is in place.
            while (sendThread == this && advertiseData != null && advertiseData.length > 0) {
                // The thread also waits while the adapter is disabled. Turning Bluetooth back on
                // does not wake it; only the next startAdv or a detach does.
                if (sendCount >= 20 || !bluetoothAdapter.isEnabled()) {
                    threadLock();
                } else {
                    // Stopping both sets first makes each round replace the previous advertisement
                    // rather than add to it.
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback2);

                    // Set one uses advertiseCallback, whose start result then starts set two from
                    // the slot chosen at that time.
                    bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData[sendCount % 2], advertiseCallback);
                    try {
                        sleep(200);
                        // The counter advances only after a full 200 ms. If the sleep is
                        // interrupted, the same round and payload are sent again. Under the lock,
                        // so it cannot overwrite a reset from startAdv.
                        synchronized (lock) {
                            sendCount++;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // After the 20th round the count is 20, and both sets are stopped so nothing
                    // is left advertising while the thread waits. If startAdv reset the count just
                    // before, the check is false and the next round begins.
                    if (sendCount >= 20) {
                        bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                        bluetoothLeAdvertiser.stopAdvertising(advertiseCallback2);

                    }

                }

            }
        }
    }

    /**
     * Runs only while there is an adapter and it is enabled. Otherwise the advertiser and callbacks
     * stay null and initConfig retries on the next command.
     */
    private void initBleController() {

        // Needs an adapter that is switched on; getBluetoothLeAdvertiser can return null when
        // Bluetooth is off.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();//获取到Ble广播器

            // New callback objects are made on each successful setup; the stop calls must pass
            // these same instances to stop the sets they started.
            advertiseCallback = new BleAdvertiseCallback();
            advertiseCallback2 = new BleAdvertiseCallback2();

            // Default settings with a 2000 ms timeout, which stay in effect until a call builds
            // settings from its own duration.
            advertiseSettings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)

                    .setTimeout(2000)//设置广播的最长时间，最大值为180000毫秒,0为不停止，如果是设置了不停止广播，必须还要调用BluetoothLeAdvertiser类的stopAdvertising方法，否则会发生异常
                    .setConnectable(true)//设置是否是可连接的
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .build();
            // Sets up Tool2 together with the advertiser and logs the value its init returns,
            // without checking it.
            Log.i(TAG, "蓝牙发包初始化结果:" + Tool2.init());

        }
    }

    /**
     * Starts the second advertising set once the system reports on the first, whether that start
     * succeeded or failed, so each round tries two sets with the same settings.
     */
    class BleAdvertiseCallback extends AdvertiseCallback {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            // The slot comes from sendCount at the moment the callback runs, which can be a later
            // round than the one that started set one if the callback arrives late.
            bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData[sendCount % 2], advertiseCallback2);
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            // If set one failed to start, set two is still tried with the same settings and slot.
            bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData[sendCount % 2], advertiseCallback2);

        }
    }

    /**
     * Has no behaviour of its own; it is the handle that identifies set two to startAdvertising
     * and stopAdvertising.
     */
    class BleAdvertiseCallback2 extends AdvertiseCallback {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);

        }
    }

    /**
     * Blocks the send thread until threadNotify runs. The loop's condition is checked again under
     * the lock, so a reset and notify that came just after the loop's check are not lost. If it is
     * interrupted it just returns, and the loop rechecks its condition.
     */
    private void threadLock() {
        synchronized (lock) {
            try {
                if (sendThread == Thread.currentThread() && (sendCount >= 20 || !bluetoothAdapter.isEnabled()))
                    lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * notify wakes a single waiter, which is enough because threadLock, the only place that waits
     * on lock, is called only from the send thread.
     */
    private void threadNotify() {
        synchronized (lock) {
            lock.notify();

        }
    }

    /**
     * Each list entry must be 4 hex digits: "FFF0" becomes 0000FFF0-0000-1000-8000-00805f9b34fb,
     * the 16-bit form built on the Bluetooth base UUID.
     */
    private AdvertiseData getAdvertiseData1(MethodCall call) {
        List<String> data = call.argument("data");
        // 创建广播数据
        final AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        // A missing "data" argument throws here, and ParcelUuid.fromString throws on an entry that
        // does not form a valid UUID.
        for (int i = 0; i < data.size(); i++)
            dataBuilder.addServiceUuid(ParcelUuid.fromString("0000" + data.get(i) + "-0000-1000-8000-00805f9b34fb"));
        return dataBuilder.build();
    }


    /**
     * Maps each string into the 16-bit slot of the base UUID and adds the UUIDs in array order.
     */
    private AdvertiseData getAdvertiseData2(String[] data) {
        // 创建广播数据
        final AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        // 每组4位十六进制填入16位UUID的位置
        for (String datum : data) {
            // For example, "AB12" becomes 0000AB12-0000-1000-8000-00805f9b34fb; with the 13
            // entries from bytes2List the payload holds 13 UUIDs.
            dataBuilder.addServiceUuid(ParcelUuid.fromString("0000" + datum + "-0000-1000-8000-00805f9b34fb"));
        }
        return dataBuilder.build();
    }

    /**
     * Turns 26 bytes into 13 UUID strings of two bytes each, with each pair swapped: bytes 0x12,
     * 0xAB give b[0]="12", b[1]="AB" and s[0]="AB12". Because 16-bit UUIDs are written low byte
     * first in advertising data, the bytes go out again as 12 AB. Exactly 26 bytes are needed: a
     * longer array runs past b, and a shorter one leaves entries of b null.
     */
    private String[] bytes2List(byte[] srcs) {
        String[] s = new String[13];
        String[] b = new String[26];
        for (int i = 0; i < srcs.length; i++) {
            // Each byte is masked to 0–255 and split into two hex digits. 0xAB is 171, 171/16 = 10
            // gives "A" and 171%16 = 11 gives "B", so the signed byte -85 also yields "AB".
            b[i] = to16String((srcs[i] & 0xFF) / 16) + to16String((srcs[i] & 0xFF) % 16);
        }
        // Reads b in pairs, i = 0, 2, …, 24, which fills s[0] to s[12].
        for (int i = 0; i < 26; i = i + 2)//i=i+2，高位低位交换
            s[i / 2] = b[i + 1] + b[i];
        return s;
    }

    /**
     * Maps 0–15 to one uppercase hex digit and any other value to "0"; the callers only pass a
     * quotient or a remainder of 16 taken from a value in 0–255, so the result is always a real
     * digit.
     */
    private String to16String(int a) {
        switch (a) {
            case 1:
                return "1";
            case 2:
                return "2";
            case 3:
                return "3";
            case 4:
                return "4";
            case 5:
                return "5";
            case 6:
                return "6";
            case 7:
                return "7";
            case 8:
                return "8";
            case 9:
                return "9";
            case 10:
                return "A";
            case 11:
                return "B";
            case 12:
                return "C";
            case 13:
                return "D";
            case 14:
                return "E";
            case 15:
                return "F";
            default:
                return "0";
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // The activity field is usually still null here, because the embedding attaches the
        // activity after the engine; onAttachedToActivity fills it in later.
        onAttachedToEngine(flutterPluginBinding.getBinaryMessenger(), activity);
    }

    private void onAttachedToEngine(BinaryMessenger binaryMessenger, Activity activity) {
        // Overwrites the field only when a value is given, so the engine path does not clear an
        // activity that is already set.
        if (activity != null)
            this.activity = activity;
        methodChannel = new MethodChannel(binaryMessenger, CHANNEL);
        methodChannel.setMethodCallHandler(this);
        // Null on hardware without Bluetooth, which is what the guard in onMethodCall checks.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If Bluetooth is off at this point the advertiser stays null, and the first command's
        // initConfig tries again.
        initBleController();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Stops channel dispatch and ends the send thread, which stops both sets after the round
        // in progress.
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
        // Clearing the field makes the send loop's condition false; setting the count to 20 and
        // notifying then release the thread from any wait so it can see the change.
        sendThread = null;
        synchronized (lock) {
            sendCount = 20;
        }
        threadNotify();
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // Kept for open and launch.
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Cleared during a configuration change; calls made in the meantime skip their intents.
        this.activity = null;

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // Takes the activity recreated after the configuration change.
        this.activity = binding.getActivity();

    }

    @Override
    public void onDetachedFromActivity() {
        // Without an activity, open and launch still reply success but open nothing.
        this.activity = null;
    }
}
