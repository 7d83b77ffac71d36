/*
 * Adds an update panel to a layout and runs the update flow for the car components: it fetches a
 * signed JSON catalog for the selected channel, checks it, compares each listed package with what
 * is installed and offers a button for each eligible one. A chosen item is downloaded into the
 * cache, checked by size, SHA-256, package name, version code and signer, renamed to a final .apk
 * and handed to the Android installer through a content URI. Network and file work runs as one
 * background job at a time, guarded by busy, and results come back through ui(). Each request
 * captures the channel revision, and results that arrive after the channel changed are discarded.
 * attach must run before any other method, since it creates the views and preferences the rest
 * use.
 */
package com.example.instrumentawdprobe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Скачивание, проверка SHA-256 и установка обновлений компонентов. */
final class OnlineUpdates {
    /**
     * Body of a background job for run(); any exception it throws is logged and shown in the
     * status line.
     */
    interface Work {
        void execute() throws Exception;
    }

    /**
     * Base for the catalog and APK URLs; connect() separately insists on this same https host, so
     * changing the host here alone makes every request fail.
     */
    private static final String ORIGIN = "https://updates.example";

    private final Activity activity;
    /**
     * Its revision is captured when a request starts and checked again with current() before
     * results are shown or acted on.
     */
    private final UpdateChannelSelection channel = new UpdateChannelSelection();
    private SharedPreferences preferences;
    private TextView status;
    private Switch betaSwitch;
    private Button check;
    private LinearLayout list;
    /**
     * True while a background job runs; it is set and cleared only on the UI thread, and while it
     * is set new jobs and channel switches are ignored.
     */
    private boolean busy;

    OnlineUpdates(Activity activity) {
        this.activity = activity;
    }

    void attach(LinearLayout layout) {
        status = new TextView(activity);
        status.setTextSize(17);
        preferences = activity.getSharedPreferences("road_assistant_updates", Context.MODE_PRIVATE);
        // The saved choice is restored into the channel before the switch is built, and the switch
        // is set before its listener is attached, so restoring the state does not fire the change
        // handler.
        channel.select(preferences.getBoolean("beta_testing", false));
        betaSwitch = new Switch(activity);
        betaSwitch.setText("Бета-тестирование");
        betaSwitch.setTextSize(18);
        betaSwitch.setTextColor(0xFFEDF2F5);
        betaSwitch.setChecked(channel.beta());
        layout.addView(betaSwitch);
        betaSwitch.setOnCheckedChangeListener((button, checked) -> {
            // The switch never changes the channel by itself: it is snapped back to the current
            // channel first and only selectChannel moves it. The snap-back re-enters this
            // listener, which then returns here because checked equals channel.beta().
            if (checked == channel.beta()) return;
            betaSwitch.setChecked(channel.beta());
            if (busy) return;
            // Turning beta off needs no confirmation; turning it on goes through the dialog below.
            if (!checked) {
                selectChannel(false);
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle("Включить бета-тестирование?")
                    .setMessage("Вы будете получать версии, ещё не прошедшие полную проверку на автомобиле. Возможны сбои карты, HUD и других функций. Установка остаётся ручной. Можно вернуться в обычный канал, но установленные версии автоматически не откатываются.")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Включить", (dialogInterface, which) -> {
                        // busy is checked again because a job may have started while the dialog
                        // was open.
                        if (!busy) selectChannel(true);
                    }).show();
        });
        channelStatus();
        layout.addView(status);
        check = button("Проверить обновления");
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        layout.addView(check);
        layout.addView(list);
        check.setOnClickListener(view -> check());
        layout.addView(new MediaDiagnosticsPanel(activity));
        layout.addView(new ComponentDiagnosticsPanel(activity));
    }

    private void channelStatus() {
        status.setText((channel.beta()
                ? "Бета-тестирование включено. Кандидаты ещё не прошли полную проверку на автомобиле; возможны ошибки."
                : "Обычный канал: подтверждённые выпуски.")
                + "\nПроверка подписи и SHA-256. Устанавливайте обновления только на стоящем автомобиле. Выключение бета-режима не откатывает установленные версии.");
    }

    /**
     * Saves the choice, moves the switch (its listener then returns early because the channel
     * already matches) and clears the offered buttons, which belong to the previous channel's
     * catalog.
     */
    private void selectChannel(boolean selectedBeta) {
        channel.select(selectedBeta);
        preferences.edit().putBoolean("beta_testing", selectedBeta).apply();
        betaSwitch.setChecked(selectedBeta);
        list.removeAllViews();
        channelStatus();
    }

    private Button button(String text) {
        Button value = new Button(activity);
        value.setAllCaps(false);
        value.setTextSize(18);
        value.setText(text);
        value.setTextColor(0xFFEDF2F5);
        value.setBackgroundTintList(ColorStateList.valueOf(0xFF1C2631));
        return value;
    }

    /**
     * Posts to the UI thread and drops the action if the activity is finishing or destroyed, so
     * late background results never touch views of a closed screen.
     */
    private void ui(Runnable action) {
        activity.runOnUiThread(() -> {
            if (!activity.isDestroyed() && !activity.isFinishing()) action.run();
        });
    }

    /**
     * A second call while busy is ignored. The controls are disabled first; on the worker,
     * failures are logged and shown, and the finally block re-enables everything. Both are posted
     * through runOnUiThread in that order, so the error text is set before the controls come back.
     */
    private void run(String message, Work work) {
        if (busy) return;
        BetaLog.i("Обновления", message);
        busy = true;
        betaSwitch.setEnabled(false);
        check.setEnabled(false);
        list.setEnabled(false);
        status.setText(message);
        new Thread(() -> {
            try {
                work.execute();
            } catch (Exception error) {
                BetaLog.e("Обновления", "Операция не выполнена", error);
                ui(() -> status.setText("Не удалось завершить: " + error.getMessage()
                        + "\nМожно повторить проверку. Установленные приложения не удалены."));
            } finally {
                ui(() -> {
                    busy = false;
                    betaSwitch.setEnabled(true);
                    check.setEnabled(true);
                    list.setEnabled(true);
                });
            }
        }, "ReleaseUpdate").start();
    }

    private void check() {
        // Revision and channel name are read on the UI thread before the job starts, so the worker
        // uses one fixed channel and the result can be dropped if the user switches meanwhile.
        long requestRevision = channel.revision();
        String requestChannel = channel.name();
        run("Проверяю подписанный каталог…", () -> {
            // read() caps the catalog response at 262144 bytes (256 KiB).
            byte[] feed = read(ORIGIN + "/updates/" + requestChannel + ".json", 262144);
            JSONObject root = new JSONObject(new String(feed, StandardCharsets.UTF_8));
            // Only the payload returned by UpdateTrust.verify is parsed; the outer object just
            // carries it and its signature.
            byte[] payload = UpdateTrust.verify(root.getString("payload"), root.getString("signature"));
            JSONObject catalog = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            long now = System.currentTimeMillis() / 1000;
            // Rejects other schema versions, a catalog for another channel, an expired one, or one
            // issued more than 86400 s (one day) ahead, which tolerates a slightly wrong car
            // clock. With now = 1000, issuedAt 87400 passes and 87401 fails.
            if (catalog.getInt("schemaVersion") != 1 ||
                    !catalog.getString("channel").equals(requestChannel) ||
                    catalog.getLong("expiresAt") < now ||
                    catalog.getLong("issuedAt") > now + 86400)
                throw new SecurityException("Каталог устарел или проверьте дату автомобиля");
            // Copied through toString so that appending the optional items does not change the
            // catalog object.
            JSONArray items = new JSONArray(catalog.getJSONArray("car").toString());
            JSONArray optional = catalog.optJSONArray("optionalCar");
            if (optional != null) {
                for (int i = 0; i < optional.length(); i++) {
                    JSONObject item = optional.getJSONObject(i);
                    // One unknown optional package rejects the whole catalog instead of being
                    // skipped.
                    if (!UpdateTrust.optional(item.getString("packageName")))
                        throw new SecurityException("Неизвестный дополнительный компонент");
                    items.put(item);
                }
            }
            ArrayList<JSONObject> available = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            StringBuilder text = new StringBuilder((requestChannel.equals("beta") ? "Тестовый выпуск " : "Подтверждённый выпуск ") + catalog.getString("releaseId") + "\n" + catalog.getString("notes") + "\n");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String pack = item.getString("packageName");
                // A package outside the allowed set, or one listed twice across car and
                // optionalCar, rejects the whole catalog rather than only that item.
                if (!UpdateTrust.allowed(pack) || !seen.add(pack)) throw new SecurityException("Некорректный состав каталога");
                validateItem(item);
                PackageInfo current = installed(pack);
                // A missing optional app is offered as a fresh install; a missing required
                // component is only reported and never offered.
                if (current == null && UpdateTrust.optional(pack)) {
                    available.add(item);
                    continue;
                }
                if (current == null) {
                    text.append("\n").append(item.getString("label"))
                            .append(": отсутствует — используйте полный установщик");
                } else if (!certificate(current).equals(UpdateTrust.signer(pack))) {
                    text.append("\n").append(item.getString("label"))
                            .append(": другая подпись — требуется установщик Windows");
                } else if (UpdateEligibility.canOffer(
                        pack,
                        version(current),
                        certificate(current),
                        item.getLong("versionCode"))) {
                    available.add(item);
                }
            }
            if (available.isEmpty()) text.append("\nНовых совместимых обновлений нет.");
            ui(() -> {
                // Results for a channel that has since changed are dropped without touching the
                // list.
                if (!channel.current(requestRevision)) return;
                list.removeAllViews();
                status.setText(text.toString());
                for (JSONObject item : available) {
                    // Size is rounded to whole MiB: 52,428,800 bytes shows 50, and anything under
                    // 524,288 bytes shows 0.
                    Button action = button((UpdateTrust.optional(item.optString("packageName")) ? "Необязательно: " : "") +
                            item.optString("label") + " → " + item.optString("versionName") +
                            " · " + Math.round(item.optLong("size") / 1048576.0) + " МБ");
                    action.setOnClickListener(view -> {
                        if (!busy && channel.current(requestRevision))
                            new AlertDialog.Builder(activity)
                                    .setTitle("Скачать обновление?")
                                    .setMessage(UpdateTrust.optional(item.optString("packageName"))
                                    ? "Яндекс Музыка — отдельное необязательное приложение. Версия с тёмной нижней полосой пока не проверена на автомобиле. Установка или обновление может прервать воспроизведение. После проверки файла появится штатное окно установки Android."
                                    : "Обновление может перезапустить компонент и прервать маршрут. После проверки файла появится штатное окно установки Android.")
                                    .setNegativeButton("Отмена", null)
                                    .setPositiveButton("Скачать", (dialogInterface, which) -> {
                                        // download rechecks the revision, and run ignores the call
                                        // if a job is already busy.
                                        if (channel.current(requestRevision)) download(item, requestRevision);
                                    }).show();
                    });
                    list.addView(action);
                }
            });
        });
    }

    /**
     * Path must be /downloads/ followed by a single segment of letters, digits, dot, underscore or
     * dash ending in .apk, so it cannot add slashes or a query; sha256 must be 64 hex digits; size
     * from 1 byte to 300 MiB (314,572,800 bytes); versionCode at least 1.
     */
    private void validateItem(JSONObject item) throws Exception {
        if (!item.getString("path").matches("/downloads/[A-Za-z0-9._-]+\\.apk") ||
                !item.getString("sha256").matches("[0-9a-fA-F]{64}") ||
                item.getLong("size") < 1 || item.getLong("size") > 300L * 1024 * 1024 ||
                item.getLong("versionCode") < 1) throw new SecurityException("Неверный файл в каталоге");
    }

    private void download(JSONObject item, long requestRevision) {
        if (!channel.current(requestRevision)) return;
        run("Скачиваю " + item.optString("label") + "…", () -> {
            // Checked again here because the path and hash are about to form a URL and file names.
            validateItem(item);
            String pack = item.getString("packageName");
            String sha = item.getString("sha256").toLowerCase(Locale.ROOT);
            File dir = new File(activity.getCacheDir(), "updates");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Нет каталога загрузки");
            // Files are named by the expected hash: a .part file holds an unchecked download, and
            // only a checked one becomes .apk.
            File temporary = new File(dir, sha + ".part");
            File apk = new File(dir, sha + ".apk");
            HttpURLConnection connection = connect(ORIGIN + item.getString("path"));
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Stops as soon as more bytes arrive than the catalog size, so an oversized
                    // response never fills the cache; a short one is caught after the loop.
                    if (total > item.getLong("size")) throw new IOException("Размер файла не совпал");
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                }
                // Forces the data to storage before the file is checked and renamed.
                output.getFD().sync();
            } catch (Exception error) {
                // Недокачанный файл не оставляем в кэше
                temporary.delete();
                throw error;
            } finally {
                connection.disconnect();
            }
            // sha was lower-cased above for this comparison; a size or hash mismatch removes the
            // .part file.
            if (total != item.getLong("size") || !UpdateTrust.hex(digest.digest()).equals(sha)) {
                temporary.delete();
                throw new SecurityException("SHA-256 или размер не совпал");
            }
            // The package name, version and signer are read from the downloaded file itself, so a
            // file whose hash matches but whose contents disagree with the catalog entry, or which
            // could not be offered over the installed version, is still refused.
            PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(temporary.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo currentPackage = installed(pack);
            if (archive == null || !pack.equals(archive.packageName) ||
                    version(archive) != item.getLong("versionCode") ||
                    !certificate(archive).equals(UpdateTrust.signer(pack)) ||
                    !UpdateEligibility.canOffer(
                            pack,
                            currentPackage == null ? 0 : version(currentPackage),
                            currentPackage == null ? null : certificate(currentPackage),
                            version(archive))) {
                temporary.delete();
                throw new SecurityException("Версия, пакет или подпись APK не совпадают");
            }
            // An older file with the same hash is removed first so the rename can take its name.
            if (apk.exists()) apk.delete();
            if (!temporary.renameTo(apk)) throw new IOException("Не удалось сохранить APK");
            // The button lets the user retry after granting the install permission; install is
            // also called once right away.
            ui(() -> {
                if (!channel.current(requestRevision)) return;
                list.removeAllViews();
                status.setText("Файл проверен. Подтвердите установку Android; затем снова проверьте версии компонентов.");
                Button install = button("Установить проверенное обновление");
                list.addView(install);
                install.setOnClickListener(view -> {
                    if (!busy && channel.current(requestRevision)) install(apk);
                });
                install(apk);
            });
        });
    }

    /**
     * Without the unknown-sources permission, opens its settings screen when the firmware has one,
     * or explains how to set it otherwise; the user then comes back and presses the install
     * button. With permission, the file is passed to the system installer by content URI with a
     * read grant. Failures only update the status, and the file stays in the cache.
     */
    private void install(File apk) {
        try {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                Intent permission = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                if (permission.resolveActivity(activity.getPackageManager()) == null) {
                    status.setText("Road Assistant не разрешена установка APK. В прошивке нет экрана выдачи этого разрешения. Подключите автомобиль к компьютеру и выполните настройку разрешений установочным комплектом. Файл обновления сохранён.");
                    return;
                }
                status.setText("Разрешите Road Assistant установку приложений, вернитесь сюда и нажмите «Установить проверенное обновление».");
                activity.startActivity(permission);
                return;
            }
            Uri uri = Uri.parse("content://" + activity.getPackageName() +
                    ".updates/updates/" + apk.getName());
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Also attached as clip data so the read grant carries over to the receiving activity.
            install.setClipData(ClipData.newRawUri("APK", uri));
            activity.startActivity(install);
        } catch (ActivityNotFoundException error) {
            status.setText("Не найден системный экран установки APK. Используйте комплект Windows с сайта.");
        } catch (SecurityException error) {
            status.setText("Android запретил запуск установки. Проверьте разрешения через установочный комплект Windows.");
        } catch (RuntimeException error) {
            // Any other runtime failure reports only the exception type.
            status.setText("Не удалось открыть установку (" + error.getClass().getSimpleName()
                    + "). Файл сохранён; можно повторить попытку.");
        }
    }

    @SuppressWarnings("deprecation")
    private long version(PackageInfo info) {
        // On API 28 and later uses the long version code, which includes the major part; older
        // releases only have the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Returns null for a package that is not installed; callers treat null as absent.
     */
    private PackageInfo installed(String pack) throws Exception {
        try {
            return activity.getPackageManager().getPackageInfo(pack, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException missing) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private String certificate(PackageInfo info) throws Exception {
        // Zero or several signers would make the comparison ambiguous, so the operation is aborted
        // instead of picking one.
        if (info.signatures == null || info.signatures.length != 1)
            throw new SecurityException("Неоднозначная подпись");
        // The fingerprint is SHA-256 over the signature bytes, hex-encoded by UpdateTrust.hex, the
        // form compared with UpdateTrust.signer.
        return UpdateTrust.hex(MessageDigest.getInstance("SHA-256")
                .digest(info.signatures[0].toByteArray()));
    }

    private HttpURLConnection connect(String address) throws Exception {
        URL url = new URL(address);
        if (!url.getProtocol().equals("https") || !url.getHost().equals("updates.example"))
            throw new SecurityException("Неверный сервер");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx answer is a non-200 code and fails below instead of
        // leaving the checked host.
        connection.setInstanceFollowRedirects(false);
        // 15 s to connect and 30 s between reads.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        int response = connection.getResponseCode();
        if (response != HttpURLConnection.HTTP_OK) {
            // Closed here because the caller never receives the connection on this path.
            connection.disconnect();
            throw new IOException("Сервер ответил HTTP " + response);
        }
        return connection;
    }

    private byte[] read(String address, int limit) throws Exception {
        HttpURLConnection connection = connect(address);
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before writing: with the 256 KiB limit, 260,000 bytes held plus an
                // 8,192-byte chunk exceeds 262,144 and fails, so the buffer never grows past the
                // limit.
                if (output.size() + read > limit) throw new IOException("Слишком большой ответ");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
