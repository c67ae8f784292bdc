/*
 * Named image filter that turns an integer type code into an Android ColorMatrix for recoloring
 * pixels. The matrix is built once in the constructor and rebuilt by setType, so type and matrix
 * stay in step unless setColorMatrix replaces the matrix directly. Unknown type codes fall back to
 * the identity matrix, which is the same result as type 0.
 */
package com.belnofen.my_ai.entity;

import android.graphics.ColorMatrix;

/**
 * 滤镜效果类
 */
public class Filter {
    private String name;
    private int type;
    /**
     * Derived from type by createColorMatrix. When it is overwritten through setColorMatrix,
     * getType may no longer describe it.
     */
    private ColorMatrix colorMatrix;

    public Filter(String name, int type) {
        this.name = name;
        this.type = type;
        this.colorMatrix = createColorMatrix(type);
    }

    /**
     * Builds a 4x5 row-major matrix in which each output channel is a*R + b*G + c*B + d*A + e,
     * with the offset e on the 0..255 scale. Results outside 0..255 are clamped when the matrix is
     * applied as a color filter.
     */
    private ColorMatrix createColorMatrix(int type) {
        ColorMatrix matrix = new ColorMatrix();

        switch (type) {
            case 0: // 原图
                matrix.reset();
                break;
            case 1: // 黑白
                // Saturation 0 gives every channel the same weighted luminance, which yields gray.
                matrix.setSaturation(0);
                break;
            case 2: // 怀旧
                matrix.set(new float[]{
                        0.393f, 0.769f, 0.189f, 0, 0,
                        0.349f, 0.686f, 0.168f, 0, 0,
                        0.272f, 0.534f, 0.131f, 0, 0,
                        0, 0, 0, 1, 0
                });
                break;
            case 3: // 暖调
                // Scales red by 1.2 and blue by 0.8. A pixel (200,100,100) becomes (240,100,80).
                matrix.setScale(1.2f, 1.0f, 0.8f, 1.0f);
                break;
            case 4: // 冷调
                matrix.setScale(0.8f, 1.0f, 1.2f, 1.0f);
                break;
            case 5: // 高对比度
                // Multiplies each channel by 1.5 and subtracts 64. For example 128 becomes 128,
                // 200 becomes 236, and 40 becomes -4, which clamps to 0.
                float contrast = 1.5f;
                matrix.set(new float[]{
                        contrast, 0, 0, 0, -64,
                        0, contrast, 0, 0, -64,
                        0, 0, contrast, 0, -64,
                        0, 0, 0, 1, 0
                });
                break;
            case 6: // 柔和
                matrix.set(new float[]{
                        0.4f, 0.6f, 0.2f, 0, 0,
                        0.2f, 0.8f, 0.1f, 0, 0,
                        0.2f, 0.2f, 0.8f, 0, 0,
                        0, 0, 0, 1, 0
                });
                break;
            case 7: // 清新
                // Each row's weights sum above 1 and add a positive offset, so colors brighten. A
                // gray of 100 becomes 140 in red and green and 160 in blue.
                matrix.set(new float[]{
                        1.1f, 0.1f, 0.1f, 0, 10,
                        0.1f, 1.1f, 0.1f, 0, 10,
                        0.1f, 0.1f, 1.2f, 0, 20,
                        0, 0, 0, 1, 0
                });
                break;
            case 8: // 生动
                matrix.setSaturation(1.8f);
                break;
            case 9: // 复古
                // Each row's weights sum to 1.0 plus an offset of 25, so a gray of 100 becomes 125
                // in every channel.
                matrix.set(new float[]{
                        0.8f, 0.1f, 0.1f, 0, 25,
                        0.1f, 0.8f, 0.1f, 0, 25,
                        0.1f, 0.1f, 0.8f, 0, 25,
                        0, 0, 0, 1, 0
                });
                break;
            case 10: // 胶片
                matrix.set(new float[]{
                        1.0f, 0.0f, 0.2f, 0, 0,
                        0.3f, 1.0f, 0.0f, 0, 0,
                        0.0f, 0.1f, 0.8f, 0, 0,
                        0, 0, 0, 1, 0
                });
                break;
            case 11: // 柔光
                matrix.set(new float[]{
                        1.1f, 0.0f, 0.0f, 0, 15,
                        0.0f, 1.0f, 0.1f, 0, 10,
                        0.0f, 0.0f, 0.9f, 0, 15,
                        0, 0, 0, 1, 0
                });
                break;
            case 12: // 阳光
                matrix.set(new float[]{
                        1.2f, 0.0f, 0.0f, 0, -20,
                        0.0f, 1.1f, 0.0f, 0, -10,
                        0.0f, 0.0f, 0.9f, 0, 10,
                        0, 0, 0, 1, 0
                });
                break;
            case 13: // 反色
                // Computes 255 minus the channel for R, G and B while keeping alpha. For example
                // 200 becomes 55.
                matrix.set(new float[]{
                        -1.0f, 0.0f, 0.0f, 0, 255,
                        0.0f, -1.0f, 0.0f, 0, 255,
                        0.0f, 0.0f, -1.0f, 0, 255,
                        0, 0, 0, 1, 0
                });
                break;
            case 14: // 温暖调
                matrix.set(new float[]{
                        0.7f, 0.0f, 0.3f, 0, 0,
                        0.0f, 0.8f, 0.2f, 0, 0,
                        0.1f, 0.1f, 1.3f, 0, 0,
                        0, 0, 0, 1, 0
                });
                break;
            // Any code other than 0 to 14 lands here and keeps the image unchanged.
            default:
                matrix.reset();
                break;
        }

        return matrix;
    }

    // Getters and Setters
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ColorMatrix getColorMatrix() {
        return colorMatrix;
    }

    public void setColorMatrix(ColorMatrix colorMatrix) {
        this.colorMatrix = colorMatrix;
    }

    public int getType() {
        return type;
    }

    /**
     * Changing the type rebuilds the matrix, which discards any matrix set earlier through
     * setColorMatrix.
     */
    public void setType(int type) {
        this.type = type;
        this.colorMatrix = createColorMatrix(type);
    }
}
