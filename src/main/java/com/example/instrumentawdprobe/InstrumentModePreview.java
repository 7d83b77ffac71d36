/*
 * Paints a fixed 900×330 mock-up of an instrument panel, scaled to fit the view and centred, in
 * which the right-hand widget area changes with the selected mode. setMode and
 * setFullscreenPreview store their value and call invalidate, so the next onDraw picks it up.
 * onDraw and drawFullscreen build everything from three helpers, box, label and drawRoute, which
 * share one Paint and set its colour before each use. The fullscreen layer is painted over the
 * whole panel, and only in NAVIGATION or MAP mode.
 */
package com.example.instrumentawdprobe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

final class InstrumentModePreview extends View {
    /**
     * One Paint serves every shape and label, so each helper sets its colour, style or text size
     * first. Stroke width is not reset, so each drawLine block sets its own width just before
     * drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * The first draw shows the navigation widget, with a map and a route, until setMode is called.
     */
    private int mode = InstrumentWidgetMode.NAVIGATION;
    private boolean fullscreen;

    InstrumentModePreview(Context context) {
        super(context);
        setContentDescription("Пример выбранного режима приборной панели");
    }

    void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    void setFullscreenPreview(boolean fullscreen) {
        this.fullscreen = fullscreen;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float sourceWidth = 900f, sourceHeight = 330f;
        // The smaller ratio keeps the whole design visible. For example, a 450×330 view gives
        // min(0.5, 1.0) = 0.5, so the content is 450×165 and the translate below shifts it down by
        // (330 − 165) / 2 = 82.5.
        final float scale = Math.min(getWidth() / sourceWidth, getHeight() / sourceHeight);
        // Before layout the width or height is 0, so the scale is 0. Returning here, before
        // canvas.save, leaves no save without a matching restore.
        if (scale <= 0) return;
        canvas.save();
        canvas.translate((getWidth() - sourceWidth * scale) / 2f, (getHeight() - sourceHeight * scale) / 2f);
        canvas.scale(scale, scale);
        // All later coordinates are in design units, and this clip trims anything drawn outside
        // the 900×330 panel.
        canvas.clipRect(0, 0, sourceWidth, sourceHeight);
        box(canvas, 0, 0, sourceWidth, sourceHeight, 0xff1c2631, 20);
        label(canvas, "12:30     P      22°", 32, 38, 18, 0xff9eb2c5);
        label(canvas, "ПРИМЕР · ПРИБОРНАЯ ПАНЕЛЬ", 32, 306, 15, 0xff8fa4b6);
        label(canvas, "0", 75, 158, 72, 0xffffffff);
        label(canvas, "км/ч", 86, 190, 16, 0xffa4b3c2);

        // Road edges converging towards the horizon
        paint.setStrokeWidth(3);
        paint.setColor(0xff526779);
        canvas.drawLine(255, 260, 326, 99, paint);
        canvas.drawLine(427, 260, 353, 99, paint);
        box(canvas, 319, 190, 367, 254, 0xffcad8e3, 10);

        box(canvas, 490, 60, 866, 275, 0xff263746, 12);
        if (mode == InstrumentWidgetMode.NAVIGATION || mode == InstrumentWidgetMode.MAP) {
            canvas.save();
            // The grid lines start and end outside the widget box, so this clip cuts them to it.
            // The restore at the end of this block comes before the caption is drawn.
            canvas.clipRect(490, 60, 866, 275);
            paint.setColor(0xff506576);
            paint.setStrokeWidth(12);
            // x runs 430, 510 … 910, which gives seven lines. In NAVIGATION each line slants 85
            // units to the right for a perspective look, and in MAP the lines are vertical.
            for (int x = 430; x < 940; x += 80) canvas.drawLine(x, 58, x + (mode == InstrumentWidgetMode.NAVIGATION ? 85 : 0), 278, paint);
            // y takes the values 95, 155, 215 and 275, so there are four cross lines, each rising
            // 25 units from left to right.
            for (int y = 95; y < 300; y += 60) canvas.drawLine(488, y, 868, y - 25, paint);
            if (mode == InstrumentWidgetMode.NAVIGATION) {
                Path route = new Path();
                route.moveTo(680, 229); route.lineTo(680, 144);
                // The route ends at y = 54, above the clip top of 60, so it runs off the top edge
                // of the widget.
                route.lineTo(803, 144); route.lineTo(803, 54);
                drawRoute(canvas, route);
            }
            Path arrow = new Path();
            arrow.moveTo(680, 184); arrow.lineTo(665, 218); arrow.lineTo(680, 211);
            arrow.lineTo(695, 218); arrow.close();
            // The arrow is filled, because both box and drawRoute leave the paint in FILL style.
            paint.setColor(0xffffc55f); canvas.drawPath(arrow, paint);
            if (mode == InstrumentWidgetMode.NAVIGATION) {
                box(canvas, 508, 75, 669, 123, 0xff146ca5, 9);
                label(canvas, "↱  200 м", 522, 106, 23, 0xffffffff);
            }
            canvas.restore();
            // The caption is drawn after the inner restore, and its text depends only on whether
            // the mode is NAVIGATION.
            label(canvas, mode == InstrumentWidgetMode.NAVIGATION ? "Маршрут и объёмная карта" : "Положение и пробки", 505, 255, 17, 0xffffffff);
        } else if (mode == 1) {
            // All-wheel-drive torque split widget
            label(canvas, "ПОЛНЫЙ ПРИВОД", 537, 113, 22, 0xffffffff);
            label(canvas, "25%      25%", 590, 171, 24, 0xff80d6e5);
            label(canvas, "25%      25%", 590, 231, 24, 0xff80d6e5);
        } else if (mode == 2) {
            // Speed camera widget
            label(canvas, "КАМЕРА СКОРОСТИ", 530, 123, 22, 0xffffffff);
            label(canvas, "300 м     60", 580, 193, 36, 0xffffc55f);
        } else {
            label(canvas, "Виджет скрыт", 600, 173, 24, 0xffa4b3c2);
        }
        // The fullscreen layer is drawn last so that it covers the panel and the widget. In the
        // other modes, setFullscreenPreview(true) changes nothing that is visible.
        if (fullscreen && (mode == InstrumentWidgetMode.NAVIGATION || mode == InstrumentWidgetMode.MAP)) {
            drawFullscreen(canvas);
        }
        // This restore matches the save at the start of onDraw and undoes the translate, scale and
        // outer clip.
        canvas.restore();
    }

    /**
     * Repaints the full 900×330 area so nothing from onDraw shows through, then draws a larger
     * map, the arrow, the status line and the speed. The route and the manoeuvre card appear only
     * in NAVIGATION mode. It relies on the transform set by onDraw.
     */
    private void drawFullscreen(Canvas canvas) {
        box(canvas, 0, 0, 900, 330, 0xff263746, 20);
        paint.setColor(0xff506576);
        paint.setStrokeWidth(10);
        // x runs from −30 to 870 in steps of 90, which gives 11 lines, each slanting 100 units
        // across the full height.
        for (int x = -30; x < 950; x += 90) canvas.drawLine(x, 0, x + 100, 330, paint);
        // y takes the values 75, 155, 235 and 315, so there are four lines, each rising 70 units
        // across the width.
        for (int y = 75; y < 360; y += 80) canvas.drawLine(0, y, 900, y - 70, paint);
        if (mode == InstrumentWidgetMode.NAVIGATION) {
            Path route = new Path();
            route.moveTo(440, 242); route.lineTo(415, 160);
            route.lineTo(610, 145); route.lineTo(590, 0);
            drawRoute(canvas, route);
        }
        Path arrow = new Path();
        arrow.moveTo(440, 220); arrow.lineTo(423, 256); arrow.lineTo(440, 247);
        arrow.lineTo(457, 256); arrow.close();
        paint.setColor(0xffffc55f); canvas.drawPath(arrow, paint);
        label(canvas, "12:30                         P                         22°", 32, 38, 18, 0xffffffff);
        label(canvas, "ПРИМЕР · ПОЛНЫЙ ЭКРАН", 32, 306, 14, 0xffc4d1db);
        if (mode == InstrumentWidgetMode.NAVIGATION) {
            box(canvas, 647, 66, 865, 180, 0xff146ca5, 10);
            label(canvas, "↱  200 м", 666, 105, 28, 0xffffffff);
            label(canvas, "Садовая улица", 666, 137, 17, 0xffffffff);
            label(canvas, "затем   ↰", 666, 167, 17, 0xffffffff);
            box(canvas, 262, 274, 572, 318, 0xff1c2631, 9);
            label(canvas, "3,4 км     7 мин     12:37", 283, 301, 20, 0xffffffff);
        }
        label(canvas, "0", 737, 249, 55, 0xffffffff);
        label(canvas, "км/ч", 735, 270, 14, 0xffc4d1db);
    }

    /**
     * Strokes the path with round joins, then switches the style back to FILL so that later boxes,
     * arrows and text are filled. The stroke width of 9 is left in place.
     */
    private void drawRoute(Canvas canvas, Path route) {
        paint.setColor(0xff75d6a7); paint.setStrokeWidth(9);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(route, paint); paint.setStyle(Paint.Style.FILL);
    }

    private void box(Canvas canvas, float l, float t, float r, float b, int color, float radius) {
        paint.setColor(color); paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(l, t, r, b, radius, radius, paint);
    }

    private void label(Canvas canvas, String text, float x, float y, float size, int color) {
        paint.setColor(color); paint.setTextSize(size);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        canvas.drawText(text, x, y, paint);
    }
}
