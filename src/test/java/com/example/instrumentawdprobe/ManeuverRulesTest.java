/*
 * Pins the string rules that turn maneuver resource names into icon names and vertical turn
 * shapes, and the carry-over rules of FollowingManeuverState.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ManeuverRulesTest {
    @Test
    public void iconNamesFollowTheOrderOfTheRules() {
        // Matching ignores case and accepts hyphens where underscores appear, as
        // "Turn-Slight-Right" shows. On roundabouts an exit or out word gives the out icon, while
        // a bare side such as roundabout_left still counts as entering.
        assertEquals("take_right", ManeuverIconName.forResource("Turn-Slight-Right"));
        assertEquals("out_circular_movement", ManeuverIconName.forResource("roundabout_exit_right"));
        assertEquals("in_circular_movement", ManeuverIconName.forResource("context_ra_in_circular"));
        assertEquals("in_circular_movement", ManeuverIconName.forResource("roundabout"));
        assertEquals("in_circular_movement", ManeuverIconName.forResource("roundabout_enter"));
        assertEquals("in_circular_movement", ManeuverIconName.forResource("roundabout_left"));
        assertEquals("out_circular_movement", ManeuverIconName.forResource("roundabout_out"));
        // A u-turn without a side gives the left icon. When both sides appear, as in
        // turn_left_right, right is chosen. route_via maps to via, but via_point and null give an
        // empty name.
        assertEquals("turn_back_left", ManeuverIconName.forResource("uturn"));
        assertEquals("turn_back_right", ManeuverIconName.forResource("u-turn-right"));
        assertEquals("turn_right", ManeuverIconName.forResource("turn_left_right"));
        assertEquals("exit_left", ManeuverIconName.forResource("exit_left"));
        assertEquals("hard_turn_right", ManeuverIconName.forResource("sharp_right"));
        assertEquals("forward", ManeuverIconName.forResource("straight"));
        assertEquals("via", ManeuverIconName.forResource("route_via"));
        assertEquals("boardferry", ManeuverIconName.forResource("board_ferry"));
        assertEquals("", ManeuverIconName.forResource(null));
        assertEquals("", ManeuverIconName.forResource("via_point"));
    }

    @Test
    public void turnShapeChecksHardBeforeSlight() {
        // sharp_exit gives 1 and Keep-Left gives -1, while a plain turn_left and null give 0.
        assertEquals(1, ManeuverTurnShape.verticalDirection("sharp_exit"));
        assertEquals(-1, ManeuverTurnShape.verticalDirection("Keep-Left"));
        assertEquals(0, ManeuverTurnShape.verticalDirection("turn_left"));
        assertEquals(0, ManeuverTurnShape.verticalDirection(null));
    }

    @Test
    public void followingManeuverKeepsDistanceOnlyWithResource() {
        FollowingManeuverState state = new FollowingManeuverState();
        // Values are trimmed, and a null resource clears the distance. An update whose first flag
        // is false keeps the previous resource, unless the last flag is true, which clears both
        // fields.
        state.update(true, " turn_left ", " 200 м ", false);
        assertEquals("turn_left", state.resource);
        assertEquals("200 м", state.distance);
        state.update(true, null, "200 м", false);
        assertEquals("", state.distance);
        state.update(true, "turn_left", "200 м", false);
        state.update(false, null, null, false);
        assertEquals("turn_left", state.resource);
        state.update(false, null, null, true);
        assertEquals("", state.resource);
        assertEquals("", state.distance);
    }
}
