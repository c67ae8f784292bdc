/*
 * Holds the optional form parameters for an office-document recognition request as string values
 * such as "true", "false" or "CHN_ENG", each with a default set at its field. Setters return the
 * same instance so calls can be chained, and the two static factories use this to build preset
 * instances. DocAnalysisHttpServlet.performDocumentAnalysis reads every getter and adds each
 * non-null value as a form field under a snake_case key, so a field set to null is left out of the
 * request.
 */
package com.belnofen.my_ai.http;

/**
 * 办公文档识别配置类
 */
public class DocAnalysisConfig {
    /** 识别语言类型 */
    private String languageType = "CHN_ENG";

    /** 返回结果模式 */
    private String resultType = "big";

    /** 是否显示字符置信度 */
    private String charProbability = "false";

    /** 是否开启旋转纠正 */
    private String detectDirection = "false";

    /** 是否输出行置信度 */
    private String lineProbability = "false";

    /** 是否显示文字行坐标 */
    private String dispLinePoly = "false";

    /** 文字类型 */
    private String wordsType = "handprint_mix";

    /** 是否开启版面分析 */
    private String layoutAnalysis = "false";

    /** 是否开启表格检测功能 */
    private String recgTables = "false";

    /** 是否开启印章识别功能 */
    private String recogSeal = "false";

    /** 是否开启公式识别功能 */
    private String recgFormula = "false";

    /** 是否开启印章擦除功能 */
    private String eraseSeal = "false";

    /** 是否开启下划线分析功能 */
    private String dispUnderlineAnalysis = "false";

    // Getters and setters
    public String getLanguageType() { return languageType; }
    /**
     * Each setter stores the value without checking it, including null, and returns this. A null
     * here makes the request omit that parameter instead of sending the field default.
     */
    public DocAnalysisConfig setLanguageType(String languageType) {
        this.languageType = languageType;
        return this;
    }

    public String getResultType() { return resultType; }
    public DocAnalysisConfig setResultType(String resultType) {
        this.resultType = resultType;
        return this;
    }

    public String getCharProbability() { return charProbability; }
    /**
     * Flags are plain strings, not booleans, because they are copied verbatim into the form body;
     * any text passed in, such as "yes" or "TRUE", is sent as it is.
     */
    public DocAnalysisConfig setCharProbability(String charProbability) {
        this.charProbability = charProbability;
        return this;
    }

    public String getDetectDirection() { return detectDirection; }
    public DocAnalysisConfig setDetectDirection(String detectDirection) {
        this.detectDirection = detectDirection;
        return this;
    }

    public String getLineProbability() { return lineProbability; }
    public DocAnalysisConfig setLineProbability(String lineProbability) {
        this.lineProbability = lineProbability;
        return this;
    }

    public String getDispLinePoly() { return dispLinePoly; }
    public DocAnalysisConfig setDispLinePoly(String dispLinePoly) {
        this.dispLinePoly = dispLinePoly;
        return this;
    }

    public String getWordsType() { return wordsType; }
    public DocAnalysisConfig setWordsType(String wordsType) {
        this.wordsType = wordsType;
        return this;
    }

    public String getLayoutAnalysis() { return layoutAnalysis; }
    public DocAnalysisConfig setLayoutAnalysis(String layoutAnalysis) {
        this.layoutAnalysis = layoutAnalysis;
        return this;
    }

    public String getRecgTables() { return recgTables; }
    public DocAnalysisConfig setRecgTables(String recgTables) {
        this.recgTables = recgTables;
        return this;
    }

    public String getRecogSeal() { return recogSeal; }
    public DocAnalysisConfig setRecogSeal(String recogSeal) {
        this.recogSeal = recogSeal;
        return this;
    }

    public String getRecgFormula() { return recgFormula; }
    public DocAnalysisConfig setRecgFormula(String recgFormula) {
        this.recgFormula = recgFormula;
        return this;
    }

    public String getEraseSeal() { return eraseSeal; }
    public DocAnalysisConfig setEraseSeal(String eraseSeal) {
        this.eraseSeal = eraseSeal;
        return this;
    }

    public String getDispUnderlineAnalysis() { return dispUnderlineAnalysis; }
    public DocAnalysisConfig setDispUnderlineAnalysis(String dispUnderlineAnalysis) {
        this.dispUnderlineAnalysis = dispUnderlineAnalysis;
        return this;
    }

    /**
     * 创建全功能配置（版面分析、表格、印章、公式、行置信度、行坐标、下划线分析）
     */
    public static DocAnalysisConfig createFullFeaturesConfig() {
        // Switches on seven features. detectDirection, charProbability and eraseSeal keep their
        // "false" defaults, and languageType, resultType and wordsType keep their field values.
        return new DocAnalysisConfig()
                .setLayoutAnalysis("true")
                .setRecgTables("true")
                .setRecogSeal("true")
                .setRecgFormula("true")
                .setLineProbability("true")
                .setDispLinePoly("true")
                .setDispUnderlineAnalysis("true");
    }

    /**
     * 创建基础配置（仅基本文字识别）
     */
    public static DocAnalysisConfig createBasicConfig() {
        // The two values set here match the field defaults, so the result equals a freshly
        // constructed config: every flag is "false" and wordsType is "handprint_mix".
        return new DocAnalysisConfig()
                .setLanguageType("CHN_ENG")
                .setResultType("big");
    }
}
