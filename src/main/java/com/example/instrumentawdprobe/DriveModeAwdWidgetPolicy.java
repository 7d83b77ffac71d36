/*
 * Maps numeric drive-mode codes to display names and decides whether the AWD widget is shown.
 */
package com.example.instrumentawdprobe;

final class DriveModeAwdWidgetPolicy {
    static final int UNKNOWN = -1;
    static final int ECO = 0;
    static final int NORMAL = 1;
    static final int SPORT = 2;
    static final int SNOW = 3;
    static final int MUD = 4;
    static final int OFF_ROAD = 5;
    /**
     * Code 6 has no constant, so it gets the fallback name and hides the widget.
     */
    static final int SAND = 7;

    private DriveModeAwdWidgetPolicy() {}

    static boolean shouldShowAwdWidget(boolean globalEnabled, int driveMode) {
        if (!globalEnabled) {
            return false;
        }
        // Only Mud, Off-road and Sand show the widget, and never while the global switch is off.
        return driveMode == MUD || driveMode == OFF_ROAD || driveMode == SAND;
    }

    static String displayName(int driveMode) {
        switch (driveMode) {
            case ECO: return "Eco";
            case NORMAL: return "Normal";
            case SPORT: return "Sport";
            case SNOW: return "Snow";
            case MUD: return "Mud";
            case OFF_ROAD: return "Off-road";
            case SAND: return "Sand";
            // Any unlisted code, UNKNOWN included, gets this fallback label.
            default: return "неизвестно";
        }
    }
}
