package com.example.instrumentawdprobe;

import java.util.Locale;

final class ManeuverIconName {
    /** Maps a maneuver resource name to an icon name, or an empty string
     * when the maneuver is not recognised.
     */
    static String forResource(String resource) {
        // Lower-cases and maps '-' to '_', so "Turn-Slight-Right" becomes "turn_slight_right" and
        // returns "take_right"; null is treated as empty.
        String type = resource == null ? "" : resource.toLowerCase(Locale.US)
                .replace('-', '_');
        // Roundabouts are checked first, so "roundabout_exit_right" gives "out_circular_movement",
        // not "exit_right". The "out" inside the word "roundabout" is not an exit.
        if (type.contains("circular") || type.contains("roundabout") || type.contains("round_"))
            return type.replace("roundabout", "").contains("out") || type.contains("exit")
                    ? "out_circular_movement" : "in_circular_movement";
        if (type.contains("finish")) return "finish";
        if (type.contains("boardferry") || type.contains("board_ferry")) return "boardferry";
        // "right" wins when both sides appear.
        String side = type.contains("right") ? "right"
                : type.contains("left") ? "left" : "";
        if (type.contains("uturn") || type.contains("u_turn") || type.contains("turn_back"))
            return "turn_back_" + (side.isEmpty() ? "left" : side);
        if (!side.isEmpty()) {
            if (type.contains("exit")) return "exit_" + side;
            if (type.contains("hard") || type.contains("sharp")) return "hard_turn_" + side;
            if (type.contains("take") || type.contains("slight") || type.contains("easy")
                    || type.contains("keep") || type.contains("fork")) return "take_" + side;
            return "turn_" + side;
        }
        if (type.contains("straight") || type.contains("forward")) return "forward";
        if (type.endsWith("via")) return "via";
        return "";
    }
}
