/*
 * Test helper that walks a view tree depth-first to find views by class and to gather visible
 * text, so UI tests can act on labels rather than ids.
 */
package com.example.instrumentawdprobe;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test helper: finds views the way a user sees them, by type and text. */
final class Views {
    private Views() { }

    /**
     * Results come in pre-order, with the root itself included when it matches.
     */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    /**
     * Each view is added before its children, so list order follows the order of the layout tree.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }

    /** The last view of the type whose text starts with the given text. */
    static <T extends TextView> T text(View root, Class<T> type, String start) {
        // Later views in tree order overwrite earlier matches, so the deepest or last-laid-out
        // match wins. A missing match fails the test with the type and prefix in the message.
        T match = null;
        for (T view : all(root, type)) {
            if (view.getText().toString().startsWith(start)) match = view;
        }
        if (match == null) throw new AssertionError("no " + type.getSimpleName() + " " + start);
        return match;
    }

    static String shownText(View root) {
        StringBuilder text = new StringBuilder();
        for (TextView view : all(root, TextView.class)) {
            // isShown also requires every ancestor to be visible, so text inside hidden containers
            // is left out. Each view's text ends with a newline.
            if (view.isShown()) text.append(view.getText()).append('\n');
        }
        return text.toString();
    }
}
