/*
 * Tests the phone-GPS path in three parts. NavigatorPhoneLocationBridge publishes fixes through a
 * test provider, gated by the mock-location app op, and keeps an "owned" flag in the awd_display
 * preferences while that provider exists. PhoneGpsHysteresisPolicy decides when phone fixes take
 * over from vehicle GPS, and PhoneGpsPairingPolicy checks code and token formats. App-op modes are
 * set through Robolectric's AppOpsManager shadow, and looper time is advanced with TestApp.pass to
 * move past the bridge's recheck wait.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import java.security.SecureRandom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneGpsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = app.getSystemService(LocationManager.class);

    /**
     * Sets the mock-location app op for this app's own uid and package, which is what the bridge
     * is expected to check.
     */
    private void mockLocation(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
                Process.myUid(), app.getPackageName(), mode);
    }

    private static Location phone() {
        Location fix = new Location("phone");
        fix.setLatitude(55.75);
        fix.setLongitude(37.61);
        return fix;
    }

    /**
     * Reads the persisted flag showing that the bridge added a test provider, so a later start
     * knows to remove it.
     */
    private boolean owned() {
        return app.getSharedPreferences("awd_display", 0).getBoolean("navigator_phone_gps_provider_owned", false);
    }

    @Test
    public void publishesThroughTestProviderOnlyWithMockLocationAppOp() {
        mockLocation(AppOpsManager.MODE_ERRORED);
        NavigatorPhoneLocationBridge bridge = new NavigatorPhoneLocationBridge(app, locations);
        assertEquals(NavigatorPhoneLocationBridge.State.MOCK_PERMISSION_REQUIRED, bridge.publish(phone()));
        mockLocation(AppOpsManager.MODE_ALLOWED);
        // 9999 ms after the refusal, the newly allowed op is still not seen. One more millisecond,
        // 10000 in total, lets the next publish succeed.
        TestApp.pass(9_999);
        assertEquals(NavigatorPhoneLocationBridge.State.MOCK_PERMISSION_REQUIRED, bridge.publish(phone()));
        assertFalse(owned());
        TestApp.pass(1);

        assertEquals(NavigatorPhoneLocationBridge.State.PHONE_GPS, bridge.publish(phone()));
        assertTrue(owned());
        // Switching back to vehicle GPS also clears the owned flag.
        assertEquals(NavigatorPhoneLocationBridge.State.VEHICLE_GPS, bridge.useVehicleGps());
        assertFalse(owned());
    }

    @Test
    public void providerLeftByEarlierRunIsRemovedOnStart() {
        // Commits the flag synchronously, standing for a provider left behind by an earlier run.
        app.getSharedPreferences("awd_display", 0).edit().putBoolean("navigator_phone_gps_provider_owned", true).commit();
        mockLocation(AppOpsManager.MODE_ERRORED);
        // Without the app op the leftover provider cannot be removed. Once the op is allowed, a
        // new bridge removes it and clears the flag.
        assertEquals(NavigatorPhoneLocationBridge.State.MOCK_CLEANUP_REQUIRED,
                new NavigatorPhoneLocationBridge(app, locations).state());
        mockLocation(AppOpsManager.MODE_ALLOWED);
        assertEquals(NavigatorPhoneLocationBridge.State.VEHICLE_GPS,
                new NavigatorPhoneLocationBridge(app, locations).state());
        assertFalse(owned());
    }

    @Test
    public void twoFixesWithinTwelveSecondsActivateAndStaleGapResets() {
        // Trace: fixes at 0 and 1000 do not activate; the fix at 13000, exactly 12000 ms after the
        // previous one, does. A fix at 25001 (12001 ms after 13000) resets, 26000 activates again,
        // and a time going back to 20000 resets and forces vehicle GPS.
        PhoneGpsHysteresisPolicy policy = new PhoneGpsHysteresisPolicy();
        assertFalse(policy.acceptFix(0));
        assertFalse(policy.acceptFix(1_000));
        assertTrue(policy.acceptFix(13_000));
        assertFalse(policy.shouldUseVehicleGps(true, 25_000));
        assertFalse(policy.acceptFix(25_001));
        assertTrue(policy.acceptFix(26_000));
        assertFalse(policy.acceptFix(20_000));
        assertTrue(policy.shouldUseVehicleGps(false, 20_000));
        assertFalse(policy.acceptFix(20_500));
    }

    @Test
    public void pairingCodesAreSixAsciiDigits() {
        // Codes are zero-padded to six digits. A seven-digit value throws, a non-ASCII digit is
        // rejected, and a five-character token is too short.
        assertEquals("000042", PhoneGpsPairingPolicy.formatCode(42));
        assertThrows(IllegalArgumentException.class, () -> PhoneGpsPairingPolicy.formatCode(1_000_000));
        assertTrue(PhoneGpsPairingPolicy.isSixDigitCode(PhoneGpsPairingPolicy.generateCode(new SecureRandom())));
        assertFalse(PhoneGpsPairingPolicy.isSixDigitCode("12345٦"));
        assertFalse(PhoneGpsPairingPolicy.isValidToken("12345"));
        assertTrue(PhoneGpsPairingPolicy.isValidToken("any-long-token"));
    }
}
