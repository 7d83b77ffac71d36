/*
 * Exercises the car Wi-Fi feature with Robolectric's simulated WifiManager: the settings page that
 * lists scanned networks and adds a password-protected one, the background service that keeps
 * re-enabling the chosen network with growing waits, and the boot receiver that restarts it. Page,
 * service and receiver share state through the CarWifi preferences, which hold the selected
 * network id, its SSID and the automatic flag.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class CarWifiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WifiManager wifi;
    private SharedPreferences prefs;

    @Before
    public void start() {
        // Android only returns scan results to apps with location permission, so the page could
        // not list networks without it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        wifi = CarWifi.manager(app);
        wifi.setWifiEnabled(true);
        prefs = CarWifi.prefs(app);
    }

    /**
     * Adds a saved network with the SSID in the quotes WifiConfiguration expects and returns its
     * network id.
     */
    private int save(String ssid) {
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = WifiRetryPolicy.quote(ssid);
        return wifi.addNetwork(home);
    }

    private static ScanResult scan(String ssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.level = level;
        // A WPA2 personal network, so connecting to it needs a password.
        result.capabilities = "[WPA2-PSK-CCMP][ESS]";
        return result;
    }

    @Test
    public void pageListsNetworksOnceAndConnectsWithValidPassword() {
        save("Home");
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Phone", -85), scan("Home", -40),
                scan("Phone", -40), scan("", -30)));
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        Views.text(root, Button.class, "Wi-Fi").performClick();
        TestApp.idle();

        Switch automatic = Views.text(root, Switch.class, "Автоподключение");
        automatic.setChecked(true);
        // Turning autoconnect on with no selected network is refused: the switch goes back off,
        // nothing is stored and a toast explains why.
        assertFalse(automatic.isChecked());
        assertFalse(CarWifi.automatic(app));
        assertEquals("Сначала выберите сохранённую сеть или подключите новую.", ShadowToast.getTextOfLatestToast());

        List<String> rows = Views.all(root, Button.class).stream().map(b -> b.getText().toString())
                .filter(text -> text.contains(" · ")).collect(Collectors.toList());
        // Only rows containing " · " are network rows; Phone appears once, the empty SSID is left
        // out, and the saved Home network comes first, marked as saved.
        assertEquals(Arrays.asList("Home · сохранена", "Phone · 4/4"), rows);

        Views.text(root, Button.class, "Phone · 4/4").performClick();
        TestApp.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText password = Views.all(dialog.getWindow().getDecorView(), EditText.class).get(0);
        // Seven characters, one short of the eight a WPA2 passphrase needs, so the dialog shows an
        // error and adds no network.
        password.setText("1234567");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(password.getError());
        assertEquals(1, wifi.getConfiguredNetworks().size());

        password.setText("secret-42");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A valid password adds a second configured network.
        assertEquals(2, wifi.getConfiguredNetworks().size());
        int id = prefs.getInt("network", -1);
        assertEquals("Phone", prefs.getString("ssid", ""));
        // The pre-shared key is stored in quotes, as WifiConfiguration expects for a passphrase.
        assertEquals("\"secret-42\"", shadowOf(wifi).getWifiConfiguration(id).preSharedKey);
        assertTrue(shadowOf(wifi).isNetworkEnabled(id));
        // The new network is enabled and was the last one enabled, so confirming the dialog also
        // connects.
        assertEquals(id, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        automatic.setChecked(true);
        // With a network now selected, the same switch stays on.
        assertTrue(CarWifi.automatic(app));
    }

    @Test
    public void serviceRetriesWithBackoffReportsAuthErrorAndStopsWhenOff() {
        int id = save("Car");
        WifiConfiguration car = shadowOf(wifi).getWifiConfiguration(id);
        car.networkId = id;
        CarWifi.select(app, car);
        prefs.edit().putBoolean("automatic", true).commit();
        ServiceController<CarWifiService> controller =
                Robolectric.buildService(CarWifiService.class).create().startCommand(0, 1);
        TestApp.idle();
        // On start the service enables the selected network at once.
        assertTrue(shadowOf(wifi).isNetworkEnabled(id));

        wifi.disableNetwork(id);
        // After the network is disabled it stays off for 14 s and is re-enabled by 15 s, the first
        // retry wait.
        TestApp.pass(14_000);
        assertFalse(shadowOf(wifi).isNetworkEnabled(id));
        TestApp.pass(1_000);
        assertTrue(shadowOf(wifi).isNetworkEnabled(id));
        wifi.disableNetwork(id);
        // The second wait is about 30 s, twice the first: still off at 29 s, enabled by 30 s.
        TestApp.pass(29_000);
        assertFalse(shadowOf(wifi).isNetworkEnabled(id));
        TestApp.pass(1_000);
        assertTrue(shadowOf(wifi).isNetworkEnabled(id));

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Car");
        shadowOf(wifi).setConnectionInfo(info);
        // An authentication failure reported while on the selected SSID is stored as the text
        // CarWifi.error returns.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        TestApp.idle();
        assertEquals("Ошибка авторизации. Проверьте пароль выбранной сети.", CarWifi.error(app));

        prefs.edit().putBoolean("automatic", false).commit();
        // Once autoconnect is off, the service stops itself within 5 s.
        TestApp.pass(5_000);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void bootRestartsTheServiceOnlyWithAutoconnect() {
        CarWifiService.BootReceiver receiver = new CarWifiService.BootReceiver();
        // With autoconnect off, a boot broadcast starts nothing.
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        prefs.edit().putBoolean("automatic", true).commit();
        // A package-replaced broadcast also starts the service once autoconnect is on.
        receiver.onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(CarWifiService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
