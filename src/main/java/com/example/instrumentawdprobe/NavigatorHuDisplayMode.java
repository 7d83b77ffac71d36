/*
 * Sends a fullscreen-or-windowed choice to a service in another installed package over a raw
 * Binder transaction and reports the result once through a callback. It follows the same sequence
 * as NavigatorClusterWindow: a version check, an explicit bind with an 8-second timeout, a
 * worker-thread transaction and a single guarded finish. Here the call is transaction 6, and the
 * parcel carries only the mode int, with no stamp.
 */
package com.example.instrumentawdprobe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.util.function.Consumer;

final class NavigatorHuDisplayMode {
    /**
     * A package-visible key name; nothing in this class reads or writes it.
     */
    static final String PREF = "navigator_hu_fullscreen";
    private static final String ACTION = "ru.yandex.yandexmaps.HU_DISPLAY_CONFIG";

    private final Context context;
    private final boolean fullscreen;
    private final Consumer<String> result;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs 8 seconds after a successful bind if no other path has ended the attempt; finish
     * removes it.
     */
    private final Runnable timeout = () -> finish("Навигатор не ответил. Выбор сохранён; повторите после его обновления.");
    private boolean bound;
    private boolean finished;

    private final ServiceConnection connection = new ServiceConnection() {
        // transact with flags 0 blocks until the remote replies, so it runs off the main thread.
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            if (finished) return;
            new Thread(() -> {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                String error;
                try {
                    data.writeInterfaceToken("ru.yandex.yandexmaps.minimap.IMiniMapFrames");
                    // The parcel holds the interface token and one int, 1 for fullscreen and 0
                    // otherwise; the remote side must read this same layout.
                    data.writeInt(fullscreen ? 1 : 0);
                    // Binder call 6 of IMiniMapFrames; a reply of 1 means success.
                    if (!service.transact(6, data, reply, 0)) {
                        error = "Для настройки экрана обновите Навигатор до версии 323 или новее.";
                    } else {
                        // A remote exception rethrown here becomes the catch's message, carrying
                        // the exception's class name.
                        reply.readException();
                        error = reply.readInt() == 1 ? null : "Навигатор не смог сохранить режим экрана.";
                    }
                } catch (Exception e) {
                    error = "Не удалось применить режим экрана: " + e.getClass().getSimpleName();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
                final String message = error;
                // The outcome goes back to the main thread, and it is ignored if finish already
                // ran.
                main.post(() -> finish(message));
            }, "NavigatorHuDisplayMode").start();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            finish("Соединение с Навигатором прервано.");
        }

        @Override public void onNullBinding(ComponentName name) {
            finish("Навигатор не поддерживает настройку экрана.");
        }

        @Override public void onBindingDied(ComponentName name) {
            finish("Навигатор обновился. Повторите выбор режима.");
        }
    };

    private NavigatorHuDisplayMode(Context context, boolean fullscreen, Consumer<String> result) {
        // The application context means the later unbind does not depend on a caller's Activity.
        this.context = context.getApplicationContext();
        this.fullscreen = fullscreen;
        this.result = result;
    }

    static void apply(Context context, boolean fullscreen, Consumer<String> result) {
        new NavigatorHuDisplayMode(context, fullscreen, result).start();
    }

    private void start() {
        try {
            final PackageInfo info = context.getPackageManager()
                    .getPackageInfo("ru.yandex.yandexnavi", 0);
            // This is the same minimum versionCode as the cluster-window path; below it the
            // attempt ends without binding.
            if (info.versionCode < 739398323) {
                finish("Для настройки экрана обновите Навигатор до версии 323 или новее.");
                return;
            }
            final Intent intent = new Intent(ACTION)
                    .setComponent(new ComponentName("ru.yandex.yandexnavi", "jq.MiniMapFrameService"));
            // A refused bind still registers the connection, so finish releases it either way.
            bound = true;
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                finish("Не удалось подключиться к Навигатору.");
                return;
            }
            // The timeout is armed only after bindService returned true.
            main.postDelayed(timeout, 8_000);
        } catch (Exception e) {
            finish("Навигатор недоступен: " + e.getClass().getSimpleName());
        }
    }

    /**
     * The first caller wins: the timeout is cancelled and the binding released before the result
     * is delivered, with null meaning success.
     */
    private void finish(String error) {
        if (finished) return;
        finished = true;
        main.removeCallbacks(timeout);
        if (bound) {
            bound = false;
            try {
                context.unbindService(connection);
            } catch (RuntimeException ignored) {
            }
        }
        result.accept(error);
    }
}
