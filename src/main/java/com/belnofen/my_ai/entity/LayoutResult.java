/*
 * Data holder for one layout region of a document-analysis result: a label, a probability, a list
 * of points and a list of integer indices. It has only getters and setters, with no validation.
 */
package com.belnofen.my_ai.entity;

import java.util.List;

public class LayoutResult {
    private String layout;

    private Float layout_prob;

    /**
     * Points of the region, each an x/y pair of boxed integers. Either value may be null.
     */
    private  List<Location> layout_location;

    /**
     * Indices held as integers. No range or link to other lists is enforced here.
     */
    private  List<Integer> layout_idx;

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public Float getLayout_prob() {
        return layout_prob;
    }

    public void setLayout_prob(Float layout_prob) {
        this.layout_prob = layout_prob;
    }

    public List<Location> getLayout_location() {
        return layout_location;
    }

    public void setLayout_location(List<Location> layout_location) {
        this.layout_location = layout_location;
    }

    public List<Integer> getLayout_idx() {
        return layout_idx;
    }

    public void setLayout_idx(List<Integer> layout_idx) {
        this.layout_idx = layout_idx;
    }

    /**
     * Separate type from SectionResult.Location even though it has the same fields, so the two
     * cannot be assigned to each other.
     */
    public static class Location{

        private Integer x;

        private Integer y;


        public Integer getX() {
            return x;
        }

        public void setX(Integer x) {
            this.x = x;
        }

        public Integer getY() {
            return y;
        }

        public void setY(Integer y) {
            this.y = y;
        }
    }
}
