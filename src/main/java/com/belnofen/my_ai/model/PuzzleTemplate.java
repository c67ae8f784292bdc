package com.belnofen.my_ai.model;

/** A collage layout: type 1 is a rows x columns grid, 2 to 5 are the fixed layouts PuzzleCanvasView draws. */
public class PuzzleTemplate {
    private final String name;
    private final int type, rows, columns;
    private boolean selected;

    public PuzzleTemplate(String name, int type, int rows, int columns) {
        this.name = name;
        this.type = type;
        this.rows = rows;
        this.columns = columns;
    }

    public String getName() { return name; }
    public int getType() { return type; }
    public int getRows() { return rows; }
    public int getColumns() { return columns; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
