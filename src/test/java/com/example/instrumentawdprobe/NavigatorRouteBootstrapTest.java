/*
 * Tests NavigatorRouteBootstrap, which launches the navigator's cluster map activity on a
 * secondary display and waits for route broadcasts. It reports progress as text events, which the
 * test collects in a list. Time moves with TestApp.pass on the main looper used by the bootstrap's
 * Handler. launched() pops the next started activity and checks its component, and checks that the
 * launch display is neither the default nor invalid.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NavigatorRouteBootstrapTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final NavigatorRouteBootstrap bootstrap =
            new NavigatorRouteBootstrap(app, new Handler(Looper.getMainLooper()), events::add);

    private Intent launched() {
        ShadowActivity.IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
        if (next == null) return null;
        assertEquals("ru.yandex.yandexmaps.app.ClusterMapActivity", next.intent.getComponent().getClassName());
        int display = ActivityOptions.fromBundle(next.options).getLaunchDisplayId();
        assertNotEquals(Display.DEFAULT_DISPLAY, display);
        assertNotEquals(Display.INVALID_DISPLAY, display);
        return next.intent;
    }

    @Test
    public void launchesHiddenSourceRetriesOnceThenStops() {
        // Timeline: nothing at 1,700 ms and the first launch at 1,800 ms. A no-answer event comes
        // 15,000 ms later, and one final attempt follows exactly 20,000 ms after that. A last
        // no-answer event names fullscreen as the fallback, and no launch follows within the next
        // 60,000 ms.
        bootstrap.ensureStarted(true, false);
        TestApp.pass(1_700);
        assertNull(launched());
        TestApp.pass(100);
        assertEquals("ru.yandex.yandexnavi.action.CLUSTER_MAP", launched().getAction());
        assertTrue(events.contains("Маршрутный источник запускается на скрытом дисплее (попытка 1)"));

        TestApp.pass(15_000);
        assertTrue(events.contains("Источник маршрута не ответил; запланирована последняя попытка"));
        TestApp.pass(19_900);
        assertNull(launched());
        TestApp.pass(100);
        assertTrue(launched() != null);
        TestApp.pass(15_000);
        assertEquals("Источник маршрута не ответил; остаётся безопасный запуск через fullscreen",
                events.get(events.size() - 1));
        TestApp.pass(60_000);
        assertNull(launched());
    }

    @Test
    public void routeBroadcastEndsPendingLaunches() {
        bootstrap.ensureStarted(true, false);
        TestApp.pass(2_000);
        assertTrue(launched() != null);
        // An unrelated action is sent before the map broadcast, after which the latest event is
        // the connected message. Map broadcasts every 2,000 ms for 40 seconds then keep out both
        // further launches and no-answer events.
        bootstrap.onNavigatorBroadcast(new Intent("Y.nav.other"));
        bootstrap.onNavigatorBroadcast(new Intent("Y.nav.map"));
        assertEquals("Скрытый источник маршрута Навигатора подключён", events.get(events.size() - 1));
        for (int second = 0; second < 40; second += 2) {
            bootstrap.onNavigatorBroadcast(new Intent("Y.nav.map"));
            TestApp.pass(2_000);
        }
        assertNull(launched());
        assertFalse(events.stream().anyMatch(event -> event.startsWith("Источник маршрута не ответил")));
    }

    @Test
    public void policyArmsRetriesAndReleasesByState() {
        // shouldArm is refused once its third flag is set, and shouldRetry allows attempt 1 but
        // not attempt 2. Among the cases shown, shouldReleaseHost is false only when all three
        // flags are true. A null intent is not a route source broadcast.
        assertTrue(NavigatorRouteBootstrapPolicy.shouldArm(true, false, false, false));
        assertFalse(NavigatorRouteBootstrapPolicy.shouldArm(true, false, true, false));
        assertTrue(NavigatorRouteBootstrapPolicy.shouldRetry(true, false, false, 1));
        assertFalse(NavigatorRouteBootstrapPolicy.shouldRetry(true, false, false, 2));
        assertTrue(NavigatorRouteBootstrapPolicy.shouldReleaseHost(false, false, true));
        assertTrue(NavigatorRouteBootstrapPolicy.shouldReleaseHost(true, true, false));
        assertFalse(NavigatorRouteBootstrapPolicy.shouldReleaseHost(true, true, true));
        assertFalse(NavigatorRouteBootstrapPolicy.isRouteSourceBroadcast(null));
    }
}
