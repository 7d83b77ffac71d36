/*
 * Requests the visual enable at most once per instance, and only when the status read is 0.
 */
package com.example.instrumentawdprobe;

final class TsrStartupCheck {
    static final int COMMAND_PROPERTY = 557846940;
    static final int STATUS_PROPERTY = 557847135;

    enum Result { DISABLED, ALREADY_CHECKED, ALREADY_ENABLED, UNKNOWN, REQUESTED }

    interface Port {
        Integer readStatus() throws Exception;
        void enableVisual() throws Exception;
    }

    /**
     * The flag is set before the read, so a null result or a thrown exception still counts as
     * checked.
     */
    private boolean checked;

    Result check(boolean sessionEnabled, Port port) throws Exception {
        if (!sessionEnabled) return Result.DISABLED;
        if (checked) return Result.ALREADY_CHECKED;
        checked = true;
        Integer status = port.readStatus();
        // Only 0 to 2 are accepted, and 1 or 2 mean already enabled.
        if (status == null || status < 0 || status > 2) return Result.UNKNOWN;
        if (status != 0) return Result.ALREADY_ENABLED;
        port.enableVisual();
        return Result.REQUESTED;
    }
}
