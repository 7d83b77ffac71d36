/*
 * Drives the diagnostic report on the updates page. Copying is refused until the report is read,
 * and reading shows why the media bridge state was not obtained. A fresh activity then shows the
 * saved report and copies it to the clipboard. The two tests differ only in whether the bridge
 * package is installed, giving NameNotFoundException or SecurityException.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaDiagnosticsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a new MainActivity on each call, so a second call checks what survives a restart of
     * the page.
     */
    private static View updatesPage() {
        View root = Robolectric.buildActivity(MainActivity.class).setup().get()
                .getWindow().getDecorView();
        Views.text(root, Button.class, "Обновления").performClick();
        TestApp.idle();
        return root;
    }

    private String readReport(String reason) throws Exception {
        View root = updatesPage();
        Views.text(root, Button.class, "Скопировать расширенный отчёт").performClick();
        // Copying before any read only shows a toast.
        assertEquals("Сначала прочитайте отчёт", ShadowToast.getTextOfLatestToast());
        Views.text(root, Button.class, "Прочитать состояние и события").performClick();
        TestApp.await(() -> Views.shownText(root).contains("Состояние НЕ получено: " + reason));

        // The new activity must show the saved report, labelled as not current state, with the
        // same reason. Copying it fills the primary clip, and the text of its first item is
        // returned.
        View restarted = updatesPage();
        assertTrue(Views.shownText(restarted).contains("Сохранённый отчёт (не текущее состояние):"));
        assertTrue(Views.shownText(restarted).contains("Состояние НЕ получено: " + reason));
        Views.text(restarted, Button.class, "Скопировать расширенный отчёт").performClick();
        return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0)
                .getText().toString();
    }

    @Test
    public void withoutBridgeReportSaysPackageIsMissing() throws Exception {
        String copied = readReport("NameNotFoundException");
        assertTrue(copied.contains("Состояние НЕ получено: NameNotFoundException"));
    }

    @Test
    public void bridgeWithForeignSignatureIsRefused() throws Exception {
        // A package with the bridge name, version 27 and an arbitrary signature is installed.
        // Reading is then refused with SecurityException, yet the copied report still carries the
        // version.
        PackageInfo bridge = new PackageInfo();
        bridge.packageName = "ru.exeed.yandexmediabridge";
        bridge.versionCode = 27;
        bridge.signatures = new Signature[] {new Signature("0a0b0c0d")};
        bridge.applicationInfo = new ApplicationInfo();
        bridge.applicationInfo.packageName = bridge.packageName;
        shadowOf(app.getPackageManager()).installPackage(bridge);
        String copied = readReport("SecurityException");
        assertTrue(copied.contains("MediaBridge.version=27"));
    }
}
