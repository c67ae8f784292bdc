/*
 * Draws a collage of PuzzleImage files onto the view according to the current template's type, and
 * in free mode lets the user drag images by touch. setTemplate and updateImages store state, run
 * arrangePuzzle, which positions images only for free mode, and request a redraw. onDraw then
 * picks a layout method from the template type; each layout computes target rectangles and hands
 * them to drawImageInRect. drawImageInRect decodes files with power-of-two subsampling into a
 * cache keyed by file path, which clearCache recycles when the view is detached. The PuzzleImage
 * objects are shared with the caller, so arrangePuzzle and dragging change positions the caller
 * can see, and generatePuzzleBitmap renders the same drawing offscreen.
 */
package com.belnofen.my_ai.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.belnofen.my_ai.model.PuzzleImage;
import com.belnofen.my_ai.model.PuzzleTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 拼图画布视图 - 负责绘制拼图内容和处理触摸交互
 */
public class PuzzleCanvasView extends View {
    /**
     * Tag for the Log.e messages written when decoding or drawing an image fails.
     */
    private static final String TAG = "PuzzleCanvasView";
    
    /**
     * Null until setTemplate is called; while null, onDraw shows the hint text and onTouchEvent
     * falls back to default handling.
     */
    private PuzzleTemplate currentTemplate;
    /**
     * The view's own list: updateImages replaces its contents rather than the reference, so it is
     * never null.
     */
    private List<PuzzleImage> images = new ArrayList<>();
    private Paint paint;
    private Paint borderPaint;
    /**
     * Filled over the whole canvas at the start of every onDraw, under all images.
     */
    private int backgroundColor = Color.WHITE;
    /**
     * Border stroke width in pixels, also used as the inset that keeps images inside their
     * outlines in the grid, classic and heart layouts; zero turns off every border.
     */
    private int borderWidth = 2;
    private int borderColor = Color.GRAY;
    /**
     * Image under the finger between ACTION_DOWN and ACTION_UP or ACTION_CANCEL, null at other
     * times.
     */
    private PuzzleImage draggingImage;
    /**
     * Previous pointer position; each move applies only the change since the last event, so the
     * grab point inside the image never has to be stored.
     */
    private float lastTouchX;
    private float lastTouchY;
    private boolean isDragging = false;
    
    // 图片缓存
    private Map<String, Bitmap> imageCache = new HashMap<>();
    
    public PuzzleCanvasView(Context context) {
        super(context);
        init();
    }
    
    public PuzzleCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public PuzzleCanvasView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    /**
     * Paints are built once and reused by every draw; bitmap filtering smooths the scaling, since
     * drawImageInRect stretches every bitmap to its rectangle.
     */
    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);
    }
    
    /**
     * Only a free-mode template gets new positions from arrangePuzzle; the other layouts compute
     * their rectangles during each draw.
     */
    public void setTemplate(PuzzleTemplate template) {
        this.currentTemplate = template;
        arrangePuzzle();
        invalidate();
    }
    
    /**
     * 更新图片列表
     */
    public void updateImages(List<PuzzleImage> images) {
        // Copies the entries so later changes to the caller's list do not affect drawing; a null
        // list throws here.
        this.images.clear();
        this.images.addAll(images);
        arrangePuzzle();
        invalidate();
    }
    
    /**
     * 设置边框宽度
     */
    public void setBorderWidth(int width) {
        // Updating the stroke is enough because every border is drawn with borderPaint or a copy
        // made at draw time; free-mode positions are not recomputed.
        this.borderWidth = width;
        borderPaint.setStrokeWidth(width);
        invalidate();
    }
    
    /**
     * 设置背景颜色
     */
    @Override
    public void setBackgroundColor(int color) {
        // Does not call View's version, so any background drawable stays as it is and the color is
        // painted in onDraw instead.
        this.backgroundColor = color;
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // 绘制背景
        canvas.drawColor(backgroundColor);
        
        // Type values other than 1 to 5 match no case below, so only the background is drawn.
        if (currentTemplate == null || images.isEmpty()) {
            drawEmptyState(canvas);
            return;
        }
        
        // 根据模板类型绘制
        switch (currentTemplate.getType()) {
            case 1: // 网格
                drawGridPuzzle(canvas);
                break;
            case 2: // 经典
                drawClassicPuzzle(canvas);
                break;
            case 3: // 爱心
                drawHeartPuzzle(canvas);
                break;
            case 4: // 圆形
                drawCirclePuzzle(canvas);
                break;
            case 5: // 自由
                drawFreePuzzle(canvas);
                break;
        }
    }
    
    /**
     * 绘制空状态提示
     */
    private void drawEmptyState(Canvas canvas) {
        // drawText places the baseline at the vertical center, so the hint sits just above the
        // middle of the view.
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(48);
        textPaint.setTextAlign(Paint.Align.CENTER);
        
        String text = "选择模板和图片开始拼图";
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f, textPaint);
    }
    
    /**
     * 绘制网格拼图
     */
    private void drawGridPuzzle(Canvas canvas) {
        if (images.isEmpty()) return;
        
        // Integer division: a 1000-pixel-wide view with 3 columns gets 333-pixel cells and leaves
        // a 1-pixel strip on the right; zero rows or columns would throw ArithmeticException.
        int rows = currentTemplate.getRows();
        int columns = currentTemplate.getColumns();
        int cellWidth = getWidth() / columns;
        int cellHeight = getHeight() / rows;
        
        // Cells fill row by row, and images past rows × columns are not drawn: with 3 columns, i =
        // 5 lands at row 1, column 2, and a 2 × 2 grid shows only the first 4 of 6 images.
        for (int i = 0; i < Math.min(images.size(), rows * columns); i++) {
            int row = i / columns;
            int col = i % columns;
            
            int left = col * cellWidth;
            int top = row * cellHeight;
            int right = left + cellWidth;
            int bottom = top + cellHeight;
            
            // Insets by borderWidth on each side so the image stays inside the outline drawn at
            // the cell edge; a 333-pixel cell with border 2 leaves a 329-pixel image.
            Rect rect = new Rect(left + borderWidth, top + borderWidth, 
                               right - borderWidth, bottom - borderWidth);
            
            drawImageInRect(canvas, images.get(i), rect);
            
            // 绘制边框
            if (borderWidth > 0) {
                Paint borderRectPaint = new Paint(borderPaint);
                borderRectPaint.setStrokeWidth(borderWidth);
                canvas.drawRect(left, top, right, bottom, borderRectPaint);
            }
        }
    }
    
    /**
     * 绘制经典拼图
     */
    private void drawClassicPuzzle(Canvas canvas) {
        if (images.isEmpty()) return;
        
        int width = getWidth();
        int height = getHeight();
        
        // 经典四宫格布局
        Rect[] rects = new Rect[4];
        // Quadrants split at half width and half height, each inset by borderWidth; for 800 × 600
        // with border 2, the top-left cell is (2,2)–(398,298).
        rects[0] = new Rect(borderWidth, borderWidth, width/2 - borderWidth, height/2 - borderWidth);  // 左上
        rects[1] = new Rect(width/2 + borderWidth, borderWidth, width - borderWidth, height/2 - borderWidth);  // 右上
        rects[2] = new Rect(borderWidth, height/2 + borderWidth, width/2 - borderWidth, height - borderWidth);  // 左下
        rects[3] = new Rect(width/2 + borderWidth, height/2 + borderWidth, width - borderWidth, height - borderWidth);  // 右下
        
        for (int i = 0; i < Math.min(images.size(), 4); i++) {
            drawImageInRect(canvas, images.get(i), rects[i]);
            
            // 绘制边框
            if (borderWidth > 0) {
                Paint borderRectPaint = new Paint(borderPaint);
                // A stroke of twice borderWidth, centered on the midline, spans exactly the gap
                // between neighbouring insets: 398 to 402 is 4 pixels for border 2.
                borderRectPaint.setStrokeWidth(borderWidth * 2);  // 加粗边框
                canvas.drawLine(width / 2f, 0, width / 2f, height, borderRectPaint);
                canvas.drawLine(0, height / 2f, width, height / 2f, borderRectPaint);
            }
        }
    }
    
    /**
     * 绘制爱心拼图
     */
    private void drawHeartPuzzle(Canvas canvas) {
        if (images.isEmpty()) return;
        
        int width = getWidth();
        int height = getHeight();
        int centerX = width / 2;
        int centerY = height / 2;
        
        // 简化的爱心形状 - 使用区域定义
        RectF[] heartRegions = createHeartRegions(width, height);
        
        // At most six images are placed, one per heart region, in region order.
        for (int i = 0; i < Math.min(images.size(), heartRegions.length); i++) {
            Rect rect = new Rect();
            // roundOut floors left and top and ceils right and bottom, so the integer rect
            // encloses the fractional region.
            heartRegions[i].roundOut(rect);
            
            // 调整边框
            if (borderWidth > 0) {
                // Half the border is taken off each side because the stroke is centered on the
                // region edge; integer halving means border 3 insets by only 1.
                rect.left += borderWidth / 2;
                rect.top += borderWidth / 2;
                rect.right -= borderWidth / 2;
                rect.bottom -= borderWidth / 2;
            }
            
            drawImageInRect(canvas, images.get(i), rect);
            
            // 绘制边框
            if (borderWidth > 0) {
                // The outline uses the unrounded float region, not the adjusted integer rect.
                canvas.drawRect(heartRegions[i], borderPaint);
            }
        }
    }
    
    /**
     * 创建爱心区域
     */
    private RectF[] createHeartRegions(int width, int height) {
        // 简化的6区域爱心布局
        RectF[] regions = new RectF[6];
        // Regions are fractions of one third of each side; for a 900 × 900 view the thirds are
        // 300, so region 0 spans x 150–450 and y 60–240.
        int regionWidth = width / 3;
        int regionHeight = height / 3;
        
        // 上排
        regions[0] = new RectF(regionWidth * 0.5f, regionHeight * 0.2f, 
                              regionWidth * 1.5f, regionHeight * 0.8f);
        regions[1] = new RectF(regionWidth * 1.5f, regionHeight * 0.2f, 
                              regionWidth * 2.5f, regionHeight * 0.8f);
        
        // 中排
        regions[2] = new RectF(regionWidth * 0.2f, regionHeight * 0.8f, 
                              regionWidth * 1.3f, regionHeight * 1.6f);
        regions[3] = new RectF(regionWidth * 1.7f, regionHeight * 0.8f, 
                              regionWidth * 2.8f, regionHeight * 1.6f);
        
        // 下排
        regions[4] = new RectF(regionWidth * 0.8f, regionHeight * 1.6f, 
                              regionWidth * 2.2f, regionHeight * 2.4f);
        regions[5] = new RectF(regionWidth * 1.2f, regionHeight * 2.4f, 
                              regionWidth * 1.8f, regionHeight * 2.8f);
        
        return regions;
    }
    
    /**
     * 绘制圆形拼图
     */
    private void drawCirclePuzzle(Canvas canvas) {
        if (images.isEmpty()) return;
        
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        // Radius is a third of the shorter side: 360 for a 1080 × 1920 view.
        int radius = Math.min(getWidth(), getHeight()) / 3;
        
        // 8个图片围成一圈
        for (int i = 0; i < Math.min(images.size(), 8); i++) {
            // Each image gets a 45-degree slice; arcTo angles start at 3 o'clock and run clockwise
            // on screen, so image 0 covers the wedge just below and to the right of center.
            float angle = 45.0f * i;
            
            // 计算扇形区域
            Path path = new Path();
            // With forceMoveTo false, arcTo adds a line from the center to the arc start, and
            // close returns to the center, giving a closed wedge.
            path.moveTo(centerX, centerY);
            path.arcTo(new RectF(centerX - radius, centerY - radius, 
                                centerX + radius, centerY + radius), 
                      angle, 45, false);
            path.close();
            
            // 裁剪画布
            canvas.save();
            canvas.clipPath(path);
            
            // 绘制图片
            Rect rect = new Rect(centerX - radius, centerY - radius, 
                               centerX + radius, centerY + radius);
            drawImageInRect(canvas, images.get(i), rect);
            
            canvas.restore();
            
            // 绘制边框
            if (borderWidth > 0) {
                // Drawn after restore, so the wedge outline is not clipped.
                Paint borderRectPaint = new Paint(borderPaint);
                borderRectPaint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(path, borderRectPaint);
            }
        }
    }
    
    /**
     * 绘制自由拼图
     */
    private void drawFreePuzzle(Canvas canvas) {
        // 自由拼图模式允许用户自由拖动图片
        for (PuzzleImage puzzleImage : images) {
            // Rectangles come from positions set by arrangePuzzle or by dragging; images are drawn
            // in list order, so later ones paint on top, which findImageAtPoint relies on.
            Rect rect = new Rect(puzzleImage.getX(), puzzleImage.getY(), 
                               puzzleImage.getX() + puzzleImage.getWidth(), 
                               puzzleImage.getY() + puzzleImage.getHeight());
            
            drawImageInRect(canvas, puzzleImage, rect);
            
            // 绘制边框
            if (borderWidth > 0) {
                canvas.drawRect(rect, borderPaint);
            }
            
            // 如果图片被选中，绘制选中效果
            if (puzzleImage.isSelected()) {
                drawSelectionHandles(canvas, rect);
            }
        }
    }
    
    /**
     * 在指定矩形内绘制图片
     */
    private void drawImageInRect(Canvas canvas, PuzzleImage puzzleImage, Rect rect) {
        try {
            // The cache key is the path alone, so a bitmap decoded for the first rectangle it met
            // is reused and stretched for any later size; entries found recycled are decoded
            // again.
            String filePath = puzzleImage.getFilePath();
            Bitmap bitmap = imageCache.get(filePath);
            
            if (bitmap == null || bitmap.isRecycled()) {
                // 使用优化的bitmap加载方法
                bitmap = loadOptimizedBitmap(filePath, rect.width(), rect.height());
                if (bitmap != null) {
                    // Failed decodes are not cached, so an unreadable file is tried again on every
                    // draw.
                    imageCache.put(filePath, bitmap);
                }
            }
            
            if (bitmap != null && !bitmap.isRecycled()) {
                // 整张图片拉伸到目标区域
                Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                
                canvas.drawBitmap(bitmap, srcRect, rect, paint);
            } else {
                // 绘制占位符
                drawPlaceholder(canvas, rect);
            }
        } catch (Exception e) {
            Log.e(TAG, "绘制图片失败: " + e.getMessage());
            drawPlaceholder(canvas, rect);
        }
    }
    
    /**
     * 按目标尺寸采样加载图片
     */
    private Bitmap loadOptimizedBitmap(String filePath, int reqWidth, int reqHeight) {
        try {
            // 先只读取图片尺寸
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only fills outWidth and outHeight without allocating pixels; the
            // second pass decodes at the chosen sample size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            // RGB_565 takes 2 bytes per pixel and has no alpha, half the memory of ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // decodeFile returns null when the file cannot be decoded, which drawImageInRect turns
            // into a placeholder.
            return BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            Log.e(TAG, "加载优化bitmap失败: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * 计算采样率（2的幂）
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Picks the largest power of two that keeps both halved sides at or above the request: a
        // 4000 × 3000 file for a 400 × 300 rect goes 1, 2, 4, 8 and decodes at 500 × 375.
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
    
    /**
     * 绘制占位符
     */
    private void drawPlaceholder(Canvas canvas, Rect rect) {
        // Used both when decoding returns null and when drawing throws, so a failed image still
        // fills its slot.
        Paint placeholderPaint = new Paint();
        placeholderPaint.setColor(Color.LTGRAY);
        canvas.drawRect(rect, placeholderPaint);
        
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(24);
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("图片", rect.centerX(), rect.centerY(), textPaint);
    }
    
    /**
     * 绘制选中效果
     */
    private void drawSelectionHandles(Canvas canvas, Rect rect) {
        Paint handlePaint = new Paint();
        handlePaint.setColor(Color.BLUE);
        handlePaint.setStyle(Paint.Style.FILL);
        
        // 20-pixel squares centered on each corner, so half of each handle lies outside the image.
        int handleSize = 20;
        
        // 四个角的手柄
        canvas.drawRect(rect.left - handleSize/2, rect.top - handleSize/2, 
                       rect.left + handleSize/2, rect.top + handleSize/2, handlePaint);
        canvas.drawRect(rect.right - handleSize/2, rect.top - handleSize/2, 
                       rect.right + handleSize/2, rect.top + handleSize/2, handlePaint);
        canvas.drawRect(rect.left - handleSize/2, rect.bottom - handleSize/2, 
                       rect.left + handleSize/2, rect.bottom + handleSize/2, handlePaint);
        canvas.drawRect(rect.right - handleSize/2, rect.bottom - handleSize/2, 
                       rect.right + handleSize/2, rect.bottom + handleSize/2, handlePaint);
    }
    
    /**
     * 创建爱心路径
     */
    private Path createHeartShape(int centerX, int centerY, int size, int index) {
        // Circle of radius size/4, offset from the center by half a size per step on a 3 × 3 grid:
        // index 0 sits up and left, index 4 at the center.
        Path path = new Path();
        // 以圆形近似
        path.addCircle(centerX + (index % 3 - 1) * size / 2, centerY + (index / 3 - 1) * size / 2, size / 4, Path.Direction.CW);
        return path;
    }
    
    /**
     * 排列拼图元素
     */
    private void arrangePuzzle() {
        // Only free mode stores positions; the other templates derive rectangles at draw time.
        if (currentTemplate == null || images.isEmpty()) return;
        
        // 根据模板类型重新排列图片位置和大小
        if (currentTemplate.getType() == 5) {
            // 自由拼图模式，按三列网格初始排列
            int cellWidth = getWidth() / 3;
            // Sizes come from the current view size and are set when the template or images
            // change, and again when the view's size does.
            int cellHeight = getHeight() / 3;
            
            // Three columns with a 10-pixel margin: with 300-pixel cells, image 4 sits at x 310
            // with width 280; rows keep going below the view once there are more than nine images.
            for (int i = 0; i < images.size(); i++) {
                PuzzleImage img = images.get(i);
                img.setX((i % 3) * cellWidth + 10);
                img.setY((i / 3) * cellHeight + 10);
                img.setWidth(cellWidth - 20);
                img.setHeight(cellHeight - 20);
            }
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Any free-mode positions set by dragging are overwritten by the grid layout here.
        super.onSizeChanged(w, h, oldw, oldh);
        // Images set before layout were placed in a 0 x 0 view.
        arrangePuzzle();
    }
    
    /**
     * 处理触摸事件（用于自由拼图模式）
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are taken only in free mode; every other template keeps View's default handling.
        if (currentTemplate == null || currentTemplate.getType() != 5) {
            return super.onTouchEvent(event);
        }
        
        float x = event.getX();
        float y = event.getY();
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 查找触摸的图片
                draggingImage = findImageAtPoint((int)x, (int)y);
                if (draggingImage != null) {
                    isDragging = true;
                    lastTouchX = x;
                    lastTouchY = y;
                    
                    // 选中图片
                    for (PuzzleImage img : images) {
                        // Exactly one image ends up selected, so only it gets corner handles.
                        img.setSelected(img == draggingImage);
                    }
                    invalidate();
                    return true;
                }
                break;
                
            case MotionEvent.ACTION_MOVE:
                if (isDragging && draggingImage != null) {
                    // 移动图片
                    float dx = x - lastTouchX;
                    float dy = y - lastTouchY;
                    
                    // The cast truncates the new position while lastTouch keeps the raw float, so
                    // sub-pixel movement is not carried over between events.
                    draggingImage.setX((int)(draggingImage.getX() + dx));
                    draggingImage.setY((int)(draggingImage.getY() + dy));
                    
                    lastTouchX = x;
                    lastTouchY = y;
                    invalidate();
                    return true;
                }
                break;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only the drag ends here; the selection and its handles stay until another image
                // is pressed.
                isDragging = false;
                draggingImage = null;
                break;
        }
        
        return super.onTouchEvent(event);
    }
    
    /**
     * 查找指定点的图片
     */
    private PuzzleImage findImageAtPoint(int x, int y) {
        // Both edges count as inside, and the topmost, last-drawn image wins where images overlap.
        for (int i = images.size() - 1; i >= 0; i--) {  // 从后往前检查，后面的在上层
            PuzzleImage img = images.get(i);
            if (x >= img.getX() && x <= img.getX() + img.getWidth() &&
                y >= img.getY() && y <= img.getY() + img.getHeight()) {
                return img;
            }
        }
        return null;
    }
    
    /**
     * 清除缓存
     */
    public void clearCache() {
        // Recycling frees pixel memory at once; clearing the map then makes the next draw decode
        // from file again.
        for (Bitmap bitmap : imageCache.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        imageCache.clear();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // If the view is attached again, bitmaps reload lazily as they are drawn.
        clearCache();
    }
    
    /**
     * 生成拼图Bitmap
     */
    public Bitmap generatePuzzleBitmap() {
        // Uses the current view size, so before layout the zero width makes createBitmap throw;
        // draw runs the full View pass, including onDraw, and the caller owns the returned bitmap.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(canvas);
        return bitmap;
    }
}
