/*
 * Computes a license time that is never below previous or wall. Elapsed time since anchor counts
 * only on boot, and rolledBack is true off boot when now exceeds previous by more than 300.
 */
package com.example.instrumentawdprobe;

final class LicenseClock {
    static long now(long previous, long wall, long fallback, long elapsed, long anchor, boolean boot) {
        long result = Math.max(previous, wall);
        // A 5000 ms span since anchor adds 5 to previous.
        if (boot && elapsed >= anchor) return Math.max(result, previous + (elapsed - anchor) / 1000);
        return Math.max(result, fallback);
    }
    static boolean rolledBack(long previous, long now, boolean boot) { return !boot && previous + 300 < now; }
}
