/*
 * Draws a garment bitmap cropped to its non-transparent pixels, scaled uniformly and centred
 * inside the padded area. setGarment works out the crop rectangle, or reuses one from a static
 * cache shared by all instances, copies it into sourceBounds and requests a redraw; onDraw then
 * maps that rectangle into destination. A null or recycled bitmap, or one with no visible pixels,
 * leaves the crop empty and nothing is drawn.
 */
package com.belnofen.my_ai.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Draws a bitmap's visible pixels scaled to fit the available bounds; the
 * visible bounds of each bitmap are cached.
 */
public final class ClothingThumbnailView extends View {

    /**
     * Keyed weakly by bitmap identity, so an entry can go once the bitmap is no longer referenced
     * elsewhere; WeakHashMap is not synchronized.
     */
    private static final Map<Bitmap, Rect> CONTENT_BOUNDS = new WeakHashMap<>();

    private final Paint paint = new Paint(
            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect sourceBounds = new Rect();
    private final RectF destination = new RectF();

    private Bitmap garment;

    public ClothingThumbnailView(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void setGarment(Bitmap value) {
        // The same reference returns early, so a bitmap whose pixels changed in place keeps its
        // earlier crop.
        if (garment == value) {
            return;
        }
        garment = value;
        // Cleared first, so a null or recycled bitmap ends with empty bounds, which onDraw treats
        // as nothing to draw.
        sourceBounds.setEmpty();
        if (value != null && !value.isRecycled()) {
            Rect bounds = CONTENT_BOUNDS.get(value);
            if (bounds == null) {
                bounds = findVisibleBounds(value);
                CONTENT_BOUNDS.put(value, bounds);
            }
            sourceBounds.set(bounds);
        }
        invalidate();
    }

    /**
     * Reads the whole bitmap into one int array and keeps the smallest and largest x and y of
     * every pixel that counts as visible.
     */
    private static Rect findVisibleBounds(Bitmap value) {
        final int width = value.getWidth();
        final int height = value.getHeight();
        final int[] pixels = new int[width * height];
        value.getPixels(pixels, 0, width, 0, 0, width, height);
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        final int opacityThreshold = 8;
        for (int y = 0; y < height; y++) {
            final int row = y * width;
            for (int x = 0; x < width; x++) {
                // The unsigned shift by 24 leaves the alpha byte of the ARGB int; alpha from 0
                // through 8 counts as transparent.
                if ((pixels[row + x] >>> 24) > opacityThreshold) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // right stays below left only when no pixel passed; otherwise the +1 makes the edges
        // exclusive, so visible columns 3 to 5 and rows 2 to 4 give Rect(3, 2, 6, 5).
        return right < left
                ? new Rect() : new Rect(left, top, right + 1, bottom + 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (garment == null || garment.isRecycled() || sourceBounds.isEmpty()) {
            return;
        }

        final float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (contentWidth <= 0 || contentHeight <= 0) {
            return;
        }

        // The smaller ratio keeps the aspect: a 100x50 crop in a 200x200 area gives min(2, 4) = 2,
        // draws 200x100 and is offset 50 down to centre it.
        final float scale = Math.min(
                contentWidth / sourceBounds.width(), contentHeight / sourceBounds.height());
        final float width = sourceBounds.width() * scale;
        final float height = sourceBounds.height() * scale;
        final float left = getPaddingLeft() + (contentWidth - width) / 2f;
        final float top = getPaddingTop() + (contentHeight - height) / 2f;
        destination.set(left, top, left + width, top + height);
        canvas.drawBitmap(garment, sourceBounds, destination, paint);
    }
}
