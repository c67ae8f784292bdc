/*
 * Defines the clothing overlays the editor offers, each tying a view id, a label string and a
 * drawable to a starting PhotoRenderer.Clothing placement, and maps positions to templates.
 */
package com.belnofen.my_ai.preview;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.utils.PhotoRenderer;

/** Clothing templates selectable in the editor. */
enum ClothingTemplate {

    CLASSIC(R.id.editor_clothing_classic, R.string.editor_clothing_classic,
            R.drawable.jacket),
    COLLEGE(R.id.editor_clothing_college, R.string.editor_clothing_college,
            R.drawable.jacket_two),
    BUSINESS(R.id.editor_clothing_business, R.string.editor_clothing_business,
            R.drawable.jacket_there),
    /**
     * These three set an explicit y of 0.68 and width of 1.08; the first three use
     * Clothing.initial().
     */
    WHITE_SHIRT(R.id.editor_clothing_white_shirt,
            R.string.editor_clothing_white_shirt,
            R.drawable.jacket_white_shirt, 0.68f, 1.08f),
    BEIGE_BLAZER(R.id.editor_clothing_beige_blazer,
            R.string.editor_clothing_beige_blazer,
            R.drawable.jacket_beige_blazer, 0.68f, 1.08f),
    CHARCOAL_BLAZER(R.id.editor_clothing_charcoal_blazer,
            R.string.editor_clothing_charcoal_blazer,
            R.drawable.jacket_charcoal_blazer, 0.68f, 1.08f);

    /**
     * values() returns a new array on each call, so it is cached once; the declaration order of
     * the constants fixes each index.
     */
    private static final ClothingTemplate[] CATALOG = values();

    final int viewId;
    final int labelId;
    final int imageId;
    final PhotoRenderer.Clothing initialPlacement;

    ClothingTemplate(int viewId, int labelId, int imageId) {
        this(viewId, labelId, imageId, PhotoRenderer.Clothing.initial());
    }

    /**
     * Builds the placement with a first argument of 0.5 and the given y and width.
     */
    ClothingTemplate(int viewId, int labelId, int imageId, float y, float width) {
        this(viewId, labelId, imageId,
                new PhotoRenderer.Clothing(0.5f, y, width));
    }

    ClothingTemplate(int viewId, int labelId, int imageId,
                     PhotoRenderer.Clothing initialPlacement) {
        this.viewId = viewId;
        this.labelId = labelId;
        this.imageId = imageId;
        this.initialPlacement = initialPlacement;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException outside 0 to count() - 1; check with validIndexOrNone
     * first.
     */
    static ClothingTemplate at(int index) {
        return CATALOG[index];
    }

    static int count() {
        return CATALOG.length;
    }

    /**
     * Maps any out-of-range index, such as -1 or 6, to -1, and returns valid indices unchanged.
     */
    static int validIndexOrNone(int index) {
        return index < 0 || index >= CATALOG.length ? -1 : index;
    }
}
