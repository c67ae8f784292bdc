/*
 * Draws a full-view crosshair over the content beneath it, through a point set by updatePosition.
 * Each line is drawn twice, a wider translucent black stroke under a white one, followed by two
 * rings and a red dot at the crossing. The point starts at (-1, -1), so nothing is drawn until a
 * caller supplies non-negative coordinates.
 */
package com.belnofen.my_ai.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CrosshairOverlay extends View {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These are pixel coordinates in this view; -1 means no position yet.
     */
    private float cx = -1;
    private float cy = -1;
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CrosshairOverlay(Context context) {
        super(context);
        init();
    }

    public CrosshairOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CrosshairOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        linePaint.setColor(Color.WHITE); // White, with a dark shadow
        linePaint.setStrokeWidth(3f);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setShadowLayer(2f, 0f, 0f, Color.BLACK);

        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setStrokeWidth(5f);
        shadowPaint.setStyle(Paint.Style.STROKE);
        // Alpha 100 of 255 leaves this under-stroke about 39% opaque.
        shadowPaint.setAlpha(100);
        
        centerPaint.setColor(Color.RED);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setShadowLayer(2f, 0f, 0f, Color.BLACK);

        // Draw in software so the shadow layers are rendered
        setWillNotDraw(false);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void updatePosition(float x, float y) {
        this.cx = x;
        this.cy = y;
        // Schedules onDraw so the new point appears on the next frame.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Zero counts as a valid position, so only a negative value such as -1 hides the
        // crosshair.
        if (cx < 0 || cy < 0) return;

        // Draw shadow line

        canvas.drawLine(0, cy, getWidth(), cy, shadowPaint);
        // The 5-pixel dark stroke is drawn first, so the 3-pixel white line on top shows a 1-pixel
        // dark edge on each side.
        canvas.drawLine(cx, 0, cx, getHeight(), shadowPaint);

        // Draw actual line
        canvas.drawLine(0, cy, getWidth(), cy, linePaint);
        canvas.drawLine(cx, 0, cx, getHeight(), linePaint);
        
        // Draw circles and a center dot at the intersection
        canvas.drawCircle(cx, cy, 16, linePaint);
        canvas.drawCircle(cx, cy, 12, linePaint);
        canvas.drawCircle(cx, cy, 3, centerPaint);

    }
}
