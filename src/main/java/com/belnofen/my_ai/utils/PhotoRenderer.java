/*
 * Decodes photos upright at a bounded size, composes them into fixed-size frames and tiles
 * finished frames onto print sheets. Decoding first reads only the dimensions and the EXIF
 * orientation, picks a power-of-two sample size, then decodes the pixels and applies the
 * orientation transform. A frame is built by center-cropping the photo to cover the output,
 * optionally blending it channel by channel with a mask over a solid color, then drawing a
 * clothing bitmap placed by fractional coordinates. PrintPaper picks PrintLayout grids of tiles,
 * which the layout-based sheet method draws scaled to a size cap, and supports holds the edge and
 * area limits used across the class.
 */
package com.belnofen.my_ai.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;

public final class PhotoRenderer {
    /**
     * Limits checked by supports; MAX_EDGE is also the default cap on a rendered sheet's longer
     * edge.
     */
    public static final int MAX_EDGE = 8192;
    public static final long MAX_PIXELS = 16_000_000L;
    public static final int PRINT_DPI = 300;
    /**
     * Sheet distances in pixels: the least margin on each side of the tile grid, and the space
     * between tiles in normal and wide spacing.
     */
    private static final int PRINT_MIN_MARGIN = 48;
    private static final int PRINT_GAP = 36;
    private static final int PRINT_WIDE_GAP = 72;

    /**
     * Sheet sizes in pixels, with width as the longer edge; at 300 dots per inch FIVE_INCH is 5 ×
     * 3.5 inches, since 1500 / 300 = 5 and 1050 / 300 = 3.5.
     */
    public enum PrintPaper {
        FIVE_INCH(1500, 1050), SIX_INCH(1800, 1200), SEVEN_INCH(2100, 1500);

        public final int width;
        public final int height;

        PrintPaper(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Tries the sheet as declared and turned a quarter, both with the normal gap, and keeps
         * the one holding more tiles, the declared one on a tie; returns null when the tile fails
         * supports or no tile fits. Example: SIX_INCH with a 413 × 531 tile fits 3 × 2 on 1800 ×
         * 1200 and 2 × 3 on 1200 × 1800, so the declared 1800 × 1200 wins.
         */
        public PrintLayout layout(int tileWidth, int tileHeight) {
            if (!supports(tileWidth, tileHeight)) return null;
            PrintLayout portrait = new PrintLayout(this, width, height, tileWidth, tileHeight, false);
            PrintLayout landscape = new PrintLayout(this, height, width, tileWidth, tileHeight, false);
            PrintLayout best = landscape.count() > portrait.count() ? landscape : portrait;
            return best.count() > 0 ? best : null;
        }

        /**
         * Puts the best layout first, then the same tile on the sheet turned the other way if at
         * least one fits, then the best orientation with the wide gap; the list is empty when
         * layout finds nothing.
         */
        public List<PrintLayout> layouts(int tileWidth, int tileHeight) {
            PrintLayout primary = layout(tileWidth, tileHeight);
            if (primary == null) return Collections.emptyList();
            List<PrintLayout> candidates = new ArrayList<>(3);
            candidates.add(primary);
            PrintLayout rotated = new PrintLayout(this, primary.height, primary.width, tileWidth, tileHeight, false);
            if (rotated.count() > 0) candidates.add(rotated);
            PrintLayout wide = new PrintLayout(this, primary.width, primary.height, tileWidth, tileHeight, true);
            // With a single tile the gap plays no part in placement, so a wide variant is kept
            // only when it holds two or more tiles.
            if (wide.count() > 1) candidates.add(wide);
            return Collections.unmodifiableList(candidates);
        }
    }

    /**
     * Places an overlay relative to a target rectangle: x and y are the overlay center as
     * fractions of the target's width and height, width is a fraction of the target's width, and
     * the height follows the overlay bitmap's aspect ratio. The constructor clamps x to 0..1, y to
     * 0..1.5 so the center may sit below the bottom edge, and width to 0.1..2.5.
     */
    public static final class Clothing {
        public final float x;
        public final float y;
        public final float width;

        public Clothing(float x, float y, float width) {
            this.x = Math.max(0f, Math.min(1f, x));
            this.y = Math.max(0f, Math.min(1.5f, y));
            this.width = Math.max(0.1f, Math.min(2.5f, width));
        }

        /**
         * Centered horizontally, with its center 84% of the way down and a width of 95% of the
         * target.
         */
        public static Clothing initial() { return new Clothing(0.5f, 0.84f, 0.95f); }
    }

    /**
     * Grid of equal tiles on a sheet of the given pixel size, built only by PrintPaper; columns
     * and rows are fixed at construction and either can be zero when the tile is too large.
     */
    public static final class PrintLayout {
        public final PrintPaper paper;
        public final int width;
        public final int height;
        private final int tileWidth;
        private final int tileHeight;
        public final boolean wideSpacing;
        public final int columns;
        public final int rows;
        private final int gap;

        private PrintLayout(PrintPaper paper, int sheetWidth, int sheetHeight, int tileWidth,
                int tileHeight, boolean wideSpacing) {
            this.paper = paper;
            width = sheetWidth;
            height = sheetHeight;
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
            this.wideSpacing = wideSpacing;
            gap = wideSpacing ? PRINT_WIDE_GAP : PRINT_GAP;
            // n tiles take n × tile + (n − 1) × gap, which must fit in the sheet minus both
            // margins, so n = (sheet − 2 × margin + gap) / (tile + gap) with integer division;
            // 1800 wide, tile 413 and gap 36 give 1740 / 449 = 3.
            columns = (sheetWidth - 2 * PRINT_MIN_MARGIN + gap) / (tileWidth + gap);
            rows = (sheetHeight - 2 * PRINT_MIN_MARGIN + gap) / (tileHeight + gap);
        }

        public int count() { return columns * rows; }
    }

    private PhotoRenderer() {
    }

    /**
     * Picks a power-of-two sample that bounds memory: with limitSize the long edge must be at most
     * 1600 and the area at most 2,000,000 pixels; without it the area only has to fit MAX_PIXELS,
     * and the sample then grows while the halved image still covers width × height. Width and
     * height are upright sizes, so for orientations that turn the image a quarter they are swapped
     * before being compared with the stored dimensions.
     */
    public static Bitmap decode(String path, int width, int height, boolean limitSize)
            throws IOException {
        BitmapFactory.Options bounds = readBounds(path);
        int orientation = readOrientation(path);
        boolean rotate = orientation >= ExifInterface.ORIENTATION_TRANSPOSE
                && orientation <= ExifInterface.ORIENTATION_ROTATE_270;
        int targetWidth = rotate ? height : width;
        int targetHeight = rotate ? width : height;
        long maxPixels = limitSize ? 2_000_000L : MAX_PIXELS;
        int sample = 1;
        long sampledWidth;
        long sampledHeight;
        // Example with limitSize on a 4000 × 3000 file: the long edge 4000 raises the sample to 2,
        // 2000 raises it to 4, and 1000 × 750 passes both limits, so the sample is 4.
        do {
            sampledWidth = bounds.outWidth / sample;
            sampledHeight = bounds.outHeight / sample;
            int sampledLongEdge = Math.max(bounds.outWidth, bounds.outHeight) / sample;
            if (limitSize && sampledLongEdge > 1600) sample *= 2;
            else if (sampledWidth * sampledHeight > maxPixels) sample *= 2;
            else break;
        } while (true);
        // Example without limitSize, a 4000 × 3000 file and a 1000 × 750 target: the area
        // 12,000,000 passes at sample 1, then 2000 × 1500 and 1000 × 750 still cover the target,
        // raising the sample to 4, and 500 × 375 ends the loop.
        while (!limitSize && bounds.outWidth / (sample * 2) >= targetWidth
                && bounds.outHeight / (sample * 2) >= targetHeight) {
            sample *= 2;
        }
        return decodeUpright(path, bounds, sample, orientation);
    }

    /**
     * Full-resolution decode; stored dimensions outside supports raise IOException, and a quarter
     * turn cannot change that verdict because supports treats both edges alike.
     */
    public static Bitmap decodeOriginal(String path) throws IOException {
        BitmapFactory.Options bounds = readBounds(path);
        if (!supports(bounds.outWidth, bounds.outHeight)) throw new IOException("Unsupported photo size");
        return decodeUpright(path, bounds, 1, readOrientation(path));
    }

    /**
     * Bounds-only decoding fills outWidth and outHeight without allocating pixels; zero or
     * negative values mean the file could not be read as an image. The returned options object is
     * reused by decodeUpright.
     */
    private static BitmapFactory.Options readBounds(String path) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Invalid photo");
        return bounds;
    }

    /**
     * Falls back to ORIENTATION_NORMAL when the EXIF data cannot be read, so the photo is then
     * drawn as stored.
     */
    private static int readOrientation(String path) {
        try {
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ignored) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Turns the bounds options into a full decode at the given sample in ARGB_8888, then builds a
     * matrix for the EXIF orientation; normal and unknown orientations return the decoded bitmap
     * untouched.
     */
    private static Bitmap decodeUpright(String path, BitmapFactory.Options bounds, int sample,
            int orientation) throws IOException {
        bounds.inSampleSize = sample;
        bounds.inJustDecodeBounds = false;
        bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded = BitmapFactory.decodeFile(path, bounds);
        if (decoded == null) throw new IOException("Cannot decode photo");
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f);
            case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f);
            // Transpose and transverse combine a quarter turn with a horizontal mirror applied
            // after it.
            case ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f);
                matrix.postScale(-1f, 1f);
            }
            case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f);
            case ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(270f);
                matrix.postScale(-1f, 1f);
            }
            case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f);
            default -> { return decoded; }
        }
        try {
            Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(),
                    decoded.getHeight(), matrix, true);
            // createBitmap can hand back its source, so the decoded bitmap is recycled only when a
            // separate one was made.
            if (rotated != decoded) decoded.recycle();
            return rotated;
        } catch (Throwable error) {
            if (decoded != null) decoded.recycle();
            throw error;
        }
    }

    /**
     * Builds a width × height frame: white, then the photo center-cropped to cover it, then the
     * mask blend with the given color, then the clothing in output coordinates. An unsupported
     * size or a missing or recycled photo raises IOException; if drawing fails, the output is
     * recycled before the error is rethrown.
     */
    public static Bitmap render(Bitmap photo, Bitmap mask, int background, int width, int height,
            Bitmap clothing, Clothing state) throws IOException {
        if (!supports(width, height) || photo == null || photo.isRecycled()) {
            throw new IOException("Unsupported photo size");
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(output);
            // drawCrop always covers the whole output, so the white only shows through transparent
            // photo pixels.
            canvas.drawColor(Color.WHITE);
            RectF bounds = new RectF(0f, 0f, width, height);
            drawCrop(canvas, photo, bounds);
            if (mask != null) blendMask(output, mask, background);
            if (clothing != null) drawClothing(canvas, clothing, state, bounds);
            return output;
        } catch (RuntimeException | OutOfMemoryError error) {
            output.recycle();
            throw error;
        }
    }

    public static Bitmap renderFromSourceCoordinates(Bitmap photo, Bitmap mask, int background,
            int width, int height, Bitmap clothing, Clothing state) throws IOException {
        // Same frame as render, but the clothing coordinates are measured against the whole scaled
        // photo, including any part cropped away, and the drawing is clipped to the output.
        // Example: a 1000 × 1000 photo in a 600 × 800 output scales by 0.8 to 800 × 800 and spans
        // x from −100 to 700, so x = 0.5 puts the clothing center at 300.
        Bitmap output = render(photo, mask, background, width, height, null, state);
        if (clothing == null) return output;
        try {
            // Same cover scale as drawCrop, so these bounds match where the photo was drawn.
            float scale = Math.max(width / (float) photo.getWidth(), height / (float) photo.getHeight());
            float scaledWidth = photo.getWidth() * scale;
            float scaledHeight = photo.getHeight() * scale;
            RectF imageBounds = new RectF(
                    (width - scaledWidth) / 2f,
                    (height - scaledHeight) / 2f,
                    (width + scaledWidth) / 2f,
                    (height + scaledHeight) / 2f);
            drawClothing(new Canvas(output), clothing, state, imageBounds,
                    new RectF(0f, 0f, width, height));
            return output;
        } catch (RuntimeException | OutOfMemoryError error) {
            output.recycle();
            throw error;
        }
    }

    /**
     * Scales by the larger of the two ratios so the bitmap covers the target, centers it, and
     * clips the overflow equally from both sides; save and restore keep the clip from affecting
     * later drawing.
     */
    public static void drawCrop(Canvas canvas, Bitmap bitmap, RectF target) {
        float scale = Math.max(target.width() / bitmap.getWidth(), target.height() / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        int saved = canvas.save();
        canvas.clipRect(target);
        RectF destination = new RectF(target.centerX() - width / 2f, target.centerY() - height / 2f,
                target.centerX() + width / 2f, target.centerY() + height / 2f);
        canvas.drawBitmap(bitmap, null, destination,
                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.restoreToCount(saved);
    }

    public static void drawClothing(Canvas canvas, Bitmap bitmap, Clothing state, RectF target) {
        drawClothing(canvas, bitmap, state, target, target);
    }

    /**
     * Size and center come from coordinateBase while clipping uses clip, so the overlay can be
     * placed in one rectangle and cut to another. Example: a base width of 600 and state.width
     * 0.95 give a width of 570, and a 400 × 300 bitmap then gets a height of 427.5.
     */
    private static void drawClothing(Canvas canvas, Bitmap bitmap, Clothing state, RectF coordinateBase,
            RectF clip) {
        float width = coordinateBase.width() * state.width;
        float height = width * bitmap.getHeight() / bitmap.getWidth();
        float centerX = coordinateBase.left + coordinateBase.width() * state.x;
        float centerY = coordinateBase.top + coordinateBase.height() * state.y;
        int saved = canvas.save();
        canvas.clipRect(clip);
        RectF destination = new RectF(centerX - width / 2f, centerY - height / 2f,
                centerX + width / 2f, centerY + height / 2f);
        canvas.drawBitmap(bitmap, null, destination,
                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.restoreToCount(saved);
    }

    /**
     * Crops the mask to the output size the same way the photo was cropped so their pixels line
     * up, then uses each mask channel as the photo's opacity over the color for that channel: 255
     * keeps the photo and 0 shows the color. Example: photo red 200, color red 0 and mask red 128
     * give 200 × 128 / 255 = 100. Results are written fully opaque, one row at a time to keep the
     * buffers small.
     */
    private static void blendMask(Bitmap output, Bitmap bitmap, int foreground) {
        int width = output.getWidth();
        int height = output.getHeight();
        Bitmap resized = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(resized);
            drawCrop(canvas, bitmap, new RectF(0f, 0f, width, height));
            int[] targetPixels = new int[width];
            int[] maskPixels = new int[width];
            int red = Color.red(foreground);
            int green = Color.green(foreground);
            int blue = Color.blue(foreground);
            for (int row = 0; row < height; row++) {
                // Checked once per row, so an interrupted thread stops within a row and the
                // temporary bitmap is still recycled by the finally block.
                if (Thread.currentThread().isInterrupted()) throw new CancellationException();
                output.getPixels(targetPixels, 0, width, 0, row, width, 1);
                resized.getPixels(maskPixels, 0, width, 0, row, width, 1);
                for (int column = 0; column < width; column++) {
                    int source = targetPixels[column];
                    int mask = maskPixels[column];
                    int opacityRed = Color.red(mask);
                    int opacityGreen = Color.green(mask);
                    int opacityBlue = Color.blue(mask);
                    int sourceRed = Color.red(source);
                    int sourceGreen = Color.green(source);
                    int sourceBlue = Color.blue(source);
                    int maskedRed = (sourceRed * opacityRed + red * (255 - opacityRed)) / 255;
                    int maskedGreen = (sourceGreen * opacityGreen + green * (255 - opacityGreen)) / 255;
                    int maskedBlue = (sourceBlue * opacityBlue + blue * (255 - opacityBlue)) / 255;
                    targetPixels[column] = Color.rgb(maskedRed, maskedGreen, maskedBlue);
                }
                output.setPixels(targetPixels, 0, width, 0, row, width, 1);
            }
        } finally {
            resized.recycle();
        }
    }

    /**
     * Four columns by two rows with 50 pixel margins and gaps: 4 × width + 5 × 50 across and 2 ×
     * height + 3 × 50 down.
     */
    public static boolean supportsSheet(int frameWidth, int frameHeight) {
        return supports(frameWidth * 4 + 250, frameHeight * 2 + 150);
    }

    public static Bitmap sheet(Bitmap frame) throws IOException {
        int width = frame.getWidth();
        int height = frame.getHeight();
        if (!supportsSheet(width, height)) throw new IOException("Print sheet too large");
        Bitmap output = Bitmap.createBitmap(width * 4 + 250, height * 2 + 150, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.WHITE);
        for (int row = 0; row < 2; row++) {
            for (int column = 0; column < 4; column++) {
                // Frames are drawn at their own size; column c starts at 50 + c × (width + 50).
                canvas.drawBitmap(frame, 50 + column * (width + 50), 50 + row * (height + 50), null);
            }
        }
        return output;
    }

    /**
     * Caps the rendered sheet's longer edge at MAX_EDGE.
     */
    public static Bitmap sheet(Bitmap frame, PrintLayout layout) throws IOException {
        return sheet(frame, layout, MAX_EDGE);
    }

    /** Renders the layout on a canvas scaled down so that its longer edge is at most {@code maxEdge}. */
    public static Bitmap sheet(Bitmap frame, PrintLayout layout, int maxEdge) throws IOException {
        // A missing or recycled frame, a missing layout or a non-positive cap all raise the same
        // IOException.
        if (frame == null || frame.isRecycled() || layout == null || maxEdge <= 0) {
            throw new IOException("Cannot render print layout");
        }
        // Example: an 1800 × 1200 layout with maxEdge 1000 scales by 1000 / 1800 to 1000 × 667; a
        // layout already within maxEdge keeps scale 1.
        float sheetScale = Math.min(1f, maxEdge / (float) Math.max(layout.width, layout.height));
        int sheetWidth = Math.max(1, Math.round(layout.width * sheetScale));
        int sheetHeight = Math.max(1, Math.round(layout.height * sheetScale));
        Bitmap output = Bitmap.createBitmap(sheetWidth, sheetHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(output);
            canvas.drawColor(Color.WHITE);
            // The canvas is scaled so tiles are placed in layout pixel units; a separate factor
            // for each axis absorbs the rounding of the sheet size.
            canvas.scale(sheetWidth / (float) layout.width, sheetHeight / (float) layout.height);
            // The grid is centered, so each margin is at least PRINT_MIN_MARGIN; three 413-wide
            // tiles with gap 36 use 1311 of 1800, which leaves left = 244.
            int usedWidth = layout.columns * layout.tileWidth + (layout.columns - 1) * layout.gap;
            int usedHeight = layout.rows * layout.tileHeight + (layout.rows - 1) * layout.gap;
            int left = (layout.width - usedWidth) / 2;
            int top = (layout.height - usedHeight) / 2;
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            RectF destination = new RectF();
            // Cross-multiplying in long compares the frame's and the tile's aspect ratios exactly;
            // when they are equal the frame is stretched into the tile, otherwise drawCrop trims
            // it to fit.
            boolean exactSize = (long) frame.getWidth() * layout.tileHeight == (long) frame.getHeight() * layout.tileWidth;
            for (int row = 0; row < layout.rows; row++) {
                // CancellationException is a RuntimeException, so an interrupt also reaches the
                // catch below and the output is recycled.
                if (Thread.currentThread().isInterrupted()) throw new CancellationException();
                int y = top + row * (layout.tileHeight + layout.gap);
                for (int column = 0; column < layout.columns; column++) {
                    int x = left + column * (layout.tileWidth + layout.gap);
                    destination.set(x, y, x + layout.tileWidth, y + layout.tileHeight);
                    if (exactSize) canvas.drawBitmap(frame, null, destination, paint);
                    else drawCrop(canvas, frame, destination);
                }
            }
            return output;
        } catch (RuntimeException | OutOfMemoryError error) {
            output.recycle();
            throw error;
        }
    }

    /**
     * Both edges must be 1..MAX_EDGE and the area at most MAX_PIXELS, so 8000 × 2000 = 16,000,000
     * passes while 8192 × 2000 is rejected.
     */
    public static boolean supports(int width, int height) {
        return width > 0 && height > 0 && width <= MAX_EDGE && height <= MAX_EDGE
                && (long) width * height <= MAX_PIXELS;
    }

}
