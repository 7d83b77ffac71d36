/*
 * Checks the in-memory beta log: it keeps the last 300 events while enabled, takes none while
 * disabled, filters to errors on request, drops info-level torque samples and masks sensitive text
 * in snapshots.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BetaLogBufferTest {
    private static BetaLogBuffer enabled() {
        BetaLogBuffer buffer = new BetaLogBuffer();
        buffer.enable(true);
        return buffer;
    }

    @Test
    public void keepsTheLast300AndNothingWhileDisabled() {
        BetaLogBuffer buffer = enabled();
        for (int i = 0; i < 301; i++) buffer.add("I", "T", "event #" + i + ";");
        String snapshot = buffer.snapshot(false);
        // After 301 adds the oldest event, #0, is gone while #1 to #300 remain.
        assertFalse(snapshot.contains("event #0;"));
        assertTrue(snapshot.contains("event #1;"));
        assertTrue(snapshot.contains("event #300;"));
        buffer.enable(false);
        buffer.add("E", "T", "lost");
        buffer.enable(true);
        // After disabling and re-enabling, the snapshot shows only the empty-log text, so neither
        // the earlier events nor the one added while disabled remain.
        assertEquals("Событий пока нет.", buffer.snapshot(false));
    }

    @Test
    public void errorsOnlyFilterAndTorqueSamplesDropped() {
        BetaLogBuffer buffer = enabled();
        buffer.add("I", "Команда", "MeanEffectiveTorque = 12");
        buffer.add("W", "Команда", "MeanEffectiveTorque = 13");
        buffer.add("I", "Wi-Fi", "info line");
        buffer.add("E", "Wi-Fi", "error line");
        String all = buffer.snapshot(false);
        // The info-level torque sample is dropped while the warning-level one with the same text
        // is kept.
        assertFalse(all.contains("= 12"));
        assertTrue(all.contains("= 13"));
        String errors = buffer.snapshot(true);
        assertFalse(errors.contains("info line"));
        assertTrue(errors.contains("error line"));
    }

    @Test
    public void masksSecretsUrlsAndCoordinates() {
        BetaLogBuffer buffer = enabled();
        buffer.add("I", "T", "SSID=\"Home net\" token: abc https://x.example/a?b=1 at 55.7558,37.6173 pi 3.14");
        String text = buffer.snapshot(false);
        // Quoted or plain secret values become a placeholder, "token:" is rewritten as "token=",
        // the URL and both coordinate numbers are replaced, but a short decimal such as 3.14 is
        // left as it is.
        assertTrue(text, text.contains("SSID=[скрыто] token=[скрыто] [URL] at [координата],[координата] pi 3.14"));
        assertFalse(text.contains("Home"));
    }
}
