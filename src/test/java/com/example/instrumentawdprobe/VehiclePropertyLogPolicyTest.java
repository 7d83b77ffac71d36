/*
 * Tests VehiclePropertyLogPolicy.shouldLog, which decides per property name whether a value at a
 * given time is logged. Torque names are limited to once per second, state names are logged only
 * when their value changes, and any other name is always logged.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VehiclePropertyLogPolicyTest {
    @Test
    public void torquePropertiesAreLoggedAtMostOncePerSecond() {
        // 5999 is 999 ms after 5000 and is skipped, while 6000 is exactly 1000 ms later and is
        // logged. EngWhlTrqRatio has its own timer.
        VehiclePropertyLogPolicy policy = new VehiclePropertyLogPolicy();
        assertTrue(policy.shouldLog("MeanEffectiveTorque", "10", 5000));
        assertFalse(policy.shouldLog("MeanEffectiveTorque", "20", 5999));
        assertTrue(policy.shouldLog("EngWhlTrqRatio", "1", 5999));
        assertTrue(policy.shouldLog("MeanEffectiveTorque", "20", 6000));
        // A clock going backwards logs and restarts the timer.
        assertTrue(policy.shouldLog("MeanEffectiveTorque", "20", 100));
        assertFalse(policy.shouldLog("MeanEffectiveTorque", "20", 1099));
    }

    @Test
    public void statePropertiesAreLoggedOnChangeAndUnknownNamesAlways() {
        VehiclePropertyLogPolicy policy = new VehiclePropertyLogPolicy();
        assertTrue(policy.shouldLog("F_DRIVEMODE", "4", 0));
        // An unchanged value is not logged even 60 s later. null counts as a change from "5", but
        // a second null does not.
        assertFalse(policy.shouldLog("F_DRIVEMODE", "4", 60_000));
        assertTrue(policy.shouldLog("F_DRIVEMODE", "5", 60_001));
        assertTrue(policy.shouldLog("F_DRIVEMODE", null, 60_002));
        assertFalse(policy.shouldLog("F_DRIVEMODE", null, 60_003));
        assertTrue(policy.shouldLog("SPEED", "1", 0));
        assertTrue(policy.shouldLog("SPEED", "1", 0));
    }
}
