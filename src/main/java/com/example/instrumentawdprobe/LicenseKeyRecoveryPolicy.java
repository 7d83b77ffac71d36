/*
 * Chooses how to treat a stored license secret: USE only if it exists, passes the precheck and
 * decrypts; otherwise RECREATE when hardware-backed, else REPORT_UNAVAILABLE.
 */
package com.example.instrumentawdprobe;

final class LicenseKeyRecoveryPolicy {
    enum Action { USE, RECREATE, REPORT_UNAVAILABLE }

    static Action action(boolean hasSecret, boolean passesIntegrityPrecheck, boolean decryptsSecret, boolean hardwareBacked) {
        return hasSecret && passesIntegrityPrecheck && decryptsSecret ? Action.USE
                : hardwareBacked ? Action.RECREATE : Action.REPORT_UNAVAILABLE;
    }

    private LicenseKeyRecoveryPolicy() {}
}
