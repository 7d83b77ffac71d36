/*
 * Tests four startup checks, each of which decides from flags and a car port whether to send one
 * command at boot. A single fake Car implements all four Port interfaces and logs each call by
 * kind: claim, ignition, status or command. The logged order shows which checks claim the boot
 * before reading and which only after, and that refusing on the flags touches the port not at all.
 * The two static checks receive all their inputs per call, while TsrStartupCheck and
 * WelcomeFragranceCheck remember per instance that they already ran.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartupChecksTest {
    /** A car whose properties answer from fields and which records every call in order. */
    private static class Car implements RearClimateStartupCheck.Port, SunshadeStartupCheck.Port,
            TsrStartupCheck.Port, WelcomeFragranceCheck.Port {
        final List<String> calls = new ArrayList<>();
        boolean claim = true;
        Integer ignition = 2;
        /**
         * Left null unless set; a null value is the unknown reading for fragrance.
         */
        Integer status;

        @Override public boolean claimBoot(int bootId) { calls.add("claim"); return claim; }
        @Override public Integer ignition() { calls.add("ignition"); return ignition; }
        @Override public Integer status() { calls.add("status"); return status; }
        @Override public void lock() { calls.add("command"); }
        @Override public void openFully() { calls.add("command"); }
        @Override public Integer readStatus() { calls.add("status"); return status; }
        @Override public void enableVisual() { calls.add("command"); }
        @Override public Integer read() { calls.add("status"); return status; }
        @Override public void enable() { calls.add("command"); }
    }

    private static Car car(Integer status) {
        Car car = new Car();
        car.status = status;
        return car;
    }

    @Test
    public void rearClimateRefusesInOrderAndClaimsAfterReading() throws Exception {
        // Status 0 drives the one REQUESTED case below; the preceding refusals come from flags,
        // ignition or status before any command.
        Car car = car(0);
        assertEquals(RearClimateStartupCheck.Result.DISABLED, RearClimateStartupCheck.check(false, false, false, false, -1, -1, car));
        assertEquals(RearClimateStartupCheck.Result.UNLICENSED, RearClimateStartupCheck.check(true, false, false, false, -1, -1, car));
        // An elapsed time of 120001 is past the startup window while 120000 is inside it. Neither
        // this refusal nor the flag refusals above touch the port.
        assertEquals(RearClimateStartupCheck.Result.NOT_STARTUP, RearClimateStartupCheck.check(true, true, true, true, 3, 120_001, car));
        assertEquals(List.of(), car.calls);
        car.ignition = 1;
        // Ignition 1 counts as off and 2 as on for this check.
        assertEquals(RearClimateStartupCheck.Result.IGNITION_OFF, RearClimateStartupCheck.check(true, true, true, true, 3, 120_000, car));
        car.ignition = 2;
        car.status = 4;
        assertEquals(RearClimateStartupCheck.Result.UNKNOWN, RearClimateStartupCheck.check(true, true, true, true, 3, 0, car));
        // Clears the calls logged by the earlier steps so the next assertion sees one run only.
        car.calls.clear();
        car.status = 0;
        assertEquals(RearClimateStartupCheck.Result.REQUESTED, RearClimateStartupCheck.check(true, true, true, true, 3, 0, car));
        // The rear check claims the boot only after ignition and status have been read, then sends
        // the command.
        assertEquals(List.of("ignition", "status", "claim", "command"), car.calls);
        car.claim = false;
        assertEquals(RearClimateStartupCheck.Result.ALREADY_CHECKED, RearClimateStartupCheck.check(true, true, true, true, 3, 0, car));
        Car locked = car(1);
        // Status 1 means already locked. The boot is claimed, but no command follows.
        assertEquals(RearClimateStartupCheck.Result.ALREADY_LOCKED, RearClimateStartupCheck.check(true, true, true, true, 3, 0, locked));
        assertEquals(List.of("ignition", "status", "claim"), locked.calls);
    }

    @Test
    public void rearClimateReadFailureLeavesBootUnclaimed() throws Exception {
        // This override throws without logging, so only the ignition call appears. The exception
        // becomes READ_FAILED before the claim is made.
        Car failing = new Car() {
            @Override public Integer status() { throw new IllegalStateException("bus"); }
        };
        assertEquals(RearClimateStartupCheck.Result.READ_FAILED, RearClimateStartupCheck.check(true, true, true, true, 3, 0, failing));
        assertEquals(List.of("ignition"), failing.calls);
    }

    @Test
    public void sunshadeClaimsBeforeReadingAndOpensOnlyForOneOrSeven() throws Exception {
        // Status 7 triggers the open, as status 1 does for this check.
        Car car = car(7);
        assertEquals(SunshadeStartupCheck.Result.DISABLED, SunshadeStartupCheck.check(false, true, true, true, 3, 0, car));
        assertEquals(SunshadeStartupCheck.Result.UNLICENSED, SunshadeStartupCheck.check(true, false, true, true, 3, 0, car));
        assertEquals(SunshadeStartupCheck.Result.NOT_STARTUP, SunshadeStartupCheck.check(true, true, true, false, 3, 0, car));
        assertEquals(SunshadeStartupCheck.Result.REQUESTED, SunshadeStartupCheck.check(true, true, true, true, 3, 120_000, car));
        // The sunshade claims first, so an ignition-off result, as traced next, still spends the
        // claim.
        assertEquals(List.of("claim", "ignition", "status", "command"), car.calls);
        Car off = car(1);
        off.ignition = null;
        assertEquals(SunshadeStartupCheck.Result.IGNITION_OFF, SunshadeStartupCheck.check(true, true, true, true, 3, 0, off));
        assertEquals(List.of("claim", "ignition"), off.calls);
        // Status 5 means already open; status 2 is unknown.
        assertEquals(SunshadeStartupCheck.Result.ALREADY_OPEN, SunshadeStartupCheck.check(true, true, true, true, 3, 0, car(5)));
        assertEquals(SunshadeStartupCheck.Result.UNKNOWN, SunshadeStartupCheck.check(true, true, true, true, 3, 0, car(2)));
        Car claimed = car(1);
        claimed.claim = false;
        assertEquals(SunshadeStartupCheck.Result.ALREADY_CHECKED, SunshadeStartupCheck.check(true, true, true, true, 3, 0, claimed));
        // A refused claim stops the check before any read.
        assertEquals(List.of("claim"), claimed.calls);
    }

    @Test
    public void tsrEnablesOnlyFromZeroOncePerInstance() throws Exception {
        // One instance: the DISABLED call does not mark the instance as checked, since REQUESTED
        // follows on the same instance. After REQUESTED, even status 0 returns ALREADY_CHECKED.
        // Status 2 means already enabled and 3 is unknown.
        TsrStartupCheck check = new TsrStartupCheck();
        assertEquals(TsrStartupCheck.Result.DISABLED, check.check(false, car(0)));
        Car car = car(0);
        assertEquals(TsrStartupCheck.Result.REQUESTED, check.check(true, car));
        assertEquals(List.of("status", "command"), car.calls);
        assertEquals(TsrStartupCheck.Result.ALREADY_CHECKED, check.check(true, car(0)));
        assertEquals(TsrStartupCheck.Result.ALREADY_ENABLED, new TsrStartupCheck().check(true, car(2)));
        assertEquals(TsrStartupCheck.Result.UNKNOWN, new TsrStartupCheck().check(true, car(3)));
    }

    @Test
    public void fragranceEnablesOnlyFromOneOncePerInstance() throws Exception {
        // Same pattern with inverted values: 1 is the state that gets enabled, 0 means already
        // enabled, and null is unknown.
        WelcomeFragranceCheck check = new WelcomeFragranceCheck();
        assertEquals(WelcomeFragranceCheck.Result.DISABLED, check.check(false, car(1)));
        Car car = car(1);
        assertEquals(WelcomeFragranceCheck.Result.REQUESTED, check.check(true, car));
        assertEquals(List.of("status", "command"), car.calls);
        assertEquals(WelcomeFragranceCheck.Result.ALREADY_CHECKED, check.check(true, car(1)));
        assertEquals(WelcomeFragranceCheck.Result.ALREADY_ENABLED, new WelcomeFragranceCheck().check(true, car(0)));
        assertEquals(WelcomeFragranceCheck.Result.UNKNOWN, new WelcomeFragranceCheck().check(true, car(null)));
    }
}
