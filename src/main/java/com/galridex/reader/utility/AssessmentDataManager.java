/*
 * Holds the one assessment in use and the user's answers for it. The answers form a JSONObject
 * keyed by trimmed question id, each value a JSONArray selection. getInstance creates the shared
 * instance lazily and getFreshInstance replaces it. destroyInstance drops it only if the caller
 * still holds the current one. clearData resets everything except the answers, and the list and
 * map setters turn null into an empty collection, so readers never meet a null list.
 */
package com.galridex.reader.utility;

import com.galridex.reader.entities.QuestionEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Process-wide holder of the assessment being taken or reviewed: LoadAssessmentTask fills it and
 * the player, its palette and its pages read it. It also keeps the user's answers, {qid: [..]}.
 */
public class AssessmentDataManager {

    /**
     * Only the three static methods lock; the data members are read and written without
     * synchronisation.
     */
    private static AssessmentDataManager sInstance;

    private ArrayList<QuestionEntity> questionsList = new ArrayList<>();
    private ArrayList<String> objectiveList = new ArrayList<>();
    private String assessmentId, assessmentTitle, courseType, courseId, courseTocItemIndex;
    private String assessmentType, postSubmitMessage, assessmentInstruction;
    private boolean solutionMode, arrangeBySequenceFlag, courseQuiz, courseDownloaded, controlledFlow, instantReport;
    private long assessmentTime, previousAttemptTime, startDate;
    private int minimumSubmitTime;
    private LinkedHashMap<String, String> keyEncodingMap = new LinkedHashMap<>();
    private JSONObject assessmentResource;
    private JSONObject userAnswers;

    /**
     * Returns the same object until getFreshInstance or destroyInstance replaces or drops it.
     */
    public static synchronized AssessmentDataManager getInstance() {
        if (sInstance == null) {
            sInstance = new AssessmentDataManager();
        }
        return sInstance;
    }

    /**
     * Replaces the shared object unconditionally; anyone still holding the old one keeps working
     * on data getInstance no longer returns.
     */
    public static synchronized AssessmentDataManager getFreshInstance() {
        sInstance = new AssessmentDataManager();
        return sInstance;
    }

    /**
     * After a getFreshInstance, a stale holder calling this leaves the newer instance in place.
     */
    public void destroyInstance() {
        synchronized (AssessmentDataManager.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    /**
     * Resets the loaded test but keeps the answers: a resumed attempt's answers are set before
     * this is called.
     */
    public void clearData() {
        JSONObject answers = userAnswers;
        // New collections are taken from a throwaway instance rather than cleared in place, so
        // lists handed out earlier keep their old content.
        AssessmentDataManager empty = new AssessmentDataManager();
        questionsList = empty.questionsList;
        objectiveList = empty.objectiveList;
        keyEncodingMap = empty.keyEncodingMap;
        assessmentId = assessmentTitle = courseType = courseId = courseTocItemIndex = null;
        assessmentType = postSubmitMessage = assessmentInstruction = null;
        solutionMode = arrangeBySequenceFlag = courseQuiz = courseDownloaded = controlledFlow = instantReport = false;
        // Timers and the minimum submit time go back to 0.
        assessmentTime = previousAttemptTime = startDate = 0;
        minimumSubmitTime = 0;
        assessmentResource = null;
        userAnswers = answers;
    }

    public int getTotalQuestionCount() {
        return questionsList.size();
    }

    public QuestionEntity getQuestionByIndex(int index) {
        // Out-of-range indexes give null instead of throwing; with 5 questions, index 5 or -1
        // returns null.
        return index >= 0 && index < questionsList.size() ? questionsList.get(index) : null;
    }

    public String getObjectiveByPosition(int position) {
        QuestionEntity question = getQuestionByIndex(position);
        // Gives "" for a missing question or objective, so callers such as getIndexByObjective
        // never compare against null.
        return question == null || question.getObjective() == null ? "" : question.getObjective();
    }

    /** The index of the first question of that objective, or 0 when none has it. */
    public int getIndexByObjective(String objective) {
        // Scans in order and stops at the first case-insensitive match; objectives [A, B, b]
        // searched for "b" give 1.
        for (int i = 0; i < questionsList.size(); i++) {
            if (getObjectiveByPosition(i).equalsIgnoreCase(objective)) {
                return i;
            }
        }
        return 0;
    }

    public boolean isAssessmentMultiLingual() {
        // The test counts as multilingual when more than one key encoding is present, or when any
        // single question says so.
        if (keyEncodingMap.size() > 1) {
            return true;
        }
        for (QuestionEntity question : questionsList) {
            if (question.isMultiLangual()) {
                return true;
            }
        }
        return false;
    }

    public JSONObject getUserAnswers() {
        return userAnswers;
    }

    public void setUserAnswers(JSONObject userAnswers) {
        this.userAnswers = userAnswers;
    }

    /** Starts the answers with an empty selection for every question. */
    public void initUserAnswers() throws JSONException {
        // Replaces any answers already held, including resumed ones. Ids are trimmed here just as
        // in the get and put methods, so lookups match.
        userAnswers = new JSONObject();
        for (QuestionEntity question : questionsList) {
            userAnswers.put(question.getQuestionId().trim(), new JSONArray());
        }
    }

    /** The selection for that question; an empty array when it has none. */
    public JSONArray getAnswerJsonArrayByQuestionId(String questionId) {
        // A missing map, a null id or an unknown id gives a new empty array that is not stored.
        // Filling it records nothing; putUserAnswerByQuestionId is needed for that.
        JSONArray answer = userAnswers == null || questionId == null ? null : userAnswers.optJSONArray(questionId.trim());
        return answer != null ? answer : new JSONArray();
    }

    public void putUserAnswerByQuestionId(String questionId, JSONArray answer) throws JSONException {
        // Creates the map on demand, so answers can be recorded again after clearUserAnswers. A
        // null questionId throws NullPointerException at trim.
        if (userAnswers == null) {
            userAnswers = new JSONObject();
        }
        userAnswers.put(questionId.trim(), answer);
    }

    public void clearUserAnswers() {
        // Afterwards getUserAnswers returns null and every selection lookup gives an empty array.
        userAnswers = null;
    }

    public void setQuestionsList(ArrayList<QuestionEntity> questionsList) {
        // A null list becomes an empty one, so the count is 0 and index lookups return null.
        this.questionsList = questionsList != null ? questionsList : new ArrayList<QuestionEntity>();
    }

    public ArrayList<String> getObjectiveList() {
        return objectiveList;
    }

    public void setObjectiveList(ArrayList<String> objectiveList) {
        this.objectiveList = objectiveList != null ? objectiveList : new ArrayList<String>();
    }

    public String getAssessmentId() {
        return assessmentId;
    }

    public void setAssessmentId(String assessmentId) {
        this.assessmentId = assessmentId;
    }

    public String getAssessmentTitle() {
        return assessmentTitle;
    }

    public void setAssessmentTitle(String assessmentTitle) {
        this.assessmentTitle = assessmentTitle;
    }

    public boolean isSolutionMode() {
        return solutionMode;
    }

    public void setSolutionMode(boolean solutionMode) {
        this.solutionMode = solutionMode;
    }

    /** True when the questions are arranged by topic (the objective spinner is shown). */
    public boolean isArrangeBySequenceFlag() {
        return arrangeBySequenceFlag;
    }

    public void setArrangeBySequenceFlag(boolean arrangeBySequenceFlag) {
        this.arrangeBySequenceFlag = arrangeBySequenceFlag;
    }

    public boolean isCourseQuiz() {
        return courseQuiz;
    }

    public void setCourseQuiz(boolean courseQuiz) {
        this.courseQuiz = courseQuiz;
    }

    public boolean isCourseDownloaded() {
        return courseDownloaded;
    }

    public void setCourseDownloaded(boolean courseDownloaded) {
        this.courseDownloaded = courseDownloaded;
    }

    public String getCourseType() {
        return courseType;
    }

    public void setCourseType(String courseType) {
        this.courseType = courseType;
    }

    public boolean isControlledFlow() {
        return controlledFlow;
    }

    public void setControlledFlow(boolean controlledFlow) {
        this.controlledFlow = controlledFlow;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getCourseTocItemIndex() {
        return courseTocItemIndex;
    }

    public void setCourseTocItemIndex(String courseTocItemIndex) {
        this.courseTocItemIndex = courseTocItemIndex;
    }

    public long getAssessmentTime() {
        return assessmentTime;
    }

    public void setAssessmentTime(long assessmentTime) {
        this.assessmentTime = assessmentTime;
    }

    public int getMinimumSubmitTime() {
        return minimumSubmitTime;
    }

    public void setMinimumSubmitTime(int minimumSubmitTime) {
        this.minimumSubmitTime = minimumSubmitTime;
    }

    public String getAssessmentType() {
        return assessmentType;
    }

    public void setAssessmentType(String assessmentType) {
        this.assessmentType = assessmentType;
    }

    public boolean isInstantReport() {
        return instantReport;
    }

    public void setInstantReport(boolean instantReport) {
        this.instantReport = instantReport;
    }

    public String getPostSubmitMessage() {
        return postSubmitMessage;
    }

    public void setPostSubmitMessage(String postSubmitMessage) {
        this.postSubmitMessage = postSubmitMessage;
    }

    public String getAssessmentInstruction() {
        return assessmentInstruction;
    }

    public void setAssessmentInstruction(String assessmentInstruction) {
        this.assessmentInstruction = assessmentInstruction;
    }

    public LinkedHashMap<String, String> getKeyEncodingMap() {
        return keyEncodingMap;
    }

    public void setKeyEncodingMap(LinkedHashMap<String, String> keyEncodingMap) {
        // A null map becomes empty, so isAssessmentMultiLingual then depends only on the
        // questions.
        this.keyEncodingMap = keyEncodingMap != null ? keyEncodingMap : new LinkedHashMap<String, String>();
    }

    public long getPreviousAttemptTime() {
        return previousAttemptTime;
    }

    public void setPreviousAttemptTime(long previousAttemptTime) {
        this.previousAttemptTime = previousAttemptTime;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public JSONObject getAssessmentResource() {
        return assessmentResource;
    }

    public void setAssessmentResource(JSONObject assessmentResource) {
        this.assessmentResource = assessmentResource;
    }
}
