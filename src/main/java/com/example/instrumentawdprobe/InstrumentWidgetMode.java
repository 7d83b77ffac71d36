/*
 * Defines the int mode constants and the predicates built on them: only NAVIGATION uses the
 * navigator, while both NAVIGATION and MAP show a map.
 */
package com.example.instrumentawdprobe;

final class InstrumentWidgetMode {
    static final int NAVIGATION = 3;
    static final int MAP = 4;

    private InstrumentWidgetMode() {}

    static boolean usesNavigator(int mode) {
        return mode == NAVIGATION;
    }

    static boolean showsMap(int mode) {
        return usesNavigator(mode) || mode == MAP;
    }

    static boolean drawsLegacyOverlay(boolean isNavigation, boolean hasPreview, boolean mapMode) {
        // For example, a non-navigation mode with a preview and mapMode false returns false, while
        // the same case without a preview returns true.
        return !isNavigation && (!hasPreview || mapMode);
    }
}
