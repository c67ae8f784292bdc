/*
 * Each field is filled by the JSON parser through its setter. The sizes are boxed Integer, so a
 * caller that unboxes one into an int gets a NullPointerException when that key was absent from
 * the response.
 */
package com.belnofen.my_ai.entity;

/**
 * /api/papers 中的一条证件规格，由 fastjson 解析；缺少的键保持 null。
 */
public class Size {
    private String classifyTitle;
    /**
     * Together with classifyPixelY this gives the pixel size; classifyWashX and classifyWashY give
     * the print size.
     */
    private Integer classifyPixelX;
    private Integer classifyPixelY;
    private Integer classifyWashX;
    private Integer classifyWashY;

    public String getClassifyTitle() { return classifyTitle; }
    public void setClassifyTitle(String classifyTitle) { this.classifyTitle = classifyTitle; }
    public Integer getClassifyPixelX() { return classifyPixelX; }
    public void setClassifyPixelX(Integer classifyPixelX) { this.classifyPixelX = classifyPixelX; }
    public Integer getClassifyPixelY() { return classifyPixelY; }
    public void setClassifyPixelY(Integer classifyPixelY) { this.classifyPixelY = classifyPixelY; }
    public Integer getClassifyWashX() { return classifyWashX; }
    public void setClassifyWashX(Integer classifyWashX) { this.classifyWashX = classifyWashX; }
    public Integer getClassifyWashY() { return classifyWashY; }
    public void setClassifyWashY(Integer classifyWashY) { this.classifyWashY = classifyWashY; }
}
