/*
 * Decides when to retry an automatic Wi-Fi connection, backing off 15, 30, then 60 seconds, and
 * quotes or checks network strings. Callers ask shouldAttempt and then report each try through
 * attempted.
 */
package com.example.instrumentawdprobe;

final class WifiRetryPolicy {
    private int attempts;
    private long nextAttempt;

    boolean shouldAttempt(long now, boolean automatic, boolean hasSelectedNetwork,
                          boolean connected, boolean hasError, boolean inProgress) {
        // While connected, no attempt is made and the backoff restarts from zero.
        if (connected) {
            attempts = 0;
            nextAttempt = 0L;
            return false;
        }
        return automatic && hasSelectedNetwork && !hasError && !inProgress
                && now >= nextAttempt;
    }

    void attempted(long now) {
        // The delay is chosen from attempts before the increment: the first try waits 15 s, the
        // second 30 s, and the third and later 60 s, with attempts capped at 3.
        long delay = attempts == 0 ? 15_000L : attempts == 1 ? 30_000L : 60_000L;
        attempts = Math.min(attempts + 1, 3);
        nextAttempt = now + delay;
    }

    static String unquote(String value) {
        // Null becomes empty; a lone quote character is returned unchanged.
        if (value == null) return "";
        return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")
                ? value.substring(1, value.length() - 1) : value;
    }

    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static boolean validPsk(String value) {
        // 64 hex digits pass as a raw key; otherwise the value must be 8 to 63 printable ASCII
        // characters.
        if (value.matches("[0-9a-fA-F]{64}")) return true;
        if (value.length() < 8 || value.length() > 63) return false;
        for (char ch : value.toCharArray()) if (ch < 32 || ch > 126) return false;
        return true;
    }
}
