package com.galridex.reader.entities;

/**
 * One cell of the question palette: the question, its 1-based number and its status
 * ("answered", "skipped" or "not_visited").
 */
public class ReviseQuestionsEntity {

    private String questionId;

    private int questionNo;

    private String questionStatus;

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public void setQuestionNo(int questionNo) {
        this.questionNo = questionNo;
    }

    public int getQuestionNo() {
        return questionNo;
    }

    public String getQuestionStatus() {
        return questionStatus;
    }

    public void setQuestionStatus(String questionStatus) {
        this.questionStatus = questionStatus;
    }
}
