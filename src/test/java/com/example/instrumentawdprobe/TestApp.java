package com.example.instrumentawdprobe;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: runs the main looper while the app's worker threads finish. */
final class TestApp {
    private TestApp() { }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper through the given time. */
    static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Advances the main looper 50 ms at a time, for at most 15 s of looper time. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int step = 0; step < 300 && !condition.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    /** Robolectric keeps the app's static fields between tests; each test starts a new process. */
    static void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[] {LicenseManager.class, CameraAmbientLight.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
