/*
 * Supplies the photo size lists shown to users: five categories read from their DAOs, a built-in
 * default list, and helpers to label, merge and search sizes. loadCategories drops rows without
 * positive dimensions and falls back to basicSizes when the common table has none. allDistinct and
 * search then work on those lists, matching against the titles and pixel text built here.
 */
package com.belnofen.my_ai.model;

import android.content.Context;

import com.belnofen.my_ai.entity.Resource;
import com.belnofen.my_ai.sqlite.CommonDao;
import com.belnofen.my_ai.sqlite.CustomDao;
import com.belnofen.my_ai.sqlite.ExaminationDao;
import com.belnofen.my_ai.sqlite.StudentDao;
import com.belnofen.my_ai.sqlite.VisaDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SizeCatalog {

    /**
     * Index of the custom list in the result of loadCategories, which always holds five lists in
     * the order common, student, examination, visa, custom.
     */
    public static final int CUSTOM_CATEGORY = 4;

    private SizeCatalog() {
    }

    public static List<List<Resource>> loadCategories(Context context) {
        List<Resource> commonSizes = validSizes(new CommonDao(context).getAll());
        // Arrays.asList gives fixed-size lists, so callers cannot add or remove categories.
        return Arrays.asList(
                commonSizes.isEmpty() ? basicSizes() : commonSizes,
                validSizes(new StudentDao(context).getAll()),
                validSizes(new ExaminationDao(context).getAll()),
                validSizes(new VisaDao(context).getAll()),
                validSizes(new CustomDao(context).getAll()));
    }

    /**
     * A null list yields an empty one; null sizes and those with zero or negative width or height
     * are dropped.
     */
    private static List<Resource> validSizes(List<Resource> sizes) {
        List<Resource> valid = new ArrayList<>();
        if (sizes == null) return valid;
        for (Resource size : sizes) {
            if (size != null && size.getW() > 0 && size.getH() > 0) valid.add(size);
        }
        return valid;
    }

    public static List<Resource> basicSizes() {
        return Arrays.asList(
                oneInch(),
                twoInch(),
                size("小一寸照", 260, 378),
                size("大一寸照", 390, 567),
                smallTwoInch(),
                size("大两寸照", 413, 626),
                size("三寸照", 650, 992),
                size("四寸照", 898, 1205));
    }

    public static List<Resource> quickResizeSizes() {
        return Arrays.asList(oneInch(), twoInch(), smallTwoInch());
    }

    private static Resource oneInch() {
        return size("一寸照", 295, 413);
    }

    private static Resource twoInch() {
        return size("二寸照", 413, 579);
    }

    private static Resource smallTwoInch() {
        return size("小两寸照", 413, 531);
    }

    /**
     * The last two values are each side times 25.4/300, rounded: 295 × 413 gives 24.98 → 25 and
     * 34.97 → 35.
     */
    private static Resource size(String title, int width, int height) {
        return new Resource(title, width, height,
                Math.round(width * 25.4f / 300f), Math.round(height * 25.4f / 300f));
    }

    public static String displayTitle(Resource size) {
        String title = size.getTitle() == null ? "" : size.getTitle();
        // Only these two bare titles gain the trailing 照, matching the built-in titles; a null
        // title becomes empty.
        return ("一寸".equals(title) || "二寸".equals(title)) ? title + "照" : title;
    }

    public static String pixels(Resource size) {
        return size.getW() + " × " + size.getH() + "px";
    }

    /**
     * Sizes with equal title, pixels and both wash values count as one; the first one seen is
     * kept, in category order.
     */
    public static List<Resource> allDistinct(List<List<Resource>> categories) {
        Map<String, Resource> unique = new LinkedHashMap<>();
        for (List<Resource> category : categories) {
            for (Resource size : category) {
                unique.putIfAbsent(size.getTitle() + '|' + size.getW() + '|' + size.getH()
                        + '|' + size.getWash_w() + '|' + size.getWash_y(), size);
            }
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * keyword must be non-null; a blank one matches every size, and 295x413 matches the pixel text
     * 295 × 413px.
     */
    public static List<Resource> search(List<Resource> sizes, String keyword) {
        String needle = normalize(keyword);
        List<Resource> results = new ArrayList<>();
        for (Resource size : sizes) {
            if (normalize(displayTitle(size)).contains(needle) || normalize(pixels(size)).contains(needle)) {
                results.add(size);
            }
        }
        return results;
    }

    /**
     * Locale.ROOT keeps lowercasing independent of device language; × becomes x after whitespace
     * is removed.
     */
    private static String normalize(String value) {
        return value.trim().toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", "").replace('×', 'x');
    }
}
