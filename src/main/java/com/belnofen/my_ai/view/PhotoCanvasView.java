/*
 * Shows a photo scaled to fit within size caps, draws a garment over it through PhotoRenderer at a
 * placement held as fractions of the photo, and adds dashed dimension guides with pixel labels
 * above and to the right. The owner pushes state through show; drags move and pinches resize the
 * live placement, which is redrawn locally, and the listener receives the result only when the
 * gesture ends. committedPlacement lets show tell the owner's own updates apart from repeated
 * calls during a gesture, so an active drag is not reset. photoBounds, set on each draw, also
 * decides whether touches are handled; release drops the bitmaps and listener.
 */
package com.belnofen.my_ai.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.utils.PhotoRenderer;

/**
 * Fits the photo preview with dimension guides and lets the clothing
 * placement be dragged and pinch-scaled.
 */
public final class PhotoCanvasView extends View {

    /**
     * Receives the placement once per gesture, on finger lift or cancel, not on each move or scale
     * step.
     */
    public interface PlacementListener {
        void changed(PhotoRenderer.Clothing placement);
    }

    private Bitmap photo;
    private Bitmap garment;
    /**
     * Live value, possibly part-way through a gesture; committedPlacement is the last value passed
     * to show.
     */
    private PhotoRenderer.Clothing placement;
    private PhotoRenderer.Clothing committedPlacement;
    private PlacementListener listener;
    /**
     * Only compared against the first show call; labels are still built then because widthLabel
     * starts null.
     */
    private int photoWidth = 295;
    private int photoHeight = 413;
    private final RectF photoBounds = new RectF();
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint.FontMetrics labelMetrics = new Paint.FontMetrics();
    private final Path guidePath = new Path();
    private final ScaleGestureDetector scaleDetector;
    private final float density;
    private final float labelTextSize;
    /**
     * Formatted from a fixed number and measured for both the text-size limit and the side
     * margins, so the layout does not change with the actual dimensions shown.
     */
    private final String maximumDimensionLabel;
    private final DashPathEffect guideDash;
    private String widthLabel;
    private String heightLabel;
    /**
     * Record what the content description was last built from, so setContentDescription runs only
     * when availability or dimensions change.
     */
    private boolean describedPhoto;
    private int describedWidth;
    private int describedHeight;
    private boolean dragging;
    private float lastX;
    private float lastY;

    public PhotoCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        placement = PhotoRenderer.Clothing.initial();
        density = getResources().getDisplayMetrics().density;
        labelTextSize = getResources().getDisplayMetrics().scaledDensity * 11f;
        maximumDimensionLabel = context.getString(
                R.string.editor_dimension_pixels, 8192);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(density);
        guidePaint.setColor(context.getColor(R.color.editor_refined_muted));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(context.getColor(R.color.editor_refined_muted));
        guideDash = new DashPathEffect(new float[]{density * 3f, density * 3f}, 0f);
        // Each scale event multiplies the width by its factor and keeps x and y: width 0.5 with
        // factor 1.1 becomes 0.55. The listener is not told here; the value is reported on
        // ACTION_UP.
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector input) {
                        placement = new PhotoRenderer.Clothing(
                                placement.x,
                                placement.y,
                                placement.width * input.getScaleFactor());
                        invalidate();
                        return true;
                    }
                });
    }

    /**
     * The comparisons below keep repeated calls cheap: labels and the content description are
     * rebuilt only when their inputs change.
     */
    public void show(Bitmap selectedPhoto, int widthPixels, int heightPixels,
                     Bitmap clothingPixels, PhotoRenderer.Clothing position,
                     PlacementListener placementListener) {
        final boolean availablePhoto = selectedPhoto != null
                && !selectedPhoto.isRecycled()
                && widthPixels > 0
                && heightPixels > 0;
        // Compared against the previous dimensions, so this must run before photoWidth and
        // photoHeight are overwritten below.
        if (widthLabel == null
                || widthPixels != photoWidth || heightPixels != photoHeight) {
            widthLabel = getContext().getString(
                    R.string.editor_dimension_pixels, widthPixels);
            heightLabel = getContext().getString(
                    R.string.editor_dimension_pixels, heightPixels);
        }
        if (describedPhoto != availablePhoto || describedWidth != widthPixels
                || describedHeight != heightPixels) {
            setContentDescription(availablePhoto
                    ? getContext().getString(R.string.editor_dimensions_preview,
                    widthPixels, heightPixels,
                    getContext().getString(R.string.editor_preview))
                    : getContext().getString(R.string.editor_preview));
            describedPhoto = availablePhoto;
            describedWidth = widthPixels;
            describedHeight = heightPixels;
        }
        photo = selectedPhoto;
        photoWidth = widthPixels;
        photoHeight = heightPixels;
        // Keep an in-progress drag unless the garment or committed placement changed.
        if (!dragging || garment != clothingPixels
                || committedPlacement != position) {
            placement = position;
        }
        garment = clothingPixels;
        committedPlacement = position;
        listener = placementListener;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Emptying photoBounds also makes onTouchEvent ignore touches until a later draw succeeds.
        if (photo == null || photo.isRecycled() || photoWidth <= 0 || photoHeight <= 0) {
            photoBounds.setEmpty();
            return;
        }

        final float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (availableWidth <= 0 || availableHeight <= 0) {
            photoBounds.setEmpty();
            return;
        }

        // Reset to the base size each frame, since an earlier frame may have shrunk it.
        labelPaint.setTextSize(labelTextSize);
        final float maximumWidthLabel = labelPaint.measureText(maximumDimensionLabel);
        // Shrinks text so the widest label fits in 45% of the width: a 120px label in 200px gives
        // a 90px limit and a 0.75 size factor.
        if (maximumWidthLabel > availableWidth * 0.45f) {
            labelPaint.setTextSize(labelTextSize * availableWidth * 0.45f
                    / maximumWidthLabel);
        }
        final float heightLabelWidth = labelPaint.measureText(heightLabel);
        labelPaint.getFontMetrics(labelMetrics);
        final float labelHeight = labelMetrics.descent - labelMetrics.ascent;
        final float verticalMargin = density * 12f;
        // Room for one label plus margin is kept both above and below the photo, and the widest
        // label plus margin on both sides, so the centred photo clears the right-hand label.
        final float heightBudget = labelHeight + verticalMargin;
        final float maximumHeightLabel = labelPaint.measureText(maximumDimensionLabel);
        final float horizontalMargin = density * 12f;
        final float widthBudget = maximumHeightLabel + horizontalMargin;
        final float maximumFitWidth = Math.min(density * 232f,
                availableWidth - widthBudget * 2f);
        final float maximumFitHeight = Math.min(density * 320f,
                availableHeight - heightBudget * 2f);
        if (maximumFitWidth <= 0 || maximumFitHeight <= 0) {
            photoBounds.setEmpty();
            return;
        }
        // Scales by the bitmap's own size; photoWidth and photoHeight only feed labels and checks.
        // At density 1 a 600x800 bitmap against 232x320 caps takes min(0.387, 0.4) and draws about
        // 232x309.
        final float scale = Math.min(
                maximumFitWidth / photo.getWidth(), maximumFitHeight / photo.getHeight());
        final float width = photo.getWidth() * scale;
        final float height = photo.getHeight() * scale;
        final float left = getPaddingLeft() + (availableWidth - width) / 2f;
        final float top = getPaddingTop() + (availableHeight - height) / 2f;

        photoBounds.set(left, top, left + width, top + height);
        // Order gives the layering: photo, then garment, then guides outside the photo edges.
        PhotoRenderer.drawCrop(canvas, photo, photoBounds);
        if (garment != null) {
            PhotoRenderer.drawClothing(canvas, garment, placement, photoBounds);
        }
        drawDimensionGuides(canvas, heightLabelWidth, labelHeight);
    }

    private void drawDimensionGuides(Canvas canvas, float heightLabelWidth,
                                     float labelHeight) {
        // The width label row is centred 8dp above the photo; the height label column is centred
        // 8dp to its right.
        final float widthY = photoBounds.top - density * 8f - labelHeight / 2f;
        final float heightX = photoBounds.right + density * 8f + heightLabelWidth / 2f;
        // Each gap is half the label plus 6dp, splitting the guide line around the centred label.
        final float widthGap = labelPaint.measureText(widthLabel) / 2f
                + density * 6f;
        final float heightGap = labelHeight / 2f + density * 6f;
        final float centerX = photoBounds.centerX();
        final float centerY = photoBounds.centerY();
        // With ascent negative, this shift centres text vertically on a line: ascent -10 and
        // descent 3 give 3.5.
        final float baseline = -(labelMetrics.ascent + labelMetrics.descent) / 2f;

        guidePath.reset();
        // When the photo is too small for the gap the dashed line is left out; ticks and labels
        // are still drawn.
        if (photoBounds.width() > widthGap * 2f) {
            guidePath.moveTo(photoBounds.left, widthY);
            guidePath.lineTo(centerX - widthGap, widthY);
            guidePath.moveTo(centerX + widthGap, widthY);
            guidePath.lineTo(photoBounds.right, widthY);
        }
        if (photoBounds.height() > heightGap * 2f) {
            guidePath.moveTo(heightX, photoBounds.top);
            guidePath.lineTo(heightX, centerY - heightGap);
            guidePath.moveTo(heightX, centerY + heightGap);
            guidePath.lineTo(heightX, photoBounds.bottom);
        }
        // The dash applies only to the guide path and is cleared so the end ticks are drawn solid.
        guidePaint.setPathEffect(guideDash);
        canvas.drawPath(guidePath, guidePaint);
        guidePaint.setPathEffect(null);

        final float tick = density * 3f;
        canvas.drawLine(photoBounds.left, widthY - tick, photoBounds.left,
                widthY + tick, guidePaint);
        canvas.drawLine(photoBounds.right, widthY - tick, photoBounds.right,
                widthY + tick, guidePaint);
        canvas.drawLine(heightX - tick, photoBounds.top, heightX + tick,
                photoBounds.top, guidePaint);
        canvas.drawLine(heightX - tick, photoBounds.bottom,
                heightX + tick, photoBounds.bottom, guidePaint);
        canvas.drawText(widthLabel, centerX, widthY + baseline, labelPaint);
        canvas.drawText(heightLabel, heightX, centerY + baseline, labelPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a garment, listener or drawn photo, touches get default handling, so there is no
        // drag or pinch.
        if (!isEnabled() || garment == null || listener == null
                || photoBounds.isEmpty()) {
            return super.onTouchEvent(event);
        }
        // Fed every event before the switch so the detector sees the full pointer sequence.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Drags start only inside the photo; returning false on ACTION_DOWN means this
                // view receives no further events for that gesture.
                dragging = photoBounds.contains(event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                if (dragging) {
                    // Stops a parent from taking over the gesture while the garment is being
                    // dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }
                // Moving is skipped during a pinch or with several pointers. The last position is
                // still updated, and ACTION_POINTER_UP sets it to the finger left down, so the
                // garment does not jump when one finger remains. Offsets are
                // fractions of the photo: 30px across a 300px-wide photo adds 0.1 to x.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    placement = new PhotoRenderer.Clothing(
                            placement.x + (event.getX() - lastX) / photoBounds.width(),
                            placement.y + (event.getY() - lastY) / photoBounds.height(),
                            placement.width);
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Pointer 0 may be the finger that lifts; moving resumes from one that stays down.
                final int staying = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(staying);
                lastY = event.getY(staying);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture also reports the placement reached so far.
                if (dragging && listener != null) {
                    listener.changed(placement);
                }
                dragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                // Runs on every up or cancel, including after a drag or pinch.
                performClick();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Drops bitmap and listener references; with photo null onDraw returns early, and empty bounds
     * stop touch handling. Placement and labels are kept.
     */
    public void release() {
        photo = null;
        garment = null;
        listener = null;
        photoBounds.setEmpty();
    }
}
