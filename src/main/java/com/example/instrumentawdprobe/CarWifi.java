/*
 * Keeps the car Wi-Fi settings in private shared preferences: an automatic flag, the chosen
 * network's id and unquoted SSID, and the last error text. Turning the flag on starts
 * CarWifiService as a foreground service and turning it off stops it. Choosing a network clears
 * the stored error and restarts the service when the flag is set. Looking up the chosen network
 * checks the stored pair against the device's saved networks, which needs fine location
 * permission.
 */
package com.example.instrumentawdprobe;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.Collections;
import java.util.List;

final class CarWifi {
    private CarWifi() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("car_wifi", Context.MODE_PRIVATE);
    }

    static WifiManager manager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    static boolean automatic(Context context) {
        return prefs(context).getBoolean("automatic", false);
    }

    /**
     * The flag is saved with apply(), which writes asynchronously, before the service is started
     * or stopped.
     */
    static void automatic(Context context, boolean value) {
        prefs(context).edit().putBoolean("automatic", value).apply();
        if (value) {
            context.startForegroundService(new Intent(context, CarWifiService.class));
        } else {
            context.stopService(new Intent(context, CarWifiService.class));
        }
    }

    static void resume(Context context) {
        if (automatic(context)) {
            context.startForegroundService(new Intent(context, CarWifiService.class));
        }
    }

    /**
     * Throws SecurityException when fine location is not granted, and turns a null list from the
     * manager into an empty one.
     */
    static List<WifiConfiguration> saved(Context context, WifiManager manager) {
        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("location permission");
        }
        List<WifiConfiguration> configured = manager.getConfiguredNetworks();
        return configured == null ? Collections.emptyList() : configured;
    }

    /**
     * Both the id and the SSID must match, so a stored id that now belongs to another network
     * gives null. A SecurityException from saved() propagates.
     */
    static WifiConfiguration selected(Context context, WifiManager manager) {
        int id = prefs(context).getInt("network", -1);
        String ssid = prefs(context).getString("ssid", "");
        for (WifiConfiguration current : saved(context, manager)) {
            if (current.networkId == id
                    && WifiRetryPolicy.unquote(current.SSID).equals(ssid)) {
                return current;
            }
        }
        return null;
    }

    /**
     * Dropping "error" keeps a stale failure from showing for the new network.
     */
    static void select(Context context, WifiConfiguration network) {
        prefs(context).edit()
                .putInt("network", network.networkId)
                .putString("ssid", WifiRetryPolicy.unquote(network.SSID))
                .remove("error")
                .apply();
        resume(context);
    }

    static void error(Context context, String value) {
        prefs(context).edit().putString("error", value).apply();
    }

    static String error(Context context) {
        return prefs(context).getString("error", "");
    }
}
