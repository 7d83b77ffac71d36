/*
 * Checks that a saved full-screen request is restored only within the boot it was made in, as
 * counted by Settings.Global.BOOT_COUNT, and only while the display is enabled in the navigation
 * idle mode.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FullscreenSessionTest {
    @Test
    public void requestLastsOnlyForTheBootItWasMadeIn() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 7);
        app.getSharedPreferences("awd_display", 0).edit().putBoolean("enabled", true)
                .putInt("idle_mode", InstrumentWidgetMode.NAVIGATION).commit();
        FullscreenSessionStore.save(app, true);
        assertTrue(FullscreenSessionStore.shouldRestore(app));
        app.getSharedPreferences("awd_display", 0).edit().putInt("idle_mode", InstrumentWidgetMode.MAP).commit();
        // Switching the idle mode to MAP stops the restore without touching the saved request.
        assertFalse(FullscreenSessionStore.shouldRestore(app));
        app.getSharedPreferences("awd_display", 0).edit().putInt("idle_mode", InstrumentWidgetMode.NAVIGATION).commit();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 8);
        // The same settings under boot count 8 fail, so the request lasted only for boot 7.
        assertFalse(FullscreenSessionStore.shouldRestore(app));
    }

    @Test
    public void policyNeedsKnownSameBootAndBothSettings() {
        assertTrue(FullscreenSessionPolicy.shouldRestore(true, 0, 0, true, true));
        // A boot count of -1 is treated as unknown and refused even when both counts match, while
        // 0 is accepted.
        assertFalse(FullscreenSessionPolicy.shouldRestore(true, -1, -1, true, true));
        assertFalse(FullscreenSessionPolicy.shouldRestore(false, 3, 3, true, true));
        assertFalse(FullscreenSessionPolicy.shouldRestore(true, 3, 3, false, true));
        assertFalse(FullscreenSessionPolicy.shouldRestore(true, 3, 3, true, false));
    }
}
