/*
 * End-to-end UI tests that start MainActivity in a freshly reset process, press buttons by their
 * visible labels and wait through TestApp.await for result text produced by background work. The
 * update check expects the stable catalog to fail signature verification. The licence check
 * expects a server refusal for an unregistered device while the local trial stays allowed.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdatesAndLicenseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private View root;

    @Before
    public void start() throws Exception {
        // Resets the LicenseManager and CameraAmbientLight singletons before the app is set up
        // again, since Robolectric would otherwise carry them over from the previous test.
        TestApp.newProcess();
        Host.install(app);
        root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
    }

    /**
     * Runs the main looper after the click so that UI changes posted by the handler are in place
     * before the next lookup.
     */
    private void click(String text) {
        Views.text(root, Button.class, text).performClick();
        TestApp.idle();
    }

    @Test
    public void stableCatalogFromServerIsRefusedForItsSignature() throws Exception {
        click("Обновления");
        click("Проверить обновления");
        TestApp.await(() -> Views.shownText(root).contains("Не удалось завершить: Подпись каталога не подтверждена"));
    }

    @Test
    public void licenceCheckShowsServerRefusalAndTrialGoesOn() throws Exception {
        click("Лицензия");
        LicenseManager license = LicenseManager.get(app);
        // The check button is pressed only once ready reports true.
        TestApp.await(license::ready);
        click("Проверить лицензию");
        TestApp.await(() -> Views.shownText(root).contains(
                "Нет подтверждения сервера: Устройство не зарегистрировано на сервере лицензий"));
        // The server refusal does not revoke use: allowed stays true and the remaining-trial text
        // is shown.
        assertTrue(license.allowed());
        assertTrue(Views.shownText(root).contains("Локальный тест · осталось"));
    }
}
