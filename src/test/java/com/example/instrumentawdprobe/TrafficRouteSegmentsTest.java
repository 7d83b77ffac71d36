/*
 * Tests TrafficRouteSegments.buildRuns, which takes a point count and one traffic label per gap
 * between points and merges neighbouring gaps of the same class into runs of point indices.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TrafficRouteSegmentsTest {
    private static void run(TrafficRouteSegments.Run run, int first, int last, int traffic) {
        assertEquals(first, run.firstPoint);
        assertEquals(last, run.lastPoint);
        assertEquals(traffic, run.trafficClass);
    }

    @Test
    public void adjacentRunsShareTheirBoundaryPoint() {
        List<TrafficRouteSegments.Run> runs = TrafficRouteSegments.buildRuns(4,
                Arrays.asList("FREE", " free ", "HARD"));
        assertEquals(2, runs.size());
        run(runs.get(0), 0, 2, TrafficRouteSegments.FREE);
        run(runs.get(1), 2, 3, TrafficRouteSegments.HEAVY);
        List<TrafficRouteSegments.Run> classes = TrafficRouteSegments.buildRuns(4,
                Arrays.asList("light", "Blocked", "VERY_HARD"));
        run(classes.get(0), 0, 1, TrafficRouteSegments.LIGHT);
        run(classes.get(1), 1, 3, TrafficRouteSegments.HEAVY);
    }

    @Test
    public void countMismatchGivesOneUnknownRunAndTooFewPointsNone() {
        List<TrafficRouteSegments.Run> runs = TrafficRouteSegments.buildRuns(4, Arrays.asList("FREE"));
        assertEquals(1, runs.size());
        run(runs.get(0), 0, 3, TrafficRouteSegments.UNKNOWN);
        run(TrafficRouteSegments.buildRuns(3, null).get(0), 0, 2, TrafficRouteSegments.UNKNOWN);
        assertTrue(TrafficRouteSegments.buildRuns(1, Arrays.asList()).isEmpty());
    }
}
