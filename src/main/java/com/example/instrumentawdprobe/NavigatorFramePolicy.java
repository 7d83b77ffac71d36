/*
 * Pure checks for incoming frames: a changed, recent stamp and a square size of 384 or 640.
 */
package com.example.instrumentawdprobe;

final class NavigatorFramePolicy {
    private NavigatorFramePolicy() {}

    static boolean shouldDecode(long stamp, long previousStamp, long nowMillis) {
        return stamp != previousStamp && isFresh(stamp, nowMillis);
    }

    /**
     * With now at 10_000, stamp 8_000 passes, while 6_000 or 11_000 fails.
     */
    static boolean isFresh(long stamp, long nowMillis) {
        return stamp > 0
                && stamp <= nowMillis
                && nowMillis - stamp <= 3_000;
    }

    static boolean isSupportedSize(int width, int height) {
        return width == height && (width == 384 || width == 640);
    }
}
