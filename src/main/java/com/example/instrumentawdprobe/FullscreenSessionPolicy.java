/*
 * Restores fullscreen only if it was requested during the current boot and both settings are on; a
 * boot count of -1 never matches.
 */
package com.example.instrumentawdprobe;

final class FullscreenSessionPolicy {
    static boolean shouldRestore(boolean manualRequested, int rememberedBoot,
            int currentBoot, boolean globalEnabled, boolean autoOpenEnabled) {
        return manualRequested
                && currentBoot >= 0
                && rememberedBoot == currentBoot
                && globalEnabled
                && autoOpenEnabled;
    }
}
