/*
 * Grants a license only for schema features-v1, status active and positive now. Lifetime needs
 * expiresAt 0; trial and annual need no rollback and expiresAt after now.
 */
package com.example.instrumentawdprobe;

final class LicensePolicy {
    static boolean allowed(String schema, String plan, String status, long expiresAt, long now, boolean rolledBack) {
        if (!"features-v1".equals(schema) || !"active".equals(status) || now <= 0) return false;
        if ("lifetime".equals(plan)) return expiresAt == 0;
        if (!"trial".equals(plan) && !"annual".equals(plan)) return false;
        return !rolledBack && expiresAt > now;
    }
}
