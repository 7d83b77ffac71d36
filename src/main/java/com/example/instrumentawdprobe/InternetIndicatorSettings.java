/*
 * Builds a settings screen in code for a small on-screen internet indicator and stores its
 * offsets, size and on/off flag in the "internet_indicator" preferences. The three number fields
 * are filled from the stored values, or from defaults when nothing is stored. The enable button
 * clamps and saves the values, then either opens the system overlay-permission screen or resumes
 * InternetIndicatorService. The off button clears the flag and stops that service. Each return to
 * this screen calls resume again, so a grant made on the permission screen reaches the service
 * once the user comes back.
 */
package com.example.instrumentawdprobe;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class InternetIndicatorSettings extends Activity {
    private SharedPreferences prefs;
    private EditText x, y, size;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("internet_indicator", MODE_PRIVATE);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(32, 20, 32, 20);
        TextView hint = new TextView(this);
        hint.setText("Индикатор интернета\n" +
                "Жёлтый — Wi-Fi не подключён. Тёмно-красный — Wi-Fi подключён, интернет не подтверждён.\n" +
                "Синий — доступен MAX, Google недоступен. Зелёный — Google доступен.\n" +
                "Проверка каждые 20 секунд. Индикатор пропускает нажатия.\n" +
                "Положение задаётся в пикселях от правого и верхнего края.");
        hint.setTextSize(20); root.addView(hint);
        TextView note = new TextView(this);
        note.setText("Road Assistant · Индикатор работает независимо от карты и запускается после загрузки ГУ, если включён.\n" +
                "Если установлено отдельное приложение «Интернет · EXEED», выключите индикатор в нём, чтобы избежать наложения двух кружков. Синий означает ограниченный доступ, а не подтверждение блокировки оператором.");
        root.addView(note);
        x = field(root, "Отступ справа", "x", 12);
        y = field(root, "Отступ сверху", "y", 36);
        size = field(root, "Диаметр", "size", 16);
        Button on = new Button(this); on.setText("Включить / применить"); on.setOnClickListener(v -> {
            // Each value is clamped to its range before saving. For example, an x of 2000 is
            // stored as 1800, and a size of 4 is stored as 8.
            prefs.edit().putInt("x", number(x, 12, 0, 1800))
                    .putInt("y", number(y, 36, 0, 650))
                    .putInt("size", number(size, 16, 8, 48))
                    .putBoolean("enabled", true).apply();
            // Without overlay permission the service is not resumed here; onResume does that when
            // the user returns from the permission screen.
            if (!Settings.canDrawOverlays(this)) startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            else InternetIndicatorService.resume(this);
        });
        root.addView(on);
        Button off = new Button(this); off.setText("Выключить"); off.setOnClickListener(v -> {
            prefs.edit().putBoolean("enabled", false).apply(); stopService(new Intent(this, InternetIndicatorService.class));
        }); root.addView(off);
        Button back = new Button(this); back.setText("Назад в Road Assistant"); back.setOnClickListener(v -> finish()); root.addView(back);
        ScrollView scroll = new ScrollView(this); scroll.addView(root); setContentView(scroll);
    }

    @Override protected void onResume() { super.onResume(); InternetIndicatorService.resume(this); }

    /**
     * Adds a label and a digits-only field under it, filled with the stored value for key or with
     * defaultValue.
     */
    private EditText field(LinearLayout root, String label, String key, int defaultValue) {
        TextView text = new TextView(this); text.setText(label); root.addView(text);
        EditText edit = new EditText(this); edit.setSingleLine(); edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit.setText(String.valueOf(prefs.getInt(key, defaultValue))); root.addView(edit); return edit;
    }
    /**
     * An empty field, or a digit string too long for an int such as "99999999999", makes parseInt
     * throw, so fallback is returned and the value is not clamped to max.
     */
    private static int number(EditText edit, int fallback, int min, int max) {
        try { return Math.max(min, Math.min(max, Integer.parseInt(edit.getText().toString()))); } catch (NumberFormatException ignored) { return fallback; }
    }
}
