/*
 * Builds a two-pane settings screen in code: a scrollable column of ten tab buttons on the left
 * and a content frame showing one page at a time. Callers fill pages through `page` and `note`,
 * then call `finish` to style every page and open the first one. The tenth (log) tab is shown only
 * while the `beta_testing` preference is true. A preference listener keeps this in sync while the
 * view is attached to a window.
 */
package com.example.instrumentawdprobe;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

final class SettingsShell extends LinearLayout {
    static final int BG = 0xff111820;
    static final int SURFACE = 0xff1c2631;
    static final int TEXT = 0xffedf2f5;
    static final int MUTED = 0xffa4b3c2;
    static final int ACCENT = 0xff80d6e5;

    private final Activity activity;
    /**
     * Parallel to `tabs` and `titles`: index i of each array is the same section, and index 9 is
     * the log page.
     */
    private final LinearLayout[] pages = new LinearLayout[10];
    private final Button[] tabs = new Button[10];
    private final FrameLayout content;
    private int selected;
    private SharedPreferences preferences;
    /**
     * Reacts only to the `beta_testing` key, so other writes to the same preferences file leave
     * the tabs untouched.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener =
            (shared, key) -> {
                if ("beta_testing".equals(key)) refreshLogVisibility();
            };

    SettingsShell(Activity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(HORIZONTAL);
        setBackgroundColor(BG);
        setPadding(dp(20), dp(18), dp(20), dp(18));

        LinearLayout nav = new LinearLayout(activity);
        nav.setOrientation(VERTICAL);
        TextView brand = text("ROAD\nASSISTANT", 22, TEXT);
        brand.setTypeface(null, Typeface.BOLD);
        brand.setPadding(dp(12), dp(10), 0, dp(22));
        nav.addView(brand);

        String[] titles = {"Основные", "Приборная панель", "Главный экран",
            "Камеры", "GPS телефона", "Комфорт", "Обновления", "Wi-Fi", "Лицензия",
            "Лог"};
        for (int i = 0; i < pages.length; i++) {
            final int index = i;
            pages[i] = new LinearLayout(activity);
            pages[i].setOrientation(VERTICAL);
            pages[i].setPadding(dp(24), dp(12), dp(12), dp(32));
            TextView header = text(titles[i], 28, TEXT);
            header.setPadding(0, 0, 0, dp(16));
            pages[i].addView(header);

            Button tab = new Button(activity);
            tabs[i] = tab;
            tab.setText(titles[i]);
            tab.setTextSize(17);
            tab.setAllCaps(false);
            tab.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            tab.setPadding(dp(14), 0, dp(8), 0);
            // `index` is a per-iteration copy, so each tab opens its own page rather than the
            // final loop value.
            tab.setOnClickListener(view -> show(index));
            nav.addView(tab, new LayoutParams(LayoutParams.MATCH_PARENT, dp(56)));
        }
        ScrollView navScroll = new ScrollView(activity);
        navScroll.addView(nav);
        addView(navScroll, new LayoutParams(dp(215), LayoutParams.MATCH_PARENT));

        // Must be assigned before `refreshLogVisibility`, which reads it and hides tab 9. Here
        // `show` is not reached because `selected` is still 0; that matters, since `content` is
        // assigned only afterwards.
        preferences = activity.getSharedPreferences(
                "road_assistant_updates", Context.MODE_PRIVATE);
        pages[9].addView(new BetaLogPanel(activity));
        refreshLogVisibility();

        content = new FrameLayout(activity);
        addView(content, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * If the log page is open when beta testing is switched off, the view falls back to page 6
     * rather than leaving a hidden tab selected.
     */
    private void refreshLogVisibility() {
        boolean visible = preferences.getBoolean("beta_testing", false);
        tabs[9].setVisibility(visible ? VISIBLE : GONE);
        if (!visible && selected == 9) show(6);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is active only while attached. The refresh picks up any change made while
        // the view was detached.
        preferences.registerOnSharedPreferenceChangeListener(listener);
        refreshLogVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
        super.onDetachedFromWindow();
    }

    LinearLayout page(int index) { return pages[index]; }

    /**
     * Styling only walks children that already exist, so pages must be filled before this call.
     * Views added afterwards keep default colours.
     */
    void finish() {
        for (LinearLayout page : pages) style(page);
        show(0);
    }

    private void show(int index) {
        selected = index;
        content.removeAllViews();
        LinearLayout page = pages[index];
        // A view can have only one parent, and each `show` wraps the page in a fresh `ScrollView`,
        // so the page is detached from the previous wrapper first.
        if (page.getParent() instanceof ViewGroup) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.addView(page);
        content.addView(scroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Repaints every tab, so exactly one tab carries the accent colour and surface background.
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(i == index ? ACCENT : MUTED);
            tabs[i].setBackground(round(i == index ? SURFACE : BG));
        }
    }

    void note(int pageIndex, String value) {
        TextView text = text(value, 17, MUTED);
        text.setPadding(0, dp(8), 0, dp(20));
        pages[pageIndex].addView(text);
    }

    /**
     * Recursively applies the dark theme to a view and its descendants.
     */
    private void style(View view) {
        // Switch must be tested before Button, and Button before TextView, which they extend.
        if (view instanceof Switch) {
            Switch control = (Switch) view;
            control.setTextColor(TEXT);
            control.setTextSize(19);
            control.setTrackTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{0xff397c89, 0xff465360}));
        } else if (view instanceof Button) {
            Button button = (Button) view;
            button.setTextColor(TEXT);
            button.setTextSize(18);
            button.setAllCaps(false);
            button.setBackgroundTintList(null);
            button.setBackground(round(SURFACE));
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(TEXT);
        }
        // Returns early, so the views inside a `Spinner` are not recursed into; only its popup
        // background is set.
        if (view instanceof Spinner) {
            ((Spinner) view).setPopupBackgroundDrawable(round(SURFACE));
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                style(group.getChildAt(index));
            }
        }
    }

    private TextView text(String value, int size, int color) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        return text;
    }

    private GradientDrawable round(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(12));
        return drawable;
    }

    /**
     * Converts density-independent units to pixels, rounding to the nearest pixel. Example: at
     * density 1.5, `dp(215)` is 322.5, which rounds to 323.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
