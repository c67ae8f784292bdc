package com.belnofen.my_ai.entity;

/**
 * One formula found in the document (formula_result). Nothing reads its keys.
 */
public class FormulaResult {
}
