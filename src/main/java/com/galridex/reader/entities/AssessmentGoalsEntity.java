/*
 * Carries one goal's report values: a percentage kept as text and six int counters, each 0 until
 * its setter runs. The class does no arithmetic, so any total or percentage must be worked out by
 * its caller.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One goal (objective) of a chapter, with the user's counts for it from a goal-level report.
 */
public class AssessmentGoalsEntity implements Serializable {

    private String goalTitle;

    /**
     * Text of a number such as "67.0", or "nan" while it is not computed.
     */
    private String completePercentage;

    /**
     * The correct, incorrect and skipped counts are separate ints, and nothing here checks that
     * they add up to totalQuestions.
     */
    private int correctQuestions;

    private int incorrectQuestions;

    private int skipped;

    private int totalMarks;

    private int totalQuestions;

    /**
     * An int like the counts, unlike the text marks of QuestionEntity, so no parsing is needed to
     * add it up.
     */
    private int marksObtained;

    public String getGoalTitle() {
        return goalTitle;
    }

    public void setGoalTitle(String goalTitle) {
        this.goalTitle = goalTitle;
    }

    public void setCompletePercentage(String completePercentage) {
        this.completePercentage = completePercentage;
    }

    /**
     * Returns the text as set, so a caller must handle the "nan" case before treating it as a
     * number.
     */
    public String getCompletePercentage() {
        return completePercentage;
    }

    public int getCorrectQuestions() {
        return correctQuestions;
    }

    public void setCorrectQuestions(int correctQuestions) {
        this.correctQuestions = correctQuestions;
    }

    public int getIncorrectQuestions() {
        return incorrectQuestions;
    }

    public void setIncorrectQuestions(int incorrectQuestions) {
        this.incorrectQuestions = incorrectQuestions;
    }

    public int getSkipped() {
        return skipped;
    }

    public void setSkipped(int skipped) {
        this.skipped = skipped;
    }

    public void setTotalMarks(int totalMarks) {
        this.totalMarks = totalMarks;
    }

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public void setTotalQuestions(int totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    public int getMarksObtained() {
        return marksObtained;
    }

    public void setMarksObtained(int marksObtained) {
        this.marksObtained = marksObtained;
    }
}
