/*
 * Tests the component check on the updates page and ComponentAccessPolicy. The page test installs
 * an enabled package, runs the check through its button, reads the count of rows needing attention
 * from the summary line, then disables that package and expects the count to fall by one. The copy
 * button must refuse before any check and afterwards put the shown rows on the clipboard. The
 * policy test covers finding a component in a colon-separated list and mapping a check's outcome
 * to a state.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ComponentDiagnosticsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs one check and returns the number after ": " in the summary, waiting until the progress
     * text is gone so the count is final.
     */
    private static int problems(View root) throws Exception {
        Views.text(root, Button.class, "Проверить разрешения и компоненты").performClick();
        TestApp.await(() -> !Views.shownText(root).contains("Проверяю локальные настройки"));
        String summary = Views.text(root, TextView.class, "Требуют внимания или проверки: ").getText().toString();
        // A summary ending in ": 3" gives 3, since the substring starts two characters past the
        // colon.
        return Integer.parseInt(summary.substring(summary.indexOf(": ") + 2));
    }

    @Test
    public void checkListsRowsCountsProblemsAndEnablesCopy() throws Exception {
        // An enabled package the check reports on, installed before the activity starts so the
        // first check sees it.
        PackageInfo turbodog = new PackageInfo();
        turbodog.packageName = "com.astrob.turbodog";
        turbodog.applicationInfo = new ApplicationInfo();
        turbodog.applicationInfo.packageName = turbodog.packageName;
        turbodog.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(turbodog);
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        Views.text(root, Button.class, "Обновления").performClick();
        TestApp.idle();

        Views.text(root, Button.class, "Скопировать результат проверки").performClick();
        assertEquals("Сначала выполните проверку", ShadowToast.getTextOfLatestToast());
        // Before any check, copying only shows a toast and leaves the clipboard empty.
        assertNull(app.getSystemService(ClipboardManager.class).getPrimaryClip());

        int withTurbodog = problems(root);
        String shown = Views.shownText(root);
        assertTrue(shown.contains("Яндекс Навигатор: Не установлен"));
        assertTrue(shown.contains("Road Assistant: 3.33-optimization / 148"));
        assertTrue(shown.contains("Road Assistant — точное местоположение: Выдано"));
        assertTrue(shown.contains("Road Assistant — автомобильные данные: Не выдано"));
        assertTrue(shown.contains("Штатный TurboDog: Включён"));
        // At least one row offers a button to open settings.
        assertTrue(Views.all(root, Button.class).stream().anyMatch(
                button -> button.getText().toString().equals("Открыть настройки")));

        app.getPackageManager().setApplicationEnabledSetting("com.astrob.turbodog",
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // Disabling the package resolves exactly one problem, so the count drops by one.
        assertEquals(withTurbodog - 1, problems(root));
        assertTrue(Views.shownText(root).contains("Штатный TurboDog: Отключён"));

        Views.text(root, Button.class, "Скопировать результат проверки").performClick();
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0)
                .getText().toString();
        // The copied text holds the rows of the latest check, including the changed one.
        assertTrue(copied.contains("Штатный TurboDog: Отключён"));
        assertTrue(copied.contains("Яндекс Навигатор: Не установлен"));
    }

    @Test
    public void accessPolicyExpandsShortNamesAndTreatsFailureAsUnknown() {
        // A class name starting with a dot is expanded with the entry's package, so "com.a/.Svc"
        // matches com.a.Svc; entries are separated by colons.
        assertTrue(ComponentAccessPolicy.contains("x/.A:com.a/.Svc", "com.a", "com.a.Svc"));
        assertTrue(ComponentAccessPolicy.contains("com.a/com.a.Svc", "com.a", "com.a.Svc"));
        // An entry with a second slash does not match.
        assertFalse(ComponentAccessPolicy.contains("com.a/.Svc/x", "com.a", "com.a.Svc"));
        assertFalse(ComponentAccessPolicy.contains("com.b/.Svc", "com.a", "com.a.Svc"));
        // A null list counts as not containing the component.
        assertFalse(ComponentAccessPolicy.contains(null, "com.a", "com.a.Svc"));
        assertEquals(ComponentAccessPolicy.State.ALLOWED, ComponentAccessPolicy.evaluate(() -> true));
        assertEquals(ComponentAccessPolicy.State.MISSING, ComponentAccessPolicy.evaluate(() -> false));
        // A check that throws SecurityException gives UNKNOWN, not MISSING.
        assertEquals(ComponentAccessPolicy.State.UNKNOWN, ComponentAccessPolicy.evaluate(() -> {
            throw new SecurityException();
        }));
    }
}
