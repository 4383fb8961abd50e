/*
 * Builds the byte arrays that device commands are advertised in. Each builder method passes its
 * opcode and arguments to frame(), which writes the five header bytes, the common fields and a
 * class-wide sequence byte into a zero-filled 31-byte buffer. encode() lays out a separate 26-byte
 * payload with no header and no sequence. The sequence is shared static state: every frame() call
 * takes its current value and steps it, and init() puts it back to 0. frame() and init() both lock
 * on the class, so two threads never build frames from the same sequence read.
 */
package com.cyrovan.encodelib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds the advertising frames of the device commands. A command frame is 31 bytes: the flags
 * header 02 01 06 and the 16-bit UUID list header 1B 03, which the advertiser writes itself, then
 * a 26-byte payload. Multi-byte fields are little-endian.
 * <p>
 * Payload: [0] the first argument, [1..4] the device type or id (low 32 bits), [5..6] the source
 * address, [7] the sequence number, [8] the opcode, then the command's own arguments in their
 * order (a boolean as 1 or 0, an int as one byte, a short as two bytes), zeros after.
 */
public final class Tool2 {
    /**
     * Only frame() writes these bytes and encode() leaves them out, which is why a frame is 31
     * bytes and encode() gives 26.
     */
    private static final byte[] HEADER = {0x02, 0x01, 0x06, 0x1B, 0x03};
    /**
     * ByteBuffer.allocate zero-fills, so bytes past the last field stay 0. A frame has 17 bytes
     * for arguments after its nine fixed payload bytes, and putting more throws
     * BufferOverflowException.
     */
    private static final int PAYLOAD_LENGTH = 26;

    /**
     * Opcodes go at payload byte 8 (frame index 13). Each of these 27 values is used by exactly
     * one builder below, while common() takes any opcode.
     */
    public static final int BINDING = 0x01;
    public static final int GENERIC_ON_OFF = 0x02;
    public static final int LAMP_ON_OFF = 0x03;
    public static final int DIMMING = 0x04;
    public static final int DIMMING_NIGHT = 0x05;
    public static final int TEMPERATURE = 0x06;
    public static final int RGB_SWITCH = 0x07;
    public static final int RGB_AUTO = 0x08;
    public static final int FAN_MODE = 0x09;
    public static final int FAN_SPEED = 0x0A;
    public static final int FAN_SWAY_ON_OFF = 0x0B;
    public static final int TIMING_CLOSE = 0x0C;
    public static final int SCENE_SWITCH = 0x0D;
    public static final int SCENE_SET = 0x0E;
    public static final int SCENE_RESET = 0x0F;
    public static final int SCENE_ON = 0x10;
    public static final int VENTILATION = 0x11;
    public static final int SKY_LIGHT_SCENE = 0x12;
    public static final int SKY_LIGHT_SCENE_AUTO = 0x13;
    public static final int WIND_DIRC_ON_OFF = 0x14;
    public static final int REMOTER_BRIGHTNESS = 0x15;
    public static final int REMOTER_TEMPERATURE = 0x16;
    public static final int MULTIPLE_SWITCH = 0x17;
    public static final int LOCK_ON_OFF = 0x18;
    public static final int WARM_ON_OFF = 0x19;
    public static final int AID_ON_OFF = 0x1A;
    public static final int SWING_ON_OFF = 0x1B;

    /** Stepped for each command frame, so that a device tells a new command from repeats. */
    private static byte sequence;

    private Tool2() {
    }

    /** Sets the sequence number back to 0. */
    public static synchronized boolean init() {
        // This runs under the same class lock as frame(), so a reset never lands between a frame
        // reading the sequence and stepping it; the result is always true.
        sequence = 0;
        return true;
    }

    /** The 26-byte header payload that goes out between the command frames. */
    public static byte[] encode(int count, int opcode, int uk2, byte[] address, int groupIndex,
                                byte[] payloadlength2, int payloadlength1, int src) {
        ByteBuffer buffer = ByteBuffer.allocate(PAYLOAD_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
        // The fields go in this order: count, opcode and uk2 as their low bytes, address as given,
        // groupIndex's byte, payloadlength2 as given, payloadlength1's byte, then src as two
        // little-endian bytes. The used length is 7 plus both array lengths, so arrays of 3 and 1
        // bytes give 11 bytes and 15 zeros, and more than 19 array bytes together overflow. The
        // sequence is neither read nor stepped.
        buffer.put((byte) count).put((byte) opcode).put((byte) uk2).put(address).put((byte) groupIndex)
                .put(payloadlength2).put((byte) payloadlength1).putShort((short) src);
        return buffer.array();
    }

    /**
     * Because of the post-increment, the first frame after init() carries 0 and the next carries
     * 1. The byte wraps from 127 to -128 (0x80) and returns to 0 after 256 frames.
     */
    private static synchronized byte[] frame(int first, long deviceType, int srcAddress, int opcode, Object... args) {
        ByteBuffer buffer = ByteBuffer.allocate(HEADER.length + PAYLOAD_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
        // The casts keep only the low bits: first 0x1FF gives FF, deviceType 0xAB12345678 gives 78
        // 56 34 12, and srcAddress 0x1BEEF gives EF BE.
        buffer.put(HEADER).put((byte) first).putInt((int) deviceType).putShort((short) srcAddress)
                .put(sequence++).put((byte) opcode);
        for (Object arg : args) {
            // Each argument takes its width from its boxed type, in call order: a Boolean is one
            // byte, 1 or 0; a Short is two little-endian bytes; an Integer is its low byte. Any
            // other type, such as a Long, fails the Integer cast with ClassCastException.
            if (arg instanceof Boolean) {
                buffer.put((byte) ((Boolean) arg ? 1 : 0));
            } else if (arg instanceof Short) {
                buffer.putShort((Short) arg);
            } else {
                buffer.put(((Integer) arg).byteValue());
            }
        }
        return buffer.array();
    }

    /**
     * The seven values become one byte each, filling payload bytes 9 to 15.
     */
    public static byte[] common(int type, long deviceType, int srcAddress, int opCode, int p0, int p1, int p2,
                                int p3, int p4, int p5, int p6) {
        return frame(type, deviceType, srcAddress, opCode, p0, p1, p2, p3, p4, p5, p6);
    }

    public static byte[] binding(int type, long deviceType, int srcAddress, boolean flag) {
        return frame(type, deviceType, srcAddress, BINDING, flag);
    }

    public static byte[] genericOnOff(int type, long deviceType, int srcAddress, boolean onOff) {
        return frame(type, deviceType, srcAddress, GENERIC_ON_OFF, onOff);
    }

    public static byte[] lampOnOff(int type, long deviceType, int srcAddress, boolean onOff) {
        return frame(type, deviceType, srcAddress, LAMP_ON_OFF, onOff);
    }

    public static byte[] dimming(int type, long deviceType, int srcAddress, int brightness, int time) {
        return frame(type, deviceType, srcAddress, DIMMING, brightness, time);
    }

    /**
     * There are no arguments, so everything after the opcode is zero.
     */
    public static byte[] dimmingNight(int type, long deviceType, int srcAddress) {
        return frame(type, deviceType, srcAddress, DIMMING_NIGHT);
    }

    /**
     * Shorts take two bytes each, so temperature 0x1234 and time 1 give 34 12 01 00 after the
     * opcode.
     */
    public static byte[] temperature(int type, long deviceType, int srcAddress, short temperature, short time) {
        return frame(type, deviceType, srcAddress, TEMPERATURE, temperature, time);
    }

    public static byte[] rgbSwitch(int type, long deviceType, int srcAddress, int red, int green, int blue) {
        return frame(type, deviceType, srcAddress, RGB_SWITCH, red, green, blue);
    }

    public static byte[] rgbAuto(int type, long deviceType, int srcAddress, boolean selfCycle) {
        return frame(type, deviceType, srcAddress, RGB_AUTO, selfCycle);
    }

    public static byte[] fanMode(int type, long deviceType, int srcAddress, short mode) {
        return frame(type, deviceType, srcAddress, FAN_MODE, mode);
    }

    public static byte[] fanSpeed(int type, long deviceType, int srcAddress, short speed, short expandTime) {
        return frame(type, deviceType, srcAddress, FAN_SPEED, speed, expandTime);
    }

    public static byte[] fanSwayOnOff(int type, long deviceType, int srcAddress, int leftRightMove) {
        return frame(type, deviceType, srcAddress, FAN_SWAY_ON_OFF, leftRightMove);
    }

    public static byte[] timingClose(int type, long deviceType, int srcAddress, int onOff) {
        return frame(type, deviceType, srcAddress, TIMING_CLOSE, onOff);
    }

    public static byte[] sceneSwitch(int type, long deviceType, int srcAddress, int sceneItem) {
        return frame(type, deviceType, srcAddress, SCENE_SWITCH, sceneItem);
    }

    public static byte[] sceneSet(int type, long deviceType, int srcAddress, int sn) {
        return frame(type, deviceType, srcAddress, SCENE_SET, sn);
    }

    public static byte[] sceneReset(int type, long deviceType, int srcAddress, int sn) {
        return frame(type, deviceType, srcAddress, SCENE_RESET, sn);
    }

    public static byte[] sceneOn(int type, long deviceType, int srcAddress) {
        return frame(type, deviceType, srcAddress, SCENE_ON);
    }

    public static byte[] ventilation(int type, long deviceType, int srcAddress, short ventilationMode) {
        return frame(type, deviceType, srcAddress, VENTILATION, ventilationMode);
    }

    /**
     * Here sn, not a type, fills payload byte 0. The same holds for a in skyLightSceneAuto and for
     * the brightness and temperature of the two remoter builders.
     */
    public static byte[] skyLightScene(int sn, long deviceType, int srcAddress, int a) {
        return frame(sn, deviceType, srcAddress, SKY_LIGHT_SCENE, a);
    }

    public static byte[] skyLightSceneAuto(int a, long deviceType, int srcAddress) {
        return frame(a, deviceType, srcAddress, SKY_LIGHT_SCENE_AUTO);
    }

    public static byte[] windDircOnOff(int type, long deviceType, int srcAddress, boolean onOff) {
        return frame(type, deviceType, srcAddress, WIND_DIRC_ON_OFF, onOff);
    }

    public static byte[] remoterBrightness(int brightness, long deviceType, int srcAddress, boolean onOff) {
        return frame(brightness, deviceType, srcAddress, REMOTER_BRIGHTNESS, onOff);
    }

    public static byte[] remoterTemperature(int temperature, long deviceType, int srcAddress, boolean onOff) {
        return frame(temperature, deviceType, srcAddress, REMOTER_TEMPERATURE, onOff);
    }

    /**
     * control's byte comes first, then onOff as 1 or 0.
     */
    public static byte[] multipleSwitch(int type, long deviceType, int srcAddress, int control, boolean onOff) {
        return frame(type, deviceType, srcAddress, MULTIPLE_SWITCH, control, onOff);
    }

    public static byte[] lockOnOff(int type, long deviceType, int srcAddress, boolean flag) {
        return frame(type, deviceType, srcAddress, LOCK_ON_OFF, flag);
    }

    public static byte[] warmOnOff(int type, long deviceType, int srcAddress, int onOff, boolean flag) {
        return frame(type, deviceType, srcAddress, WARM_ON_OFF, onOff, flag);
    }

    public static byte[] aidOnOff(int type, long deviceType, int srcAddress, boolean onOff) {
        return frame(type, deviceType, srcAddress, AID_ON_OFF, onOff);
    }

    public static byte[] swingOnOff(int type, long deviceType, int srcAddress, boolean onOff) {
        return frame(type, deviceType, srcAddress, SWING_ON_OFF, onOff);
    }
}
