/*
 * Plain JUnit checks of the pure license helpers LicenseClock, LicensePolicy, OfflineTrial and
 * LicenseKeyRecoveryPolicy. Each helper is driven with literal values so every branch shows up in
 * one assertion.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenseRulesTest {
    @Test
    public void clockNeverGoesBelowPreviousOrWallAndAdvancesOnSameBoot() {
        // On the same boot, 1005 is the base 1000 advanced by the five seconds between elapsed
        // 10,000 and 15,000 ms. A wall clock of 1200 beats that. After a reboot the largest stored
        // value, 1500, wins.
        assertEquals(1005, LicenseClock.now(1000, 900, 0, 15_000, 10_000, true));
        assertEquals(1200, LicenseClock.now(1000, 1200, 0, 15_000, 10_000, true));
        assertEquals(1500, LicenseClock.now(1000, 900, 1500, 15_000, 10_000, false));
        // Elapsed behind the anchor on the same boot falls back too.
        assertEquals(1500, LicenseClock.now(1000, 900, 1500, 5_000, 10_000, true));
    }

    @Test
    public void rollbackOnlyWithoutBootAndOverThreeHundred() {
        // A gap of exactly 300 is not a rollback and 301 is; with the boot flag set, even a gap of
        // 4000 is not.
        assertFalse(LicenseClock.rolledBack(1000, 1300, false));
        assertTrue(LicenseClock.rolledBack(1000, 1301, false));
        assertFalse(LicenseClock.rolledBack(1000, 5000, true));
    }

    @Test
    public void policyNeedsActiveFeaturesAndPlanRules() {
        // A lifetime plan passes only with the last flag true. An annual plan needs its expiry
        // strictly after the current time: 101 passes, 100 fails. Trial and none plans, an expired
        // status and a features value other than features-v1 are refused even with a later expiry.
        assertTrue(LicensePolicy.allowed("features-v1", "lifetime", "active", 0, 100, true));
        assertFalse(LicensePolicy.allowed("features-v1", "lifetime", "active", 500, 100, false));
        assertTrue(LicensePolicy.allowed("features-v1", "annual", "active", 101, 100, false));
        assertFalse(LicensePolicy.allowed("features-v1", "annual", "active", 100, 100, false));
        assertFalse(LicensePolicy.allowed("features-v1", "trial", "active", 500, 100, true));
        assertFalse(LicensePolicy.allowed("features-v1", "none", "active", 500, 100, false));
        assertFalse(LicensePolicy.allowed("features-v1", "trial", "expired", 500, 100, false));
        assertFalse(LicensePolicy.allowed("features-v2", "trial", "active", 500, 100, false));
        assertFalse(LicensePolicy.allowed("features-v1", "lifetime", "active", 0, 0, false));
    }

    @Test
    public void offlineTrialUsesSecondsOnTrustedClockAndCapsUse() {
        // On the same boot, delta counts seconds of elapsed time: (15,000 - 10,000) / 1000 = 5.
        // When elapsed is behind its anchor, the wall difference 100 - 90 = 10 is used. A wall
        // clock that went back without the flag gives 0.
        assertEquals(5, OfflineTrial.delta(100, 15_000, 90, 10_000, true));
        assertEquals(10, OfflineTrial.delta(100, 5_000, 90, 10_000, true));
        assertEquals(0, OfflineTrial.delta(80, 15_000, 90, 10_000, false));
        // used(MAX_AGE, Long.MAX_VALUE) stays at MAX_AGE rather than overflowing. used(-3, 7)
        // gives 7, so a negative first value does not reduce the result.
        assertEquals(OfflineTrial.MAX_AGE, OfflineTrial.used(OfflineTrial.MAX_AGE, Long.MAX_VALUE));
        assertEquals(7, OfflineTrial.used(-3, 7));
        // The trial is allowed strictly below PERIOD, with the first flag true and both other
        // flags false.
        assertTrue(OfflineTrial.allowed(true, false, false, OfflineTrial.PERIOD - 1));
        assertFalse(OfflineTrial.allowed(true, false, false, OfflineTrial.PERIOD));
        assertFalse(OfflineTrial.allowed(true, true, false, 0));
        assertFalse(OfflineTrial.allowed(true, false, true, 0));
        assertFalse(OfflineTrial.allowed(false, false, false, 0));
    }

    @Test
    public void keyIsUsedWhenSoundAndRecreatedOnlyOnRepair() {
        // USE when all three first checks pass, RECREATE for the case with the last flag set, and
        // REPORT_UNAVAILABLE for the other two cases shown.
        assertEquals(LicenseKeyRecoveryPolicy.Action.USE, LicenseKeyRecoveryPolicy.action(true, true, true, false));
        assertEquals(LicenseKeyRecoveryPolicy.Action.RECREATE, LicenseKeyRecoveryPolicy.action(true, false, true, true));
        assertEquals(LicenseKeyRecoveryPolicy.Action.REPORT_UNAVAILABLE, LicenseKeyRecoveryPolicy.action(true, true, false, false));
        assertEquals(LicenseKeyRecoveryPolicy.Action.REPORT_UNAVAILABLE, LicenseKeyRecoveryPolicy.action(false, false, false, false));
    }
}
