/*
 * Decides at most once per boot whether to request a full open, returning a Result that names the
 * gate that stopped it. The caller's flags are checked first, then the Port claims the boot, reads
 * the ignition and the status, and may send the open request.
 */
package com.example.instrumentawdprobe;

final class SunshadeStartupCheck {
    static final long STARTUP_WINDOW_MS = 120_000L;
    static final int IGNITION = 557847151;
    static final int STATUS = 557847286;
    static final int COMMAND = 557847285;

    enum Result {
        DISABLED, UNLICENSED, NOT_STARTUP, ALREADY_CHECKED, IGNITION_OFF,
        UNKNOWN, ALREADY_OPEN, REQUESTED
    }

    interface Port {
        boolean claimBoot(int bootId);
        Integer ignition() throws Exception;
        Integer status() throws Exception;
        void openFully() throws Exception;
    }

    static Result check(boolean sessionEnabled, boolean licensed, boolean engineStarted,
                        boolean trustedDisplay, int bootCount, long appUptimeMs,
                        Port port) throws Exception {
        if (!sessionEnabled) return Result.DISABLED;
        if (!licensed) return Result.UNLICENSED;
        // An uptime of exactly 120000 ms still counts as startup; 120001 ms does not.
        if (!engineStarted || !trustedDisplay || bootCount < 0
                || appUptimeMs < 0L || appUptimeMs > STARTUP_WINDOW_MS)
            return Result.NOT_STARTUP;
        // The boot is claimed only after every flag check passes, so any later stop leaves it
        // already claimed.
        if (!port.claimBoot(bootCount)) return Result.ALREADY_CHECKED;
        Integer ignition = port.ignition();
        // A null ignition reading is treated like any value other than 2.
        if (ignition == null || ignition != 2) return Result.IGNITION_OFF;
        Integer status = port.status();
        if (status == null) return Result.UNKNOWN;
        if (status == 5) return Result.ALREADY_OPEN;
        // Only status 1 or 7 leads to openFully; exceptions from the Port propagate to the caller.
        if (status != 1 && status != 7) return Result.UNKNOWN;
        port.openFully();
        return Result.REQUESTED;
    }
}
