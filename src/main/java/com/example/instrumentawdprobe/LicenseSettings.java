/*
 * Builds the license section of a settings screen inside the given list: explanatory text, a live
 * status line, a button to re-check the license, a button to copy the device code, and a closing
 * notice. The status line is filled from LicenseManager.description() by one shared Runnable. That
 * Runnable runs once at build time, again on each attach to a window, and whenever the manager
 * calls its listeners. It is registered with the manager only while the list is attached.
 */
package com.example.instrumentawdprobe;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Настройки и состояние лицензии. */
final class LicenseSettings {
    /**
     * Used as the context for every created view, for the toasts and for the clipboard service
     * lookup.
     */
    private final Activity activity;
    LicenseSettings(Activity activity) { this.activity = activity; }
    void attach(LinearLayout list) {
        LicenseManager license = LicenseManager.get(activity);
        TextView terms = new TextView(activity);
        terms.setTextSize(17f);
        terms.setText("7 дней бесплатно\n"
                + "Тест начинается автоматически при первом запуске, даже без интернета. При подключении к серверу сохраняется уже начатый срок. После полного удаления данных локальный тест может начаться заново, но сервер сохраняет историю зарегистрированного устройства. "
                + "После теста интеграции ПП/HUD, предупреждения о камерах и комфорт требуют годовой или бессрочной лицензии. Настройки, Wi-Fi, диагностика и обновления остаются доступны.\n\n"
                + "Сервер получает производный идентификатор ГУ, открытый ключ установки, модель и версию приложения. Координаты, маршруты и данные телефона не передаются.");
        list.addView(terms);
        TextView status = new TextView(activity);
        status.setTextSize(19f);
        status.setPadding(0, 20, 0, 20);
        list.addView(status);
        // Runs from construction, attach and manager callbacks alike, so the status text always
        // comes from description() and from no other source.
        Runnable render = () -> status.setText(license.description());
        // Adding the listener on attach and removing it on detach keeps the manager from holding a
        // callback into a list that is no longer shown. Attach also re-renders, because changes
        // made while detached were missed.
        list.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(android.view.View view) {
                license.addListener(render); render.run();
            }
            @Override public void onViewDetachedFromWindow(android.view.View view) {
                license.removeListener(render);
            }
        });
        // Fills the status at once, so it is not blank before the list is first attached.
        render.run();
        Button check = new Button(activity);
        check.setText("Проверить лицензию");
        check.setOnClickListener(view -> license.request());
        list.addView(check);
        Button copy = new Button(activity);
        copy.setText("Скопировать код устройства");
        copy.setOnClickListener(view -> {
            String code = license.code();
            // An empty code shows a long toast and returns early, leaving the clipboard untouched.
            if (code.isEmpty()) {
                Toast.makeText(activity, "Код появится после подключения к серверу", Toast.LENGTH_LONG).show();
                return;
            }
            ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("Road Assistant", code));
            Toast.makeText(activity, "Код скопирован", Toast.LENGTH_SHORT).show();
        });
        list.addView(copy);
        TextView notice = new TextView(activity);
        notice.setTextSize(17f);
        notice.setText("Для покупки или восстановления после переустановки сообщите администратору код. После выдачи лицензии нажмите «Проверить лицензию». Первые 7 дней доступны без интернета. Для покупки, продления или восстановления нужна связь с сервером; полученная лицензия работает офлайн до своего срока. Фоновая проверка — раз в сутки; недоступность сервера не отменяет действующий срок.");
        list.addView(notice);
    }
}
