/*
 * Keeps a hidden virtual display hosting an external map activity, so that it starts sending route
 * broadcasts while the route widget is enabled and no full-screen view is focused. ensureStarted
 * arms the sequence and waits briefly for a source that is already running. If no matching
 * broadcast arrives, launchHiddenCluster builds a tiny ImageReader-backed display, starts the
 * activity on it and arms a timeout, and the timeout allows one delayed retry under the policy's
 * attempt cap. onNavigatorBroadcast ends the sequence and stamps the last broadcast time, and a
 * watchdog re-arms everything once broadcasts fall silent. All state lives in plain fields shared
 * with Runnables posted to one Handler, with no locking.
 */
package com.example.instrumentawdprobe;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Display;

/**
 * close() stops every scheduled callback and releases the hidden display, so callers can use
 * try-with-resources.
 */
final class NavigatorRouteBootstrap implements AutoCloseable {
    private static final String TAG = "NavigatorRouteBootstrap";
    private static final String CLUSTER_ACTION = "ru.yandex.yandexnavi.action.CLUSTER_MAP";
    private static final ComponentName CLUSTER_COMPONENT =
            new ComponentName("ru.yandex.yandexnavi", "ru.yandex.yandexmaps.app.ClusterMapActivity");
    /**
     * Grace period before launching, so that a source which is already broadcasting can cancel the
     * launch first.
     */
    private static final long OBSERVE_EXISTING_SOURCE_MS = 1_800L;
    private static final long LAUNCH_TIMEOUT_MS = 15_000L;
    private static final long RETRY_DELAY_MS = 20_000L;
    private static final long SOURCE_WATCHDOG_MS = 2_000L;
    /**
     * The watchdog checks only every SOURCE_WATCHDOG_MS, so silence is detected between roughly 6
     * and 8 seconds after the last broadcast.
     */
    private static final long SOURCE_SILENCE_REARM_MS = 6_000L;
    /**
     * The hidden surface is kept tiny because its frames are only drained and thrown away.
     */
    private static final int WIDTH = 32;
    private static final int HEIGHT = 32;
    private static final int DENSITY_DPI = 160;
    interface Listener {
        void onBootstrapEvent(String message);
    }

    private final Context context;
    private final Handler handler;
    private final Listener listener;

    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private boolean routeWidgetEnabled;
    private boolean fullScreenActive;
    private boolean mapBroadcastObserved;
    /**
     * Elapsed-realtime stamp of the last route broadcast; 0 means none has been seen yet.
     */
    private long lastMapBroadcastElapsedMs;
    /**
     * True from arming until a broadcast, a final failure or a cancellation; it blocks shouldArm
     * from starting a second sequence while one is in flight.
     */
    private boolean requestActive;
    /**
     * Launches made in the current sequence; reset when arming and when a hidden launch is
     * confirmed by a broadcast.
     */
    private int attemptsCompleted;

    NavigatorRouteBootstrap(Context context, Handler handler,
                            Listener listener) {
        // Only the application context is held, which is why the launch intent carries
        // FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.listener = listener;
    }

    void ensureStarted(boolean widgetEnabled, boolean fullScreenFocused) {
        routeWidgetEnabled = widgetEnabled;
        fullScreenActive = fullScreenFocused;
        // On this branch the shouldReleaseHost call below gets false for the observed flag, so it
        // reduces to !widgetEnabled || fullScreenFocused and always releases the display.
        if (!widgetEnabled || fullScreenFocused) {
            requestActive = false;
            cancelCallbacks();
            if (NavigatorRouteBootstrapPolicy.shouldReleaseHost(
                    widgetEnabled, fullScreenFocused, false)) {
                releaseVirtualDisplay();
            }
            return;
        }
        // Reposting on every call keeps a single pending watchdog even when the sequence is
        // already armed.
        handler.removeCallbacks(sourceWatchdog);
        handler.postDelayed(sourceWatchdog, SOURCE_WATCHDOG_MS);
        if (!NavigatorRouteBootstrapPolicy.shouldArm(
                widgetEnabled, fullScreenFocused, mapBroadcastObserved, requestActive)) {
            return;
        }
        requestActive = true;
        attemptsCompleted = 0;
        emit("Ожидание уже активного источника маршрута Навигатора");
        handler.removeCallbacks(launchAfterObservation);
        // The first launch runs 1.8 s later unless onNavigatorBroadcast removes it first.
        handler.postDelayed(launchAfterObservation, OBSERVE_EXISTING_SOURCE_MS);
    }

    void onNavigatorBroadcast(Intent intent) {
        if (intent == null || !NavigatorRouteBootstrapPolicy.isRouteSourceBroadcast(intent.getAction())) {
            return;
        }
        mapBroadcastObserved = true;
        lastMapBroadcastElapsedMs = SystemClock.elapsedRealtime();
        // A broadcast ends the sequence without releasing the hidden display, so a hidden activity
        // that is already running stays hosted.
        requestActive = false;
        handler.removeCallbacks(launchAfterObservation);
        handler.removeCallbacks(launchTimeout);
        handler.removeCallbacks(retryLaunch);
        // The connection message is emitted only when a hidden launch actually happened in this
        // sequence.
        if ((virtualDisplay != null || imageReader != null) && attemptsCompleted > 0) {
            emit("Скрытый источник маршрута Навигатора подключён");
            attemptsCompleted = 0;
        }
    }

    /**
     * This also cancels the watchdog, which restarts only on the next ensureStarted call.
     */
    void beforeVisibleClusterLaunch() {
        fullScreenActive = true;
        requestActive = false;
        cancelCallbacks();
        releaseVirtualDisplay();
    }

    /**
     * Only the flag is cleared here; the hidden launch is re-armed by the next ensureStarted call.
     */
    void onReturnedToMini() {
        fullScreenActive = false;
    }

    private final Runnable launchAfterObservation = new Runnable() {
        @Override
        public void run() {
            launchHiddenCluster();
        }
    };

    private final Runnable launchTimeout = new Runnable() {
        @Override
        public void run() {
            handleLaunchTimeout();
        }
    };

    private final Runnable retryLaunch = new Runnable() {
        @Override
        public void run() {
            launchHiddenCluster();
        }
    };

    private final Runnable sourceWatchdog = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting stops the watchdog until ensureStarted runs again.
            if (!routeWidgetEnabled || fullScreenActive) {
                return;
            }
            long nowElapsedMs = SystemClock.elapsedRealtime();
            // Example: last broadcast at 10000 ms and now 16500 ms gives a gap of 6500 ms, which
            // is over 6000 ms, so the sequence is re-armed.
            if (mapBroadcastObserved && lastMapBroadcastElapsedMs > 0L
                    && nowElapsedMs - lastMapBroadcastElapsedMs > SOURCE_SILENCE_REARM_MS) {
                mapBroadcastObserved = false;
                requestActive = false;
                emit("Источник маршрута замолчал; выполняется переподключение");
                // ensureStarted posts a fresh watchdog itself, so this path returns without
                // reposting.
                ensureStarted(true, false);
                return;
            }
            handler.postDelayed(this, SOURCE_WATCHDOG_MS);
        }
    };

    private void launchHiddenCluster() {
        // The policy is checked again here because a broadcast or a full-screen switch may have
        // happened during the delay.
        if (!NavigatorRouteBootstrapPolicy.shouldRetry(
                requestActive, fullScreenActive, mapBroadcastObserved, attemptsCompleted)) {
            requestActive = false;
            releaseVirtualDisplay();
            return;
        }
        // The counter is raised before the launch, so a launch that throws still uses up one
        // attempt.
        attemptsCompleted++;
        releaseVirtualDisplay();
        try {
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            if (displayManager == null) {
                throw new IllegalStateException("DisplayManager unavailable");
            }
            // Frames rendered on the hidden display are drained and discarded.
            imageReader = ImageReader.newInstance(WIDTH, HEIGHT, PixelFormat.RGBA_8888, 2);
            // Each frame is acquired and closed right away; with at most 2 images, unclosed frames
            // would stall the producer.
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override public void onImageAvailable(ImageReader reader) {
                    Image image;
                    try {
                        image = reader.acquireLatestImage();
                    } catch (RuntimeException e) {
                        BetaLog.d(TAG, "Hidden display frame drain failed", e);
                        return;
                    }
                    if (image != null) image.close();
                }
            }, handler);
            // OWN_CONTENT_ONLY keeps the display from mirroring other content, and PUBLIC allows
            // another app's activity to be placed on it.
            virtualDisplay = displayManager.createVirtualDisplay(
                    "RoadAssistant.NavigatorRouteSource", WIDTH, HEIGHT, DENSITY_DPI,
                    imageReader.getSurface(),
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
                            | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION
                            | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
            // A null display is turned into an exception so that it takes the same failure path as
            // any other launch error.
            if (virtualDisplay == null || virtualDisplay.getDisplay() == null) {
                throw new IllegalStateException("Virtual display creation returned null");
            }
            Display display = virtualDisplay.getDisplay();
            Intent intent = new Intent(CLUSTER_ACTION)
                    .setComponent(CLUSTER_COMPONENT)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            ActivityOptions options = ActivityOptions.makeBasic()
                    .setLaunchDisplayId(display.getDisplayId());
            context.startActivity(intent, options.toBundle());
            handler.removeCallbacks(launchTimeout);
            // The broadcast handler cancels this timeout; otherwise it fires after 15 s.
            handler.postDelayed(launchTimeout, LAUNCH_TIMEOUT_MS);
            emit("Маршрутный источник запускается на скрытом дисплее "
                    + "(попытка " + attemptsCompleted + ")");
        } catch (Throwable throwable) {
            BetaLog.w(TAG, "Unable to start hidden Navigator route source", throwable);
            emit("Скрытый запуск источника маршрута недоступен: "
                    + throwable.getClass().getSimpleName());
            handleLaunchTimeout();
        }
    }

    /**
     * Example: attempt 1 times out, 1 < 2, so a retry runs 20 s later; attempt 2 times out and 2
     * is not below the cap, so the sequence ends. Giving up takes about 1.8 + 15 + 20 + 15 s.
     */
    private void handleLaunchTimeout() {
        handler.removeCallbacks(launchTimeout);
        releaseVirtualDisplay();
        if (NavigatorRouteBootstrapPolicy.shouldRetry(
                requestActive, fullScreenActive, mapBroadcastObserved, attemptsCompleted)) {
            emit("Источник маршрута не ответил; запланирована последняя попытка");
            handler.removeCallbacks(retryLaunch);
            handler.postDelayed(retryLaunch, RETRY_DELAY_MS);
            return;
        }
        requestActive = false;
        emit("Источник маршрута не ответил; остаётся безопасный запуск через fullscreen");
    }

    /**
     * Each release is caught separately, so the reader is still closed and both fields are still
     * nulled if releasing the display throws.
     */
    private void releaseVirtualDisplay() {
        if (virtualDisplay != null) {
            try {
                virtualDisplay.release();
            } catch (RuntimeException e) {
                BetaLog.w(TAG, "Virtual display release failed", e);
            }
            virtualDisplay = null;
        }
        if (imageReader != null) {
            try {
                // The listener is detached before closing, so no drain callback runs against a
                // closed reader.
                imageReader.setOnImageAvailableListener(null, null);
                imageReader.close();
            } catch (RuntimeException e) {
                BetaLog.w(TAG, "Hidden display ImageReader close failed", e);
            }
            imageReader = null;
        }
    }

    private void cancelCallbacks() {
        handler.removeCallbacks(sourceWatchdog);
        handler.removeCallbacks(launchAfterObservation);
        handler.removeCallbacks(launchTimeout);
        handler.removeCallbacks(retryLaunch);
    }

    private void emit(String message) {
        BetaLog.i(TAG, message);
        // A null listener is allowed; messages are then only logged.
        if (listener != null) {
            listener.onBootstrapEvent(message);
        }
    }

    @Override
    public void close() {
        routeWidgetEnabled = false;
        requestActive = false;
        cancelCallbacks();
        releaseVirtualDisplay();
    }
}
