package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One chapter of an assessment subject: its name, the ids of the assessments that list it and its
 * goals. It travels whole as an Intent extra, so it and its goals are Serializable.
 */
public class AssessmentChaptersEntity implements Serializable {

    private String chapterName;

    private ArrayList<String> assessmentIdList;

    private ArrayList<AssessmentGoalsEntity> goalList;

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public ArrayList<String> getAssessmentIdList() {
        return assessmentIdList;
    }

    public void setAssessmentIdList(ArrayList<String> assessmentIdList) {
        this.assessmentIdList = assessmentIdList;
    }

    public ArrayList<AssessmentGoalsEntity> getGoalList() {
        return goalList;
    }

    public void setGoalList(ArrayList<AssessmentGoalsEntity> goalList) {
        this.goalList = goalList;
    }
}
