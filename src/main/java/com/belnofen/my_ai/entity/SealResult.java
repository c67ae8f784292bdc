package com.belnofen.my_ai.entity;

/**
 * One seal found in the document (seal_recog_results). Nothing reads its keys.
 */
public class SealResult {
}
