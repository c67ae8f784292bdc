/*
 * Holds one picked file's path and URI, which are fixed, and mutable layout fields. The adapter
 * decodes thumbnails from filePath. The position and size start at 0 until free mode sets them,
 * and selected starts false.
 */
package com.belnofen.my_ai.model;

import android.net.Uri;

/** One picked image of a collage; free mode keeps its position and size on it. */
public class PuzzleImage {
    private final String filePath;
    private final Uri uri;
    /**
     * Pixel position and size, set one value at a time.
     */
    private int x, y, width, height;
    private boolean selected;

    public PuzzleImage(String filePath, Uri uri) {
        this.filePath = filePath;
        this.uri = uri;
    }

    public String getFilePath() { return filePath; }
    public int getX() { return x; }
    public void setX(int x) { this.x = x; }
    public int getY() { return y; }
    public void setY(int y) { this.y = y; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
