/*
 * A seek bar whose own progress drawing is transparent; onDraw paints the track, a progress
 * segment, one tick per integer value and number labels for the minimum, 60, 80 and the maximum,
 * then calls super so the thumb is drawn on top. Layout direction is fixed left to right to match
 * the left-based position arithmetic, and the extra bottom padding leaves room for the labels.
 */
package com.belnofen.my_ai.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.belnofen.my_ai.R;

/**
 * Large-touch-target quality ruler with fixed ticks and labels.
 */
public final class QualityRulerView extends AppCompatSeekBar {

    private final Paint paint;
    private final int trackColor;
    private final int progressColor;
    private final float density;

    public QualityRulerView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        density = getResources().getDisplayMetrics().density;
        trackColor = context.getColor(R.color.tool_editorial_line);
        progressColor = context.getColor(R.color.tool_editorial_accent);
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        // The 18dp bottom padding holds the labels drawn below the track.
        setPadding(dp(10), 0, dp(10), dp(18));
        setProgressDrawable(new ColorDrawable(Color.TRANSPARENT));
        setSplitTrack(false);
        final GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(progressColor);
        thumb.setSize(dp(14), dp(14));
        setThumb(thumb);
        // Half the 14dp thumb width.
        setThumbOffset(dp(7));
        setMinimumHeight(dp(48));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        final float left = getPaddingLeft();
        final float right = getWidth() - getPaddingRight();
        // Midpoint between the top padding and the bottom padding edge.
        final float centerY = (getHeight() - getPaddingBottom()
                + getPaddingTop()) / 2f;
        final int range = getMax() - getMin();
        // With no range or no width the positions below cannot be computed, so only the default
        // drawing runs.
        if (range <= 0 || right <= left) {
            super.onDraw(canvas);
            return;
        }

        paint.setStrokeWidth(density);
        paint.setColor(trackColor);
        canvas.drawLine(left, centerY, right, centerY, paint);

        paint.setColor(progressColor);
        // With min 0, max 100 and progress 75 across 300px, the segment ends 225px from the left.
        final float progressX = left
                + (right - left) * (getProgress() - getMin()) / range;
        canvas.drawLine(left, centerY, progressX, centerY, paint);

        paint.setStrokeWidth(0.7f * density);
        // One tick per integer: multiples of 10 are 8dp and darker, other multiples of 5 are 5dp,
        // the rest 3dp.
        for (int value = getMin(); value <= getMax(); value++) {
            final float x = left + (right - left) * (value - getMin()) / range;
            paint.setColor(Color.parseColor(
                    value % 10 == 0 ? "#919AAA" : "#D3D9E2"));
            final int height = value % 10 == 0 ? 8 : (value % 5 == 0 ? 5 : 3);
            canvas.drawLine(x, centerY - dp(height) / 2f,
                    x, centerY + dp(height) / 2f, paint);
        }

        paint.setColor(getContext().getColor(R.color.tool_editorial_muted));
        paint.setTextSize(11f * getResources().getDisplayMetrics().scaledDensity);
        // Values outside the range are skipped, so with a maximum of 50 the 60 and 80 labels are
        // left out.
        for (int value : new int[]{getMin(), 60, 80, getMax()}) {
            if (value < getMin() || value > getMax()) {
                continue;
            }
            final float x = left + (right - left)
                    * (value - getMin()) / range;
            final String text = String.valueOf(value);
            final float labelWidth = paint.measureText(text);
            // Clamped so each label stays at least 1dp inside the view's edges.
            final float labelX = Math.max(dp(1),
                    Math.min(getWidth() - labelWidth - dp(1),
                            x - labelWidth / 2f));
            canvas.drawText(text, labelX,
                    getHeight() - dp(1) - paint.getFontMetrics().descent, paint);
        }
        // Called last so the thumb is drawn over the custom track.
        super.onDraw(canvas);
    }

    /**
     * Rounds dp values to whole pixels.
     */
    private int dp(int value) {
        return Math.round(value * density);
    }
}
