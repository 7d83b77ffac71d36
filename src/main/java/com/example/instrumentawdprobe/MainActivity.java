/*
 * Builds the settings screen by filling numbered pages of a SettingsShell with widgets bound to
 * the private "awd_display" preferences. Each control is first set from the stored value and then
 * writes any change straight back with apply(), so the pages keep no state of their own beyond the
 * preferences. The widget-mode list and the warning-colour list both use the spinner helper, which
 * turns a selected row into an index callback. The full-screen switch also hands its change to
 * NavigatorHuDisplayMode and shows the result it reports. Pages are filled before setContentView,
 * and finish() is called on the shell last.
 */
package com.example.instrumentawdprobe;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

/** The app's main screen: the settings pages of SettingsShell. */
public final class MainActivity extends Activity {
    /**
     * Widget modes in list order; the labels are the captions InstrumentModePreview draws.
     */
    private static final int[] MODES = {1, 2, InstrumentWidgetMode.NAVIGATION,
        InstrumentWidgetMode.MAP, 0};
    /**
     * Parallel to MODES: the caption at index i belongs to the mode at index i, so both arrays
     * must keep the same length and order.
     */
    private static final String[] MODE_NAMES = {"Полный привод", "Камера скорости",
        "Маршрут и объёмная карта", "Положение и пробки", "Виджет скрыт"};

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        SharedPreferences display = getSharedPreferences("awd_display", MODE_PRIVATE);
        SettingsShell shell = new SettingsShell(this);

        Button indicator = new Button(this);
        indicator.setText("Индикатор интернета");
        indicator.setOnClickListener(view ->
                startActivity(new Intent(this, InternetIndicatorSettings.class)));
        shell.page(0).addView(indicator);

        InstrumentModePreview preview = new InstrumentModePreview(this);
        // A missing preference gives mode 1, the first entry of MODES.
        int mode = display.getInt("idle_mode", 1);
        preview.setMode(mode);
        int position = 0;
        // Maps the stored mode back to a list row; an unknown stored value leaves row 0 selected
        // while the preview still shows that value.
        for (int i = 0; i < MODES.length; i++) if (MODES[i] == mode) position = i;
        // The callback stores MODES[index], not the row index, so reordering the list keeps stored
        // values valid.
        shell.page(1).addView(spinner(MODE_NAMES, position, index -> {
            display.edit().putInt("idle_mode", MODES[index]).apply();
            preview.setMode(MODES[index]);
        }));
        // Fixed height of 330 pixels, since LayoutParams sizes are in pixels.
        shell.page(1).addView(preview, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 330));

        Switch fullscreen = new Switch(this);
        fullscreen.setText("Навигатор на весь главный экран");
        // Set before the listener is attached, so restoring the stored state neither writes it
        // back nor re-applies the display mode.
        fullscreen.setChecked(display.getBoolean(NavigatorHuDisplayMode.PREF, false));
        TextView outcome = new TextView(this);
        fullscreen.setOnCheckedChangeListener((button, checked) -> {
            // The choice is stored before it is applied, so a failed apply still leaves the new
            // value saved while outcome shows the error text.
            display.edit().putBoolean(NavigatorHuDisplayMode.PREF, checked).apply();
            outcome.setText("Применяю…");
            NavigatorHuDisplayMode.apply(this, checked, error ->
                    outcome.setText(error == null ? "Режим экрана применён." : error));
        });
        shell.page(2).addView(fullscreen);
        shell.page(2).addView(outcome);

        Switch ambient = new Switch(this);
        ambient.setText("Подсветка салона при отказе камеры");
        ambient.setChecked(display.getBoolean(CameraAmbientLight.PREF_ENABLED, false));
        ambient.setOnCheckedChangeListener((button, checked) ->
                display.edit().putBoolean(CameraAmbientLight.PREF_ENABLED, checked).apply());
        shell.page(3).addView(ambient);
        // Stored colour codes and list rows are converted both ways through AmbientWarningColor,
        // with RED as the code used when nothing is stored.
        shell.page(3).addView(spinner(AmbientWarningColor.NAMES,
                AmbientWarningColor.selection(display.getInt(AmbientWarningColor.PREFERENCE,
                        AmbientWarningColor.RED)),
                index -> display.edit().putInt(AmbientWarningColor.PREFERENCE,
                        AmbientWarningColor.code(index)).apply()));
        // Shows the light's status once, as read when the screen is created.
        shell.note(3, CameraAmbientLight.get(this).status());

        new OnlineUpdates(this).attach(shell.page(6));
        shell.page(7).addView(new CarWifiSettings(this));
        new LicenseSettings(this).attach(shell.page(8));
        setContentView(shell);
        shell.finish();
    }

    /**
     * Creates a dropdown over names with the given row already chosen; each selection reports only
     * its row index to chosen, and losing the selection does nothing.
     */
    private Spinner spinner(String[] names, int selected, java.util.function.IntConsumer chosen) {
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, names));
        spinner.setSelection(selected);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int index,
                    long id) {
                chosen.accept(index);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }
}
