/*
 * Decides whether an active route last seen at a given time has gone stale.
 */
package com.example.instrumentawdprobe;

final class NavigatorRouteFreshnessPolicy {
    static final long WATCHDOG_INTERVAL_MS = 30_000L;

    static final long MAX_LIVE_ROUTE_SILENCE_MS = 300_000L;

    private NavigatorRouteFreshnessPolicy() {
    }

    /**
     * Example: last seen at 1000 ms and now 302000 ms gives an age of 301000 ms, which is over the
     * limit, so it is expired. A negative age, where now is before lastSeen, also counts as
     * expired.
     */
    static boolean isExpired(boolean active, long lastSeenMs, long nowMs) {
        if (!active || lastSeenMs <= 0L) {
            return false;
        }
        long age = nowMs - lastSeenMs;
        return age < 0L || age > MAX_LIVE_ROUTE_SILENCE_MS;
    }
}
