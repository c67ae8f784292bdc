/*
 * Builds Android color matrices for photo filters and draws a bitmap through one into a new
 * ARGB_8888 bitmap of the same size. createPresetFilters returns the named Filter entries with ids
 * 0 to 14 in list order. Six separate getters each return a fresh ColorMatrix, so a caller may
 * change one without affecting the others, and applyFilter applies any matrix to a source bitmap.
 */
package com.belnofen.my_ai.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.belnofen.my_ai.entity.Filter;

import java.util.ArrayList;

/**
 * 滤镜工具类
 */
public class FilterUtils {

    /**
     * 应用滤镜到Bitmap
     */
    public static Bitmap applyFilter(Bitmap source, ColorMatrix colorMatrix) {
        // A null or recycled source gives null rather than an exception.
        if (source == null || source.isRecycled()) {
            return null;
        }

        try {
            // The result is always ARGB_8888, whatever config the source uses.
            Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            Paint paint = new Paint();
            // With a null matrix the paint has no filter, so the result is a plain copy.
            if (colorMatrix != null) {
                paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            }

            canvas.drawBitmap(source, 0, 0, paint);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the caller gets the source object itself, so the result may be the same
            // bitmap that was passed in.
            return source; // 如果处理失败，返回原图
        }
    }

    /**
     * 获取预设滤镜列表
     */
    public static ArrayList<Filter> createPresetFilters() {
        // Each id equals its list index (0 for the original, 14 for the last), so inserting or
        // reordering entries shifts that match.
        ArrayList<Filter> filters = new ArrayList<>();

        // 无滤镜（原图）
        Filter originalFilter = new Filter("原图", 0);
        filters.add(originalFilter);

        // 黑白滤镜
        Filter bwFilter = new Filter("黑白", 1);
        filters.add(bwFilter);

        // 怀旧滤镜
        Filter retroFilter = new Filter("怀旧", 2);
        filters.add(retroFilter);

        // 暖色滤镜
        Filter warmFilter = new Filter("暖色", 3);
        filters.add(warmFilter);

        // 冷色滤镜
        Filter coolFilter = new Filter("冷色", 4);
        filters.add(coolFilter);

        // 高对比度
        Filter highContrastFilter = new Filter("高对比", 5);
        filters.add(highContrastFilter);

        // 复古滤镜
        Filter vintageFilter = new Filter("复古", 6);
        filters.add(vintageFilter);

        // 梦幻滤镜
        Filter dreamFilter = new Filter("梦幻", 7);
        filters.add(dreamFilter);

        // 鲜艳滤镜
        Filter vividFilter = new Filter("鲜艳", 8);
        filters.add(vividFilter);

        // 柔和滤镜
        Filter softFilter = new Filter("柔和", 9);
        filters.add(softFilter);

        // 胶片滤镜
        Filter filmFilter = new Filter("胶片", 10);
        filters.add(filmFilter);

        // 日系滤镜
        Filter japaneseFilter = new Filter("日系", 11);
        filters.add(japaneseFilter);

        // LOMO滤镜
        Filter lomoFilter = new Filter("LOMO", 12);
        filters.add(lomoFilter);

        // 反转滤镜
        Filter invertFilter = new Filter("反转", 13);
        filters.add(invertFilter);

        // 蓝调滤镜
        Filter blueFilter = new Filter("蓝调", 14);
        filters.add(blueFilter);

        return filters;
    }

    /**
     * 获取黑白滤镜
     */
    public static ColorMatrix getBlackWhiteFilter() {
        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 turns each pixel into a weighted gray, so red, green and blue come out
        // equal.
        colorMatrix.setSaturation(0);
        return colorMatrix;
    }

    /**
     * 获取怀旧滤镜
     */
    public static ColorMatrix getNostalgiaFilter() {
        ColorMatrix colorMatrix = new ColorMatrix();
        // Each of the first three rows builds one output channel from the input red, green and
        // blue, and the fourth row keeps alpha. For white (255,255,255), red is 255 × 1.351 ≈ 344
        // and is clamped to 255, while blue is 255 × 0.937 ≈ 239.
        colorMatrix.set(new float[]{
                0.393f, 0.769f, 0.189f, 0, 0,
                0.349f, 0.686f, 0.168f, 0, 0,
                0.272f, 0.534f, 0.131f, 0, 0,
                0, 0, 0, 1, 0
        });
        return colorMatrix;
    }

    /**
     * 获取暖色滤镜
     */
    public static ColorMatrix getWarmFilter() {
        ColorMatrix colorMatrix = new ColorMatrix();
        // Red is multiplied by 1.2 and blue by 0.8. A red of 200 becomes 240, and a red of 250
        // becomes 300, which is clamped to 255.
        colorMatrix.setScale(1.2f, 1.0f, 0.8f, 1.0f);
        return colorMatrix;
    }

    /**
     * 获取冷色滤镜
     */
    public static ColorMatrix getCoolFilter() {
        ColorMatrix colorMatrix = new ColorMatrix();
        // This mirrors the warm scale: blue is raised by 1.2 and red is lowered by 0.8.
        colorMatrix.setScale(0.8f, 1.0f, 1.2f, 1.0f);
        return colorMatrix;
    }

    /**
     * 获取高对比度滤镜
     */
    public static ColorMatrix getHighContrastFilter() {
        ColorMatrix colorMatrix = new ColorMatrix();
        float contrast = 1.5f;
        // With out = 1.5 × in − 64, the value 128 stays 128, 200 becomes 236, and 40 becomes −4,
        // which is clamped to 0.
        float translate = -64f;
        colorMatrix.set(new float[]{
                contrast, 0, 0, 0, translate,
                0, contrast, 0, 0, translate,
                0, 0, contrast, 0, translate,
                0, 0, 0, 1, 0
        });
        return colorMatrix;
    }

    /**
     * 获取复古滤镜
     */
    public static ColorMatrix getVintageFilter() {
        ColorMatrix colorMatrix = new ColorMatrix();
        // The rows sum to 1.2, 1.1 and 1.2, so a mid gray of 100 comes out as (120, 110, 120).
        colorMatrix.set(new float[]{
                0.4f, 0.6f, 0.2f, 0, 0,
                0.2f, 0.8f, 0.1f, 0, 0,
                0.2f, 0.2f, 0.8f, 0, 0,
                0, 0, 0, 1, 0
        });
        return colorMatrix;
    }
}
