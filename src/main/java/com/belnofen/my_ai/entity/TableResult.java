package com.belnofen.my_ai.entity;

/**
 * One table found in the document (tables_result). Nothing reads its keys.
 */
public class TableResult {
}
