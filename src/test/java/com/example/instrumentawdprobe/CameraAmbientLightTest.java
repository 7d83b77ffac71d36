/*
 * Runs the camera-warning ambient light against the system lighting settings under Robolectric,
 * each test in a fresh simulated process. The first test picks a warning colour on the cameras
 * page, raises a warning, checks the colour written into the last-lighting JSON and checks that
 * stop() puts every lighting key back and removes the recovery snapshot. The second test sets up
 * only Host.carLighting, not Host.install, and expects a failure status with no key changed.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.provider.Settings;
import android.widget.Button;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraAmbientLightTest {
    /**
     * The system settings keys compared before and after a warning; lighting() reads all of them.
     */
    private static final String[] KEYS = {"ATMOSPHERE_LAMP_SWITCH_KEY",
        "ASSOCIATED_DRIVING_MODE_KEY", "ASSOCIATED_MUSIC_KEY", "ATMOSPHERE_LAMP_COLOR_KEY",
        "ATMOSPHERE_LAMP_BRIGHTNESS_KEY", "ATMOSPHERE_DYNAMIC_MODE_KEY",
        "SELECT_ATMOSPHERE_MODE_KEY", "ATMOSPHERE_LAST_BEAN_KEY", "ZONE_FRONT_STATE_KEY",
        "ZONE_BEHIND_STATE_KEY"};
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        TestApp.newProcess();
    }

    private Map<String, String> lighting() {
        Map<String, String> values = new HashMap<>();
        // Unset keys are stored as null, so a key that was absent must also be absent afterwards
        // for the maps to compare equal.
        for (String key : KEYS) values.put(key, Settings.System.getString(app.getContentResolver(), key));
        return values;
    }

    @Test
    public void warningShowsChosenColourAndStopRestoresEveryKey() throws Exception {
        Host.install(app);
        Map<String, String> before = lighting();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.text(activity.getWindow().getDecorView(), Button.class, "Камеры").performClick();
        TestApp.idle();
        // Row 1 of the first spinner shown on the cameras page is expected to select ORANGE.
        Views.all(activity.getWindow().getDecorView(), Spinner.class).get(0).setSelection(1);
        TestApp.idle();
        LicenseManager license = LicenseManager.get(app);
        // warning() is only exercised once the license is ready and allowed.
        TestApp.await(license::ready);
        assertTrue(license.allowed());

        CameraAmbientLight light = CameraAmbientLight.get(app);
        light.warning(true, "front");
        // Simulated time lets the staged lighting changes run before the stored JSON is read.
        TestApp.pass(2_000);
        JSONObject bean = new JSONObject(Settings.System.getString(app.getContentResolver(),
                "ATMOSPHERE_LAST_BEAN_KEY")).getJSONObject("atmosphereLastBeanInfo");
        assertEquals(AmbientWarningColor.ORANGE, bean.getInt("singleColor"));
        assertEquals("Подсветка на время предупреждения", light.status());

        light.stop();
        TestApp.pass(3_000);
        // Equality with the map taken before the warning means every key, including unset ones,
        // was restored.
        assertEquals(before, lighting());
        assertFalse(app.getSharedPreferences("ambient_camera_recovery", 0).contains("snapshot"));
        assertEquals("Исходные настройки подсветки восстановлены", light.status());
    }

    @Test
    public void withoutBridgeStatusReportsFailureAndLightingStays() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        Host.carLighting(resolver);
        Map<String, String> before = lighting();
        LicenseManager license = LicenseManager.get(app);
        TestApp.await(license::ready);

        CameraAmbientLight light = CameraAmbientLight.get(app);
        light.warning(true, "front");
        TestApp.pass(3_000);
        // Passing the status as the message shows the actual text if the prefix check fails.
        assertTrue(light.status(), light.status().startsWith("Подсветка: "));
        assertEquals(before, lighting());
    }
}
