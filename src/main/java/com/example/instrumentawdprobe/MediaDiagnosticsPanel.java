/*
 * Builds a vertical panel whose buttons start or read a diagnostic scenario from the BRIDGE
 * package's content provider, open the MUSIC app, and copy the last report. capture runs the
 * checks on a background thread: BRIDGE's version and signing digest, MUSIC's media browser
 * services, the OEM media center version, then the provider call. It assembles one text report,
 * and the UI thread shows it and saves it in the "media_diagnostics" preferences. The stored
 * session id links a "begin" call to later "snapshot" calls, and busy plus generation allow one
 * read at a time and discard results that arrive after detachment.
 */
package com.example.instrumentawdprobe;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

final class MediaDiagnosticsPanel extends LinearLayout {
    private static final String MUSIC = "ru.yandex.music";
    private static final String BRIDGE = "ru.exeed.yandexmediabridge";
    private final Activity activity;
    private final SharedPreferences prefs;
    private final TextView text;
    private final Button begin;
    private final Button read;
    /**
     * Last report text, empty when none exists; it is restored from preferences and replaced after
     * each capture.
     */
    private String report;
    /**
     * True while a capture thread is running; it blocks new captures and keeps begin and read
     * disabled.
     */
    private boolean busy;
    /**
     * Raised by each capture and by detachment; a result is applied only if its number still
     * matches, e.g. capture takes 3, detach makes it 4, and the result is dropped.
     */
    private int generation;

    MediaDiagnosticsPanel(Activity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        // Holds the keys last_report, session and manual_launch, which persist across restarts.
        prefs = activity.getSharedPreferences("media_diagnostics", Context.MODE_PRIVATE);
        addView(label("Расширенная диагностика музыки", 21));
        addView(label("Нужен MediaBridge 27 или новее. На стоящем автомобиле начните сценарий, откройте Музыку и включите трек вручную. Проверьте запуск со штатного экрана, затем один раз нажмите следующий трек на руле. Вернитесь сюда и прочитайте отчёт. Проверка не перезапускает службы и не меняет разрешения.", 16));
        begin = button("Начать сценарий диагностики");
        addView(begin);
        begin.setOnClickListener(view -> capture(true));
        Button open = button("Открыть Яндекс Музыку вручную");
        addView(open);
        open.setOnClickListener(view -> {
            try {
                Intent launch = activity.getPackageManager().getLaunchIntentForPackage(MUSIC);
                // A missing launch intent, for an absent app or one without a launcher activity,
                // is turned into an exception so it is recorded and toasted like other launch
                // failures.
                if (launch == null) throw new ActivityNotFoundException();
                activity.startActivity(launch);
                // Only records that Android accepted the request; the entry stays until the next
                // successful begin removes it, and snapshot reports append it.
                prefs.edit().putString("manual_launch", "Команда запуска передана Android; появление окна не подтверждено").apply();
            } catch (RuntimeException error) {
                String result = "Ручной запуск: " + error.getClass().getSimpleName();
                prefs.edit().putString("manual_launch", result).apply();
                Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
            }
        });
        read = button("Прочитать состояние и события");
        addView(read);
        read.setOnClickListener(view -> capture(false));
        Button copy = button("Скопировать расширенный отчёт");
        addView(copy);
        copy.setOnClickListener(view -> {
            // Before any capture, and with nothing saved, report is the empty string from
            // preferences.
            if (report.isEmpty()) {
                Toast.makeText(activity, "Сначала прочитайте отчёт", Toast.LENGTH_SHORT).show();
                return;
            }
            activity.getSystemService(ClipboardManager.class)
                    .setPrimaryClip(ClipData.newPlainText("Диагностика музыки", report));
            Toast.makeText(activity, "Отчёт скопирован", Toast.LENGTH_SHORT).show();
        });
        // The saved report lets copy work after a restart, and the label marks it as old rather
        // than current.
        report = prefs.getString("last_report", "");
        text = label(report.isEmpty() ? "Сценарий ещё не запускался." : "Сохранённый отчёт (не текущее состояние):\n" + report, 15);
        text.setTextIsSelectable(true);
        addView(text);
    }

    private TextView label(String value, int size) {
        TextView label = new TextView(activity);
        label.setText(value);
        label.setTextSize(size);
        label.setTextColor(0xffedf2f5);
        label.setPadding(0, 12, 0, 8);
        return label;
    }

    private Button button(String value) {
        Button button = new Button(activity);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(17);
        button.setTextColor(0xffedf2f5);
        button.setBackgroundTintList(ColorStateList.valueOf(0xff1c2631));
        return button;
    }

    /**
     * Invalidates any in-flight capture and re-enables the buttons, so a panel attached again is
     * not left locked with busy set.
     */
    @Override protected void onDetachedFromWindow() {
        generation++;
        busy = false;
        begin.setEnabled(true);
        read.setEnabled(true);
        super.onDetachedFromWindow();
    }

    private void capture(boolean start) {
        if (busy) return;
        busy = true;
        begin.setEnabled(false);
        read.setEnabled(false);
        text.setText("Читаю состояние MediaBridge…");
        // The background thread keeps this number to check, back on the UI thread, that no newer
        // capture or detach happened.
        int requestGeneration = ++generation;
        new Thread(() -> {
            StringBuilder out = new StringBuilder();
            // Stays null when any step fails before the provider replies, so no session is stored.
            String newSession = null;
            out.append("RA ").append(BuildConfig.VERSION_NAME).append(" / ").append(BuildConfig.VERSION_CODE)
                    .append('\n');
            out.append("Проверено: ").append(DateFormat.getDateTimeInstance().format(new Date())).append('\n');
            out.append("ГУ: ").append(Build.MODEL).append(" / Android ").append(Build.VERSION.RELEASE)
                    .append(" / ").append(Build.DISPLAY).append('\n');
            try {
                PackageManager pm = activity.getPackageManager();
                // An absent package throws NameNotFoundException, which the outer catch reports by
                // class name.
                PackageInfo bridge = pm.getPackageInfo(BRIDGE, PackageManager.GET_SIGNATURES);
                out.append("MediaBridge.version=").append(bridge.versionCode).append('\n');
                // Only IllegalStateException messages are shown in the report, so this hint is
                // visible; the SecurityException texts below are not.
                if (bridge.versionCode < 27)
                    throw new IllegalStateException("Обновите MediaBridge до версии 27: версия 26 не предоставляет состояние служб");
                // Exactly one signer is required; its certificate bytes are hashed with SHA-256,
                // hex-encoded and compared to UpdateTrust.signer(BRIDGE).
                if (bridge.signatures == null || bridge.signatures.length != 1)
                    throw new SecurityException("Подпись MediaBridge не совпадает с нашим комплектом");
                String digest = UpdateTrust.hex(MessageDigest.getInstance("SHA-256")
                        .digest(bridge.signatures[0].toByteArray()));
                if (!UpdateTrust.signer(BRIDGE).equals(digest))
                    throw new SecurityException("Подпись MediaBridge не совпадает с нашим комплектом");
                // MUSIC inventory is listed only after BRIDGE passes the version and signature
                // checks.
                appendMusicInventory(out, pm);
                // Its own try keeps an absent OEM package from aborting the rest of the read.
                try {
                    PackageInfo oem = pm.getPackageInfo("com.neusoft.mediacenter", 0);
                    out.append("OEM MediaCenter.version=").append(oem.versionName)
                            .append(" / ").append(oem.versionCode).append('\n');
                } catch (Exception ignored) {
                    out.append("OEM MediaCenter.version=unknown\n");
                }
                Uri uri = Uri.parse("content://ru.exeed.yandexmediabridge.diagnostics");
                // "begin" starts a new scenario in BRIDGE, "snapshot" reads the current one;
                // neither takes arguments.
                Bundle result = activity.getContentResolver().call(uri, start ? "begin" : "snapshot", null, null);
                // Accepts only schema 1 with both session and report strings present.
                if (result == null || result.getInt("schema") != 1 || result.getString("session") == null
                        || result.getString("report") == null)
                    throw new IllegalStateException("MediaBridge не вернул поддерживаемый отчёт");
                newSession = result.getString("session");
                // The empty default means no stored scenario, which describe reports as a snapshot
                // without a started scenario.
                String previous = prefs.getString("session", "");
                // A begin call needs no comparison because it creates the session the later
                // snapshots compare against.
                out.append(start ? "Начат новый сценарий.\n"
                        : MediaDiagnosticSession.describe(previous, newSession));
                out.append(result.getString("report"));
                out.append("\nRA manual launch: ").append(start ? "ещё не выполнялся" : prefs.getString("manual_launch", "не выполнялся в этом сценарии"));
            } catch (Exception error) {
                out.append("\nСостояние НЕ получено: ").append(error.getClass().getSimpleName());
                if (error instanceof IllegalStateException && error.getMessage() != null)
                    out.append(" — ").append(error.getMessage());
            }
            out.append("\n\nОтправленная команда не доказывает переключение трека. Наличие токена OEM не доказывает выбранный источник звука. События относятся к текущему процессу MediaBridge; при его замене начните сценарий заново. OEM callback сам по себе не отличает кнопку руля от Launcher. Прямые Android media keys могут обходить мост. Отчёт не содержит названий треков, токенов, аккаунтов или координат.");
            String value = out.toString();
            String capturedSession = newSession;
            activity.runOnUiThread(() -> {
                // Drops the result if a newer capture or detach changed generation, or if the
                // activity or view is gone; busy was already cleared on detach.
                if (requestGeneration != generation || activity.isDestroyed() || activity.isFinishing() || !isAttachedToWindow())
                    return;
                busy = false;
                begin.setEnabled(true);
                read.setEnabled(true);
                report = value;
                text.setText(value);
                // The report is saved even when the read failed, so the saved text always matches
                // the last display.
                SharedPreferences.Editor editor = prefs.edit().putString("last_report", report);
                // Only a successful begin replaces the stored session, so later snapshots keep
                // comparing against that begin's id; removing manual_launch drops launches
                // recorded before this scenario.
                if (start && capturedSession != null)
                    editor.putString("session", capturedSession).remove("manual_launch");
                editor.apply();
            });
        }, "MediaDiagnosticsRead").start();
    }

    /**
     * Any failure, such as MUSIC not being installed, collapses into one "unknown" line so the
     * caller goes on to the provider call.
     */
    private void appendMusicInventory(StringBuilder out, PackageManager pm) {
        try {
            PackageInfo music = pm.getPackageInfo(MUSIC, 0);
            out.append("Music.version=").append(music.versionName).append(" / ").append(music.versionCode)
                    .append(" enabled=").append(music.applicationInfo.enabled).append('\n');
            // Lists every MediaBrowserService declared by MUSIC, with each one's exported, enabled
            // and permission values.
            List<ResolveInfo> browsers = pm.queryIntentServices(new Intent("android.media.browse.MediaBrowserService")
                    .setPackage(MUSIC), 0);
            out.append("Music.browserServices=").append(browsers.size()).append('\n');
            for (ResolveInfo service : browsers) {
                if (service.serviceInfo == null) continue;
                out.append("  ").append(service.serviceInfo.name)
                        .append(" exported=").append(service.serviceInfo.exported)
                        .append(" enabled=").append(service.serviceInfo.enabled)
                        .append(" permission=").append(service.serviceInfo.permission).append('\n');
            }
            try {
                // MATCH_DISABLED_COMPONENTS lets a disabled service still be found and shown as
                // enabled=false, not reported as missing.
                ServiceInfo expected = pm.getServiceInfo(new ComponentName(MUSIC,
                        "ru.yandex.music.common.media.mediabrowser.MusicBrowserService"),
                        PackageManager.MATCH_DISABLED_COMPONENTS);
                out.append("Music.expectedBrowser: enabled=").append(expected.enabled)
                        .append(" exported=").append(expected.exported)
                        .append(" permission=").append(expected.permission).append('\n');
            } catch (PackageManager.NameNotFoundException error) {
                out.append("Music.expectedBrowser=missing\n");
            }
        } catch (Exception error) {
            out.append("Music.inventory=unknown ").append(error.getClass().getSimpleName()).append('\n');
        }
    }
}
