/*
 * Pure arithmetic for a time-limited trial: delta measures elapsed time from one of two clocks,
 * used adds a persisted amount to a runtime amount with each capped at MAX_AGE, and allowed checks
 * the result against PERIOD.
 */
package com.example.instrumentawdprobe;

final class OfflineTrial {
    static final long PERIOD = 604_800L;
    static final long MAX_AGE = 316_224_000L;

    static long delta(long monotonic, long wall, long monotonicBase, long wallBase, boolean truth) {
        // The wall clock is used only when truth is set and it has not gone backwards; its
        // millisecond difference is divided by 1000, while the monotonic difference is used as is
        // and clamped at 0.
        if (truth && wall >= wallBase) return (wall - wallBase) / 1000L;
        return Math.max(0L, monotonic - monotonicBase);
    }

    static long used(long persisted, long runtime) {
        return Math.min(MAX_AGE, Math.max(0L, persisted) + Math.min(MAX_AGE, Math.max(0L, runtime)));
    }

    static boolean allowed(boolean enabled, boolean subscribed, boolean untrusted, long elapsed) {
        return enabled && !subscribed && !untrusted && elapsed >= 0L && elapsed < PERIOD;
    }
}
