/*
 * Checks MapThemePolicy.night. An explicit mode 1 or 0 overrides the system night flag only while
 * now is within 10,000 ms after since: 15,000 still holds, 15,001 does not. A negative since, a
 * now before since, or the unknown mode 2 all follow the system uiMode.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import org.junit.Test;

public class MapThemePolicyTest {
    private static final int NIGHT = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_CAR;
    private static final int DAY = Configuration.UI_MODE_NIGHT_NO | Configuration.UI_MODE_TYPE_CAR;

    @Test
    public void explicitModeHoldsTenSecondsAfterSince() {
        assertTrue(MapThemePolicy.night(1, 5000, 15000, DAY));
        assertFalse(MapThemePolicy.night(0, 5000, 15000, NIGHT));
        assertTrue(MapThemePolicy.night(0, 5000, 15001, NIGHT));
    }

    @Test
    public void invalidSinceClockOrModeFallsBackToSystem() {
        assertTrue(MapThemePolicy.night(0, -1, 100, NIGHT));
        assertTrue(MapThemePolicy.night(0, 5000, 4999, NIGHT));
        assertFalse(MapThemePolicy.night(2, 5000, 6000, DAY));
        assertTrue(MapThemePolicy.night(2, 5000, 6000, NIGHT));
    }
}
