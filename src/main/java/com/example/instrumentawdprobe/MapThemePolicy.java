package com.example.instrumentawdprobe;

import android.content.res.Configuration;

final class MapThemePolicy {
    private MapThemePolicy() {}

    // An explicit mode (0 day, 1 night) applies only while at most 10000 after `since`;
    // otherwise the system night mode from uiMode decides.
    static boolean night(int mode, long since, long now,
            int uiMode) {
        // For example, with since 5000 the explicit mode holds up to now 15000. A negative since,
        // a clock behind since, or any other mode value falls back to the system.
        if ((mode == 0 || mode == 1) && since >= 0 && now >= since
                && now - since <= 10_000) return mode == 1;
        int hwNight = uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return hwNight == Configuration.UI_MODE_NIGHT_YES;
    }
}
