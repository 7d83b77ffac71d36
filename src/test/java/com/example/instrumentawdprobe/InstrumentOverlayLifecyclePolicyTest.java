/*
 * Checks the overlay's pure decision methods. Restoring needs the waiting flag with the three
 * other flags clear, shouldEnablePanelTbt needs both inputs true, and a transition commits only
 * when both flags hold and the two generations match. A mini return completes only when its first
 * flag is set, the next two are clear and all three bottom values are equal and non-negative.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InstrumentOverlayLifecyclePolicyTest {
    @Test
    public void restoreNeedsWaitingAndNothingElse() {
        assertTrue(InstrumentOverlayLifecyclePolicy.shouldRestore(true, false, false, false));
        assertFalse(InstrumentOverlayLifecyclePolicy.shouldRestore(false, false, false, false));
        assertFalse(InstrumentOverlayLifecyclePolicy.shouldRestore(true, true, false, false));
        assertFalse(InstrumentOverlayLifecyclePolicy.shouldRestore(true, false, true, false));
        // Any one of the three other flags blocks the restore on its own.
        assertFalse(InstrumentOverlayLifecyclePolicy.shouldRestore(true, false, false, true));
    }

    @Test
    public void panelTurnByTurnOnlyInFullscreen() {
        assertTrue(InstrumentOverlayLifecyclePolicy.shouldEnablePanelTbt(true, true));
        assertFalse(InstrumentOverlayLifecyclePolicy.shouldEnablePanelTbt(true, false));
        assertFalse(InstrumentOverlayLifecyclePolicy.shouldEnablePanelTbt(false, true));
    }

    @Test
    public void transitionCommitsOnlyForCurrentStateAndGeneration() {
        assertTrue(InstrumentOverlayLifecyclePolicy.shouldCommitTransition(true, true, 4, 4));
        assertFalse(InstrumentOverlayLifecyclePolicy.shouldCommitTransition(true, false, 4, 4));
        // Generations 3 and 4 differ, which blocks the commit even though both flags are true.
        assertFalse(InstrumentOverlayLifecyclePolicy.shouldCommitTransition(true, true, 3, 4));
    }

    @Test
    public void miniReturnNeedsMatchingNonNegativeBottoms() {
        assertTrue(InstrumentOverlayLifecyclePolicy.shouldCompleteMiniReturn(true, false, false, 0, 0, 0));
        assertTrue(InstrumentOverlayLifecyclePolicy.shouldCompleteMiniReturn(true, false, false, 480, 480, 480));
        // Equal bottoms are not enough: -1 in all three is rejected.
        assertFalse(InstrumentOverlayLifecyclePolicy.shouldCompleteMiniReturn(true, false, false, -1, -1, -1));
        assertFalse(InstrumentOverlayLifecyclePolicy.shouldCompleteMiniReturn(true, false, false, 480, 470, 480));
        // A difference of one in any single bottom blocks completion.
        assertFalse(InstrumentOverlayLifecyclePolicy.shouldCompleteMiniReturn(true, false, false, 480, 480, 479));
        assertFalse(InstrumentOverlayLifecyclePolicy.shouldCompleteMiniReturn(true, true, false, 480, 480, 480));
        assertFalse(InstrumentOverlayLifecyclePolicy.shouldCompleteMiniReturn(true, false, true, 480, 480, 480));
        // With the first flag false nothing completes, even with matching bottoms.
        assertFalse(InstrumentOverlayLifecyclePolicy.shouldCompleteMiniReturn(false, false, false, 480, 480, 480));
    }
}
