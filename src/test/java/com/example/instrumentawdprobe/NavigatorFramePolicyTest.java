/*
 * Checks frame timing rules. A stamp is fresh when it is at most 3,000 ms before now and not after
 * it, and a zero stamp is not fresh at 1,000 ms. A stamp equal to the last decoded one is skipped,
 * and only 384x384 and 640x640 frames are supported.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavigatorFramePolicyTest {
    @Test
    public void freshForThreeSecondsAndNeverFromTheFuture() {
        assertTrue(NavigatorFramePolicy.isFresh(7_000, 10_000));
        assertTrue(NavigatorFramePolicy.isFresh(10_000, 10_000));
        assertFalse(NavigatorFramePolicy.isFresh(6_999, 10_000));
        assertFalse(NavigatorFramePolicy.isFresh(10_001, 10_000));
        assertFalse(NavigatorFramePolicy.isFresh(0, 1_000));
    }

    @Test
    public void repeatedStampIsNotDecodedAndOnlySquareKnownSizes() {
        assertTrue(NavigatorFramePolicy.shouldDecode(9_000, 8_000, 10_000));
        assertFalse(NavigatorFramePolicy.shouldDecode(9_000, 9_000, 10_000));
        assertTrue(NavigatorFramePolicy.isSupportedSize(384, 384));
        assertTrue(NavigatorFramePolicy.isSupportedSize(640, 640));
        assertFalse(NavigatorFramePolicy.isSupportedSize(384, 640));
        assertFalse(NavigatorFramePolicy.isSupportedSize(512, 512));
    }
}
