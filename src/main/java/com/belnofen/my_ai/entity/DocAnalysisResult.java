/*
 * Plain data holder for a document-analysis result, with counts, lists of nested result objects, a
 * log id and two file sizes. It has only getters and setters, with no checks or logic. Every field
 * and accessor keeps its snake_case name, so renaming one changes the property name that a
 * bean-based JSON mapper derives from it. Nothing here ties a count field to the size of the list
 * beside it (for example results_num and results). Any field stays null until it is set.
 */
package com.belnofen.my_ai.entity;

import java.util.List;

/*
文档解析
* */
public class DocAnalysisResult {


    /**
     * Identifier of the analysis call, kept as text and never parsed here.
     */
    private String log_id;
    /**
     * Image orientation as a raw integer. No mapping from number to angle is defined in this
     * class.
     */
    private Integer img_direction;
    /**
     * Stored count that sits beside the results list. Callers that need the real number of entries
     * should use results.size() when the list is present.
     */
    private Integer results_num;
    private List<WordsResult> results;

    private List<UnderlineResult> underline;
    private Integer layouts_num;
    private List<LayoutResult> layouts;
    /**
     * sec_rows and sec_cols are plain integers copied from the response. No list here is checked
     * against or sized by them.
     */
    private Integer sec_rows;
    private Integer sec_cols;
    private List<SectionResult> sections;
    /**
     * Stored count that sits beside tables_result. The two can be set independently of each other.
     */
    private Integer table_num;
    private List<TableResult> tables_result;
    private Integer seal_recog_num;
    private List<SealResult> seal_recog_results;
    private List<FormulaResult> formula_result;
    /**
     * Both file sizes are held as strings, not numbers, so any arithmetic needs the caller to
     * parse them first.
     */
    private String pdf_file_size;
    private String ofd_file_size;


    public String getLog_id() {
        return log_id;
    }

    public void setLog_id(String log_id) {
        this.log_id = log_id;
    }

    public Integer getImg_direction() {
        return img_direction;
    }

    public void setImg_direction(Integer img_direction) {
        this.img_direction = img_direction;
    }

    public Integer getResults_num() {
        return results_num;
    }

    public void setResults_num(Integer results_num) {
        this.results_num = results_num;
    }

    public List<WordsResult> getResults() {
        return results;
    }

    public void setResults(List<WordsResult> results) {
        this.results = results;
    }

    public List<UnderlineResult> getUnderline() {
        return underline;
    }

    public void setUnderline(List<UnderlineResult> underline) {
        this.underline = underline;
    }

    public Integer getLayouts_num() {
        return layouts_num;
    }

    public void setLayouts_num(Integer layouts_num) {
        this.layouts_num = layouts_num;
    }

    public List<LayoutResult> getLayouts() {
        return layouts;
    }

    public void setLayouts(List<LayoutResult> layouts) {
        this.layouts = layouts;
    }

    public Integer getSec_rows() {
        return sec_rows;
    }

    public void setSec_rows(Integer sec_rows) {
        this.sec_rows = sec_rows;
    }

    public Integer getSec_cols() {
        return sec_cols;
    }

    public void setSec_cols(Integer sec_cols) {
        this.sec_cols = sec_cols;
    }

    public List<SectionResult> getSections() {
        return sections;
    }

    public void setSections(List<SectionResult> sections) {
        this.sections = sections;
    }

    public Integer getTable_num() {
        return table_num;
    }

    public void setTable_num(Integer table_num) {
        this.table_num = table_num;
    }

    public List<TableResult> getTables_result() {
        return tables_result;
    }

    public void setTables_result(List<TableResult> tables_result) {
        this.tables_result = tables_result;
    }

    public Integer getSeal_recog_num() {
        return seal_recog_num;
    }

    public void setSeal_recog_num(Integer seal_recog_num) {
        this.seal_recog_num = seal_recog_num;
    }

    public List<SealResult> getSeal_recog_results() {
        return seal_recog_results;
    }

    public void setSeal_recog_results(List<SealResult> seal_recog_results) {
        this.seal_recog_results = seal_recog_results;
    }

    public List<FormulaResult> getFormula_result() {
        return formula_result;
    }

    public void setFormula_result(List<FormulaResult> formula_result) {
        this.formula_result = formula_result;
    }

    public String getPdf_file_size() {
        return pdf_file_size;
    }

    public void setPdf_file_size(String pdf_file_size) {
        this.pdf_file_size = pdf_file_size;
    }

    public String getOfd_file_size() {
        return ofd_file_size;
    }

    public void setOfd_file_size(String ofd_file_size) {
        this.ofd_file_size = ofd_file_size;
    }

}
