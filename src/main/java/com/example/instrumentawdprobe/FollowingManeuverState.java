/*
 * Holds the next maneuver's resource and distance label, trimmed, with empty strings instead of
 * null.
 */
package com.example.instrumentawdprobe;

final class FollowingManeuverState {
    String resource = "";
    String distance = "";

    void update(boolean active, String maneuverResource, String distanceLabel,
            boolean clearWhenIdle) {
        if (active) {
            resource = maneuverResource == null ? "" : maneuverResource.trim();
            // A distance is kept only alongside a non-empty resource.
            distance = resource.isEmpty() || distanceLabel == null ? "" : distanceLabel.trim();
        } else if (clearWhenIdle) {
            clear();
        }
    }

    void clear() {
        resource = "";
        distance = "";
    }
}
