/*
 * Each log call writes the full message to logcat and also offers it to the shared BetaLogBuffer,
 * which keeps it only while the "beta_testing" preference is true. init reads the flag once and
 * then registers a listener, so later toggles enable or disable the buffer at runtime without
 * another call.
 */
package com.example.instrumentawdprobe;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/** Logcat wrapper plus an optional volatile, redacted beta log. */
final class BetaLog {
    static final BetaLogBuffer BUFFER = new BetaLogBuffer();
    private static SharedPreferences preferences;
    /**
     * Kept in a static field because SharedPreferences holds registered listeners only weakly, and
     * a lambda passed inline could be collected.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener LISTENER =
            (shared, key) -> {
                if ("beta_testing".equals(key))
                    BUFFER.enable(shared.getBoolean(key, false));
            };

    static void init(Context context) {
        preferences = context.getSharedPreferences("road_assistant_updates", Context.MODE_PRIVATE);
        // Enabling before the startup line below means that line is buffered only when beta
        // testing was already on.
        BUFFER.enable(preferences.getBoolean("beta_testing", false));
        preferences.registerOnSharedPreferenceChangeListener(LISTENER);
        i("Запуск", "Road Assistant " + BuildConfig.VERSION_NAME);
    }

    /**
     * The buffer gets just the exception class name appended, while logcat gets the full stack
     * trace; the return value is whatever Log.println reports.
     */
    private static int write(int priority, String level, String tag, String message,
            Throwable error) {
        String suffix = error == null ? "" : " [" + error.getClass().getSimpleName() + "]";
        BUFFER.add(level, tag, message + suffix);
        return Log.println(priority, tag, message
                + (error == null ? "" : "\n" + Log.getStackTraceString(error)));
    }

    static int d(String tag, String message) {
        return write(Log.DEBUG, "D", tag, message, null);
    }

    static int d(String tag, String message, Throwable error) {
        return write(Log.DEBUG, "D", tag, message, error);
    }

    static int i(String tag, String message) {
        return write(Log.INFO, "I", tag, message, null);
    }

    static int i(String tag, String message, Throwable error) {
        return write(Log.INFO, "I", tag, message, error);
    }

    static int w(String tag, String message) {
        return write(Log.WARN, "W", tag, message, null);
    }

    static int w(String tag, String message, Throwable error) {
        return write(Log.WARN, "W", tag, message, error);
    }

    static int e(String tag, String message) {
        return write(Log.ERROR, "E", tag, message, null);
    }

    static int e(String tag, String message, Throwable error) {
        return write(Log.ERROR, "E", tag, message, error);
    }
}
