/*
 * Draws a dashed head-and-shoulders outline that is built once in a fixed 300x400 design space. On
 * each size change the outline and its head and overall bounds are scaled uniformly and centred in
 * the padded area, and stroke widths and dash lengths scale with them. onDraw strokes the same
 * path three times from widest to narrowest, so each narrower stroke sits over the wider one
 * beneath it. The bounds getters return copies in view coordinates, empty until there is positive
 * room; touches are never consumed.
 */
package com.belnofen.my_ai.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Dashed head-and-shoulders outline that guides portrait framing; it ignores
 * touches.
 */
public final class PortraitGuideView extends View {

    /**
     * Coordinate space of the path built in buildOutline; onSizeChanged maps it into the view.
     */
    private static final float DESIGN_WIDTH = 300f;
    private static final float DESIGN_HEIGHT = 400f;

    private final Path outline = new Path();
    private final Path scaledOutline = new Path();
    private final Matrix transform = new Matrix();
    private final RectF designGuideBounds = new RectF();
    private final RectF designHeadBounds = new RectF();
    private final RectF guideBounds = new RectF();
    private final RectF headBounds = new RectF();
    private final Paint contrastPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PortraitGuideView(Context context) {
        this(context, null);
    }

    public PortraitGuideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PortraitGuideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Stroke styles are set here; widths and dashes depend on size and are set in
        // onSizeChanged.
        configureStroke(contrastPaint, 0x66304456);
        configureStroke(haloPaint, 0x6699DBF7);
        configureStroke(linePaint, 0xFFF6FCFF);
        setClickable(false);
        setFocusable(false);
        buildOutline();
    }

    private static void configureStroke(Paint paint, int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
    }

    private void buildOutline() {
        outline.moveTo(150f, 59f);
        outline.cubicTo(111f, 59f, 89f, 88f, 89f, 132f);
        outline.cubicTo(89f, 160f, 102f, 194f, 118f, 212f);
        outline.cubicTo(127f, 223f, 138f, 229f, 150f, 229f);
        outline.cubicTo(162f, 229f, 173f, 223f, 182f, 212f);
        outline.cubicTo(198f, 194f, 211f, 160f, 211f, 132f);
        outline.cubicTo(211f, 88f, 189f, 59f, 150f, 59f);
        outline.close();
        // Measured before the shoulders are added, so this covers the closed head only;
        // designGuideBounds below covers the whole outline.
        outline.computeBounds(designHeadBounds, true);
        // Each shoulder is an open subpath starting at the head's lower side, mirrored around x =
        // 150.
        outline.moveTo(118f, 212f);
        outline.cubicTo(117f, 230f, 117f, 244f, 103f, 254f);
        outline.cubicTo(88f, 264f, 54f, 269f, 34f, 284f);
        outline.cubicTo(21f, 294f, 14f, 310f, 14f, 329f);
        outline.moveTo(182f, 212f);
        outline.cubicTo(183f, 230f, 183f, 244f, 197f, 254f);
        outline.cubicTo(212f, 264f, 246f, 269f, 266f, 284f);
        outline.cubicTo(279f, 294f, 286f, 310f, 286f, 329f);
        outline.computeBounds(designGuideBounds, true);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        final float availableWidth = width - getPaddingLeft() - getPaddingRight();
        final float availableHeight = height - getPaddingTop() - getPaddingBottom();
        // Cleared first, so when padding leaves no room nothing is drawn and both bounds stay
        // empty.
        scaledOutline.reset();
        guideBounds.setEmpty();
        headBounds.setEmpty();
        if (availableWidth <= 0 || availableHeight <= 0) {
            return;
        }

        // A 600x600 area gives scale min(2, 1.5) = 1.5, a 450x600 outline and an x offset of (600
        // - 450) / 2 = 75.
        final float scale = Math.min(
                availableWidth / DESIGN_WIDTH,
                availableHeight / DESIGN_HEIGHT);
        final float offsetX = getPaddingLeft()
                + (availableWidth - DESIGN_WIDTH * scale) / 2f;
        final float offsetY = getPaddingTop()
                + (availableHeight - DESIGN_HEIGHT * scale) / 2f;
        transform.setScale(scale, scale);
        transform.postTranslate(offsetX, offsetY);
        outline.transform(transform, scaledOutline);
        transform.mapRect(guideBounds, designGuideBounds);
        transform.mapRect(headBounds, designHeadBounds);
        // One dash object shared by all three paints keeps their dashes aligned; lengths and
        // widths scale so the look holds at any size.
        final DashPathEffect dash = new DashPathEffect(
                new float[]{6.8f * scale, 4.2f * scale}, 3.4f * scale);
        contrastPaint.setStrokeWidth(4.6f * scale);
        haloPaint.setStrokeWidth(2.8f * scale);
        linePaint.setStrokeWidth(1.35f * scale);
        contrastPaint.setPathEffect(dash);
        haloPaint.setPathEffect(dash);
        linePaint.setPathEffect(dash);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Widest stroke first, so the narrower ones are painted over it.
        canvas.drawPath(scaledOutline, contrastPaint);
        canvas.drawPath(scaledOutline, haloPaint);
        canvas.drawPath(scaledOutline, linePaint);
    }

    /**
     * Both getters return copies, so callers cannot change the rectangles used here.
     */
    public RectF getGuideBounds() {
        return new RectF(guideBounds);
    }

    public RectF getHeadBounds() {
        return new RectF(headBounds);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
