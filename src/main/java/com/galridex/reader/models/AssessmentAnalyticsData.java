/*
 * Carries one attempt's result for the offline result card as seven immutable text fields. Counts
 * arrive as ints and are turned into their decimal text once, in the constructor. Marks and time
 * are kept exactly as the caller passes them. The class is Serializable, so a whole attempt can
 * travel as a single value.
 */
package com.galridex.reader.models;

import java.io.Serializable;

/**
 * The numbers of one attempt shown on the offline result card (AssessmentOfflineAnalyticsActivity).
 * The counts are texts of ints; the time is the text the card shows before " Mins".
 */
public class AssessmentAnalyticsData implements Serializable {

    private final String assessmentId, assessmentTitle, correctQuestionsCount, inCorrectQuestionsCount,
            skippedQuestionsCount, marksObtained, totalTimeTakenInSeconds;

    /**
     * Each count becomes its decimal text, so correct 7, incorrect 2, skipped 1 are held as "7",
     * "2" and "1".
     */
    public AssessmentAnalyticsData(String assessmentId, String assessmentTitle, int correct, int incorrect, int skipped,
                                   String marksObtained, String totalTimeTaken) {
        this.assessmentId = assessmentId;
        this.assessmentTitle = assessmentTitle;
        this.correctQuestionsCount = String.valueOf(correct);
        this.inCorrectQuestionsCount = String.valueOf(incorrect);
        this.skippedQuestionsCount = String.valueOf(skipped);
        this.marksObtained = marksObtained;
        // Kept as passed, with no unit conversion here, whatever the field name says.
        this.totalTimeTakenInSeconds = totalTimeTaken;
    }

    public String getAssessmentId() {
        return assessmentId;
    }

    public String getAssessmentTitle() {
        return assessmentTitle;
    }

    public String getCorrectQuestionsCount() {
        return correctQuestionsCount;
    }

    public String getInCorrectQuestionsCount() {
        return inCorrectQuestionsCount;
    }

    public String getSkippedQuestionsCount() {
        return skippedQuestionsCount;
    }

    public String getMarksObtained() {
        return marksObtained;
    }

    public String getTotalTimeTakenInSeconds() {
        return totalTimeTakenInSeconds;
    }
}
