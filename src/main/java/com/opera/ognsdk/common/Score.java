/*
 * Mutable holder that pairs a numeric score with its label type; the no-arg constructor leaves
 * both fields null until the setters fill them.
 */
package com.opera.ognsdk.common;

/**
 * 分数结构
 */
public class Score {

    private String label;   //分数label type
    private Long   score;   //分数

    public Score() {
    }

    public Score(Long score, String label) {
        this.score = score;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public Long getScore() {
        return score;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setScore(Long score) {
        this.score = score;
    }
}
