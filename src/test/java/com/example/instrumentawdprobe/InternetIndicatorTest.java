/*
 * Robolectric tests for the internet indicator overlay service and for InternetProbe, the
 * reachability check that picks the dot's status. The service tests seed the "enabled" and "size"
 * preferences, start the service and read the views it added to the window manager. The probe
 * tests replace the network layer with Server, a scripted Connections whose open() pops one queued
 * answer per request and records each URL. That lets status sorting and redirect rules be checked
 * without real traffic.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class InternetIndicatorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void enabledServiceShowsYellowDotWithoutWifi() {
        // commit() writes synchronously, so the service sees enabled=true and a 20-pixel size as
        // soon as it starts.
        app.getSharedPreferences(InternetIndicatorService.PREFS, 0).edit()
                .putBoolean("enabled", true).putInt("size", 20).commit();
        // Overlay permission is granted through the shadow so that the service may add its window
        // during the test.
        ShadowSettings.setCanDrawOverlays(true);
        ((ShadowConnectivityManager) Shadow.extract(app.getSystemService(ConnectivityManager.class))).clearAllNetworks();
        // create() then startCommand(0, 1) runs onCreate and onStartCommand with flags 0 and start
        // id 1. TestApp.idle() is called before the window manager is inspected.
        Robolectric.buildService(InternetIndicatorService.class).create().startCommand(0, 1);
        TestApp.idle();

        // Exactly one view must have been added through the window manager: the dot. Its width
        // follows the stored size and its GradientDrawable fill carries the NO_WIFI colour.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
        assertEquals(1, views.size());
        View dot = views.get(0);
        assertEquals(20, dot.getLayoutParams().width);
        assertEquals(InternetProbe.Status.NO_WIFI.color,
                ((GradientDrawable) dot.getBackground()).getColor().getDefaultColor());
        // The content description states the status in words.
        assertEquals("Wi-Fi не подключён", dot.getContentDescription());
    }

    @Test
    public void disabledServiceStopsItself() {
        // No "enabled" preference is written here, so the first start command must end with the
        // service stopping itself.
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<InternetIndicatorService> controller =
                Robolectric.buildService(InternetIndicatorService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    /** Answers each request with the next status and Location of a list; records the URLs. */
    private static final class Server implements InternetProbe.Connections {
        /**
         * Each URL passed to open(), in call order; the redirect test reads it to see how Location
         * values were resolved.
         */
        final List<String> opened = new ArrayList<>();
        /**
         * FIFO of {response code, Location} pairs, one consumed per open() call.
         */
        final List<Object[]> answers = new ArrayList<>();

        Server answer(int code, String location) {
            answers.add(new Object[] {code, location});
            return this;
        }

        @Override public HttpURLConnection open(URL url) throws IOException {
            opened.add(url.toString());
            // An exhausted script behaves like an unreachable host, which is how OFFLINE and the
            // redirect cap are produced.
            if (answers.isEmpty()) throw new IOException("unreachable");
            Object[] answer = answers.remove(0);
            // Minimal connection: connect and disconnect do nothing, the code comes from the
            // popped answer and only the Location header has a value.
            return new HttpURLConnection(url) {
                @Override public int getResponseCode() { return (Integer) answer[0]; }
                @Override public String getHeaderField(String name) {
                    return "Location".equals(name) ? (String) answer[1] : null;
                }
                @Override public void disconnect() { }
                @Override public boolean usingProxy() { return false; }
                @Override public void connect() { }
            };
        }
    }

    @Test
    public void probeSortsReachabilityByHost() {
        // One 204 yields ONLINE, and 503 followed by 200 yields LIMITED. With no answers every
        // open throws, yielding OFFLINE. With the first argument false the result is NO_WIFI even
        // though a 200 is queued.
        assertEquals(InternetProbe.Status.ONLINE, InternetProbe.detect(true, new Server().answer(204, null)));
        assertEquals(InternetProbe.Status.LIMITED, InternetProbe.detect(true, new Server().answer(503, null).answer(200, null)));
        assertEquals(InternetProbe.Status.OFFLINE, InternetProbe.detect(true, new Server()));
        assertEquals(InternetProbe.Status.NO_WIFI, InternetProbe.detect(false, new Server().answer(200, null)));
    }

    @Test
    public void redirectsStayOnTheSameHttpsHostForAtMostFourResponses() {
        Server www = new Server().answer(301, "https://www.google.com/a").answer(302, "/b")
                .answer(307, "https://google.com:443/c").answer(200, null);
        assertTrue(InternetProbe.check(www, "google.com"));
        // The third request proves "/b" was resolved against the www host of the previous URL.
        assertEquals("https://www.google.com/b", www.opened.get(2));

        Server endless = new Server();
        // Five redirects are queued, but check stops after opening four URLs and returns false.
        for (int i = 0; i < 5; i++) endless.answer(302, "/again");
        assertEquals(false, InternetProbe.check(endless, "google.com"));
        assertEquals(4, endless.opened.size());
        // Each of these returns false even though a 200 waits after the redirect. A foreign host,
        // a non-default port, plain http and an empty Location are all refused.
        assertEquals(false, InternetProbe.check(new Server().answer(302, "https://evil.example/").answer(200, null), "google.com"));
        assertEquals(false, InternetProbe.check(new Server().answer(302, "https://google.com:8443/").answer(200, null), "google.com"));
        assertEquals(false, InternetProbe.check(new Server().answer(302, "http://google.com/").answer(200, null), "google.com"));
        assertEquals(false, InternetProbe.check(new Server().answer(302, "").answer(200, null), "google.com"));
    }
}
