/*
 * Decides whether to send a one-time lock request when the app starts, using a `Port` that reads
 * vehicle values, records which boot was already handled, and sends the lock. `check` runs the
 * cheapest gates first: settings, licence, then the startup window. Only after that does it touch
 * the port, so an out-of-window call never reads the vehicle.
 */
package com.example.instrumentawdprobe;

final class RearClimateStartupCheck {
    static final long STARTUP_WINDOW_MS = 120_000L;
    static final int IGNITION = 557847151;
    static final int STATUS = 557846824;
    static final int COMMAND = 557846825;

    interface Port {
        boolean claimBoot(int bootId);
        Integer ignition() throws Exception;
        Integer status() throws Exception;
        void lock() throws Exception;
    }

    enum Result {
        DISABLED, UNLICENSED, NOT_STARTUP, ALREADY_CHECKED, IGNITION_OFF,
        UNKNOWN, READ_FAILED, ALREADY_LOCKED, REQUESTED
    }

    /**
     * A read failure yields `READ_FAILED`, but exceptions from `claimBoot` or `lock` propagate to
     * the caller. Example: `elapsed` 130000 is past 120000, so the result is `NOT_STARTUP` before
     * any port call.
     */
    static Result check(boolean enabled, boolean licensed, boolean foreground,
            boolean idle, int bootId, long elapsed, Port port) throws Exception {
        if (!enabled) return Result.DISABLED;
        if (!licensed) return Result.UNLICENSED;
        if (!foreground || !idle || bootId < 0 || elapsed < 0
                || elapsed > STARTUP_WINDOW_MS) return Result.NOT_STARTUP;

        final Integer ignition;
        final Integer status;
        try {
            ignition = port.ignition();
            if (ignition == null || ignition != 2) return Result.IGNITION_OFF;
            status = port.status();
        } catch (Exception e) {
            return Result.READ_FAILED;
        }
        if (ignition == null || ignition != 2) return Result.IGNITION_OFF;
        if (status == null) return Result.UNKNOWN;
        if (status != 0 && status != 1) return Result.UNKNOWN;
        // The boot is claimed before the locked test, so a status of 1 still consumes this boot
        // and a later call returns `ALREADY_CHECKED`.
        if (!port.claimBoot(bootId)) return Result.ALREADY_CHECKED;
        if (status == 1) return Result.ALREADY_LOCKED;
        port.lock();
        return Result.REQUESTED;
    }
}
