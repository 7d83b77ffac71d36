/*
 * Checks that the AWD widget is shown only when the feature is enabled and the drive mode is mud,
 * off-road or sand, and that codes without a name fall back to the same placeholder as UNKNOWN.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DriveModeAwdWidgetPolicyTest {
    @Test
    public void widgetShowsOnlyForMudOffRoadAndSandWhileEnabled() {
        assertTrue(DriveModeAwdWidgetPolicy.shouldShowAwdWidget(true, DriveModeAwdWidgetPolicy.MUD));
        assertTrue(DriveModeAwdWidgetPolicy.shouldShowAwdWidget(true, DriveModeAwdWidgetPolicy.OFF_ROAD));
        assertTrue(DriveModeAwdWidgetPolicy.shouldShowAwdWidget(true, DriveModeAwdWidgetPolicy.SAND));
        assertFalse(DriveModeAwdWidgetPolicy.shouldShowAwdWidget(false, DriveModeAwdWidgetPolicy.MUD));
        assertFalse(DriveModeAwdWidgetPolicy.shouldShowAwdWidget(true, DriveModeAwdWidgetPolicy.SNOW));
        // Code 6 is not one of the three listed modes, so the widget stays hidden even while
        // enabled.
        assertFalse(DriveModeAwdWidgetPolicy.shouldShowAwdWidget(true, 6));
    }

    @Test
    public void unlistedCodesGetFallbackName() {
        assertEquals("Off-road", DriveModeAwdWidgetPolicy.displayName(5));
        assertEquals("Sand", DriveModeAwdWidgetPolicy.displayName(7));
        // Codes 5 and 7 have names, but 6 does not.
        assertEquals("неизвестно", DriveModeAwdWidgetPolicy.displayName(6));
        assertEquals("неизвестно", DriveModeAwdWidgetPolicy.displayName(DriveModeAwdWidgetPolicy.UNKNOWN));
    }
}
