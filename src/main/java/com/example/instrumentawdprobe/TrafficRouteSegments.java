/*
 * Turns one congestion label per route segment into runs of consecutive segments that share a
 * traffic class. Each run is given by the inclusive indices of its first and last point.
 */
package com.example.instrumentawdprobe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class TrafficRouteSegments {
    static final int UNKNOWN = 0;
    static final int FREE = 1;
    static final int LIGHT = 2;
    static final int HEAVY = 3;

    /**
     * Adjacent runs share their boundary point, so one run's lastPoint equals the next run's
     * firstPoint.
     */
    static final class Run {
        final int firstPoint, lastPoint, trafficClass;

        Run(int firstPoint, int lastPoint, int trafficClass) {
            this.firstPoint = firstPoint;
            this.lastPoint = lastPoint;
            this.trafficClass = trafficClass;
        }
    }

    private TrafficRouteSegments() {}

    static List<Run> buildRuns(int pointCount, List<String> congestions) {
        if (pointCount < 2) return Collections.emptyList();
        // Label i belongs to the segment from point i to point i+1, so exactly pointCount-1 labels
        // are needed; a null list or a wrong count becomes one UNKNOWN run.
        if (congestions == null || congestions.size() != pointCount - 1)
            return Collections.singletonList(new Run(0, pointCount - 1, UNKNOWN));
        List<Run> out = new ArrayList<>();
        int start = 0, value = trafficClass(congestions.get(0));
        for (int i = 1; i < congestions.size(); i++) {
            int next = trafficClass(congestions.get(i));
            if (next != value) {
                // For 4 points and labels FREE, FREE, HARD, the class changes at i=2, giving
                // Run(0,2,FREE); the final add gives Run(2,3,HEAVY).
                out.add(new Run(start, i, value));
                start = i;
                value = next;
            }
        }
        out.add(new Run(start, pointCount - 1, value));
        return out;
    }

    static int trafficClass(String congestion) {
        if (congestion == null) return UNKNOWN;
        // Labels are trimmed and upper-cased with Locale.US, so " light " maps to LIGHT.
        switch (congestion.trim().toUpperCase(Locale.US)) {
            case "FREE": return FREE;
            case "LIGHT": return LIGHT;
            case "HARD":
            case "BLOCKED":
            case "VERY_HARD": return HEAVY;
            default: return UNKNOWN;
        }
    }
}
