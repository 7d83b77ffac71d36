package com.example.instrumentawdprobe;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Checks and creates pairing tokens. A token is valid when it is at least 12 characters of any
 * kind, or exactly six ASCII digits. New codes are drawn from 0 to 999999 with SecureRandom and
 * zero-padded.
 */
final class PhoneGpsPairingPolicy {
    private static final int SHORT_CODE_BOUND = 1_000_000;

    private PhoneGpsPairingPolicy() {
    }

    static boolean isValidToken(String value) {
        if (value == null) return false;
        if (value.length() >= 12) return true;
        return isSixDigitCode(value);
    }

    static boolean isSixDigitCode(String value) {
        if (value == null || value.length() != 6) return false;
        for (int i = 0; i < value.length(); i++) {
            char symbol = value.charAt(i);
            if (symbol < '0' || symbol > '9') return false;
        }
        return true;
    }

    static String generateCode(SecureRandom random) {
        if (random == null) throw new IllegalArgumentException("random");
        return formatCode(random.nextInt(SHORT_CODE_BOUND));
    }

    static String formatCode(int value) {
        if (value < 0 || value >= SHORT_CODE_BOUND) {
            throw new IllegalArgumentException("pairing code range");
        }
        // Locale.US keeps the digits ASCII so the output passes isSixDigitCode; for example 4207
        // becomes "004207".
        return String.format(Locale.US, "%06d", value);
    }
}
