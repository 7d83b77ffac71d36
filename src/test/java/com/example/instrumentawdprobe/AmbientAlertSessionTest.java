/*
 * Drives AmbientAlertSession through a recording fake port whose posted steps run only when run()
 * drains them, so each test controls when the staged lighting changes happen. The tests show
 * restore passing through stages 0 to 5 before clearing the saved snapshot, a failed restore being
 * retried from stage 0, and start being ignored while a restore is under way.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AmbientAlertSessionTest {
    /** Records each stage; posted steps wait until run() and restore can fail at one stage. */
    private static final class Lights implements AmbientAlertSession.Port {
        final List<String> calls = new ArrayList<>();
        /**
         * Runnables queued by later(), kept in order; the delay is ignored.
         */
        final List<Runnable> later = new ArrayList<>();
        String saved;
        /**
         * Stage at which restore throws once; -1 means no failure, and it resets after firing so
         * the next attempt succeeds.
         */
        int failRestoreAt = -1;
        String status;

        void run() {
            while (!later.isEmpty()) later.remove(0).run();
        }

        @Override public String load() { return saved; }
        @Override public void save(String snapshot) { saved = snapshot; }
        @Override public void clear() { saved = null; calls.add("clear"); }
        @Override public String capture() { return "lighting"; }
        @Override public void red(int stage, String snapshot) { calls.add("red" + stage); }
        @Override public void restore(int stage, String snapshot) {
            if (stage == failRestoreAt) {
                failRestoreAt = -1;
                throw new IllegalStateException("bus");
            }
            calls.add("restore" + stage);
        }
        @Override public void later(long delayMillis, Runnable action) { later.add(action); }
        @Override public void armRecovery() { }
        @Override public void cancelRecovery() { }
        @Override public void status(String message) { status = message; }
    }

    @Test
    public void failingRestoreStageRetriesFromStageZero() {
        Lights lights = new Lights();
        AmbientAlertSession session = new AmbientAlertSession(lights);
        session.start();
        lights.run();
        lights.calls.clear();
        lights.failRestoreAt = 2;
        session.stop();
        lights.run();
        // Stage 2 throws, so the run stops after stages 0 and 1 and the snapshot stays saved for a
        // retry.
        assertEquals(List.of("restore0", "restore1"), lights.calls);
        assertEquals("lighting", lights.saved);
        lights.calls.clear();
        session.stop();
        lights.run();
        // The second stop starts over at stage 0, runs all six stages and only then clears the
        // snapshot.
        assertEquals(List.of("restore0", "restore1", "restore2", "restore3", "restore4", "restore5", "clear"),
                lights.calls);
        assertNull(lights.saved);
    }

    @Test
    public void startDuringRestoreIsIgnored() {
        Lights lights = new Lights();
        AmbientAlertSession session = new AmbientAlertSession(lights);
        session.start();
        lights.run();
        session.stop();
        lights.calls.clear();
        session.start();
        lights.run();
        // Stage 0 is not listed because it ran inside stop(), before the calls were cleared; the
        // start() made in between adds no red stages.
        assertEquals(List.of("restore1", "restore2", "restore3", "restore4", "restore5", "clear"), lights.calls);
        assertEquals("Исходные настройки подсветки восстановлены", lights.status);
    }
}
