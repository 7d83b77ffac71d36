/*
 * Shows the BetaLog.BUFFER snapshot in a selectable monospace text view and re-reads it every two
 * seconds on the main thread while the panel is attached to a window. The pause box, the
 * errors-only filter and the clear button all end in render, which updates the view only when the
 * snapshot text has changed.
 */
package com.example.instrumentawdprobe;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

final class BetaLogPanel extends LinearLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView text;
    private final CheckBox pause;
    private final CheckBox errors;
    private String previous = "";
    /**
     * Reschedules itself every 2000 ms while posted; when the buffer is disabled it renders even
     * while paused, so pausing never freezes a switched-off log.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (!pause.isChecked() || !BetaLog.BUFFER.isEnabled()) render();
            handler.postDelayed(this, 2000L);
        }
    };

    BetaLogPanel(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        TextView intro = new TextView(context);
        intro.setText("Последние 300 событий Road Assistant за текущий запуск. Команды, состояния и ошибки; обновление каждые 2 секунды. Это не полный системный журнал Навигатора или автомобиля. После выключения бета-режима журнал очищается.");
        addView(intro);

        pause = new CheckBox(context);
        pause.setText("Остановить прокрутку и обновление текста");
        // Unpausing renders at once instead of waiting up to two seconds for the next tick.
        pause.setOnCheckedChangeListener((button, checked) -> { if (!checked) render(); });
        addView(pause);

        TextView help = new TextView(context);
        help.setText("На паузе можно прокручивать и копировать текст. Запись новых событий продолжается; после снятия паузы показываются последние 300 событий. Частые значения момента полного привода скрыты, ошибки сохранены.");
        addView(help);
        errors = new CheckBox(context);
        errors.setText("Только ошибки и предупреждения");
        errors.setOnCheckedChangeListener((button, checked) -> render());
        addView(errors);

        Button clear = new Button(context);
        clear.setText("Очистить лог");
        clear.setOnClickListener(view -> { BetaLog.BUFFER.clear(); render(); });
        addView(clear);

        text = new TextView(context);
        text.setTextSize(15f);
        text.setTypeface(Typeface.MONOSPACE);
        text.setTextIsSelectable(true);
        addView(text);
    }

    /**
     * Skipping setText for an unchanged snapshot keeps the reader's current selection in the text.
     */
    private void render() {
        String latest = BetaLog.BUFFER.snapshot(errors.isChecked());
        if (!latest.equals(previous)) {
            previous = latest;
            text.setText(latest);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.post(refresh);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this removal the self-rescheduling runnable would keep firing after the panel
        // leaves the screen.
        handler.removeCallbacks(refresh);
        super.onDetachedFromWindow();
    }
}
