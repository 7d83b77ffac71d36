/*
 * Holds stateless static rules for overlay and panel transitions. Each rule turns flags that the
 * caller passes in into a single decision, and the private constructor stops anyone from creating
 * an instance.
 */
package com.example.instrumentawdprobe;

final class InstrumentOverlayLifecyclePolicy {
    private InstrumentOverlayLifecyclePolicy() {}

    static boolean shouldRestore(boolean waiting, boolean running, boolean disabled, boolean navigating) {
        // Restores only when it is waiting and none of running, disabled or navigating is set. Any
        // one of these three being true blocks it.
        return waiting && !running && !disabled && !navigating;
    }

    static boolean shouldManagePanelStateExternally(boolean showingLaunchPanel) {
        return showingLaunchPanel;
    }

    static boolean shouldEnablePanelTbt(boolean tbtEnabled, boolean fullscreenNavigator) {
        // Panel turn-by-turn is enabled only when TBT is enabled and the navigator is fullscreen.
        // shouldSuppressPanelTbt depends on the fullscreen flag alone.
        return tbtEnabled && fullscreenNavigator;
    }

    static boolean shouldSuppressPanelTbt(boolean fullscreenNavigator) {
        return fullscreenNavigator;
    }

    static boolean shouldCommitTransition(boolean requestedFullscreen,
                                          boolean fullscreenActive,
                                          int requestedGeneration,
                                          int currentGeneration) {
        // Only a request that still matches the current state and generation is applied
        return requestedFullscreen == fullscreenActive && requestedGeneration == currentGeneration;
    }

    static boolean isModeChange(int currentMode, int requestedMode) {
        return currentMode != requestedMode;
    }

    static boolean shouldCompleteMiniReturn(boolean fullscreenIntent,
                                            boolean fullscreenActive,
                                            boolean panelActive,
                                            int navigatorBottom,
                                            int visibleSurfaceBottom,
                                            int requestedGeneration) {
        // Every condition must hold. A negative navigatorBottom returns false whatever the other
        // values are, and so does an active fullscreen or an active panel.
        return fullscreenIntent
                && !fullscreenActive
                && !panelActive
                && navigatorBottom >= 0
                && navigatorBottom == visibleSurfaceBottom
                && navigatorBottom == requestedGeneration;
    }
}
