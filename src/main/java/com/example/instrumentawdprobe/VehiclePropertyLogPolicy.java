/*
 * Limits logging for six named vehicle properties. The last value, time and seen flag for each
 * name sit in parallel arrays indexed like NAMES.
 */
package com.example.instrumentawdprobe;

import java.util.Objects;

final class VehiclePropertyLogPolicy {
    private static final String[] NAMES = {
            "EstimatedCouplingTorque", "EngWhlTrqRatio", "MeanEffectiveTorque",
            "ENGINE_STATE", "STAT_LEVER_MODE", "F_DRIVEMODE"
    };
    private final String[] values = new String[NAMES.length];
    private final long[] times = new long[NAMES.length];
    private final boolean[] seen = new boolean[NAMES.length];

    // The first three properties are logged at most once per second, the rest only when their value changes.
    boolean shouldLog(String name, String value, long now) {
        int index = -1;
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                index = i;
                break;
            }
        }
        if (index >= 0 && seen[index]) {
            // now >= times guards against a clock going backwards: an earlier now logs and resets
            // the time. For example, after a log at 5000, a call at 5999 is skipped and one at
            // 6000 logs.
            if (index < 3 && now >= times[index] && now - times[index] < 1_000) return false;
            if (index >= 3 && Objects.equals(values[index], value)) return false;
        }
        // Unknown names always log and leave no state.
        if (index >= 0) {
            seen[index] = true;
            values[index] = value;
            times[index] = now;
        }
        return true;
    }
}
