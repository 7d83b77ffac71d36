/*
 * Saves a fullscreen request tagged with the device boot count in the awd_display preferences. It
 * reads them back for FullscreenSessionPolicy, so a request lasts only until the next reboot.
 */
package com.example.instrumentawdprobe;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

final class FullscreenSessionStore {
    private static final String REQUESTED = "cluster_fullscreen_requested";
    private static final String BOOT = "cluster_fullscreen_boot";

    private static int boot(Context context) {
        // Returns -1 when the setting is absent, which blocks restoring.
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.BOOT_COUNT, -1);
    }

    static boolean shouldRestore(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("awd_display", Context.MODE_PRIVATE);
        return FullscreenSessionPolicy.shouldRestore(
                preferences.getBoolean(REQUESTED, false),
                preferences.getInt(BOOT, -1), boot(context),
                preferences.getBoolean("enabled", false),
                preferences.getInt("idle_mode", 1) == InstrumentWidgetMode.NAVIGATION);
    }

    static void save(Context context, boolean requested) {
        context.getSharedPreferences("awd_display", Context.MODE_PRIVATE).edit()
                .putBoolean(REQUESTED, requested)
                .putInt(BOOT, boot(context))
                .commit();
    }
}
