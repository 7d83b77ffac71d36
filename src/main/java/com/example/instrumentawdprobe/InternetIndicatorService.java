/*
 * Runs a foreground service that shows a small overlay dot, coloured by the result of an internet
 * probe over Wi-Fi. resume starts or stops the service from the "enabled" preference and the
 * overlay permission. onCreate posts the notification and registers a Wi-Fi network callback, and
 * onStartCommand adds the dot. Each network event posts changed() to the main thread; changed()
 * increments generation, shows an interim colour and calls check(). check runs
 * InternetProbe.detect on a single worker thread. Back on the main thread, it drops the result if
 * the generation or the network has changed, and otherwise colours the dot and schedules the next
 * probe in 20 s.
 */
package com.example.instrumentawdprobe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class InternetIndicatorService extends Service {
    static final String PREFS = "internet_indicator";
    private static final String CHANNEL = "road_internet";
    private static final int NOTICE = 7402;

    /**
     * generation, busy, lastStatus and dot are changed on this main thread. The worker reaches
     * them only through main.post.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the probes, and the busy flag also keeps a second probe from starting
     * while one is in flight.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Because there is one Runnable instance, removeCallbacks(poll) can cancel a poll that is
     * waiting.
     */
    private final Runnable poll = this::check;
    private WindowManager windows;
    private ConnectivityManager connectivity;
    private View dot;
    /**
     * Incremented on every network change and in onDestroy. A probe result is applied only if this
     * value has not changed since the probe started.
     */
    private long generation;
    private boolean busy;
    private boolean destroyed;
    /**
     * Stays null until the dot is first coloured. changed() uses this so that, while Wi-Fi is
     * present, it does not replace a known result with OFFLINE.
     */
    private InternetProbe.Status lastStatus;

    private final ConnectivityManager.NetworkCallback callback =
            new ConnectivityManager.NetworkCallback() {
                // Network callbacks run off the main thread, so each one posts changed() to the
                // main handler.
                @Override public void onAvailable(Network network) {
                    main.post(() -> changed());
                }

                @Override public void onLost(Network network) {
                    main.post(() -> changed());
                }

                @Override public void onCapabilitiesChanged(Network network,
                                                            NetworkCapabilities capabilities) {
                    main.post(() -> changed());
                }
            };

    static void resume(Context context) {
        Intent intent = new Intent(context, InternetIndicatorService.class);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        // If the feature is turned off or the overlay permission is missing, the service is
        // stopped rather than started.
        if (!prefs.getBoolean("enabled", false) || !Settings.canDrawOverlays(context)) {
            context.stopService(intent);
            return;
        }
        try {
            context.startForegroundService(intent);
        } catch (RuntimeException exc) {
            // A start failure is logged and not passed on to the caller.
            BetaLog.w("InternetIndicator", "Service start failed", exc);
        }
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Индикатор интернета",
                NotificationManager.IMPORTANCE_LOW));
        Intent settings = new Intent(this, InternetIndicatorSettings.class);
        PendingIntent open = PendingIntent.getActivity(this, 0, settings,
                PendingIntent.FLAG_IMMUTABLE);
        // startForeground is called in onCreate, so a start through startForegroundService is
        // promoted before any command is handled.
        startForeground(NOTICE,
                new Notification.Builder(this, CHANNEL)
                        .setSmallIcon(android.R.drawable.presence_online)
                        .setContentTitle("Road Assistant · Интернет")
                        .setContentText("Настройки и отключение")
                        .setContentIntent(open).setOngoing(true).build());
        windows = getSystemService(WindowManager.class);
        connectivity = getSystemService(ConnectivityManager.class);
        // Removing these default capabilities lets the callback also match Wi-Fi networks that
        // lack them, such as restricted ones. The request matches only the Wi-Fi transport.
        connectivity.registerNetworkCallback(new NetworkRequest.Builder()
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
                callback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The conditions are checked again here because a sticky restart reaches this point
        // without going through resume.
        if (!prefs.getBoolean("enabled", false) || !Settings.canDrawOverlays(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Each start command rebuilds the dot so that new size or position preferences take
        // effect. Removing the old dot first avoids leaving a second overlay behind.
        if (dot != null) {
            windows.removeView(dot);
        }
        dot = new View(this);
        int size = prefs.getInt("size", 16);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // With TOP|RIGHT gravity, x is measured from the right edge. The defaults give a 16-pixel
        // dot 12 pixels from the right and 36 pixels from the top.
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.x = prefs.getInt("x", 12);
        params.y = prefs.getInt("y", 36);
        try {
            // addView can throw, for example once the permission has been revoked. In that case
            // the dot is dropped and the service stops.
            windows.addView(dot, params);
        } catch (RuntimeException exc) {
            dot = null;
            stopSelf();
            return START_NOT_STICKY;
        }
        // Colours the dot at once and starts the first probe.
        changed();
        return START_STICKY;
    }

    private void color(InternetProbe.Status status) {
        // Without a dot the call is ignored, and lastStatus is left unchanged.
        if (dot == null) return;
        lastStatus = status;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(status.color);
        drawable.setStroke(1, Color.rgb(40, 40, 40));
        dot.setBackground(drawable);
        dot.setContentDescription(status.description);
    }

    private boolean connectedWifi(Network network) {
        if (network == null) return false;
        NetworkCapabilities caps = connectivity.getNetworkCapabilities(network);
        NetworkInfo info = connectivity.getNetworkInfo(network);
        // A network counts only if it has the Wi-Fi transport and its NetworkInfo reports it as
        // connected. A null for either of these gives false.
        return caps != null
                && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && info != null && info.isConnected();
    }

    private Network wifiNetwork() {
        // The active network is checked first, then all networks are scanned. The method returns
        // the first connected Wi-Fi network, or null.
        Network active = connectivity.getActiveNetwork();
        if (connectedWifi(active)) return active;
        for (Network network : connectivity.getAllNetworks()) {
            if (connectedWifi(network)) return network;
        }
        return null;
    }

    private void pendingColor() {
        // This interim colour is shown while a stale result is re-probed: NO_WIFI when no Wi-Fi is
        // found, otherwise OFFLINE.
        color(wifiNetwork() == null
                ? InternetProbe.Status.NO_WIFI
                : InternetProbe.Status.OFFLINE);
    }

    private void changed() {
        if (destroyed) return;
        generation++;
        // With Wi-Fi present and a status already shown, the dot keeps that status until the new
        // probe returns.
        if (wifiNetwork() == null) {
            color(InternetProbe.Status.NO_WIFI);
        } else if (lastStatus == null) {
            color(InternetProbe.Status.OFFLINE);
        }
        main.removeCallbacks(poll);
        // While a probe is in flight, no second probe is started. That probe sees the changed
        // generation when it returns and calls check again.
        if (!busy) check();
    }

    private void check() {
        if (destroyed || busy) return;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Preferences are re-read on every poll, so turning the feature off stops the service at
        // the next check.
        if (!prefs.getBoolean("enabled", false) || !Settings.canDrawOverlays(this)) {
            stopSelf();
            return;
        }
        // Cancels any poll that is already queued, so at most one is pending.
        main.removeCallbacks(poll);
        Network network = wifiNetwork();
        if (network == null) {
            color(InternetProbe.detect(false, null));
            // With no Wi-Fi there is nothing to probe, so the service only colours the dot and
            // tries again in 20 seconds.
            main.postDelayed(poll, 20_000L);
            return;
        }
        // The generation is captured here so the callback on the main thread can tell whether the
        // result is stale.
        long requestGeneration = generation;
        busy = true;
        worker.execute(() -> {
            InternetProbe.Status result = InternetProbe.detect(true, url ->
                    (HttpURLConnection) network.openConnection(url));
            main.post(() -> {
                // busy is cleared before anything else so that the check() below, or any later
                // one, can start a new probe.
                busy = false;
                if (destroyed) return;
                Network current = wifiNetwork();
                // For example, a probe started at generation 3, followed by a network event that
                // raises it to 4, is dropped. The interim colour is shown and a new probe starts
                // at once.
                if (requestGeneration != generation || !network.equals(current)) {
                    pendingColor();
                    check();
                    return;
                }
                color(result);
                main.postDelayed(poll, 20_000L);
            });
        });
    }

    @Override public void onDestroy() {
        destroyed = true;
        // Any probe result that arrives later finds destroyed set and does nothing.
        generation++;
        main.removeCallbacksAndMessages(null);
        connectivity.unregisterNetworkCallback(callback);
        // shutdownNow interrupts a probe that is still running.
        worker.shutdownNow();
        if (dot != null) {
            windows.removeView(dot);
            dot = null;
        }
        // Passing true also removes the ongoing notification.
        stopForeground(true);
        super.onDestroy();
    }
}
