/*
 * Holds the fields of one assessment as text and flags, each set and read through plain accessors
 * with nothing computed or checked. Counts and times stay in the string form they were given.
 * Every field is a String or a boolean, so the whole object serializes with no extra handling.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One assessment of a subject, as listed by the server. Lists of it travel as Intent extras, so it
 * is Serializable.
 */
public class AssessmentEntity implements Serializable {

    /**
     * Public, like title: AssessmentDetailActivity reads both fields directly.
     */
    public String assessmentId;

    public String title;

    /**
     * Stored as text, unlike showResult, so a caller must compare or parse the string itself.
     */
    private String isAttempted;

    /**
     * Kept as text like totalTime: nothing here parses it, so a null or non-numeric value passes
     * through unchanged.
     */
    private String totalQuestionCount;

    private String totalTime;

    /**
     * False until setShowResult runs, so an entity never given this value reads as not showing
     * results.
     */
    private boolean showResult;

    private String status;

    private String preInstruction;

    private String postInstruction;

    private String type;

    private String startTime;

    private String publisher;

    private String thumbnailUrl;

    /**
     * Reads the same public field that callers may also read directly, so a value set by either
     * path is seen by both.
     */
    public String getAssessmentId() {
        return assessmentId;
    }

    public void setAssessmentId(String assessmentId) {
        this.assessmentId = assessmentId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIsAttempted(String isAttempted) {
        this.isAttempted = isAttempted;
    }

    public void setTotalQuestionCount(String totalQuestionCount) {
        this.totalQuestionCount = totalQuestionCount;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    public void setShowResult(boolean showResult) {
        this.showResult = showResult;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPreInstruction(String preInstruction) {
        this.preInstruction = preInstruction;
    }

    public void setPostInstruction(String postInstruction) {
        this.postInstruction = postInstruction;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getIsAttempted() {
        return isAttempted;
    }

    public String getTotalQuestionCount() {
        return totalQuestionCount;
    }

    public String getTotalTime() {
        return totalTime;
    }

    /**
     * Boolean getter named with "is", so it pairs with setShowResult rather than a getShowResult.
     */
    public boolean isShowResult() {
        return showResult;
    }

    public String getStatus() {
        return status;
    }

    public String getPostInstruction() {
        return postInstruction;
    }

    public String getType() {
        return type;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
