/*
 * Holds one question as loaded for display: its type, its marks as text, its per-language texts in
 * maps, its options, the correct option ids as JSON text, and the group data it shares with the
 * other sub-questions of its group. Fields are null, false or 0 until their setters run. Maps and
 * lists are stored as given, so sub-questions handed the same map share it and all see any change
 * made to it.
 */
package com.galridex.reader.entities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One question of a loaded assessment; a group's sub-questions are separate entities that share
 * the group's instruction and text.
 */
public class QuestionEntity {

    private String questionId;

    /**
     * "objective", "multichoice", "numerical" or "match".
     */
    private String questionType;

    /**
     * mark, penalty and partialMark are text; a caller computing a score parses each, and nothing
     * here checks that they are numbers.
     */
    private String mark;

    private String penalty;

    private String partialMark;

    private String objective;

    /**
     * Maps hold one text per language key.
     */
    private HashMap<String, String> questionText;

    /**
     * Another per-language map, stored as the reference given.
     */
    private HashMap<String, String> encoding;

    /**
     * Null until setOptions runs; the list is kept as given, not copied.
     */
    private ArrayList<OptionsEntity> options;

    /**
     * A separate string list; nothing here ties its length or order to options.
     */
    private ArrayList<String> matchOptions;

    /**
     * Text of a JSON array of the correct option ids.
     */
    private String correctOption;

    private HashMap<String, String> solutionText;

    /**
     * False until set, like the other boolean flags.
     */
    private boolean bonusQuestion;

    /**
     * Nothing here checks that the text maps actually hold more than one language key when this is
     * true.
     */
    private boolean multiLangual;

    /**
     * groupQuestion, groupId and firstQuestionOfGroup are set independently; nothing keeps them
     * consistent, for example groupQuestion true while groupId stays null.
     */
    private boolean groupQuestion;

    private String groupId;

    private boolean firstQuestionOfGroup;

    /**
     * Null for a question outside a group, like groupText.
     */
    private HashMap<String, String> groupInstruction;

    private HashMap<String, String> groupText;

    /**
     * Colour of the question in solution mode; 0 until the answers are marked.
     */
    private int reviseListColor;

    /**
     * Null until set in solution mode.
     */
    private String solutionRemark;

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getQuestionType() {
        return questionType;
    }

    public void setQuestionType(String questionType) {
        this.questionType = questionType;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getPenalty() {
        return penalty;
    }

    public void setPenalty(String penalty) {
        this.penalty = penalty;
    }

    public String getPartialMark() {
        return partialMark;
    }

    public void setPartialMark(String partialMark) {
        this.partialMark = partialMark;
    }

    public void setObjective(String objective) {
        this.objective = objective;
    }

    public String getObjective() {
        return objective;
    }

    public HashMap<String, String> getQuestionText() {
        return questionText;
    }

    /**
     * Stores the map reference, so later changes made by the caller, or by another question
     * sharing the map, are seen here.
     */
    public void setQuestionText(HashMap<String, String> questionText) {
        this.questionText = questionText;
    }

    public HashMap<String, String> getEncoding() {
        return encoding;
    }

    public void setEncoding(HashMap<String, String> encoding) {
        this.encoding = encoding;
    }

    public ArrayList<OptionsEntity> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<OptionsEntity> options) {
        this.options = options;
    }

    public ArrayList<String> getMatchOptions() {
        return matchOptions;
    }

    public void setMatchOptions(ArrayList<String> matchOptions) {
        this.matchOptions = matchOptions;
    }

    public String getCorrectOption() {
        return correctOption;
    }

    /**
     * Stored as text, so a caller must parse it as a JSON array before comparing ids, e.g.
     * ["a","c"] for two correct options.
     */
    public void setCorrectOption(String correctOption) {
        this.correctOption = correctOption;
    }

    public HashMap<String, String> getSolutionText() {
        return solutionText;
    }

    public void setSolutionText(HashMap<String, String> solutionText) {
        this.solutionText = solutionText;
    }

    public boolean isBonusQuestion() {
        return bonusQuestion;
    }

    public void setBonusQuestion(boolean bonusQuestion) {
        this.bonusQuestion = bonusQuestion;
    }

    public boolean isMultiLangual() {
        return multiLangual;
    }

    public void setMultiLangual(boolean multiLangual) {
        this.multiLangual = multiLangual;
    }

    public boolean isGroupQuestion() {
        return groupQuestion;
    }

    public void setGroupQuestion(boolean groupQuestion) {
        this.groupQuestion = groupQuestion;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setFirstQuestionOfGroup(boolean firstQuestionOfGroup) {
        this.firstQuestionOfGroup = firstQuestionOfGroup;
    }

    public HashMap<String, String> getGroupInstruction() {
        return groupInstruction;
    }

    public void setGroupInstruction(HashMap<String, String> groupInstruction) {
        this.groupInstruction = groupInstruction;
    }

    public HashMap<String, String> getGroupText() {
        return groupText;
    }

    public void setGroupText(HashMap<String, String> groupText) {
        this.groupText = groupText;
    }

    public int getReviseListColor() {
        return reviseListColor;
    }

    public void setReviseListColor(int reviseListColor) {
        this.reviseListColor = reviseListColor;
    }

    public String getSolutionRemark() {
        return solutionRemark;
    }

    public void setSolutionRemark(String solutionRemark) {
        this.solutionRemark = solutionRemark;
    }
}
