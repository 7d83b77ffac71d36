/*
 * Implements the port that AmbientAlertSession drives: capture reads and validates the current
 * lighting settings into a JSON snapshot, save, load and clear keep that snapshot in private
 * preferences, and red and restore write settings stage by stage through a content-provider call.
 * A single application-wide instance holds the session, the main-thread handler and the alarm
 * state. warning starts the session once per failed-camera key and stop ends it. armRecovery
 * schedules a broadcast whose receiver runs session.recover again, so an interrupted restore is
 * retried.
 */
package com.example.instrumentawdprobe;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONObject;

/**
 * Switches the ambient lighting to the warning color while a camera failure is reported
 * and restores the saved lighting afterwards.
 */
final class CameraAmbientLight implements AmbientAlertSession.Port {
    static final String PREF_ENABLED = "camera_ambient_red";
    private static final String SWITCH = "ATMOSPHERE_LAMP_SWITCH_KEY";
    private static final String DRIVE = "ASSOCIATED_DRIVING_MODE_KEY";
    private static final String MUSIC = "ASSOCIATED_MUSIC_KEY";
    private static final String MODE = "SELECT_ATMOSPHERE_MODE_KEY";
    private static final String BEAN = "ATMOSPHERE_LAST_BEAN_KEY";
    private static final String DYNAMIC = "ATMOSPHERE_DYNAMIC_MODE_KEY";
    /**
     * Every key here is copied into the snapshot, written back at restore stage 4 and compared at
     * the final check.
     */
    private static final String[] KEYS = {
            SWITCH, DRIVE, MUSIC, "ATMOSPHERE_LAMP_COLOR_KEY",
            "ATMOSPHERE_LAMP_BRIGHTNESS_KEY", DYNAMIC, MODE, BEAN,
            "ZONE_FRONT_STATE_KEY", "ZONE_BEHIND_STATE_KEY"
    };

    private static final String STORE = "ambient_camera_recovery";
    /**
     * Created lazily from the application context. Without a lock, only main-thread callers reuse
     * one instance.
     */
    private static CameraAmbientLight instance;

    private final Context context;
    private final SharedPreferences journal;
    private final AmbientAlertSession session;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Key of the camera whose warning is running. A repeat call with the same key is ignored.
     */
    private String failedCamera;
    private String status = "Выбранный цвет на время предупреждения, затем прежняя подсветка";
    /**
     * Elapsed-realtime moment of the last armed alarm, or 0 when none is armed.
     */
    private long lastAlarm;
    private int warningColor = AmbientWarningColor.RED;

    private CameraAmbientLight(Context context) {
        this.context = context;
        journal = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        session = new AmbientAlertSession(this);
        // The session's recover runs on construction, so a snapshot left by an earlier process can
        // be acted on.
        session.recover();
    }

    static CameraAmbientLight get(Context context) {
        if (instance == null)
            instance = new CameraAmbientLight(context.getApplicationContext());
        return instance;
    }

    /**
     * A disabled warning or a denied license ends any running alert instead of starting one.
     */
    void warning(boolean enabled, String key) {
        if (!enabled || !LicenseManager.get(context).allowed()) {
            stop();
            return;
        }
        if (key.equals(failedCamera)) return;
        failedCamera = key;
        session.start();
        // When a snapshot remains stored after start, the key is forgotten, so a later call with
        // the same key reaches session.start again.
        if (journal.contains("snapshot")) failedCamera = null;
    }

    void stop() {
        failedCamera = null;
        session.stop();
    }

    String status() { return status; }

    private String read(String key) {
        return Settings.System.getString(context.getContentResolver(), key);
    }

    /**
     * A null result or a false ok flag becomes an exception, so a failed write aborts the caller's
     * current stage.
     */
    private void put(String key, String value) throws Exception {
        Bundle extras = new Bundle();
        extras.putString("value", value);
        Bundle result = context.getContentResolver().call(
                Uri.parse("content://com.example.exeedambientbridge"), "put", key, extras);
        if (result == null || !result.getBoolean("ok")) {
            throw new IllegalStateException("не удалось записать " + key);
        }
    }

    private void put(String key, int value) throws Exception {
        put(key, String.valueOf(value));
    }

    /**
     * A JSON null or a missing key both map to Java null rather than the text "null".
     */
    private static String value(JSONObject snapshot, String key) { return snapshot.isNull(key) ? null : snapshot.optString(key, null); }

    /**
     * Rejects values outside min to max or off the step grid. Mode 300 passes because (300 - 100)
     * % 100 = 0, while 250 fails. A missing value is replaced by the fallback.
     */
    private static int setting(JSONObject snapshot, String key, int fallback, int min, int max, int step)
            throws Exception {
        String text = value(snapshot, key); int number = text == null ? fallback : Integer.parseInt(text);
        if (number < min || number > max || (number - min) % step != 0)
            throw new IllegalStateException("неизвестная настройка " + key);
        return number;
    }

    @Override
    public String capture() throws Exception {
        // The bridge must answer ok to ready before anything is read, so capture fails early if
        // the bridge is not usable.
        Bundle status = context.getContentResolver().call(
                Uri.parse("content://com.example.exeedambientbridge"), "ready", null, null);
        if (status == null || !status.getBoolean("ok"))
            throw new IllegalStateException("обновите модуль подсветки через установщик");
        JSONObject snapshot = new JSONObject();
        for (String key : KEYS) {
            Object value = read(key);
            // An absent setting is stored as JSONObject.NULL, which keeps the key in the snapshot
            // so restore can write it back.
            snapshot.put(key, value == null ? JSONObject.NULL : value);
        }
        // These checks only validate. Their return values are ignored, and the snapshot keeps the
        // raw strings.
        setting(snapshot, MODE, 100, 100, 600, 100);
        setting(snapshot, DYNAMIC, 200, 100, 500, 100);
        setting(snapshot, MUSIC, 0, 0, 1, 1);
        setting(snapshot, DRIVE, 1, 1, 2, 1);
        setting(snapshot, SWITCH, 2, 1, 2, 1);
        setting(snapshot, "ZONE_FRONT_STATE_KEY", 1, 0, 1, 1);
        setting(snapshot, "ZONE_BEHIND_STATE_KEY", 1, 0, 1, 1);
        setting(snapshot, "ATMOSPHERE_LAMP_BRIGHTNESS_KEY", 4, 0, 4, 1);
        setting(snapshot, "ATMOSPHERE_LAMP_COLOR_KEY", 36, 1, 255, 1);
        // The bean is a JSON string that wraps an atmosphereLastBeanInfo object. Invalid JSON or a
        // missing wrapper throws here.
        JSONObject bean = new JSONObject(snapshot.getString(BEAN))
                .getJSONObject("atmosphereLastBeanInfo");
        int actualMode = bean.getInt("atmosphereMode");
        if (actualMode < 100 || actualMode > 600 || actualMode % 100 != 0 ||
                !bean.has("singleColor") || !bean.has("lampBrightnessValue"))
            throw new IllegalStateException("неизвестная конфигурация штатной подсветки");
        // A switch value of 1 is refused as lighting switched off.
        if ("1".equals(value(snapshot, SWITCH)))
            throw new IllegalStateException("штатная подсветка выключена");
        return snapshot.toString();
    }

    @Override
    public String load() { return journal.getString("snapshot", null); }

    @Override
    public void save(String snapshot) throws Exception {
        // commit rather than apply, so a failed disk write is reported before the session goes on.
        if (!journal.edit().putString("snapshot", snapshot).commit())
            throw new IllegalStateException("не удалось сохранить подсветку");
    }

    @Override
    public void clear() throws Exception {
        if (!journal.edit().remove("snapshot").commit())
            throw new IllegalStateException("не удалось завершить восстановление");
    }

    @Override
    public void red(int stage, String snapshot) throws Exception {
        if (!LicenseManager.get(context).allowed()) throw new IllegalStateException("License required");
        if (stage == 0) {
            SharedPreferences preferences = context.getSharedPreferences("awd_display", Context.MODE_PRIVATE);
            // warningColor is set here and used in stage 1. A stage 1 without a prior stage 0 uses
            // the previous value, initially RED.
            warningColor = AmbientWarningColor.normalize(preferences.getInt(AmbientWarningColor.PREFERENCE,
                    AmbientWarningColor.RED));
            // Stage 0 turns off music and driving-mode linking and selects mode 100 before stage 1
            // writes the color.
            put(MUSIC, 0); put(DRIVE, 1); put(MODE, 100);
        } else if (stage == 1) {
            // The warning bean is built from the captured one, so every field except mode and
            // color keeps its saved value.
            JSONObject original = new JSONObject(snapshot);
            JSONObject bean = new JSONObject(original.getString(BEAN));
            bean.getJSONObject("atmosphereLastBeanInfo")
                    .put("atmosphereMode", 100).put("singleColor", warningColor);
            put(BEAN, bean.toString());
            put(DYNAMIC, 100);
        } else put(DYNAMIC, 200);
    }

    @Override
    public void restore(int stage, String snapshot) throws Exception {
        JSONObject saved = new JSONObject(snapshot);
        // Stage 0 puts back the saved mode-related values, and stages 1 and 2 toggle DYNAMIC to
        // 100 and then 200 before stage 3 writes the saved DYNAMIC. Stage 4 rewrites every key,
        // and any other stage verifies.
        if (stage == 0) {
            put(MUSIC, 0); put(BEAN, value(saved, BEAN));
            put(MODE, value(saved, MODE));
            put(DRIVE, value(saved, DRIVE));
        } else if (stage == 1) {
            put(DYNAMIC, 100);
        } else if (stage == 2)
            put(DYNAMIC, 200);
        else if (stage == 3)
            put(DYNAMIC, value(saved, DYNAMIC));
        else if (stage == 4) {
            for (String key : KEYS) put(key, value(saved, key));
        } else {
            // The saved bean is written again before the comparison, and any key whose current
            // value differs from the snapshot throws.
            put(BEAN, value(saved, BEAN));
            for (String key : KEYS) {
                String expected = value(saved, key), actual = read(key);
                if (!(expected == null ? actual == null : expected.equals(actual)))
                    throw new IllegalStateException("проверка настройки " + key);
            }
        }
    }

    @Override
    public void later(long delayMs, Runnable action) { handler.postDelayed(action, delayMs); }

    private PendingIntent recoveryIntent() {
        // The fixed request code and target yield a matching PendingIntent, so cancelRecovery can
        // remove the alarm that armRecovery set.
        return PendingIntent.getBroadcast(context, 0x129,
                new Intent(context, RecoveryReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void armRecovery() {
        long now = SystemClock.elapsedRealtime();
        // Rearming within 5 s is skipped. An arm at 10 000 ms and another at 12 000 ms schedule
        // one alarm, due at 40 000 ms.
        if (lastAlarm != 0 && now - lastAlarm < 5_000L) return;
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                now + 30_000L, recoveryIntent());
        lastAlarm = now;
    }

    @Override
    public void cancelRecovery() {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(recoveryIntent());
        lastAlarm = 0;
    }

    @Override
    public void status(String status) { this.status = status; BetaLog.i("CameraAmbientLight", status); }

    public static final class RecoveryReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // goAsync keeps the broadcast alive past onReceive, and the result is finished on the
            // main handler 6 s later so recovery steps posted through later can run.
            PendingResult result = goAsync();
            CameraAmbientLight light = get(context);
            // Clearing lastAlarm lets recovery arm a new alarm at once.
            light.lastAlarm = 0;
            light.session.recover();
            light.handler.postDelayed(result::finish, 6_000L);
        }
    }
}
