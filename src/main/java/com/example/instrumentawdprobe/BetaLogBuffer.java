/*
 * Keeps up to 300 formatted entries in memory, each paired with its priority letter so snapshot
 * can filter to warnings and errors. add does nothing while disabled and discards torque readings
 * logged under the "Команда" tag. Other text is redacted of key-value secrets, URLs and long
 * decimal numbers, flattened to one line and truncated. Every method synchronizes on the instance,
 * so logging threads and readers share one lock.
 */
package com.example.instrumentawdprobe;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/** Small volatile ring buffer of redacted diagnostics while beta testing is enabled. */
final class BetaLogBuffer {
    /**
     * The key survives and only its value is masked, so "token: abc" becomes "token=[скрыто]".
     */
    private static final Pattern SECRET = Pattern.compile(
            "(?i)(password|passwd|token|authorization|api[_-]?key|secret|ssid|"
                    + "latitude|longitude|lat|lon|lng)\\s*[:=]\\s*(\"[^\"]*\"|'[^']*'|[^\\s,;]+)");
    private final ArrayDeque<String[]> entries = new ArrayDeque<>();
    private boolean enabled;

    synchronized void enable(boolean value) {
        enabled = value;
        if (!value) entries.clear();
    }

    synchronized boolean isEnabled() {
        return enabled;
    }

    synchronized void clear() {
        entries.clear();
    }

    synchronized void add(String priority, String tag, String message) {
        if (!enabled) return;

        // Torque samples from the command tag are not kept.
        boolean correctorSample = ("I".equals(priority) || "D".equals(priority))
                && "Команда".equals(tag)
                && (String.valueOf(message).startsWith("MeanEffectiveTorque =")
                || String.valueOf(message).startsWith("EstimatedCouplingTorque =")
                || String.valueOf(message).startsWith("EngWhlTrqRatio ="));
        if (correctorSample) return;

        String text = String.valueOf(message);
        // The first cut to 2048 characters bounds the regex work, and the final cap below trims
        // the redacted text to 500.
        if (text.length() > 2048) text = text.substring(0, 2048);
        text = SECRET.matcher(text).replaceAll("$1=[скрыто]");
        text = text.replaceAll("https?://[^\\s]+", "[URL]");
        // Matches a number with one to three integer digits and at least four decimals, so
        // "55.7558" is masked while "3.14" is kept; the lookarounds stop it matching inside a
        // longer number.
        text = text.replaceAll("(?<![\\d.])-?\\d{1,3}\\.\\d{4,}(?!\\d)", "[координата]");
        text = text.replace('\n', ' ').replace('\r', ' ');
        if (text.length() > 500) text = text.substring(0, 500) + '\u2026';

        String time = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
        // The oldest entries are evicted once the count passes 300.
        entries.addLast(new String[]{priority,
                time + ' ' + priority + " / " + tag + '\n' + text});
        while (entries.size() > 300) entries.removeFirst();
    }

    synchronized String snapshot(boolean diagnostics) {
        StringBuilder result = new StringBuilder();
        for (String[] entry : entries) {
            // With diagnostics set, only W and E entries are included.
            boolean diagnostic = entry[0].equals("W") || entry[0].equals("E");
            if (diagnostics && !diagnostic) continue;
            result.append(entry[1]).append("\n\n");
        }
        // An empty result, including one where every entry was filtered out, yields placeholder
        // text instead of an empty string.
        return result.length() == 0 ? "Событий пока нет." : result.toString();
    }
}
