/*
 * Holds the five values given to the constructor, and the getters return them unchanged; nothing
 * checks them for zero or negative sizes.
 */
package com.belnofen.my_ai.entity;

/**
 * 证件规格：标题、像素宽高 (w, h) 与冲印尺寸 (wash_w, wash_y，毫米)。
 */
public class Resource {
    private final String title;
    private final int w;
    private final int h;
    private final int wash_w;
    private final int wash_y;

    public Resource(String title, int w, int h, int wash_w, int wash_y) {
        this.title = title;
        this.w = w;
        this.h = h;
        this.wash_w = wash_w;
        this.wash_y = wash_y;
    }

    public String getTitle() { return title; }
    public int getW() { return w; }
    public int getH() { return h; }
    public int getWash_w() { return wash_w; }
    public int getWash_y() { return wash_y; }
}
