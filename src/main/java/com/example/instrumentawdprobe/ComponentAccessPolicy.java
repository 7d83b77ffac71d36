/*
 * Two helpers check component access. evaluate maps a probe result to a three-way state, and
 * contains searches a colon-separated list of package/class entries.
 */
package com.example.instrumentawdprobe;

final class ComponentAccessPolicy {
    enum State { ALLOWED, MISSING, UNKNOWN }

    interface Probe { boolean get() throws Exception; }

    static State evaluate(Probe probe) {
        try {
            return probe.get() ? State.ALLOWED : State.MISSING;
        } catch (Exception uncertain) {
            return State.UNKNOWN;
        }
    }

    static boolean contains(String enabled, String packageName, String className) {
        if (enabled == null) {
            return false;
        }
        for (String entry : enabled.split(":")) {
            String[] parts = entry.split("/", -1);
            if (parts.length == 2 && packageName.equals(parts[0])) {
                // Entries without exactly one slash are skipped, and short names expand, e.g.
                // "com.a/.Svc" becomes "com.a.Svc".
                String name = parts[1].startsWith(".") ? packageName + parts[1] : parts[1];
                if (className.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
