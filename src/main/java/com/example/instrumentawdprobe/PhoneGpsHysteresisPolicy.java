/*
 * Decides between phone GPS and vehicle GPS with hysteresis. acceptFix turns the phone on only
 * after two fixes in a row, each no more than STALE_MS after the last. shouldUseVehicleGps falls
 * back to the vehicle and resets when phone fixes are missing, stale, or not allowed. Both methods
 * share the synchronized counters.
 */
package com.example.instrumentawdprobe;

final class PhoneGpsHysteresisPolicy {
    static final int REQUIRED_FIXES_TO_ACTIVATE = 2;
    static final long STALE_MS = 12_000L;

    private int consecutiveFixes;
    private boolean phoneActive;
    private long lastAcceptedFixElapsedMs;

    synchronized boolean acceptFix(long elapsedMs) {
        // A time of 0 marks "no fix yet", so a fix at 0 or less is rejected.
        if (elapsedMs <= 0) return false;
        if (lastAcceptedFixElapsedMs > 0
                && (elapsedMs < lastAcceptedFixElapsedMs
                || elapsedMs - lastAcceptedFixElapsedMs > STALE_MS)) {
            // Example: fixes at 1000 and 2000 return false and then true. A fix at 20000 after
            // that is 18000 later, which is over STALE_MS, so it starts over at one fix and
            // returns false.
            consecutiveFixes = 0;
            phoneActive = false;
        }
        lastAcceptedFixElapsedMs = elapsedMs;
        if (!phoneActive) {
            consecutiveFixes++;
            phoneActive = consecutiveFixes >= REQUIRED_FIXES_TO_ACTIVATE;
        }
        return phoneActive;
    }

    synchronized boolean shouldUseVehicleGps(boolean gpsAllowed, long elapsedMs) {
        boolean missing = !gpsAllowed
                || lastAcceptedFixElapsedMs <= 0
                || elapsedMs < lastAcceptedFixElapsedMs
                || elapsedMs - lastAcceptedFixElapsedMs > STALE_MS;
        if (missing) reset();
        return missing;
    }

    synchronized void reset() {
        consecutiveFixes = 0;
        phoneActive = false;
        lastAcceptedFixElapsedMs = 0L;
    }
}
