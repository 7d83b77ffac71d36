/*
 * Builds an in-car Wi-Fi settings panel as a vertical LinearLayout: status text, buttons to turn
 * Wi-Fi on or off, an auto-connect switch, and a list of saved and scanned networks, each row
 * opening a dialog. Saved networks and the chosen auto-connect network come from CarWifi, which
 * keeps them in shared preferences ("network", "ssid", "error"). The status text is refreshed
 * every three seconds while the view is attached, and a broadcast receiver redraws status and list
 * on scan, network-state and Wi-Fi-state changes. Every WifiManager call runs inside guarded(),
 * which turns a missing Wi-Fi service or a runtime exception into a toast.
 */
package com.example.instrumentawdprobe;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The panel must be attached to a window for periodic refresh and broadcasts to work, because both
 * are started in onAttachedToWindow and stopped in onDetachedFromWindow.
 */
final class CarWifiSettings extends LinearLayout {
    private final Activity activity;
    private final WifiManager wifi;
    private final LinearLayout networks;
    private final TextView status;
    private final Switch automatic;
    /**
     * Tracks whether the receiver is currently registered, so detaching only unregisters it after
     * a matching registration.
     */
    private boolean registered;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Redraws the status, then reschedules itself every 3000 ms on the main looper;
     * onDetachedFromWindow removes it.
     */
    private final Runnable refresh = new Runnable() { public void run() { status(); handler.postDelayed(this, 3000L); } };
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) { status(); list(); }
    };

    CarWifiSettings(Activity activity) {
        super(activity);
        this.activity = activity;
        wifi = CarWifi.manager(activity);
        setOrientation(VERTICAL);
        note("Подключите автомобиль к точке доступа телефона или другой сети. GPS телефона работает и без доступа в интернет.");
        status = note("");
        automatic = new Switch(activity);
        // Turning Wi-Fi on is refused while the hotspot reports as active. Otherwise the value
        // passed to CarWifi.error is replaced with an empty string before the enable request.
        button("Включить Wi-Fi", () -> guarded(() -> {
            if (hotspot()) message("Сначала выключите точку доступа автомобиля в штатных настройках.");
            else {
                CarWifi.error(activity, "");
                if (!wifi.setWifiEnabled(true)) message("Android отклонил включение. Откройте системные настройки Wi-Fi.");
                status();
            }
        }));
        button("Выключить Wi-Fi", () -> new AlertDialog.Builder(activity)
            .setMessage("Отключить Wi-Fi? Передача GPS телефона и интернет по этой сети прервутся. Автоподключение тоже будет выключено.")
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Выключить", (dialog, id) -> guarded(() -> {
                // Auto-connect is switched off, both in preferences and on the switch, before
                // Wi-Fi is disabled.
                CarWifi.automatic(activity, false);
                automatic.setChecked(false);
                if (!wifi.setWifiEnabled(false)) message("Android отклонил выключение Wi-Fi.");
                status();
            })).show());
        automatic.setText("Автоподключение после запуска машины");
        automatic.setChecked(CarWifi.automatic(activity));
        addView(automatic, new LayoutParams(LayoutParams.MATCH_PARENT, 60));
        automatic.setOnCheckedChangeListener((button, checked) -> guarded(() -> {
            // Enabling with no selected network sets the switch back to false. That fires this
            // listener again with checked false, and the second run takes the else branch and
            // stores automatic = false.
            if (checked && CarWifi.selected(activity, wifi) == null) {
                automatic.setChecked(false);
                message("Сначала выберите сохранённую сеть или подключите новую.");
            } else {
                CarWifi.error(activity, "");
                CarWifi.automatic(activity, checked);
            }
        }));
        note("Если телефон включит раздачу позже, повторим попытки через 15, 30 и затем каждые 60 секунд. Работающее соединение сохраняется. Отключение этой опции останавливает повторы, но оставляет Wi-Fi включённым.");
        button("Обновить список сетей", () -> guarded(() -> {
            // A missing location permission triggers a request and aborts. The user must press the
            // button again after granting it.
            if (!permission()) return;
            if (!wifi.isWifiEnabled()) { message("Сначала включите Wi-Fi."); return; }
            list();
            // The current results are listed before startScan, so the user sees something even if
            // the scan is throttled. New results arrive later through the receiver.
            if (!wifi.startScan()) message("Android отложил поиск. Показаны последние доступные результаты.");
        }));
        button("Системные настройки Wi-Fi", () -> {
            try { activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)); }
            catch (ActivityNotFoundException error) { message("На этой прошивке экран Wi-Fi недоступен."); }
        });
        // networks and status must be assigned before status() and list() run below, since both
        // write into them. Created last, the list container sits under all the buttons.
        networks = new LinearLayout(activity);
        networks.setOrientation(VERTICAL);
        addView(networks);
        status(); list();
    }

    private boolean permission() {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) return true;
        // The request is fire-and-forget: no result callback is handled here, so false tells the
        // caller to stop and let the user retry.
        activity.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 7401);
        message("Разрешите геолокацию, затем повторите поиск сети.");
        return false;
    }

    private void status() {
        guarded(() -> {
            WifiInfo connected = wifi.getConnectionInfo();
            // A connection counts only when the supplicant is COMPLETED and an IP address is
            // assigned. An association still waiting for an address falls through to the "waiting"
            // header.
            boolean normalConnection = connected != null && connected.getSupplicantState() == SupplicantState.COMPLETED
                && connected.getIpAddress() != 0;
            String header;
            if (!wifi.isWifiEnabled()) header = "Wi-Fi выключен";
            else if (normalConnection) header = "Подключено: " + WifiRetryPolicy.unquote(connected.getSSID());
            else header = "Wi-Fi включён · ожидание подключения";
            String selected = CarWifi.prefs(activity).getString("ssid", "");
            if (!selected.isEmpty()) header += "\nСеть для автоподключения: " + selected;
            // Any text CarWifi.error returns is appended as a last line. An empty string adds
            // nothing.
            if (!CarWifi.error(activity).isEmpty()) header += "\n" + CarWifi.error(activity);
            status.setText(header);
        });
    }

    private void list() {
        guarded(() -> {
            // Rows are rebuilt from scratch on every call: first saved networks, then scan results
            // not already shown.
            networks.removeAllViews();
            List<WifiConfiguration> saved = CarWifi.saved(activity, wifi);
            for (WifiConfiguration configured : saved) {
                String name = WifiRetryPolicy.unquote(configured.SSID);
                Button row = buttonIn(networks, name + " · сохранена", () -> savedDialog(configured));
                row.setContentDescription("Сохранённая сеть " + name);
            }
            // Without location permission, only saved networks are listed. The empty-list note
            // below is also skipped in that case.
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
            List<ScanResult> found = wifi.getScanResults();
            if (found == null) return;
            // Sorted by descending RSSI, so -40 dBm comes before -70 dBm. The first BSSID seen for
            // an SSID is then its strongest one.
            found.sort((first, second) -> Integer.compare(second.level, first.level));
            Set<String> shown = new HashSet<>();
            for (WifiConfiguration configured : saved) shown.add(WifiRetryPolicy.unquote(configured.SSID));
            for (ScanResult result : found) {
                // shown.add returns false for an SSID already present, which skips saved networks
                // and weaker duplicate access points. Hidden networks with a null or empty SSID
                // are dropped.
                if (result.SSID == null || result.SSID.isEmpty() || !shown.add(result.SSID)) continue;
                // calculateSignalLevel with 4 levels returns 0 to 3, and adding 1 gives a 1/4 to
                // 4/4 label. For example, level 2 shows as "3/4".
                int signal = WifiManager.calculateSignalLevel(result.level, 4) + 1;
                buttonIn(networks, result.SSID + " · " + signal + "/4", () -> connectDialog(result));
            }
            if (networks.getChildCount() == 0) {
                TextView empty = new TextView(activity);
                empty.setText("Сети пока не найдены. Включите раздачу на телефоне и нажмите «Обновить список сетей».");
                empty.setTextColor(0xffa4b3c2); empty.setTextSize(18); networks.addView(empty);
            }
        });
    }

    private void savedDialog(WifiConfiguration configured) {
        new AlertDialog.Builder(activity).setTitle(WifiRetryPolicy.unquote(configured.SSID))
            .setItems(new String[] {"Подключиться и выбрать для автоподключения", "Выбрать для автоподключения", "Забыть сеть"}, (dialog, choice) -> guarded(() -> {
                // Choice 0 connects and selects the network. Choice 1 only records it as the
                // auto-connect target. Choice 2 asks for confirmation before forgetting it.
                if (choice == 0) connect(configured);
                else if (choice == 1) { CarWifi.select(activity, configured); status(); }
                else new AlertDialog.Builder(activity)
                    .setMessage("Удалить сохранённую сеть? Для следующего подключения потребуется пароль.")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Забыть", (confirm, id) -> guarded(() -> {
                        if (!wifi.removeNetwork(configured.networkId)) { message("Android не разрешил удалить эту сеть. Используйте системные настройки."); return; }
                        // If the removed network is the stored auto-connect target, auto-connect
                        // is turned off and the stored network, SSID and error keys are cleared,
                        // so no retry points at a deleted id.
                        if (CarWifi.prefs(activity).getInt("network", -1) == configured.networkId) {
                            CarWifi.automatic(activity, false); automatic.setChecked(false);
                            CarWifi.prefs(activity).edit().remove("network").remove("ssid").remove("error").apply();
                        }
                        list(); status();
                    })).show();
            })).show();
    }

    private void connectDialog(ScanResult result) {
        String security = result.capabilities == null ? "" : result.capabilities;
        // The check uses substrings of the capabilities string. "[WPA2-PSK-CCMP][ESS]" is handled
        // here with a password field, "[RSN-SAE-CCMP]" is sent to system settings, and "[ESS]"
        // alone is treated as an open network.
        boolean passwordRequired = security.contains("PSK") || security.contains("SAE") || security.contains("EAP")
            || security.contains("WEP") || security.contains("OWE");
        boolean personalPasswordRequired = security.contains("PSK");
        if (passwordRequired && !personalPasswordRequired) {
            message("Для этой защиты используйте системные настройки. Встроенное подключение поддерживает WPA/WPA2-Personal и открытые сети.");
            return;
        }
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint("Пароль сети");
        // The password is neither kept in saved instance state nor offered to autofill.
        input.setSaveEnabled(false);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(result.SSID)
            .setNegativeButton("Отмена", null).setPositiveButton("Подключиться", null);
        if (personalPasswordRequired) builder.setView(input); else builder.setMessage("Подключиться к открытой сети без пароля?");
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> guarded(() -> {
            String password = input.getText().toString();
            if (personalPasswordRequired && !WifiRetryPolicy.validPsk(password)) {
                input.setError("8–63 латинских символа или 64 шестнадцатеричных знака");
                return;
            }
            WifiConfiguration configured = new WifiConfiguration();
            configured.SSID = WifiRetryPolicy.quote(result.SSID);
            if (personalPasswordRequired) {
                configured.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                // WifiConfiguration takes a 64-hex-digit key unquoted, as a raw PSK, and a
                // passphrase wrapped in double quotes.
                configured.preSharedKey = password.matches("[0-9a-fA-F]{64}") ? password : WifiRetryPolicy.quote(password);
            } else configured.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // addNetwork returns -1 when the network cannot be saved. On success the new id is
            // copied into the config so connect can enable it.
            int id = wifi.addNetwork(configured);
            if (id < 0) { message("Android не разрешил сохранить сеть. Используйте системные настройки Wi-Fi."); return; }
            // The password field is cleared before dismiss, and the dismiss listener below clears
            // it again for the Cancel and back paths.
            configured.networkId = id; input.setText(""); dialog.dismiss(); connect(configured); list();
        })));
        dialog.setOnDismissListener(ignored -> input.setText(""));
        dialog.show();
    }

    private void connect(WifiConfiguration configured) {
        if (!permission()) return;
        if (!wifi.isWifiEnabled()) { message("Сначала включите Wi-Fi, затем повторите подключение."); return; }
        // enableNetwork with true also disables the other saved networks so this one is tried
        // first. The selection is stored only after this call succeeds.
        if (!wifi.enableNetwork(configured.networkId, true)) { message("Android не разрешил подключить эту сеть. Используйте системные настройки."); return; }
        CarWifi.select(activity, configured);
        if (!wifi.reconnect()) message("Запрос подключения не принят. Повторите попытку.");
        status();
    }

    // isWifiApEnabled is a hidden API, so it is looked up by reflection
    private boolean hotspot() {
        try {
            Method method = wifi.getClass().getMethod("isWifiApEnabled");
            // Boolean.TRUE.equals turns a null or non-Boolean return into false.
            return Boolean.TRUE.equals(method.invoke(wifi));
        } catch (ReflectiveOperationException | RuntimeException reflectionUnavailable) { return false; }
    }

    /**
     * SecurityException is caught before RuntimeException because it is a subclass. Reversing the
     * order would hide the permission-specific message.
     */
    private void guarded(Runnable action) {
        if (wifi == null) { message("На устройстве нет службы Wi-Fi."); return; }
        try { action.run(); }
        catch (SecurityException error) { message("Android ограничил доступ к Wi-Fi. Проверьте разрешение геолокации или откройте системные настройки."); }
        catch (RuntimeException error) { message("Не удалось получить состояние Wi-Fi. Повторите попытку."); }
    }

    private TextView note(String text) {
        TextView view = new TextView(activity); view.setText(text); view.setTextSize(18);
        view.setTextColor(0xffedf2f5); view.setPadding(0, 12, 0, 18); addView(view); return view;
    }

    private void button(String text, Runnable action) { buttonIn(this, text, action); }

    /**
     * Each button spans the full width of its parent and runs the action on click. Rows created in
     * list() go into networks, not into the panel itself.
     */
    private Button buttonIn(LinearLayout parent, String text, Runnable action) {
        Button view = new Button(activity); view.setText(text); view.setTextSize(18); view.setAllCaps(false);
        view.setTextColor(0xffedf2f5);
        view.setBackgroundTintList(ColorStateList.valueOf(0xff1c2631));
        view.setOnClickListener(button -> action.run());
        parent.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return view;
    }

    private void message(String text) { Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // registered is set only after registration succeeds, so detach never unregisters a
        // receiver that was never added.
        activity.registerReceiver(receiver, filter); registered = true;
        // The list is rebuilt on every attach so it reflects scan results gathered while the panel
        // was detached.
        handler.post(refresh); list();
    }

    @Override protected void onDetachedFromWindow() {
        // Removing the callbacks stops the self-rescheduling refresh. Otherwise it would keep
        // posting after the view is gone.
        handler.removeCallbacks(refresh);
        if (registered) { activity.unregisterReceiver(receiver); registered = false; }
        super.onDetachedFromWindow();
    }
}
