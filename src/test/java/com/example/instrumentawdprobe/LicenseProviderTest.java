/*
 * Exercises LicenseProvider through ContentResolver.call. Once the license manager reports ready,
 * the "status" method must answer allowed with a validity above zero and at most one minute. Any
 * other method name must throw IllegalArgumentException.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseProviderTest {
    private static final Uri LICENSE = Uri.parse("content://com.example.instrumentawdprobe.license");

    @Test
    public void statusAnswersTrialForAtMostAMinuteAndUnknownMethodThrows() throws Exception {
        TestApp.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        // The provider is registered under the LICENSE authority. The test waits for
        // LicenseManager.ready before calling, so the answer reflects a finished start-up.
        Robolectric.setupContentProvider(LicenseProvider.class, LICENSE.getAuthority());
        TestApp.await(LicenseManager.get(app)::ready);

        Bundle status = app.getContentResolver().call(LICENSE, "status", null, null);
        assertTrue(status.getBoolean("allowed"));
        long validFor = status.getLong("validForMs");
        assertTrue(validFor > 0 && validFor <= 60_000);
        assertThrows(IllegalArgumentException.class,
                () -> app.getContentResolver().call(LICENSE, "grant", null, null));
    }
}
