/*
 * Pairs the raw report text of one report page with its tab title, an instant-report flag and a
 * message for after submission. The report text is stored unparsed, so each reader parses it.
 * Unlike most entities here it is not Serializable, so it cannot go into an Intent extra as it
 * stands.
 */
package com.galridex.reader.entities;

/**
 * One page (live or practice) of an assessment report: the whole report response and its tab title.
 */
public class AssessmentReportEntity {

    private String reportData;

    private String reportTitle;

    /**
     * False until setInstantReport runs.
     */
    private boolean instantReport;

    /**
     * Null until set; nothing here supplies a default message.
     */
    private String postSubmitMessage;

    public void setReportData(String reportData) {
        this.reportData = reportData;
    }

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    public void setInstantReport(boolean instantReport) {
        this.instantReport = instantReport;
    }

    public void setPostSubmitMessage(String postSubmitMessage) {
        this.postSubmitMessage = postSubmitMessage;
    }

    public String getReportData() {
        return reportData;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public boolean isInstantReport() {
        return instantReport;
    }

    public String getPostSubmitMessage() {
        return postSubmitMessage;
    }
}
