/*
 * Draws a maneuver icon centred on a point, looking up a drawable named "ra_nav_" plus the name
 * that ManeuverIconName gives for the resource. Drawables are cached by that name for the life of
 * the instance. It returns false when there is no name or no matching drawable.
 */
package com.example.instrumentawdprobe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

final class OriginalManeuverIcons {
    private final HashMap<String, Drawable> cache = new HashMap<>();

    boolean draw(Context context, Canvas canvas, String resource, float cx, float cy, float scale) {
        String name = ManeuverIconName.forResource(resource);
        if (name.isEmpty()) return false;
        Drawable icon = cache.get(name);
        if (icon == null) {
            int id = context.getResources().getIdentifier("ra_nav_" + name, "drawable", context.getPackageName());
            // A missing drawable is not cached, so the lookup runs again on each call.
            if (id == 0) return false;
            icon = context.getResources().getDrawable(id, context.getTheme()).mutate();
            cache.put(name, icon);
        }
        // Example: with scale 1 and cx 100, the icon spans 52 to 148, a 96-pixel square.
        float half = scale * 48f;
        icon.setBounds(Math.round(cx - half), Math.round(cy - half), Math.round(cx + half), Math.round(cy + half));
        icon.draw(canvas);
        return true;
    }
}
