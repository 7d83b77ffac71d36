/*
 * Holds stateless boolean rules that NavigatorRouteBootstrap consults to decide when to arm a
 * hidden launch, release the host display and retry.
 */
package com.example.instrumentawdprobe;

final class NavigatorRouteBootstrapPolicy {
    /**
     * A sequence launches at most twice: the first attempt plus one retry.
     */
    static final int MAX_LAUNCH_ATTEMPTS = 2;

    private NavigatorRouteBootstrapPolicy() {
    }

    /**
     * The action must match exactly, and a null action gives false.
     */
    static boolean isRouteSourceBroadcast(String action) {
        return "Y.nav.map".equals(action);
    }

    static boolean shouldArm(boolean routeWidgetEnabled, boolean fullScreenActive,
                             boolean mapBroadcastObserved, boolean requestActive) {
        return routeWidgetEnabled && !fullScreenActive
                && !mapBroadcastObserved && !requestActive;
    }

    static boolean shouldReleaseHost(boolean routeWidgetEnabled, boolean fullScreenActive,
                                     boolean mapBroadcastObserved) {
        // Releases when the widget is off, or when full screen is active and no source has been
        // observed.
        return !routeWidgetEnabled || (fullScreenActive && !mapBroadcastObserved);
    }

    static boolean shouldRetry(boolean requestActive, boolean fullScreenActive,
                               boolean mapBroadcastObserved, int attemptsCompleted) {
        // All four conditions must hold; any broadcast or full-screen switch stops further
        // retries.
        return requestActive && !fullScreenActive && !mapBroadcastObserved
                && attemptsCompleted < MAX_LAUNCH_ATTEMPTS;
    }
}
