/*
 * Builds a panel that checks a fixed set of related packages using only local package-manager,
 * settings and app-ops queries: whether each is installed, enabled and signed as expected, and
 * whether it has its permissions, app-ops, enabled services and launch entry points. A button
 * press calls refresh, which runs collect on a background thread to fill a list of Row values,
 * then renders them on the UI thread as text lines with optional buttons that open settings or the
 * app. The same rows are written into a plain-text report that the copy button puts on the
 * clipboard. The busy, checked and generation fields are shared across these steps so that only
 * one check runs at a time and results from a superseded run are dropped.
 */
package com.example.instrumentawdprobe;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Must be built on the UI thread with a live Activity, because the constructor creates child views
 * and wires the click handlers straight away.
 */
final class ComponentDiagnosticsPanel extends LinearLayout {
    private final Activity activity;
    private final TextView summary;
    private final Button check;
    private final LinearLayout results;
    /**
     * True from the start of a check until its results are rendered or the panel detaches, and
     * refresh returns at once while it is set.
     */
    private boolean busy;
    /**
     * Set by the first refresh and never cleared, so automatic rechecks on reattach or focus only
     * happen after the user has run a check once.
     */
    private boolean checked;
    /**
     * Counter shared between the UI thread and each worker's result callback; a result is applied
     * only if its token still equals this value.
     */
    private int generation;
    /**
     * Empty while a check is running or before any has finished; the copy handler treats empty as
     * nothing to copy.
     */
    private String report = "";

    /**
     * Package names probed below; RA is also the package this panel belongs to, so its own rows
     * describe the running app.
     */
    private static final String RA = "com.example.instrumentawdprobe";
    private static final String BRIDGE = "ru.exeed.yandexmediabridge";
    private static final String NAV = "ru.yandex.yandexnavi";
    private static final String HUD = "com.telenav.app.arp";

    ComponentDiagnosticsPanel(Activity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        addView(label("Разрешения и компоненты", 21));
        addView(label("Проверка работает без интернета. После изменения разрешений повторите её. "
                + "Разрешённая служба ещё не означает, что она подключилась: "
                + "работу канала музыки и штатных кнопок нужно проверить отдельно.", 16));
        check = button("Проверить разрешения и компоненты");
        addView(check);
        summary = label("Проверка ещё не выполнялась.", 17);
        addView(summary);
        results = new LinearLayout(activity);
        results.setOrientation(VERTICAL);
        addView(results);
        check.setOnClickListener(view -> refresh());
        Button copy = button("Скопировать результат проверки");
        addView(copy);
        copy.setOnClickListener(view -> {
            if (report.isEmpty()) {
                Toast.makeText(activity, "Сначала выполните проверку", Toast.LENGTH_SHORT).show();
                return;
            }
            ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
            clipboard.setPrimaryClip(ClipData.newPlainText("Road Assistant — диагностика", report));
            Toast.makeText(activity, "Результат скопирован", Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Bumping the generation makes the running worker's result callback discard itself. Busy
        // is cleared so a later refresh can start, even though the old thread still runs to the
        // end.
        generation++;
        busy = false;
        check.setEnabled(true);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posted so the recheck runs after attachment completes; the attach state is checked again
        // because the view may be detached before the posted runnable runs.
        if (checked) post(() -> {
            if (isAttachedToWindow()) refresh();
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Returning from a settings screen opened by one of the row buttons gives the window focus
        // back, so the rows reflect whatever the user just changed.
        if (hasFocus && checked && !busy) refresh();
    }

    private TextView label(String value, int size) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(0xffedf2f5);
        text.setPadding(0, 12, 0, 8);
        return text;
    }

    private Button button(String value) {
        Button button = new Button(activity);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextColor(0xffedf2f5);
        button.setTextSize(17);
        button.setBackgroundTintList(ColorStateList.valueOf(0xff1c2631));
        return button;
    }

    /**
     * ActivityNotFoundException and SecurityException are RuntimeExceptions, so a settings screen
     * that this firmware lacks or blocks shows a toast instead of crashing.
     */
    private void open(Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            Toast.makeText(activity,
                    "Экран недоступен в этой прошивке. Используйте настройку разрешений "
                            + "из установочного комплекта на компьютере.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The package: URI selects which app's details page opens. It is used as the fallback action
     * for rows whose specific settings screen is not known.
     */
    private static Intent details(String packageName) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + packageName));
    }

    /**
     * Each run clears the old rows and report first, so a half-finished check never leaves stale
     * text that could be copied.
     */
    private void refresh() {
        if (busy) return;
        busy = true;
        checked = true;
        report = "";
        results.removeAllViews();
        check.setEnabled(false);
        summary.setText("Проверяю локальные настройки…");
        // The token is captured before the thread starts; a later refresh or a detach changes
        // generation, and this run's callback then returns without touching the views.
        int token = ++generation;
        new Thread(() -> {
            List<Row> rows = new ArrayList<>();
            try {
                collect(rows);
            } catch (RuntimeException e) {
                rows.add(new Row("Проверка", "Не завершена: "
                        + e.getClass().getSimpleName(), false, null));
            }
            // Views may only be touched on the UI thread, so rendering and the report are handed
            // back there.
            activity.runOnUiThread(() -> {
                // Drop results of a superseded check or of a panel that is no longer shown.
                if (token != generation || activity.isDestroyed() || activity.isFinishing()
                        || !isAttachedToWindow()) return;
                busy = false;
                check.setEnabled(true);
                results.removeAllViews();
                // Counts every row with ok false, including rows whose result is unknown. For
                // example, two missing permissions and one unknown app-op give a summary ending in
                // 3.
                int problems = 0;
                StringBuilder out = new StringBuilder("Road Assistant " + BuildConfig.VERSION_NAME + "\n")
                        .append("Проверка: ").append(DateFormat.getDateTimeInstance().format(new Date()))
                        .append("\n")
                        .append(Build.MODEL).append(" / Android ").append(Build.VERSION.RELEASE)
                        .append("\n");
                for (Row row : rows) {
                    if (!row.ok) problems++;
                    String line = row.title + ": " + row.detail;
                    out.append(line).append('\n');
                    results.addView(label(line, 16));
                    if (row.action != null) {
                        // Launch intents from the launch row carry ACTION_MAIN and get the
                        // open-app label; every other action is a settings screen.
                        Button action = button(row.action.getAction().equals(Intent.ACTION_MAIN)
                                ? "Открыть приложение"
                                : "Открыть настройки");
                        action.setOnClickListener(view -> open(row.action));
                        results.addView(action);
                    }
                }
                summary.setText(problems == 0
                        ? "Проверенные настройки доступны. Работу кнопок проверьте отдельно."
                        : "Требуют внимания или проверки: " + problems);
                results.addView(label(
                        "Проверка не подтверждает запуск фоновых служб, регистрацию музыкального "
                                + "канала и маршрут штатной кнопки карт. Если разрешения включены, "
                                + "а кнопки не работают, нужен журнал нажатия и подключения MediaBridge. "
                                + "Неизвестный результат не означает, что разрешение выдано.", 16));
                // The same disclaimer shown under the rows is appended to the report, so copied
                // text carries it too.
                out.append("Проверка не подтверждает запуск фоновых служб, регистрацию "
                        + "музыкального канала и маршрут штатной кнопки карт. Если разрешения "
                        + "включены, а кнопки не работают, нужен журнал нажатия и подключения "
                        + "MediaBridge. Неизвестный результат не означает, что разрешение выдано.");
                report = out.toString();
            });
        }, "ComponentDiagnostics").start();
    }

    /**
     * Rows are added in the order they are displayed and reported: packages first, then special
     * accesses, permissions, app-ops, entry points and stock components.
     */
    private void collect(List<Row> rows) {
        packageRow(rows, RA, "Road Assistant", true);
        packageRow(rows, NAV, "Яндекс Навигатор", true);
        packageRow(rows, HUD, "FakeTeleNav / кнопка карт и HUD", true);
        packageRow(rows, BRIDGE, "MediaBridge / музыка и главный экран", true);
        packageRow(rows, "com.example.exeedambientbridge", "AmbientLightBridge", true);
        // With required false, a missing package still counts as ok and its signature is not
        // compared.
        packageRow(rows, "ru.yandex.music", "Яндекс Музыка (необязательно)", false);

        // Each probe passes a lambda to ComponentAccessPolicy.evaluate, which decides between
        // allowed, denied and unknown. The intent given here becomes the button under the row.
        probe(rows, "MediaBridge — доступ к уведомлениям",
                "Включён в настройках; подключение службы не проверено",
                "Не включён — может отсутствовать управление треками",
                new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
                () -> enabledService(BRIDGE + ".YandexNotificationListener",
                        "enabled_notification_listeners", false));
        // The true flag also requires the global accessibility switch, not only the listing of
        // this component in the enabled-services setting.
        probe(rows, "MediaBridge — специальные возможности",
                "Включены в настройках; подключение службы не проверено",
                "Не включены — оформление и кнопки штатного Launcher могут не работать",
                new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
                () -> enabledService(BRIDGE + ".YandexIconAccessibilityService",
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, true));
        probe(rows, "Road Assistant — поверх других окон",
                "Разрешено", "Не разрешено — виджеты недоступны",
                new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + RA)),
                () -> Settings.canDrawOverlays(activity));
        probe(rows, "Road Assistant — установка обновлений",
                "Разрешена", "Не разрешена",
                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + RA)),
                () -> activity.getPackageManager().canRequestPackageInstalls());

        // The car permission is passed by its string name, so the check does not depend on a car
        // library class being present.
        permission(rows, RA, "android.car.permission.CAR_VENDOR_EXTENSION",
                "Road Assistant — автомобильные данные");
        // Each of the three packages gets two location rows, and the title prefix is picked from
        // the package: RA, NAV, otherwise the bridge.
        for (String pkg : new String[]{RA, NAV, BRIDGE}) {
            String name = pkg.equals(RA) ? "Road Assistant"
                    : pkg.equals(NAV) ? "Навигатор" : "MediaBridge";
            permission(rows, pkg, Manifest.permission.ACCESS_FINE_LOCATION,
                    name + " — точное местоположение");
            permission(rows, pkg, Manifest.permission.ACCESS_COARSE_LOCATION,
                    name + " — приблизительное местоположение");
        }
        // ACCESS_BACKGROUND_LOCATION exists only from API 29, so on older releases no row is
        // produced for it.
        if (Build.VERSION.SDK_INT >= 29) {
            permission(rows, NAV, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    "Навигатор — фоновое местоположение");
        }
        permission(rows, HUD, Manifest.permission.DUMP,
                "FakeTeleNav — системная диагностика");
        permission(rows, HUD, Manifest.permission.PACKAGE_USAGE_STATS,
                "FakeTeleNav — разрешение статистики использования");
        // App-ops are read for the holder package's uid, because these accesses are granted as
        // app-ops rather than as plain permission grants.
        appOp(rows, RA, AppOpsManager.OPSTR_MOCK_LOCATION,
                "GPS телефона — имитация местоположения (при использовании)");
        appOp(rows, "com.example.exeedambientbridge", AppOpsManager.OPSTR_WRITE_SETTINGS,
                "Подсветка — запись настроек (при использовании)");

        launch(rows, HUD, "Вход штатной кнопки карт → FakeTeleNav");
        launch(rows, NAV, "Запуск Яндекс Навигатора");
        launch(rows, "ru.yandex.music", "Запуск Яндекс Музыки");
        // A service counts as available only if it, its application and its export flag are all
        // set. A missing service makes getServiceInfo throw, and evaluate then decides the state.
        probe(rows, "Штатный музыкальный центр",
                "Служба доступна; регистрация канала Яндекс Музыки не проверена",
                "Служба отключена или недоступна",
                details("com.neusoft.mediacenter"),
                () -> {
                    ServiceInfo service = activity.getPackageManager().getServiceInfo(
                            new ComponentName("com.neusoft.mediacenter",
                                    "com.neusoft.mediacenter.MediaCenterService"), 0);
                    return service.enabled && service.applicationInfo.enabled
                            && service.exported;
                });
        // The ok flag is inverted here: an enabled package is flagged, because the stock button
        // may pick it. A package that is not installed counts as fine.
        try {
            ApplicationInfo app = activity.getPackageManager()
                    .getApplicationInfo("com.astrob.turbodog", 0);
            rows.add(new Row("Штатный TurboDog",
                    app.enabled
                            ? "Включён; штатная кнопка может выбирать его. Нужен журнал нажатия."
                            : "Отключён; выбор пакета кнопкой зависит от прошивки Launcher",
                    !app.enabled, null));
        } catch (PackageManager.NameNotFoundException e) {
            rows.add(new Row("Штатный TurboDog",
                    "Не установлен для текущего пользователя", true, null));
        } catch (RuntimeException e) {
            rows.add(unknown("Штатный TurboDog", null));
        }
    }

    /**
     * MATCH_DISABLED_COMPONENTS lets a disabled service still be found, so it reads as false
     * instead of throwing. The checks run in order: the manifest flags, then the runtime enabled
     * setting, then the global accessibility switch when needed, and finally membership in the
     * secure settings list.
     */
    private boolean enabledService(String className, String list, boolean accessibility)
            throws PackageManager.NameNotFoundException {
        ServiceInfo service = activity.getPackageManager().getServiceInfo(
                new ComponentName(BRIDGE, className), PackageManager.MATCH_DISABLED_COMPONENTS);
        if (!service.enabled || !service.applicationInfo.enabled) return false;
        int state = activity.getPackageManager().getComponentEnabledSetting(
                new ComponentName(BRIDGE, className));
        // DEFAULT and ENABLED fall through, so a component left at its manifest default is judged
        // by the flags already checked.
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
            return false;
        }
        if (accessibility && Settings.Secure.getInt(activity.getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) return false;
        return ComponentAccessPolicy.contains(
                Settings.Secure.getString(activity.getContentResolver(), list),
                BRIDGE, className);
    }

    /**
     * Reports the package manager's grant state for another package's permission; the row's button
     * opens that package's details page, not this app's.
     */
    private void permission(List<Row> rows, String packageName, String name, String title) {
        probe(rows, title,
                "Выдано (эффективный доступ может зависеть от ограничений Android)",
                "Не выдано; для системных прав используйте установочный комплект на компьютере",
                details(packageName),
                () -> activity.getPackageManager().checkPermission(name, packageName)
                        == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * checkOpNoThrow returns a mode rather than throwing. Any mode other than MODE_ALLOWED, such
     * as the default or ignored modes, is shown as not confirmed and flagged.
     */
    private void appOp(List<Row> rows, String packageName, String op, String title) {
        try {
            int uid = activity.getPackageManager().getApplicationInfo(packageName, 0).uid;
            AppOpsManager manager = activity.getSystemService(AppOpsManager.class);
            int state = manager.checkOpNoThrow(op, uid, packageName);
            rows.add(new Row(title,
                    state == AppOpsManager.MODE_ALLOWED ? "Разрешено"
                            : "Не подтверждено приложением; проверьте через установочный комплект на компьютере",
                    state == AppOpsManager.MODE_ALLOWED, null));
        } catch (Exception e) {
            // A package that is not installed throws NameNotFoundException while its uid is being
            // looked up, and ends up here as an unknown row.
            rows.add(unknown(title, null));
        }
    }

    /**
     * getLaunchIntentForPackage returns null when there is no launcher entry; then resolved stays
     * null and the row is not ok.
     */
    private void launch(List<Row> rows, String packageName, String title) {
        try {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            ResolveInfo resolved = intent == null ? null
                    : activity.getPackageManager().resolveActivity(intent, 0);
            boolean ok = resolved != null && resolved.activityInfo != null
                    && resolved.activityInfo.enabled
                    && resolved.activityInfo.applicationInfo.enabled
                    && resolved.activityInfo.exported;
            // A usable entry point gets the launch intent itself as its action, so the button
            // really starts the app; otherwise the button opens the details page.
            rows.add(new Row(title,
                    ok ? "Точка входа доступна; реальный запуск — по кнопке ниже"
                            : "Точка входа не найдена или отключена",
                    ok, ok ? intent : details(packageName)));
        } catch (RuntimeException e) {
            rows.add(unknown(title, details(packageName)));
        }
    }

    /**
     * A single row combines install, enabled, stopped and signature state. For example,
     * versionName 1.2, code 12 and a disabled app give the detail "1.2 / 12 — отключён" with ok
     * false.
     */
    private void packageRow(List<Row> rows, String packageName, String title,
            boolean required) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            // From API 28 the long version code includes the major part; before that only the int
            // versionCode exists.
            long version = Build.VERSION.SDK_INT >= 28
                    ? info.getLongVersionCode() : info.versionCode;
            boolean enabled = info.applicationInfo != null && info.applicationInfo.enabled;
            // FLAG_STOPPED is set for an app that was force-stopped or never launched, and the
            // system does not start its background components in that state.
            boolean stopped = info.applicationInfo != null
                    && (info.applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0;
            // Only required packages are compared. There must be exactly one signing certificate,
            // and the hex SHA-256 of its bytes must equal UpdateTrust.signer for that package; a
            // package with several signers fails.
            boolean trusted = !required || (info.signatures != null
                    && info.signatures.length == 1
                    && UpdateTrust.signer(packageName).equals(UpdateTrust.hex(
                    MessageDigest.getInstance("SHA-256")
                            .digest(info.signatures[0].toByteArray()))));
            rows.add(new Row(title, info.versionName + " / " + version
                    + (enabled ? "" : " — отключён")
                    + (stopped
                            ? " — остановлен/ещё не запускался; службы могут не работать"
                            : "")
                    + (trusted ? "" : " — подпись отличается от нашего комплекта"),
                    enabled && !stopped && trusted,
                    details(packageName)));
        } catch (PackageManager.NameNotFoundException e) {
            // Only a missing package reads as "not installed"; a missing optional one is no
            // problem. Any other failure, including a missing SHA-256 provider, becomes an
            // unknown row.
            rows.add(new Row(title, required
                    ? "Не установлен; для основных компонентов нужен полный установщик"
                    : "Не установлен",
                    !required, null));
        } catch (Exception e) {
            // The broad catch also takes the checked NoSuchAlgorithmException and any failure in
            // the signer lookup, so the check itself never stops on one package.
            rows.add(unknown(title, details(packageName)));
        }
    }

    /**
     * Converts a three-state evaluation into a row: unknown uses the shared unknown text and
     * counts as a problem, while allowed or denied picks the ok or bad text.
     */
    private void probe(List<Row> rows, String title, String ok, String bad,
            Intent action, ComponentAccessPolicy.Probe probe) {
        ComponentAccessPolicy.State state = ComponentAccessPolicy.evaluate(probe);
        if (state == ComponentAccessPolicy.State.UNKNOWN) {
            rows.add(unknown(title, action));
            return;
        }
        boolean allowed = state == ComponentAccessPolicy.State.ALLOWED;
        rows.add(new Row(title, allowed ? ok : bad, allowed, action));
    }

    /**
     * Unknown results are marked not ok on purpose, so that a failed check is counted as needing
     * attention rather than as passing.
     */
    private static Row unknown(String title, Intent action) {
        return new Row(title, "Не удалось проверить — нужна проверка с компьютера", false,
                action);
    }

    /**
     * Immutable result of one check, built on the worker thread and read on the UI thread. A null
     * action means no button is shown under the line.
     */
    private static final class Row {
        final String title;
        final String detail;
        final boolean ok;
        final Intent action;

        Row(String title, String detail, boolean ok, Intent action) {
            this.title = title;
            this.detail = detail;
            this.ok = ok;
            this.action = action;
        }
    }
}
