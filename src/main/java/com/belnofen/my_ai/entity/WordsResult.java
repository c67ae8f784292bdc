package com.belnofen.my_ai.entity;

/**
 * One recognised text line of the document analysis answer: {"words": {"word": "..."}}.
 */
public class WordsResult {

    private Words words;

    public Words getWords() {
        return words;
    }

    public void setWords(Words words) {
        this.words = words;
    }

    public static class Words {

        private String word;

        public String getWord() {
            return word;
        }

        public void setWord(String word) {
            this.word = word;
        }
    }
}
