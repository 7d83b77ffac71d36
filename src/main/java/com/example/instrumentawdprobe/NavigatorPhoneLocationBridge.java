/*
 * Publishes phone fixes through the GPS test provider and removes that provider when vehicle GPS
 * is chosen. publish installs the provider on first use and writes each fix; useVehicleGps removes
 * it. Ownership is stored in the "awd_display" preferences, so the constructor removes a provider
 * recorded by an earlier process. After a failed install, publish waits 10 s before trying again
 * while the provider is not installed. All public methods are synchronized on the instance.
 */
package com.example.instrumentawdprobe;

import android.app.AppOpsManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

/**
 * Publishes the phone's location through the GPS test provider and removes that provider again
 * when vehicle GPS is requested.
 */
final class NavigatorPhoneLocationBridge {
    private static final String TAG = "NavigatorPhoneGps";
    /**
     * Minimum gap between install attempts after a failure.
     */
    private static final long FAILURE_RETRY_MS = 10_000L;

    /**
     * MOCK_PERMISSION_REQUIRED means the app-op is missing and no owned provider remains;
     * MOCK_CLEANUP_REQUIRED means an owned provider may still be installed.
     */
    enum State {
        VEHICLE_GPS,
        PHONE_GPS,
        MOCK_PERMISSION_REQUIRED,
        MOCK_CLEANUP_REQUIRED
    }

    private final Context context;
    private final LocationManager locationManager;
    /**
     * In-process flag; the preference mirrors it across process restarts.
     */
    private boolean providerInstalled;
    private long lastFailureElapsedMs;
    private State state = State.VEHICLE_GPS;
    private static final String PREF_PROVIDER_OWNED =
            "navigator_phone_gps_provider_owned";

    NavigatorPhoneLocationBridge(Context context, LocationManager locationManager) {
        this.context = context.getApplicationContext();
        this.locationManager = locationManager;
        // A test provider recorded as owned by an earlier session is removed on start.
        if (isProviderRecordedAsOwned()) {
            state = removeOwnedProvider() ? State.VEHICLE_GPS : State.MOCK_CLEANUP_REQUIRED;
        }
    }

    synchronized State publish(Location phoneLocation) {
        // Reports VEHICLE_GPS without touching an installed provider.
        if (locationManager == null || phoneLocation == null) {
            return state = State.VEHICLE_GPS;
        }
        long now = SystemClock.elapsedRealtime();
        // For example, a failure at 1,000 ms makes a call at 5,000 ms return the previous state,
        // while a call at 11,000 ms tries again.
        if (!providerInstalled && lastFailureElapsedMs > 0L
                && now - lastFailureElapsedMs < FAILURE_RETRY_MS) {
            // Do not retry a failed install on every call.
            return state;
        }
        if (!hasMockLocationAppOp()) {
            // A stale provider left by a previous session is never published as fresh.
            lastFailureElapsedMs = now;
            // An owned provider cannot be removed without the app-op, so this reports cleanup
            // rather than permission.
            return state = isProviderRecordedAsOwned() || providerInstalled
                    ? State.MOCK_CLEANUP_REQUIRED : State.MOCK_PERMISSION_REQUIRED;
        }
        try {
            ensureProvider();
            Location gpsFix = asGpsLocation(phoneLocation);
            // Set before the write; if setTestProviderLocation throws, the catch blocks overwrite
            // it.
            state = State.PHONE_GPS;
            locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, gpsFix);
            return state;
        } catch (SecurityException | IllegalArgumentException error) {
            BetaLog.w(TAG, "Phone GPS cannot be exposed to Navigator", error);
            lastFailureElapsedMs = now;
            // Removal succeeding leaves nothing behind, so only permission is reported.
            return state = removeOwnedProvider()
                    ? State.MOCK_PERMISSION_REQUIRED : State.MOCK_CLEANUP_REQUIRED;
        } catch (RuntimeException error) {
            BetaLog.w(TAG, "Phone GPS provider failed", error);
            lastFailureElapsedMs = now;
            return state = removeOwnedProvider()
                    ? State.MOCK_PERMISSION_REQUIRED : State.MOCK_CLEANUP_REQUIRED;
        }
    }

    /**
     * Removes the owned test provider; reports MOCK_CLEANUP_REQUIRED if that fails.
     */
    synchronized State useVehicleGps() {
        return state = removeOwnedProvider()
                ? State.VEHICLE_GPS : State.MOCK_CLEANUP_REQUIRED;
    }

    synchronized State state() {
        return state;
    }

    private boolean hasMockLocationAppOp() {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) return false;
        try {
            // Only MODE_ALLOWED counts; ignored, errored and default modes all read as missing.
            return appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_MOCK_LOCATION,
                    android.os.Process.myUid(),
                    context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (RuntimeException error) {
            BetaLog.w(TAG, "Unable to read mock-location app-op", error);
            return false;
        }
    }

    private void ensureProvider() {
        if (providerInstalled) return;
        // commit writes synchronously before addTestProvider, so a crash after install still
        // leaves the record for the next constructor to clean up.
        context.getSharedPreferences("awd_display", Context.MODE_PRIVATE)
                .edit().putBoolean(PREF_PROVIDER_OWNED, true).commit();
        // Positional flags: no network, satellite, no cell, no monetary cost, then altitude, speed
        // and bearing supported.
        locationManager.addTestProvider(
                LocationManager.GPS_PROVIDER,
                false, true, false, false,
                true, true, true,
                android.location.provider.ProviderProperties.POWER_USAGE_LOW,
                android.location.provider.ProviderProperties.ACCURACY_FINE);
        providerInstalled = true;
        locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private boolean removeOwnedProvider() {
        // Without a LocationManager nothing can be removed; success holds only if nothing is
        // recorded.
        if (locationManager == null) return !isProviderRecordedAsOwned();
        if (!providerInstalled && !isProviderRecordedAsOwned()) return true;
        // Removal requires the app-op, so without it an owned provider counts as not removed.
        if (!hasMockLocationAppOp()) return false;
        try {
            locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, false);
        } catch (IllegalArgumentException ignored) {
            // No such test provider; nothing to disable.
        } catch (RuntimeException error) {
            BetaLog.w(TAG, "Unable to disable phone GPS test provider", error);
        }
        try {
            locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
        } catch (IllegalArgumentException ignored) {
            // No such test provider; it is already removed.
        } catch (RuntimeException error) {
            BetaLog.w(TAG, "Unable to remove phone GPS test provider", error);
            return false;
        }
        // Ownership is cleared only after removal succeeds or the provider is already absent.
        providerInstalled = false;
        context.getSharedPreferences("awd_display", Context.MODE_PRIVATE)
                .edit().putBoolean(PREF_PROVIDER_OWNED, false).commit();
        return true;
    }

    private boolean isProviderRecordedAsOwned() {
        return context.getSharedPreferences("awd_display", Context.MODE_PRIVATE)
                .getBoolean(PREF_PROVIDER_OWNED, false);
    }

    private static Location asGpsLocation(Location source) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(source.getLatitude());
        fix.setLongitude(source.getLongitude());
        // Missing or non-positive accuracy becomes 10. Time and elapsed time are stamped now, so
        // the fix looks current whatever the age of the source.
        fix.setAccuracy(source.hasAccuracy() && source.getAccuracy() > 0f
                ? source.getAccuracy() : 10f);
        if (source.hasAltitude()) fix.setAltitude(source.getAltitude());
        if (source.hasSpeed()) fix.setSpeed(source.getSpeed());
        if (source.hasBearing()) fix.setBearing(source.getBearing());
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }
}
