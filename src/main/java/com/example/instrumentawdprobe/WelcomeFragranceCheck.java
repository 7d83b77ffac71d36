/*
 * Runs a one-shot read-then-enable sequence through Port. checked is set before the read, so a
 * failing or unknown read still uses up the single attempt.
 */
package com.example.instrumentawdprobe;

final class WelcomeFragranceCheck {
    static final int COMMAND_PROPERTY = 557847102;
    static final int STATUS_PROPERTY = 557847120;

    interface Port {
        Integer read() throws Exception;
        void enable() throws Exception;
    }

    enum Result {
        DISABLED, ALREADY_CHECKED, ALREADY_ENABLED, UNKNOWN, REQUESTED
    }

    private boolean checked;

    Result check(boolean enabled, Port port) throws Exception {
        if (!enabled) return Result.DISABLED;
        if (checked) return Result.ALREADY_CHECKED;
        checked = true;
        Integer value = port.read();
        // Only 0 and 1 are recognised: 0 means already enabled, 1 triggers enable, and any other
        // value, such as 2, gives UNKNOWN.
        if (value == null || value != 0 && value != 1) return Result.UNKNOWN;
        if (value == 0) return Result.ALREADY_ENABLED;
        port.enable();
        return Result.REQUESTED;
    }
}
