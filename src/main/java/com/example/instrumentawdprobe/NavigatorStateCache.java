/*
 * Keeps the latest navigation broadcast state in SharedPreferences and rebuilds it later as an
 * immutable Snapshot. update() accepts only the three action strings below, skips exact repeats
 * through a dedup signature held in static fields, and then writes only the keys the intent
 * carries, always refreshing the UPDATED timestamp. read() clears everything and returns an empty
 * Snapshot when nothing was written or NavigatorRouteFreshnessPolicy reports the state as expired.
 * Doubles and floats are stored as raw bit patterns because SharedPreferences has no double type,
 * and clear() wipes both the keys and the dedup state.
 */
package com.example.instrumentawdprobe;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Locale;

final class NavigatorStateCache {
    /**
     * update() handles only these three actions, and any other action is filtered out by
     * isSupportedAction before anything is written.
     */
    static final String ACTION_MAP = "Y.nav.map";
    static final String ACTION_MANEUVER = "Y.maneuver.guide";
    static final String ACTION_MANEUVER_VISIBILITY = "Y.maneuver.vis";

    private static final String PREFIX = "navigator_cache_";
    private static final String UPDATED = PREFIX + "updated_elapsed";
    private static final String POSITION_UPDATED = PREFIX + "position_updated_elapsed";
    private static final String ROUTE_POINTS = PREFIX + "route_points";
    private static final String ROUTE_ID = PREFIX + "route_id";
    private static final String NEXT_ROAD = PREFIX + "next_road";
    private static final String MANEUVER_RESOURCE = PREFIX + "maneuver_resource";
    private static final String MANEUVER_DISTANCE = PREFIX + "maneuver_distance";
    private static final String ROUTE_DISTANCE = PREFIX + "route_distance";
    private static final String ROUTE_TIME = PREFIX + "route_time";
    private static final String MANEUVER_VISIBLE = PREFIX + "maneuver_visible";
    private static final String HAS_POSITION = PREFIX + "has_position";
    private static final String LATITUDE = PREFIX + "latitude";
    private static final String LONGITUDE = PREFIX + "longitude";
    private static final String HEADING = PREFIX + "heading";
    /**
     * An intent identical to the last one written is skipped only inside this window; after 30_000
     * ms it is written again, which moves UPDATED forward.
     */
    private static final long DEDUP_WINDOW_MS = 30_000L;

    /**
     * These fields are shared by every caller in the process and are guarded by the class lock;
     * while lastSignature is null, no intent counts as a duplicate.
     */
    private static String lastSignature;
    private static long lastWriteElapsedMs = Long.MIN_VALUE;

    /**
     * fresh is false only in the value built by empty(); read() sets it to true for any state it
     * has not expired.
     */
    static final class Snapshot {
        final boolean fresh;
        final long updatedElapsedMs;
        final long positionUpdatedElapsedMs;
        final String routePoints;
        final String routeId;
        final String nextRoad;
        final String maneuverResource;
        final int maneuverDistanceMeters;
        final int routeDistanceMeters;
        final int routeTimeSeconds;
        final boolean maneuverVisible;
        final boolean hasPosition;
        final double latitude;
        final double longitude;
        final float heading;

        Snapshot(
                boolean fresh,
                long updatedElapsedMs,
                long positionUpdatedElapsedMs,
                String routePoints,
                String routeId,
                String nextRoad,
                String maneuverResource,
                int maneuverDistanceMeters,
                int routeDistanceMeters,
                int routeTimeSeconds,
                boolean maneuverVisible,
                boolean hasPosition,
                double latitude,
                double longitude,
                float heading) {
            this.fresh = fresh;
            this.updatedElapsedMs = updatedElapsedMs;
            this.positionUpdatedElapsedMs = positionUpdatedElapsedMs;
            this.routePoints = routePoints;
            this.routeId = routeId;
            this.nextRoad = nextRoad;
            this.maneuverResource = maneuverResource;
            this.maneuverDistanceMeters = maneuverDistanceMeters;
            this.routeDistanceMeters = routeDistanceMeters;
            this.routeTimeSeconds = routeTimeSeconds;
            this.maneuverVisible = maneuverVisible;
            this.hasPosition = hasPosition;
            this.latitude = latitude;
            this.longitude = longitude;
            this.heading = heading;
        }

        /**
         * The strings are empty rather than null, so callers can call isEmpty() without a null
         * check, and NaN coordinates match hasPosition being false.
         */
        static Snapshot empty() {
            return new Snapshot(
                    false,
                    0L,
                    0L,
                    "",
                    "",
                    "",
                    "",
                    0,
                    0,
                    0,
                    false,
                    false,
                    Double.NaN,
                    Double.NaN,
                    Float.NaN);
        }
    }

    private NavigatorStateCache() {
    }

    static boolean isSupportedAction(String action) {
        return ACTION_MAP.equals(action)
                || ACTION_MANEUVER.equals(action)
                || ACTION_MANEUVER_VISIBILITY.equals(action);
    }

    static void update(SharedPreferences prefs, Intent intent, long elapsedRealtimeMs) {
        if (prefs == null || intent == null || !isSupportedAction(intent.getAction())) {
            return;
        }
        // The signature depends only on the intent, so it is built outside the lock.
        String signature = signatureOf(intent);
        synchronized (NavigatorStateCache.class) {
            // Example: the same signature written at 10_000 and seen again at 35_000 gives a gap
            // of 25_000, so it is skipped; at 40_001 it is written. A skip does not move
            // lastWriteElapsedMs, so the window counts from the last real write.
            if (signature.equals(lastSignature)
                    && elapsedRealtimeMs - lastWriteElapsedMs < DEDUP_WINDOW_MS) {
                return;
            }
            lastSignature = signature;
            lastWriteElapsedMs = elapsedRealtimeMs;
        }

        // Every branch below applies this editor, so any accepted intent refreshes the freshness
        // timestamp, even one that changes nothing else.
        SharedPreferences.Editor editor = prefs.edit()
                .putLong(UPDATED, elapsedRealtimeMs);
        String action = intent.getAction();
        if (ACTION_MANEUVER_VISIBILITY.equals(action)) {
            boolean visible = intent.getBooleanExtra("Visible", false);
            // A visible value of true is always stored, but false is stored only when no route
            // points are cached.
            if (!visible && !prefs.getString(ROUTE_POINTS, "").isEmpty()) {
                // While a route is cached, a "hidden" signal does not clear the maneuver state.
                editor.apply();
                return;
            }
            editor.putBoolean(MANEUVER_VISIBLE, visible);
            editor.apply();
            return;
        }
        if (ACTION_MANEUVER.equals(action)) {
            // Only extras that are present get written, and the other maneuver keys keep their
            // earlier values.
            if (intent.hasExtra("resourceId")) {
                editor.putString(MANEUVER_RESOURCE, stringExtra(intent, "resourceId"));
            }
            if (intent.hasExtra("nextRoadName")) {
                editor.putString(NEXT_ROAD, stringExtra(intent, "nextRoadName"));
            }
            if (intent.hasExtra("distance")
                    || intent.hasExtra("unit")) {
                // Either a distance or a unit extra makes the maneuver visible, even if the
                // distance parses to 0.
                editor.putInt(MANEUVER_DISTANCE, parseDistanceMeters(
                        stringExtra(intent, "distance"),
                        stringExtra(intent, "unit")));
                editor.putBoolean(MANEUVER_VISIBLE, true);
            }
            if (intent.hasExtra("distanceleft")) {
                // The unit is fixed to "m", so the value is scaled to metres only when the
                // distance text itself contains km or км.
                editor.putInt(ROUTE_DISTANCE, parseDistanceMeters(
                        stringExtra(intent, "distanceleft"),
                        "m"));
            }
            editor.apply();
            return;
        }

        // Only ACTION_MAP reaches this point. A type other than route or position writes nothing
        // here except the finish distance and time below.
        String type = stringExtra(intent, "type");
        boolean clear = intent.getBooleanExtra("clear", false);
        if ("route".equals(type)) {
            if (clear) {
                // This drops the route guidance but leaves the cached position and heading in
                // place.
                clearRouteGuidance(editor);
            } else {
                if (intent.hasExtra("points")) {
                    editor.putString(ROUTE_POINTS, stringExtra(intent, "points"));
                }
                if (intent.hasExtra("routeId")) {
                    editor.putString(ROUTE_ID, stringExtra(intent, "routeId"));
                }
            }
        } else if ("position".equals(type)
                && intent.hasExtra("lat")
                && intent.hasExtra("lon")) {
            // getDoubleExtra gives the NaN default for a missing extra or one of another type, and
            // NaN fails isValidPosition, so the position is left unchanged.
            double latitude = intent.getDoubleExtra("lat", Double.NaN);
            double longitude = intent.getDoubleExtra("lon", Double.NaN);
            if (isValidPosition(latitude, longitude)) {
                // The raw bits keep the exact double value; read() turns them back with
                // longBitsToDouble.
                editor.putBoolean(HAS_POSITION, true)
                        .putLong(LATITUDE, Double.doubleToRawLongBits(latitude))
                        .putLong(LONGITUDE, Double.doubleToRawLongBits(longitude))
                        .putLong(POSITION_UPDATED, elapsedRealtimeMs);
                // Reading the heading as an Object accepts a String or any number through
                // String.valueOf. A missing heading is stored as NaN and replaces the earlier one.
                Object rawHeading = intent.getExtras() == null
                        ? null
                        : intent.getExtras().get("heading");
                try {
                    float heading = rawHeading == null
                            ? Float.NaN
                            : Float.parseFloat(String.valueOf(rawHeading));
                    editor.putInt(HEADING, Float.floatToRawIntBits(heading));
                } catch (NumberFormatException ignored) {
                    editor.putInt(HEADING, Float.floatToRawIntBits(Float.NaN));
                }
            }
        }

        // These keys are read for any map intent, including a route clear, because they run after
        // the type branch. Example: 1234.6 rounds to 1235, and -5 is clamped to 0.
        if (intent.hasExtra("distanceToFinish")) {
            editor.putInt(ROUTE_DISTANCE, Math.max(0,
                    (int) Math.round(intent.getDoubleExtra("distanceToFinish", 0D))));
        }
        if (intent.hasExtra("timeToFinish")) {
            editor.putInt(ROUTE_TIME, Math.max(0,
                    (int) Math.round(intent.getDoubleExtra("timeToFinish", 0D))));
        }
        editor.apply();
    }

    static Snapshot read(SharedPreferences prefs, long elapsedRealtimeMs) {
        if (prefs == null) {
            return Snapshot.empty();
        }
        long updated = prefs.getLong(UPDATED, 0L);
        // An UPDATED value of 0 or less means nothing was written since the last clear.
        if (updated <= 0
                || NavigatorRouteFreshnessPolicy.isExpired(
                hasCachedState(prefs), updated, elapsedRealtimeMs)) {
            // An expired state is wiped here, so later reads also return empty until update()
            // writes again.
            clear(prefs);
            return Snapshot.empty();
        }
        boolean hasPosition = prefs.getBoolean(HAS_POSITION, false);
        double latitude = hasPosition
                ? Double.longBitsToDouble(prefs.getLong(LATITUDE, Double.doubleToRawLongBits(Double.NaN)))
                : Double.NaN;
        double longitude = hasPosition
                ? Double.longBitsToDouble(prefs.getLong(LONGITUDE, Double.doubleToRawLongBits(Double.NaN)))
                : Double.NaN;
        // This check runs again on read, so stored values outside the lat/lon ranges still come
        // out with hasPosition false.
        if (!isValidPosition(latitude, longitude)) {
            hasPosition = false;
        }
        // The heading is not tied to hasPosition and may be NaN.
        float heading = Float.intBitsToFloat(prefs.getInt(HEADING, Float.floatToRawIntBits(Float.NaN)));
        return new Snapshot(
                true,
                updated,
                prefs.getLong(POSITION_UPDATED, 0L),
                prefs.getString(ROUTE_POINTS, ""),
                prefs.getString(ROUTE_ID, ""),
                prefs.getString(NEXT_ROAD, ""),
                prefs.getString(MANEUVER_RESOURCE, ""),
                prefs.getInt(MANEUVER_DISTANCE, 0),
                prefs.getInt(ROUTE_DISTANCE, 0),
                prefs.getInt(ROUTE_TIME, 0),
                prefs.getBoolean(MANEUVER_VISIBLE, false),
                hasPosition,
                latitude,
                longitude,
                heading);
    }

    static void clear(SharedPreferences prefs) {
        if (prefs == null) {
            return;
        }
        // Resetting the dedup state lets the next intent be written at once, even if it matches
        // the one written before the clear.
        synchronized (NavigatorStateCache.class) {
            lastSignature = null;
            lastWriteElapsedMs = Long.MIN_VALUE;
        }
        prefs.edit()
                .remove(UPDATED)
                .remove(POSITION_UPDATED)
                .remove(ROUTE_POINTS)
                .remove(ROUTE_ID)
                .remove(NEXT_ROAD)
                .remove(MANEUVER_RESOURCE)
                .remove(MANEUVER_DISTANCE)
                .remove(ROUTE_DISTANCE)
                .remove(ROUTE_TIME)
                .remove(MANEUVER_VISIBLE)
                .remove(HAS_POSITION)
                .remove(LATITUDE)
                .remove(LONGITUDE)
                .remove(HEADING)
                .apply();
    }

    /**
     * Only the route and maneuver keys are removed; the position and UPDATED stay. Visibility is
     * written as false rather than removed.
     */
    private static void clearRouteGuidance(SharedPreferences.Editor editor) {
        editor.remove(ROUTE_POINTS)
                .remove(ROUTE_ID)
                .remove(NEXT_ROAD)
                .remove(MANEUVER_RESOURCE)
                .remove(MANEUVER_DISTANCE)
                .remove(ROUTE_DISTANCE)
                .remove(ROUTE_TIME)
                .putBoolean(MANEUVER_VISIBLE, false);
    }

    /**
     * Any non-default value counts as cached state; ROUTE_ID alone does not.
     */
    private static boolean hasCachedState(SharedPreferences prefs) {
        return prefs.getBoolean(HAS_POSITION, false)
                || !prefs.getString(ROUTE_POINTS, "").isEmpty()
                || !prefs.getString(MANEUVER_RESOURCE, "").isEmpty()
                || !prefs.getString(NEXT_ROAD, "").isEmpty()
                || prefs.getInt(MANEUVER_DISTANCE, 0) > 0
                || prefs.getInt(ROUTE_DISTANCE, 0) > 0
                || prefs.getInt(ROUTE_TIME, 0) > 0
                || prefs.getBoolean(MANEUVER_VISIBLE, false);
    }

    /**
     * Example: "1,5" with the unit "км" becomes "1.5", then 1500. "300 m" gives 300. A minus sign
     * is stripped, so "-5" gives 5, and "1.2.3" fails to parse and gives 0.
     */
    static int parseDistanceMeters(String rawDistance, String rawUnit) {
        String distance = rawDistance == null ? "" : rawDistance.trim().toLowerCase(Locale.US);
        String unit = rawUnit == null ? "" : rawUnit.trim().toLowerCase(Locale.US);
        String numeric = distance.replace(',', '.').replaceAll("[^0-9.]", "");
        if (numeric.length() == 0) {
            return 0;
        }
        try {
            double value = Double.parseDouble(numeric);
            boolean kilometres = unit.contains("km")
                    || unit.contains("км")
                    || distance.contains("km")
                    || distance.contains("км");
            if (kilometres) {
                value *= 1000D;
            }
            return Math.max(0, (int) Math.round(value));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static String signatureOf(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            // A Bundle still packed from its parcel prints only its size; size() unpacks it, so
            // the values themselves are printed.
            if (extras != null) extras.size();
            // The action is part of the signature, so identical extras sent under two different
            // actions never count as duplicates.
            return intent.getAction() + "|" + extras;
        } catch (Throwable ignored) {
            // If the extras cannot be read, the action alone is used, so intents of that action
            // compare equal to one another for dedup.
            return String.valueOf(intent.getAction());
        }
    }

    private static String stringExtra(Intent intent, String key) {
        try {
            String value = intent.getStringExtra(key);
            // getStringExtra gives null for an extra of another type, such as a number; that
            // extra is read as an Object below.
            if (value == null && intent.hasExtra(key)) throw new ClassCastException(key);
            return value == null ? "" : value;
        } catch (Throwable ignored) {
            // In this fallback an extra of any type is turned into text, for example the Integer
            // 42 becomes "42"; a missing extra gives "".
            Object value = intent.getExtras() == null ? null : intent.getExtras().get(key);
            return value == null ? "" : String.valueOf(value);
        }
    }

    /**
     * The bounds are inclusive, so a latitude of exactly 90 or a longitude of exactly -180 is
     * accepted.
     */
    private static boolean isValidPosition(double latitude, double longitude) {
        return !Double.isNaN(latitude)
                && !Double.isInfinite(latitude)
                && !Double.isNaN(longitude)
                && !Double.isInfinite(longitude)
                && latitude >= -90D
                && latitude <= 90D
                && longitude >= -180D
                && longitude <= 180D;
    }
}
