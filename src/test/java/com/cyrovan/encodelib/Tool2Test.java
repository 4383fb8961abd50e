/*
 * Checks Tool2's byte layouts directly: a full command frame, the width of short arguments, the
 * shared sequence counter and encode()'s 26-byte payload.
 */
package com.cyrovan.encodelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class Tool2Test {
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void commandFrameIsTheHeaderThenLittleEndianFieldsOfTheirOwnWidths() {
        Tool2.init();
        // Every argument overflows its field so that the truncation shows: 0x1FF, a 40-bit id, a
        // 17-bit address and 0x102 keep only FF, 78 56 34 12, EF BE and 02.
        byte[] frame = Tool2.warmOnOff(0x1FF, 0xAB_1234_5678L, 0x1_BEEF, 0x102, false);

        assertEquals(31, frame.length);
        assertArrayEquals(bytes(0x02, 0x01, 0x06, 0x1B, 0x03), Arrays.copyOfRange(frame, 0, 5));
        // type one byte, device type low 32 bits, source address two bytes, sequence, opcode, int one byte, boolean.
        assertArrayEquals(bytes(0xFF, 0x78, 0x56, 0x34, 0x12, 0xEF, 0xBE, 0x00, Tool2.WARM_ON_OFF, 0x02, 0x00),
                Arrays.copyOfRange(frame, 5, 16));
        assertArrayEquals(new byte[15], Arrays.copyOfRange(frame, 16, 31));
        // fanSpeed's shorts follow the opcode at index 13, so 0x1234 and 1 give 34 12 01 at
        // indexes 14 to 16.
        assertArrayEquals(bytes(0x34, 0x12, 0x01), Arrays.copyOfRange(
                Tool2.fanSpeed(0, 0, 0, (short) 0x1234, (short) 1), 14, 17));
    }

    @Test
    public void sequenceStepsForEachCommandFrameAndInitResetsIt() {
        assertTrue(Tool2.init());
        // Index 12 is the sequence byte: the 5 header bytes plus payload byte 7.
        assertEquals(0, Tool2.sceneOn(0, 0, 0)[12]);
        assertEquals(1, Tool2.common(0, 0, 0, 0x42, 1, 2, 3, 4, 5, 6, 7)[12]);
        // encode() between frames leaves the sequence alone, so the next frame gets 2.
        Tool2.encode(0, 0, 0, new byte[0], 0, new byte[0], 0, 0);
        assertEquals(2, Tool2.lampOnOff(0, 0, 0, true)[12]);

        Tool2.init();
        assertEquals(0, Tool2.binding(0, 0, 0, true)[12]);
    }

    @Test
    public void encodeFillsExactly26Bytes() {
        byte[] payload = Tool2.encode(0x101, 2, 3, bytes(4, 5, 6), 7, bytes(8), 9, 0x0B0A);

        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 0x0A, 0x0B, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                payload);
    }
}
