/*
 * Asks a service in another installed package, over a raw Binder transaction, to apply a display
 * mode tagged with a caller-supplied stamp, and reports the outcome once through a callback. apply
 * builds a fresh instance and calls start, which checks the package version, binds the service and
 * arms a timeout. The connection callbacks either run the transaction on a worker thread or end
 * the attempt directly. Every exit path goes through finish, which blocks a second report, cancels
 * the timeout, releases the binding and passes null for success or an error message.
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

final class NavigatorClusterWindow {
    /**
     * Action put on the bind Intent alongside the explicit component set in start.
     */
    private static final String ACTION = "ru.yandex.yandexmaps.HU_DISPLAY_CONFIG";

    private final Context context;
    /**
     * Written into the transaction just before the mode flag; nothing else in this class reads it.
     */
    private final long stamp;
    private final boolean fullscreen;
    /**
     * Receives null when the service reports success and a message otherwise; it is called at most
     * once, from finish.
     */
    private final Consumer<String> result;
    /**
     * The timeout and the worker's outcome both run through this main-looper handler, so on those
     * paths finish runs on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable timeout = () -> finish("\u0420\u045c\u0420\u00b0\u0420\u0406\u0420\u0451\u0420\u0456\u0420\u00b0\u0421\u201a\u0420\u0455\u0421\u0402 \u0420\u0405\u0420\u00b5 \u0420\u0455\u0421\u201a\u0420\u0406\u0420\u00b5\u0421\u201a\u0420\u0451\u0420\u00bb. \u0420\u2019\u0421\u2039\u0420\u00b1\u0420\u0455\u0421\u0402 \u0421\u0403\u0420\u0455\u0421\u2026\u0421\u0402\u0420\u00b0\u0420\u0405\u0421\u2018\u0420\u0405; \u0420\u0457\u0420\u0455\u0420\u0406\u0421\u201a\u0420\u0455\u0421\u0402\u0420\u0451\u0421\u201a\u0420\u00b5 \u0420\u0457\u0420\u0455\u0421\u0403\u0420\u00bb\u0420\u00b5 \u0420\u00b5\u0420\u0456\u0420\u0455 \u0420\u0455\u0420\u00b1\u0420\u0405\u0420\u0455\u0420\u0406\u0420\u00bb\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f.");
    /**
     * True from just before bindService until finish unbinds.
     */
    private boolean bound;
    /**
     * Set by finish on its first call; later finish calls and a late onServiceConnected do
     * nothing.
     */
    private boolean finished;
    private final ServiceConnection connection = new ServiceConnection() {
        // Connection callbacks arrive on the main thread, and transact with flags 0 waits for the
        // remote reply, so the call runs on its own thread.
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            if (finished) return;
            new Thread(() -> {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                String error;
                try {
                    // Parcel layout must match what the remote side reads: interface token, then
                    // the long stamp, then the mode int. For example, fullscreen true with stamp
                    // 1234 writes the token, 1234L and 1.
                    data.writeInterfaceToken("ru.yandex.yandexmaps.minimap.IMiniMapFrames");
                    data.writeLong(stamp);
                    data.writeInt(fullscreen ? 1 : 0);
                    // Binder call 7 of IMiniMapFrames; a reply of 1 means success.
                    if (!service.transact(7, data, reply, 0)) {
                        // A false return gets the same message that start gives for a versionCode
                        // below the minimum.
                        error = "\u0420\u201d\u0420\u00bb\u0421\u040f \u0420\u0405\u0420\u00b0\u0421\u0403\u0421\u201a\u0421\u0402\u0420\u0455\u0420\u2116\u0420\u0454\u0420\u0451 \u0421\u040c\u0420\u0454\u0421\u0402\u0420\u00b0\u0420\u0405\u0420\u00b0 \u0420\u0455\u0420\u00b1\u0420\u0405\u0420\u0455\u0420\u0406\u0420\u0451\u0421\u201a\u0420\u00b5 \u0420\u045c\u0420\u00b0\u0420\u0406\u0420\u0451\u0420\u0456\u0420\u00b0\u0421\u201a\u0420\u0455\u0421\u0402 \u0420\u0491\u0420\u0455 \u0420\u0406\u0420\u00b5\u0421\u0402\u0421\u0403\u0420\u0451\u0420\u0451 323 \u0420\u0451\u0420\u00bb\u0420\u0451 \u0420\u0405\u0420\u0455\u0420\u0406\u0420\u00b5\u0420\u00b5.";
                    } else {
                        // readException rethrows an exception the remote side wrote into the
                        // reply; it lands in the catch below, as does a RemoteException from
                        // transact.
                        reply.readException();
                        // Only an int of exactly 1 counts as success; any other value, including
                        // 0, gives the failure message.
                        error = reply.readInt() == 1
                                ? null
                                : "\u0420\u045c\u0420\u00b0\u0420\u0406\u0420\u0451\u0420\u0456\u0420\u00b0\u0421\u201a\u0420\u0455\u0421\u0402 \u0420\u0405\u0420\u00b5 \u0421\u0403\u0420\u0458\u0420\u0455\u0420\u0456 \u0421\u0403\u0420\u0455\u0421\u2026\u0421\u0402\u0420\u00b0\u0420\u0405\u0420\u0451\u0421\u201a\u0421\u040a \u0421\u0402\u0420\u00b5\u0420\u00b6\u0420\u0451\u0420\u0458 \u0421\u040c\u0420\u0454\u0421\u0402\u0420\u00b0\u0420\u0405\u0420\u00b0.";
                    }
                } catch (Exception e) {
                    // The message carries only the exception's simple class name, such as
                    // RemoteException or SecurityException.
                    error = "\u0420\u045c\u0420\u00b5 \u0421\u0453\u0420\u0491\u0420\u00b0\u0420\u00bb\u0420\u0455\u0421\u0403\u0421\u040a \u0420\u0457\u0421\u0402\u0420\u0451\u0420\u0458\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u201a\u0421\u040a \u0421\u0402\u0420\u00b5\u0420\u00b6\u0420\u0451\u0420\u0458 \u0421\u040c\u0420\u0454\u0421\u0402\u0420\u00b0\u0420\u0405\u0420\u00b0: " + e.getClass().getSimpleName();
                } finally {
                    // Both parcels go back to the pool on every path, including exceptions.
                    data.recycle();
                    reply.recycle();
                }
                // error is assigned in several branches, so it is copied to an effectively final
                // local for the lambda.
                final String message = error;
                // If the timeout or a connection callback has already finished the attempt, this
                // posted call does nothing.
                main.post(() -> finish(message));
            }, "NavigatorClusterWindow").start();
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            // The remote process went away; finish unbinds, so the framework will not reconnect
            // this attempt.
            finish("\u0420\u040e\u0420\u0455\u0420\u00b5\u0420\u0491\u0420\u0451\u0420\u0405\u0420\u00b5\u0420\u0405\u0420\u0451\u0420\u00b5 \u0421\u0403 \u0420\u045c\u0420\u00b0\u0420\u0406\u0420\u0451\u0420\u0456\u0420\u00b0\u0421\u201a\u0420\u0455\u0421\u0402\u0420\u0455\u0420\u0458 \u0420\u0457\u0421\u0402\u0420\u00b5\u0421\u0402\u0420\u0406\u0420\u00b0\u0420\u0405\u0420\u0455.");
        }
        @Override public void onNullBinding(ComponentName name) {
            // The service bound but its onBind returned null, so there is no binder to call.
            finish("\u0420\u045c\u0420\u00b0\u0420\u0406\u0420\u0451\u0420\u0456\u0420\u00b0\u0421\u201a\u0420\u0455\u0421\u0402 \u0420\u0405\u0420\u00b5 \u0420\u0457\u0420\u0455\u0420\u0491\u0420\u0491\u0420\u00b5\u0421\u0402\u0420\u00b6\u0420\u0451\u0420\u0406\u0420\u00b0\u0420\u00b5\u0421\u201a \u0420\u0405\u0420\u00b0\u0421\u0403\u0421\u201a\u0421\u0402\u0420\u0455\u0420\u2116\u0420\u0454\u0421\u0453 \u0421\u040c\u0420\u0454\u0421\u0402\u0420\u00b0\u0420\u0405\u0420\u00b0.");
        }
        @Override public void onBindingDied(ComponentName name) {
            // This binding will not recover; finish unbinds, and only a new apply call can try
            // again.
            finish("\u0420\u045c\u0420\u00b0\u0420\u0406\u0420\u0451\u0420\u0456\u0420\u00b0\u0421\u201a\u0420\u0455\u0421\u0402 \u0420\u0455\u0420\u00b1\u0420\u0405\u0420\u0455\u0420\u0406\u0420\u0451\u0420\u00bb\u0421\u0403\u0421\u040f. \u0420\u045f\u0420\u0455\u0420\u0406\u0421\u201a\u0420\u0455\u0421\u0402\u0420\u0451\u0421\u201a\u0420\u00b5 \u0420\u0406\u0421\u2039\u0420\u00b1\u0420\u0455\u0421\u0402 \u0421\u0402\u0420\u00b5\u0420\u00b6\u0420\u0451\u0420\u0458\u0420\u00b0.");
        }
    };

    private NavigatorClusterWindow(
            Context context,
            boolean fullscreen,
            long stamp,
            Consumer<String> result) {
        // The application context keeps the binding independent of any Activity passed in, since
        // the unbind happens later from callbacks.
        this.context = context.getApplicationContext();
        this.stamp = stamp;
        this.fullscreen = fullscreen;
        this.result = result;
    }

    /**
     * Each call creates its own instance with a separate binding, timeout and one-shot result.
     */
    static void apply(
            Context context,
            boolean fullscreen,
            long stamp,
            Consumer<String> result) {
        new NavigatorClusterWindow(context, fullscreen, stamp, result).start();
    }

    private void start() {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent; the catch
            // below turns that into a message with the class name.
            final PackageInfo info = context.getPackageManager().getPackageInfo("ru.yandex.yandexnavi", 0);
            // Below this versionCode the attempt ends before binding, so no timeout is armed and
            // bound stays false.
            if (info.versionCode < 739398323) {
                finish("\u0420\u201d\u0420\u00bb\u0421\u040f \u0420\u0405\u0420\u00b0\u0421\u0403\u0421\u201a\u0421\u0402\u0420\u0455\u0420\u2116\u0420\u0454\u0420\u0451 \u0421\u040c\u0420\u0454\u0421\u0402\u0420\u00b0\u0420\u0405\u0420\u00b0 \u0420\u0455\u0420\u00b1\u0420\u0405\u0420\u0455\u0420\u0406\u0420\u0451\u0421\u201a\u0420\u00b5 \u0420\u045c\u0420\u00b0\u0420\u0406\u0420\u0451\u0420\u0456\u0420\u00b0\u0421\u201a\u0420\u0455\u0421\u0402 \u0420\u0491\u0420\u0455 \u0420\u0406\u0420\u00b5\u0421\u0402\u0421\u0403\u0420\u0451\u0420\u0451 323 \u0420\u0451\u0420\u00bb\u0420\u0451 \u0420\u0405\u0420\u0455\u0420\u0406\u0420\u00b5\u0420\u00b5.");
                return;
            }
            final Intent intent = new Intent(ACTION)
                    .setComponent(new ComponentName("ru.yandex.yandexnavi", "jq.MiniMapFrameService"));
            // bound records that the connection is registered, which a refused bind does too, so
            // finish releases it either way.
            bound = true;
            // BIND_AUTO_CREATE starts the service if it is not running.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                finish("\u0420\u045c\u0420\u00b5 \u0421\u0453\u0420\u0491\u0420\u00b0\u0420\u00bb\u0420\u0455\u0421\u0403\u0421\u040a \u0420\u0457\u0420\u0455\u0420\u0491\u0420\u0454\u0420\u00bb\u0421\u040b\u0421\u2021\u0420\u0451\u0421\u201a\u0421\u040a\u0421\u0403\u0421\u040f \u0420\u0454 \u0420\u045c\u0420\u00b0\u0420\u0406\u0420\u0451\u0420\u0456\u0420\u00b0\u0421\u201a\u0420\u0455\u0421\u0402\u0421\u0453.");
                return;
            }
            // Armed only after bindService returned true; every early return above has already
            // called finish.
            main.postDelayed(timeout, 8_000);
        } catch (Exception e) {
            finish("\u0420\u045c\u0420\u00b0\u0420\u0406\u0420\u0451\u0420\u0456\u0420\u00b0\u0421\u201a\u0420\u0455\u0421\u0402 \u0420\u0405\u0420\u00b5\u0420\u0491\u0420\u0455\u0421\u0403\u0421\u201a\u0421\u0453\u0420\u0457\u0420\u00b5\u0420\u0405: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Order matters: set the flag first so re-entry from any path is a no-op, then cancel the
     * timeout, then unbind, and only then report.
     */
    private void finish(String error) {
        if (finished) return;
        finished = true;
        main.removeCallbacks(timeout);
        if (bound) {
            bound = false;
            try {
                // unbindService throws IllegalArgumentException for a connection it does not know;
                // any RuntimeException is swallowed so the result is still delivered.
                context.unbindService(connection);
            } catch (RuntimeException ignored) {
            }
        }
        result.accept(error);
    }
}
