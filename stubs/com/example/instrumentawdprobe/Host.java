// The host's part for the start and the tests: installs the stand-ins of the programs outside
// the app (ambient-light bridge, navigator mini-map service, update and licence servers, device
// key store) and gives the device the state those programs would see.
package com.example.instrumentawdprobe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

import org.robolectric.Robolectric;

final class Host {
    final NavigatorMiniMapService navigator = new NavigatorMiniMapService();

    private Host() { }

    static Host install(Application application) throws IOException {
        Host host = new Host();
        ContentResolver resolver = application.getContentResolver();
        Robolectric.setupContentProvider(AmbientBridgeProvider.class, AmbientBridgeProvider.AUTHORITY);
        carLighting(resolver);

        PackageInfo navigator = new PackageInfo();
        navigator.packageName = NavigatorMiniMapService.PACKAGE;
        navigator.versionCode = 739398323;
        navigator.setLongVersionCode(739398323);
        navigator.versionName = "323";
        navigator.applicationInfo = new ApplicationInfo();
        navigator.applicationInfo.packageName = NavigatorMiniMapService.PACKAGE;
        shadowOf(application.getPackageManager()).installPackage(navigator);
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(
                NavigatorMiniMapService.PACKAGE, NavigatorMiniMapService.SERVICE), host.navigator);

        UpdateServer.install(new File("stubs/update-server"));
        DeviceKeyStore.install();
        // A fresh random ID is written on each install, unlike a device, where ANDROID_ID stays
        // the same for the app from one launch to the next.
        byte[] id = new byte[8];
        new SecureRandom().nextBytes(id);
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, UpdateTrust.hex(id));
        return host;
    }

    /** The car's lighting before any warning: switched on, one colour, mode 100. */
    static void carLighting(ContentResolver resolver) {
        String[][] lighting = {{"ATMOSPHERE_LAMP_SWITCH_KEY", "2"},
            {"ASSOCIATED_DRIVING_MODE_KEY", "1"}, {"ASSOCIATED_MUSIC_KEY", "0"},
            {"ATMOSPHERE_LAMP_COLOR_KEY", "36"}, {"ATMOSPHERE_LAMP_BRIGHTNESS_KEY", "4"},
            {"ATMOSPHERE_DYNAMIC_MODE_KEY", "200"}, {"SELECT_ATMOSPHERE_MODE_KEY", "100"},
            {"ATMOSPHERE_LAST_BEAN_KEY", "{\"atmosphereLastBeanInfo\":{\"atmosphereMode\":100,"
                + "\"singleColor\":36,\"lampBrightnessValue\":4}}"},
            {"ZONE_FRONT_STATE_KEY", "1"}, {"ZONE_BEHIND_STATE_KEY", "1"}};
        for (String[] setting : lighting) Settings.System.putString(resolver, setting[0], setting[1]);
    }
}
