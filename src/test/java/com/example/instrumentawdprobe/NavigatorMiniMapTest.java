/*
 * Robolectric tests of the navigator integration against Host.install, whose host.navigator
 * records what the fake navigator received. They cover the fullscreen switch on the main-screen
 * page and its outcome text, and NavigatorClusterWindow.apply with a stamp and callback. They also
 * cover NavigatorMiniMapFrames: showing a speed camera frame, restoring the fallback and leaving
 * no bound service after close, and still delivering frames when the theme call fails.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigatorMiniMapTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens the "Главный экран" page, turns the fullscreen switch on and returns the view right
     * after the switch in its parent, which holds the outcome text.
     */
    private static TextView fullscreenOutcome(MainActivity activity) {
        View root = activity.getWindow().getDecorView();
        Views.text(root, Button.class, "Главный экран").performClick();
        TestApp.idle();
        Switch fullscreen = Views.text(root, Switch.class, "Навигатор на весь главный экран");
        fullscreen.setChecked(true);
        ViewGroup page = (ViewGroup) fullscreen.getParent();
        return (TextView) page.getChildAt(page.indexOfChild(fullscreen) + 1);
    }

    @Test
    public void fullscreenChoiceReachesNavigatorAndUserSeesOutcome() throws Exception {
        Host host = Host.install(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView outcome = fullscreenOutcome(activity);
        // The text starts with "Применяю" while the change is in flight. After it changes, the
        // applied message, the navigator's fullscreen flag and the stored preference are all
        // required.
        TestApp.await(() -> !outcome.getText().toString().startsWith("Применяю"));
        assertEquals("Режим экрана применён.", outcome.getText().toString());
        assertTrue(host.navigator.fullscreen);
        assertTrue(app.getSharedPreferences("awd_display", 0)
                .getBoolean(NavigatorHuDisplayMode.PREF, false));
    }

    @Test
    public void fullscreenChoiceWithoutNavigatorSaysUnavailable() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView outcome = fullscreenOutcome(activity);
        TestApp.await(() -> !outcome.getText().toString().startsWith("Применяю"));
        // Without Host.install nothing answers, so the outcome must report the navigator as
        // unavailable.
        assertTrue(outcome.getText().toString().startsWith("Навигатор недоступен"));
    }

    @Test
    public void clusterWindowSendsStampAndReportsSuccess() throws Exception {
        Host host = Host.install(app);
        AtomicReference<String> result = new AtomicReference<>("pending");
        // The callback receives null on success; "pending" marks that it has not run yet.
        NavigatorClusterWindow.apply(app, true, 4242L, result::set);
        TestApp.await(() -> !"pending".equals(result.get()));
        assertNull(result.get());
        assertEquals(4242L, host.navigator.stamp);
        assertTrue(host.navigator.fullscreen);
    }

    @Test
    public void framesShowWithCameraThenFallbackAfterClose() throws Exception {
        Host.install(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout panel = new FrameLayout(activity);
        ImageView image = new ImageView(activity);
        View fallback = new View(activity);
        // The fallback is added first, so the image sits above it in the FrameLayout.
        panel.addView(fallback);
        panel.addView(image);
        activity.setContentView(panel);
        NavigatorMiniMapFrames frames = new NavigatorMiniMapFrames(activity);
        frames.setTarget(image, fallback);
        SpeedCamera camera = new SpeedCamera(17, 55.7558, 37.6173, 60);
        frames.setCamera(camera);

        // Once the camera frame shows, the image holds a 384-pixel-wide drawable and the fallback
        // is INVISIBLE.
        TestApp.await(() -> frames.showsCamera(camera));
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());
        assertEquals(384, image.getDrawable().getIntrinsicWidth());
        assertEquals(View.INVISIBLE, fallback.getVisibility());

        // close() shows the fallback again. Bound connections are counted again after 15,000 ms
        // and must be empty, so a late rebind would fail the test.
        frames.close();
        assertEquals(View.VISIBLE, fallback.getVisibility());
        int binds = shadowOf(app).getBoundServiceConnections().size();
        TestApp.pass(15_000);
        assertEquals(binds, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void serviceThatRejectsThemeCallWithExceptionStillGivesFrames() throws Exception {
        Host host = Host.install(app);
        AtomicInteger themeCalls = new AtomicInteger();
        // Forwards every transaction except code 5 to the fake navigator. Code 5 is counted and
        // answered with an exception written into the reply.
        Binder themeless = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                if (code != 5) return host.navigator.transact(code, data, reply, flags);
                themeCalls.incrementAndGet();
                reply.writeException(new UnsupportedOperationException("no theme call"));
                return true;
            }
        };
        // Binding the navigator component now reaches this binder instead of the fake one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(
                NavigatorMiniMapService.PACKAGE, NavigatorMiniMapService.SERVICE), themeless);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView image = new ImageView(activity);
        activity.setContentView(image);
        NavigatorMiniMapFrames frames = new NavigatorMiniMapFrames(activity);
        frames.setTarget(image, null);

        // Frames must still arrive, and one more second must pass with code 5 seen exactly once.
        TestApp.await(() -> image.getDrawable() != null);
        TestApp.pass(1_000);
        assertEquals(1, themeCalls.get());
        frames.close();
    }
}
