/*
 * Tests NavigatorStateCache against a real SharedPreferences store under Robolectric. Each
 * broadcast is passed to update with an explicit elapsed-time stamp and read back through read at
 * a chosen time, so freshness, expiry and write throttling are checked without a running clock.
 * The order of updates matters: later position and maneuver broadcasts are layered over an earlier
 * route, and a route clear removes only part of that state.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigatorStateCacheTest {
    private SharedPreferences prefs;

    @Before
    public void start() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("navigator_state", 0);
        // Cleared before every test so that no cached route or timestamp from another test can
        // change the freshness or throttling results.
        NavigatorStateCache.clear(prefs);
    }

    /**
     * Shared route broadcast. Its distance of 1234.6 is expected to come back rounded to 1235
     * meters, and its negative time of -5.0 to come back clamped to 0 seconds.
     */
    private static Intent route() {
        return new Intent("Y.nav.map").putExtra("type", "route").putExtra("points", "55.1,37.2;55.2,37.3")
                .putExtra("routeId", "r1").putExtra("distanceToFinish", 1234.6).putExtra("timeToFinish", -5.0);
    }

    @Test
    public void routePositionAndManeuverAreReadBack() {
        NavigatorStateCache.update(prefs, route(), 1_000);
        NavigatorStateCache.update(prefs, new Intent("Y.nav.map").putExtra("type", "position")
                .putExtra("lat", 55.75).putExtra("lon", 37.61).putExtra("heading", "90.5"), 2_000);
        NavigatorStateCache.update(prefs, new Intent("Y.maneuver.guide").putExtra("resourceId", "turn_left")
                .putExtra("nextRoadName", "Садовая").putExtra("distance", "1,5").putExtra("unit", "км"), 3_000);
        // An unrecognised action is ignored even with type route, so the snapshot timestamp stays
        // at 3000 rather than 3500.
        NavigatorStateCache.update(prefs, new Intent("Other.action").putExtra("type", "route"), 3_500);

        // Read 1000 ms after the last accepted update, well inside the freshness window.
        NavigatorStateCache.Snapshot state = NavigatorStateCache.read(prefs, 4_000);
        assertTrue(state.fresh);
        assertEquals(3_000, state.updatedElapsedMs);
        assertEquals("55.1,37.2;55.2,37.3", state.routePoints);
        assertEquals("r1", state.routeId);
        assertEquals(1235, state.routeDistanceMeters);
        assertEquals(0, state.routeTimeSeconds);
        assertTrue(state.hasPosition);
        assertEquals(55.75, state.latitude, 0);
        assertEquals(2_000, state.positionUpdatedElapsedMs);
        // The heading is sent as the string "90.5" and comes back parsed as a float.
        assertEquals(90.5f, state.heading, 0);
        assertEquals("turn_left", state.maneuverResource);
        assertEquals("Садовая", state.nextRoad);
        // The distance "1,5" with a kilometre unit gives 1500: the comma acts as a decimal point
        // and the unit multiplies by 1000.
        assertEquals(1500, state.maneuverDistanceMeters);
        assertTrue(state.maneuverVisible);

        // A hidden signal keeps the maneuver while a route is cached; clearing the route keeps the position.
        NavigatorStateCache.update(prefs, new Intent("Y.maneuver.vis").putExtra("Visible", false), 5_000);
        // Visible false is ignored here because a route is still cached.
        assertTrue(NavigatorStateCache.read(prefs, 5_000).maneuverVisible);
        // The clear flag empties the route points to "" and hides the maneuver, but the separately
        // stored position survives.
        NavigatorStateCache.update(prefs, new Intent("Y.nav.map").putExtra("type", "route").putExtra("clear", true), 6_000);
        state = NavigatorStateCache.read(prefs, 6_000);
        assertEquals("", state.routePoints);
        assertFalse(state.maneuverVisible);
        assertTrue(state.hasPosition);
    }

    @Test
    public void silenceOverFiveMinutesEmptiesAndClears() {
        // Five minutes is 300000 ms. Read at 301000, the age is exactly 300000 and the cache is
        // still fresh; at 301001 it has expired.
        NavigatorStateCache.update(prefs, route(), 1_000);
        assertTrue(NavigatorStateCache.read(prefs, 301_000).fresh);
        // An expired read returns empty values (route "" and NaN latitude) and also removes the
        // stored keys.
        NavigatorStateCache.Snapshot stale = NavigatorStateCache.read(prefs, 301_001);
        assertFalse(stale.fresh);
        assertEquals("", stale.routePoints);
        assertTrue(Double.isNaN(stale.latitude));
        assertFalse(prefs.contains("navigator_cache_route_points"));
        // A time before the last update is expired too.
        NavigatorStateCache.update(prefs, route(), 10_000);
        // A read time 1 ms before the stored update gives a negative age, which counts as expired
        // rather than fresh.
        assertFalse(NavigatorStateCache.read(prefs, 9_999).fresh);
    }

    @Test
    public void repeatWithinThirtySecondsIsNotWrittenAgain() {
        // An identical route 29999 ms later (30999 - 1000) is not rewritten. At 31000 the gap
        // reaches 30000 and the timestamp moves.
        NavigatorStateCache.update(prefs, route(), 1_000);
        NavigatorStateCache.update(prefs, route(), 30_999);
        assertEquals(1_000, NavigatorStateCache.read(prefs, 31_000).updatedElapsedMs);
        NavigatorStateCache.update(prefs, route(), 31_000);
        assertEquals(31_000, NavigatorStateCache.read(prefs, 31_000).updatedElapsedMs);
    }

    @Test
    public void newerPositionOfSameSizeFromPackedBroadcastIsWritten() {
        // Both positions carry the same keys and value types, so their parcels are the same
        // length. The second must still be detected as a change by its values.
        NavigatorStateCache.update(prefs, received(55.75, 37.61), 1_000);
        NavigatorStateCache.update(prefs, received(55.76, 37.62), 2_000);
        NavigatorStateCache.Snapshot state = NavigatorStateCache.read(prefs, 2_000);
        assertEquals(55.76, state.latitude, 0);
        assertEquals(2_000, state.positionUpdatedElapsedMs);
    }

    /** A position broadcast as the receiver gets it: read back from a parcel, extras still packed. */
    private static Intent received(double latitude, double longitude) {
        Parcel parcel = Parcel.obtain();
        new Intent("Y.nav.map").putExtra("type", "position").putExtra("lat", latitude)
                .putExtra("lon", longitude).writeToParcel(parcel, 0);
        // The parcel is rewound to the start, otherwise createFromParcel would begin reading at
        // the end of the written data.
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return intent;
    }

    @Test
    public void numericManeuverExtrasAreKeptAsText() {
        // The int extras resourceId 17 and distance 850 are expected back as the text "17" and as
        // 850 meters.
        NavigatorStateCache.update(prefs, new Intent("Y.maneuver.guide").putExtra("resourceId", 17)
                .putExtra("distance", 850).putExtra("unit", "m"), 1_000);
        NavigatorStateCache.Snapshot state = NavigatorStateCache.read(prefs, 1_000);
        assertEquals("17", state.maneuverResource);
        assertEquals(850, state.maneuverDistanceMeters);
    }

    @Test
    public void distancesParseCommasAndKilometres() {
        // Traced cases: a unit inside the text wins over the unit argument ("2 km" with "m" gives
        // 2000), the sign is dropped ("-5" gives 5), and malformed or null input gives 0.
        assertEquals(1500, NavigatorStateCache.parseDistanceMeters("1,5 km", ""));
        assertEquals(850, NavigatorStateCache.parseDistanceMeters("850", "m"));
        assertEquals(2000, NavigatorStateCache.parseDistanceMeters("2 km", "m"));
        assertEquals(5, NavigatorStateCache.parseDistanceMeters("-5", "m"));
        assertEquals(0, NavigatorStateCache.parseDistanceMeters("1.2.3", "m"));
        assertEquals(0, NavigatorStateCache.parseDistanceMeters(null, null));
    }
}
