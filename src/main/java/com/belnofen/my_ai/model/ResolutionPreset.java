/*
 * Holds fixed size data and a mutable selected flag. ResolutionPresetAdapter shows the size and
 * ratio only when the width is above 0. Callers set the flag; nothing here clears it on other
 * presets.
 */
package com.belnofen.my_ai.model;

/** A named target size; 0 x 0 is the custom entry that fills nothing in. */
public class ResolutionPreset {
    private final String name, ratio;
    private final int width, height;
    private boolean selected;

    public ResolutionPreset(String name, int width, int height, String ratio) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.ratio = ratio;
    }

    public String getName() { return name; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public String getRatio() { return ratio; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
