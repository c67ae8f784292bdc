package com.belnofen.my_ai.entity;

/**
 * One underline found in the document (underline). Nothing reads its keys.
 */
public class UnderlineResult {
}
