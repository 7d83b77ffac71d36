package com.example.instrumentawdprobe;

import java.util.Locale;

final class ManeuverIconName {
    /** Maps a maneuver resource name to an icon name, or an empty string
     * when the maneuver is not recognised.
     */
    static String forResource(String resource) {
        // Lower-cases and maps '-' to '_', so "Turn-Slight-Right" becomes "turn_slight_right" and
        // returns "take_right"; null is treated as empty.
        String r = resource == null ? "" : resource.toLowerCase(Locale.US)
                .replace('-', '_');
        // Roundabouts are checked first, so "roundabout_exit_right" gives "out_circular_movement",
        // not "exit_right". The "out" inside the word "roundabout" is not an exit.
        if (r.contains("circular") || r.contains("roundabout") || r.contains("round_"))
            return r.replace("roundabout", "").contains("out") || r.contains("exit")
                    ? "out_circular_movement" : "in_circular_movement";
        if (r.contains("finish")) return "finish";
        if (r.contains("boardferry") || r.contains("board_ferry")) return "boardferry";
        // "right" wins when both sides appear.
        String side = r.contains("right") ? "right"
                : r.contains("left") ? "left" : "";
        if (r.contains("uturn") || r.contains("u_turn") || r.contains("turn_back"))
            return "turn_back_" + (side.isEmpty() ? "left" : side);
        if (!side.isEmpty()) {
            if (r.contains("exit")) return "exit_" + side;
            if (r.contains("hard") || r.contains("sharp")) return "hard_turn_" + side;
            if (r.contains("take") || r.contains("slight") || r.contains("easy")
                    || r.contains("keep") || r.contains("fork")) return "take_" + side;
            return "turn_" + side;
        }
        if (r.contains("straight") || r.contains("forward")) return "forward";
        if (r.endsWith("via")) return "via";
        return "";
    }
}
