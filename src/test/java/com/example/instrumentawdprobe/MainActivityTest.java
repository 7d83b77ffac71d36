/*
 * Robolectric UI tests for MainActivity on a 1280x720 landscape mdpi screen. They switch pages by
 * clicking tab buttons found by their text, then check shown text, stored preferences and started
 * components. They cover the beta-only log tab, the widget mode surviving a recreate, clamping in
 * the internet indicator settings, and secret masking on the log page. open() calls TestApp.idle
 * after each click so page changes land before assertions run.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MainActivityTest {
    /**
     * Tabs are Buttons, so both clicking and visibility checks go through this text lookup under
     * the decor view.
     */
    private static View tab(MainActivity activity, String title) {
        return Views.text(activity.getWindow().getDecorView(), Button.class, title);
    }

    private static void open(MainActivity activity, String title) {
        tab(activity, title).performClick();
        TestApp.idle();
    }

    @Test
    public void tabsSwitchPagesAndLogTabFollowsBetaTesting() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        assertTrue(Views.shownText(root).contains("Индикатор интернета"));
        // The log tab exists but stays GONE until beta testing is confirmed.
        assertEquals(View.GONE, tab(activity, "Лог").getVisibility());

        open(activity, "Wi-Fi");
        assertTrue(Views.shownText(root).contains("Включить Wi-Fi"));
        // Switching pages replaces the content: the first page's title is no longer shown.
        assertFalse(Views.shownText(root).contains("Индикатор интернета"));

        open(activity, "Обновления");
        Switch beta = Views.text(root, Switch.class, "Бета-тестирование");
        // Checking the switch opens a confirmation dialog. The log tab becomes visible only after
        // its positive button is clicked and the test idles.
        beta.setChecked(true);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals(View.VISIBLE, tab(activity, "Лог").getVisibility());
        open(activity, "Лог");
        assertTrue(Views.shownText(root).contains("Очистить лог"));

        // Unchecking while the log page is open needs no dialog. The tab hides again and the shown
        // text once more contains the updates page's "Проверить обновления".
        beta.setChecked(false);
        TestApp.idle();
        assertEquals(View.GONE, tab(activity, "Лог").getVisibility());
        assertTrue(Views.shownText(root).contains("Проверить обновления"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chosenWidgetModeIsStoredAndPreviewedAfterRestart() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        open(controller.get(), "Приборная панель");
        Spinner modes = Views.all(controller.get().getWindow().getDecorView(), Spinner.class).get(0);
        // Spinner position 3 must be stored as InstrumentWidgetMode.MAP under "idle_mode" in the
        // "awd_display" preferences. The default 1 in getInt only matters if nothing was stored.
        modes.setSelection(3);
        TestApp.idle();
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(InstrumentWidgetMode.MAP,
                context.getSharedPreferences("awd_display", 0).getInt("idle_mode", 1));

        // recreate() rebuilds the activity, so the new preview must get its mode from the stored
        // preference rather than from the old spinner.
        controller.recreate();
        open(controller.get(), "Приборная панель");
        InstrumentModePreview preview = Views.all(controller.get().getWindow().getDecorView(),
                InstrumentModePreview.class).get(0);
        // Two reference previews, one in MAP mode and one in mode 1, are drawn at the shown
        // preview's size. The shown image must match the first pixel for pixel and differ from the
        // second, proving the mode changes the drawing.
        InstrumentModePreview expected = new InstrumentModePreview(context);
        expected.setMode(InstrumentWidgetMode.MAP);
        InstrumentModePreview other = new InstrumentModePreview(context);
        other.setMode(1);
        Bitmap shown = draw(preview, preview);
        assertTrue(shown.sameAs(draw(expected, preview)));
        assertFalse(shown.sameAs(draw(other, preview)));
    }

    /**
     * Lays the view out at the bounds of the size view and draws it into an ARGB_8888 bitmap.
     * Passing the shown preview as size gives freshly made previews the same dimensions, so sameAs
     * compares bitmaps of equal size.
     */
    private static Bitmap draw(View view, View size) {
        view.layout(0, 0, size.getWidth(), size.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void indicatorSettingsOpenFromFirstPageAndStoreClampedValues() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.text(activity.getWindow().getDecorView(), Button.class, "Индикатор интернета")
                .performClick();
        // The first page's "Индикатор интернета" button starts InternetIndicatorSettings, and that
        // same Intent builds the settings activity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InternetIndicatorSettings.class.getName(), next.getComponent().getClassName());

        ShadowSettings.setCanDrawOverlays(true);
        InternetIndicatorSettings settings =
                Robolectric.buildActivity(InternetIndicatorSettings.class, next).setup().get();
        View root = settings.getWindow().getDecorView();
        List<EditText> fields = Views.all(root, EditText.class);
        // Typed 2000, empty and 5 are stored as x 1800, y 36 and size 8, so out-of-range or
        // missing input is replaced rather than saved as typed.
        fields.get(0).setText("2000");
        fields.get(1).setText("");
        fields.get(2).setText("5");
        Views.text(root, Button.class, "Включить / применить").performClick();

        SharedPreferences prefs = settings.getSharedPreferences("internet_indicator", 0);
        assertEquals(1800, prefs.getInt("x", -1));
        assertEquals(36, prefs.getInt("y", -1));
        assertEquals(8, prefs.getInt("size", -1));
        // Applying also sets enabled and starts InternetIndicatorService.
        assertTrue(prefs.getBoolean("enabled", false));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(InternetIndicatorService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void logPageShowsStartEntryAndMasksSecrets() {
        Context context = RuntimeEnvironment.getApplication();
        // Beta testing is switched on before the activity exists, so the log tab is available from
        // the start.
        context.getSharedPreferences("road_assistant_updates", 0).edit()
                .putBoolean("beta_testing", true).commit();
        // A new process creates its content providers first.
        Robolectric.setupContentProvider(LicenseProvider.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(activity, "Лог");
        // The logged message contains a password value. After 3,000 ms of test time the page must
        // show the start entry with the version line. It must also show the message with the value
        // replaced by "[скрыто]", and "abc" must appear nowhere.
        BetaLog.i("Wi-Fi", "connect password=abc");
        TestApp.pass(3_000);

        String shown = Views.shownText(activity.getWindow().getDecorView());
        assertTrue(shown.contains("Запуск\nRoad Assistant 3.33-optimization"));
        assertTrue(shown.contains("connect password=[скрыто]"));
        assertFalse(shown.contains("abc"));
    }
}
