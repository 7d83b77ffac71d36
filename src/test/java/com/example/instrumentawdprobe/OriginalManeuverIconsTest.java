/*
 * Checks, using Robolectric's native graphics mode, that OriginalManeuverIcons paints a packaged
 * drawable chosen by maneuver name onto a real bitmap, and returns false for a name with no
 * matching drawable.
 */
package com.example.instrumentawdprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OriginalManeuverIconsTest {
    @Test
    public void drawsPackagedIconByNameAndRefusesUnknownManeuver() {
        Context context = RuntimeEnvironment.getApplication();
        // Confirms that ra_nav_turn_left can be found by name through getIdentifier, not just
        // through the generated R field.
        assertEquals(R.drawable.ra_nav_turn_left, context.getResources()
                .getIdentifier("ra_nav_turn_left", "drawable", context.getPackageName()));
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        OriginalManeuverIcons icons = new OriginalManeuverIcons();

        assertTrue(icons.draw(context, canvas, "context_ra_turn_left", 100, 100, 1f));
        // With native graphics, the centre pixel gets nonzero alpha only if something was actually
        // painted there.
        assertTrue(Color.alpha(bitmap.getPixel(100, 100)) > 0);
        assertFalse(icons.draw(context, canvas, "context_ra_unknown_move", 100, 100, 1f));
    }
}
