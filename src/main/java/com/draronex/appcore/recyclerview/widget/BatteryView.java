/*
 * Draws a battery from the view's size alone: a stroked body, a solid cap in the right tenth of
 * the width, and a fill bar whose length scales with the stored level. setBattery is the only way
 * to change the level, and it asks for a redraw.
 */
package com.draronex.appcore.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Battery symbol: an outline with a cap on the right, filled to the level in percent; green
 * above 20 %, red at 20 % or below.
 */
public class BatteryView extends View {

    private int battery;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BatteryView(Context context) {
        this(context, null);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBattery(int percent) {
        // Clamped to 0..100 so the fill never runs past the body or turns negative; e.g. 130
        // becomes 100.
        battery = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // A tenth of the height but at least 1 px; the outline is inset by half a stroke so it
        // stays inside the view.
        float stroke = Math.max(1f, h / 10f);
        float capWidth = w / 10f;
        float bodyRight = w - capWidth;

        paint.setColor(Color.DKGRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        canvas.drawRect(stroke / 2, stroke / 2, bodyRight - stroke / 2, h - stroke / 2, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(bodyRight, h / 4, w, h * 3 / 4, paint);

        paint.setColor(battery > 20 ? Color.parseColor("#2E7D32") : Color.parseColor("#C62828"));
        float inner = stroke * 2;
        // The fill runs from two strokes in to two strokes before the cap, scaled by level: w=100,
        // h=40 gives stroke 4, inner 8, bodyRight 90, and at 50 % fillRight = 8 + 74 * 0.5 = 45.
        float fillRight = inner + (bodyRight - 2 * inner) * battery / 100f;
        canvas.drawRect(inner, inner, fillRight, h - inner, paint);
    }
}
