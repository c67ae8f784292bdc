/*
 * Data holder for one section of a document-analysis result: an attribute label, a probability, a
 * list of points and a nested index record. It has only getters and setters. Its nested Location
 * duplicates LayoutResult.Location but is a distinct type.
 */
package com.belnofen.my_ai.entity;

import java.util.List;

public class SectionResult {

    private String attribute;

    /**
     * Probability kept as a boxed Float, so it is null when absent rather than 0.
     */
    private Float sections_prob;

    private List<Location> attri_location;

    /**
     * Single index record rather than a list.
     */
    private SecIdx sec_idx;



    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public Float getSections_prob() {
        return sections_prob;
    }

    public void setSections_prob(Float sections_prob) {
        this.sections_prob = sections_prob;
    }

    public List<Location> getAttri_location() {
        return attri_location;
    }

    public void setAttri_location(List<Location> attri_location) {
        this.attri_location = attri_location;
    }

    public SecIdx getSec_idx() {
        return sec_idx;
    }

    public void setSec_idx(SecIdx sec_idx) {
        this.sec_idx = sec_idx;
    }


    /**
     * All four index values are strings, not numbers, so ordering or arithmetic on them needs
     * parsing by the caller.
     */
    public static class SecIdx{

        private String idx;
        private String para_idx;
        private String row_idx;
        private String col_idx;

        public String getIdx() {
            return idx;
        }

        public void setIdx(String idx) {
            this.idx = idx;
        }

        public String getPara_idx() {
            return para_idx;
        }

        public void setPara_idx(String para_idx) {
            this.para_idx = para_idx;
        }

        public String getRow_idx() {
            return row_idx;
        }

        public void setRow_idx(String row_idx) {
            this.row_idx = row_idx;
        }

        public String getCol_idx() {
            return col_idx;
        }

        public void setCol_idx(String col_idx) {
            this.col_idx = col_idx;
        }
    }

    /**
     * Point with boxed x and y, either of which may be null. Not interchangeable with
     * LayoutResult.Location.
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
