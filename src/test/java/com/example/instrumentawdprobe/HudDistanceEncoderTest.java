/*
 * Checks the five-byte HUD distance: metres times ten as a little-endian int, followed by unit
 * byte 1.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class HudDistanceEncoderTest {
    @Test
    public void decimetersLittleEndianWithUnitByte() {
        // 1500 m is 15000 dm, 0x3A98, written low byte first.
        assertArrayEquals(new byte[] {(byte) 0x98, 0x3A, 0, 0, 1}, HudDistanceEncoder.encodeMeters(1500));
    }

    @Test
    public void negativeGivesZeroAndHugeClampsToIntMax() {
        assertArrayEquals(new byte[] {0, 0, 0, 0, 1}, HudDistanceEncoder.encodeMeters(-5));
        // 214748365 m is 2147483650 dm, above Integer.MAX_VALUE, so it clamps to 0x7FFFFFFF.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x7F, 1},
                HudDistanceEncoder.encodeMeters(214748365));
    }
}
