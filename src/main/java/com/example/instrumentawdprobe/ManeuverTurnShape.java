package com.example.instrumentawdprobe;

import java.util.Locale;

final class ManeuverTurnShape {
    /** 1 for hard or sharp turns, -1 for slight, easy, keep, exit or fork,
     * 0 otherwise.
     */
    static int verticalDirection(String turn) {
        String type = turn == null ? "" : turn.toLowerCase(Locale.US)
                .replace('-', '_');
        // Hard or sharp is checked first, so "sharp_exit" returns 1, not -1.
        if (type.contains("hard") || type.contains("sharp")) return 1;
        if (type.contains("slight") || type.contains("easy")
                || type.contains("keep") || type.contains("exit")
                || type.contains("fork")) return -1;
        return 0;
    }
}
