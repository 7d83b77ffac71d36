/*
 * Packs a distance into five bytes: decimeters as a little-endian 32-bit integer followed by a
 * unit byte.
 */
package com.example.instrumentawdprobe;

final class HudDistanceEncoder {
    static final int UNIT_METERS = 1;

    private HudDistanceEncoder() {
    }

    static byte[] encodeMeters(int meters) {
        // Negative input becomes 0, and the long multiply cannot overflow; e.g. 1500 m gives 15000
        // dm, bytes 0x98 0x3A 0 0.
        long decimeters = Math.max(0, meters) * 10L;
        // From 214748365 m upward the value clamps to Integer.MAX_VALUE.
        int value = decimeters > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) decimeters;
        return new byte[]{
                (byte) (value & 0xFF),
                (byte) ((value >>> 8) & 0xFF),
                (byte) ((value >>> 16) & 0xFF),
                (byte) ((value >>> 24) & 0xFF),
                (byte) UNIT_METERS
        };
    }
}
