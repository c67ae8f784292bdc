/*
 * Immutable item that HomeFunctionAdapter shows as an icon and a name; the adapter passes the
 * FunctionType to its click listener, which decides what to open.
 */
package com.belnofen.my_ai.model;

/**
 * 首页工具格子中的一项：图标、名称和点击后打开的功能。
 */
public class HomeFunction {

    /**
     * The type is all the click handler receives.
     */
    public enum FunctionType {
        BACKGROUND, SIZE, CLOTHING, QUALITY, BLACK_WHITE, WATERMARK, FORMAT_CONVERT, OCR,
        IMAGE_TO_PDF, COLOR_PICK, FILTER, DOC_ANALYSIS, BAIDU_ENHANCE, PUZZLE, RESOLUTION
    }

    private final int iconRes;
    private final int nameRes;
    private final String name;
    private final FunctionType type;

    public HomeFunction(int iconRes, int nameRes, String name, FunctionType type) {
        this.iconRes = iconRes;
        this.nameRes = nameRes;
        this.name = name;
        this.type = type;
    }

    public int getIconRes() { return iconRes; }
    public String getName() { return name; }
    public FunctionType getType() { return type; }
}
