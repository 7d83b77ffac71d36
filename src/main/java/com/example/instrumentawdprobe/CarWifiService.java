/*
 * Runs as a foreground service that keeps trying to join the Wi-Fi network chosen in settings
 * while automatic mode is on. A 5 s main-thread tick and Wi-Fi broadcasts both call check. check
 * refreshes the ongoing notification, asks WifiRetryPolicy whether to act, and then either turns
 * the radio on or enables the selected network and reconnects. check also records the attempt time
 * and SSID. The receiver uses them to report an authentication failure on that network within 65
 * s. BootReceiver hands restarts to CarWifi.resume and InternetIndicatorService.resume.
 */
package com.example.instrumentawdprobe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

public final class CarWifiService extends Service {
    private static final String CHANNEL = "road_wifi";
    private static final int NOTICE = 7401;
    /**
     * Main-looper handler, so tick and the receiver (registered without a handler) both run check
     * on the main thread and never overlap.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WifiManager wifi;
    /**
     * Replaced on every start command, so retry state from an earlier start never carries over.
     */
    private WifiRetryPolicy policy = new WifiRetryPolicy();
    private boolean registered;
    /**
     * -1 means no attempt yet. It is set only after enableNetwork succeeds. attemptedSsid is
     * stored unquoted so it compares with the unquoted WifiInfo SSID.
     */
    private long attemptedAt = -1;
    private String attemptedSsid = "";
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            check();
            // Reposts itself after each check until removeCallbacks runs in onStartCommand or
            // onDestroy.
            handler.postDelayed(this, 5_000);
        }
    };
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an authentication error within 65 s of the last attempt counts. For example, an
            // attempt at 100000 ms and an error at 150000 ms give 50000 < 65000, so the SSID is
            // then compared.
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())
                    && intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1)
                    == WifiManager.ERROR_AUTHENTICATING
                    && attemptedAt >= 0
                    && SystemClock.elapsedRealtime() - attemptedAt < 65_000) {
                final WifiInfo info;
                try {
                    info = wifi.getConnectionInfo();
                } catch (SecurityException ignored) {
                    return;
                }
                // The SSID match keeps a failure on another network from being reported against
                // the selected one.
                if (info != null && attemptedSsid.equals(WifiRetryPolicy.unquote(info.getSSID()))) {
                    CarWifi.error(context, "Ошибка авторизации. Проверьте пароль выбранной сети.");
                }
            }
            // Every broadcast, error or not, triggers an immediate check instead of waiting for
            // the next tick.
            check();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        wifi = CarWifi.manager(this);
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, "Подключение к Wi-Fi", NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTICE, notification("Ожидание сети автомобиля"));
        // Without a WifiManager the receiver is never registered, and registered makes onDestroy
        // unregister only what was registered.
        if (wifi != null) {
            IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            registerReceiver(receiver, filter);
            registered = true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing first stops repeated start commands from stacking several tick loops.
        handler.removeCallbacks(tick);
        policy = new WifiRetryPolicy();
        // With automatic mode off the service stops and asks not to be recreated; otherwise
        // START_STICKY lets the system restart it.
        if (!CarWifi.automatic(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        handler.post(tick);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification notification(String text) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Road Assistant · Wi-Fi")
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }

    private void check() {
        // Re-read on every call, so switching automatic mode off stops the service at the next
        // tick or broadcast.
        if (!CarWifi.automatic(this)) {
            stopSelf();
            return;
        }
        if (wifi == null) {
            return;
        }
        try {
            WifiInfo info = wifi.getConnectionInfo();
            // COMPLETED without an IP address still counts only as connecting, not connected.
            boolean wifiConnected = info != null
                    && info.getSupplicantState() == SupplicantState.COMPLETED
                    && info.getIpAddress() != 0;
            boolean connecting = info != null && (
                    info.getSupplicantState() == SupplicantState.ASSOCIATING ||
                    info.getSupplicantState() == SupplicantState.ASSOCIATED ||
                    info.getSupplicantState() == SupplicantState.FOUR_WAY_HANDSHAKE ||
                    info.getSupplicantState() == SupplicantState.GROUP_HANDSHAKE ||
                    info.getSupplicantState() == SupplicantState.COMPLETED);
            int wifiState = wifi.getWifiState();
            // Any association step, or the radio turning on or off, is passed to the policy as
            // transitioning.
            boolean transitioning = connecting || wifiState == WifiManager.WIFI_STATE_ENABLING
                    || wifiState == WifiManager.WIFI_STATE_DISABLING;
            WifiConfiguration selected = CarWifi.selected(this, wifi);
            long now = SystemClock.elapsedRealtime();
            String status = wifiConnected ? "Wi-Fi подключён"
                    : selected == null ? "Выберите сеть в настройках" : "Ожидание выбранной сети";
            String error = CarWifi.error(this);
            // A stored error message replaces the normal status text.
            status = !error.isEmpty() ? error : status;
            getSystemService(NotificationManager.class).notify(NOTICE, notification(status));
            // The notification is refreshed before this gate, so it updates even when no attempt
            // is made.
            if (!policy.shouldAttempt(now, true, selected != null, wifiConnected,
                    !error.isEmpty(), transitioning)) {
                return;
            }
            // Recorded before acting, so a failure below still counts as an attempt.
            policy.attempted(now);
            // When the radio is off, this pass only tries to switch it on and returns; enabling
            // the network waits for a later check.
            if (!wifi.isWifiEnabled()) {
                try {
                    // Hidden API: an active hotspot prevents enabling Wi-Fi client mode
                    java.lang.reflect.Method hotspot = wifi.getClass()
                            .getMethod("isWifiApEnabled");
                    if (Boolean.TRUE.equals(hotspot.invoke(wifi))) {
                        CarWifi.error(this, "Выключите точку доступа автомобиля и повторите подключение Wi-Fi.");
                        return;
                    }
                } catch (ReflectiveOperationException ignored) {
                }
                if (!wifi.setWifiEnabled(true)) {
                    CarWifi.error(this, "Android не разрешил включить Wi-Fi. Откройте системные настройки.");
                }
                return;
            }
            // Passing false for disableOthers leaves the other configured networks enabled.
            if (!wifi.enableNetwork(selected.networkId, false)) {
                CarWifi.error(this, "Не удалось активировать сеть. Подключите её вручную в разделе Wi-Fi.");
                return;
            }
            attemptedAt = now;
            attemptedSsid = WifiRetryPolicy.unquote(selected.SSID);
            wifi.startScan();
            wifi.reconnect();
        } catch (SecurityException denied) {
            CarWifi.error(this, "Нужно разрешение геолокации для управления Wi-Fi.");
        } catch (RuntimeException unavailable) {
            CarWifi.error(this, "Служба Wi-Fi недоступна. Повторите подключение в настройках.");
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        if (registered) {
            unregisterReceiver(receiver);
        }
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * After boot or an app update, restarting is delegated to CarWifi.resume and
     * InternetIndicatorService.resume.
     */
    public static final class BootReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                    || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
                CarWifi.resume(context);
                InternetIndicatorService.resume(context);
            }
        }
    }
}
