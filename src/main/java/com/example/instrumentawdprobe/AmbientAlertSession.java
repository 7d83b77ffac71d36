/*
 * Runs a timed warning-light sequence through Port: start captures and persists the current
 * settings, then applies red stages 0 to 2, and stop replays restore stages 0 to 5 before clearing
 * the snapshot. Every new sequence increments generation, so delayed callbacks from an older
 * sequence see a stale token and exit. The active and restoring flags keep the two sequences from
 * overlapping. A snapshot already present in storage means an earlier restore never finished, so
 * start and recover restore it instead of capturing again.
 */
package com.example.instrumentawdprobe;

/** Temporarily switches ambient lighting to a warning color and restores the saved settings afterwards. */
final class AmbientAlertSession {
    private final Port port;
    private String snapshot;
    private boolean active;
    private boolean restoring;
    private int generation;

    AmbientAlertSession(Port port) {
        this.port = port;
    }

    /**
     * Falls back to the persisted snapshot when none is held in memory and does nothing if neither
     * exists.
     */
    void recover() {
        if (snapshot == null) snapshot = port.load();
        if (snapshot != null) stop();
    }

    void start() {
        if (restoring) return;
        // A repeated start while active only re-arms recovery and leaves the running sequence
        // untouched.
        if (active) {
            port.armRecovery();
            return;
        }
        try {
            if (port.load() != null) {
                recover();
                return;
            }
            String captured = port.capture();
            // The snapshot is saved before any red stage runs, so an interrupted sequence still
            // leaves the original settings on record.
            port.save(captured);
            snapshot = captured;
            port.armRecovery();
            active = true;
            redStep(++generation, 0);
        } catch (Exception error) {
            port.status("Подсветка: " + error.getMessage());
            // If capture or save failed, snapshot is still null and nothing is restored.
            if (snapshot != null) stop();
        }
    }

    private void redStep(int token, int stage) {
        if (token != generation || !active) return;
        try {
            port.red(stage, snapshot);
            if (stage < 2) {
                // Stage 1 follows stage 0 after 600 ms, stage 2 follows after a further 300 ms.
                port.later(stage == 0 ? 600 : 300, () -> redStep(token, stage + 1));
            } else {
                port.status("Подсветка на время предупреждения");
            }
        } catch (Exception error) {
            port.status("Ошибка подсветки; восстанавливаем настройки");
            stop();
        }
    }

    void stop() {
        if (restoring || snapshot == null) return;
        active = false;
        restoring = true;
        port.armRecovery();
        // Incrementing generation makes any pending red step exit on its token check.
        restoreStep(++generation, 0);
    }

    private void restoreStep(int token, int stage) {
        if (token != generation || !restoring) return;
        try {
            port.restore(stage, snapshot);
            if (stage < 5) {
                // Waits 600 ms after stage 0, 300 ms after stages 1 to 3 and 800 ms after stage 4,
                // so stage 5 runs 2300 ms after stage 0.
                port.later(stage == 0 ? 600 : stage == 4 ? 800 : 300, () -> restoreStep(token, stage + 1));
            } else {
                port.clear();
                snapshot = null;
                restoring = false;
                port.cancelRecovery();
                port.status("Исходные настройки подсветки восстановлены");
            }
        } catch (Exception error) {
            // The snapshot is kept on failure, so a later stop or recover restarts the restore
            // from stage 0.
            restoring = false;
            port.armRecovery();
            port.status("Восстановление подсветки ожидает повторной попытки: " + error.getMessage());
        }
    }

    interface Port {
        String load();
        void save(String snapshot) throws Exception;
        void clear() throws Exception;
        String capture() throws Exception;
        void red(int stage, String snapshot) throws Exception;
        void restore(int stage, String snapshot) throws Exception;
        void later(long delayMillis, Runnable action);
        void armRecovery();
        void cancelRecovery();
        void status(String message);
    }
}
