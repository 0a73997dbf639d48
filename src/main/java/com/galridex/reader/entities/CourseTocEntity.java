/*
 * Holds one node of a course table of contents for a multi-level RecyclerView list. The nesting
 * level goes to the RecyclerViewItem superclass, and child nodes are kept as a list of this same
 * type, forming a tree. Besides identity, type and title, each node carries access and progress
 * state (enabled, locked, completed, test status, drip date and days), video playback state, and
 * discussion post and comment ids. Everything is plain get and set with no logic or checks, apart
 * from the children helpers at the end.
 */
package com.galridex.reader.entities;

import com.multilevelview.models.RecyclerViewItem;

import java.io.Serializable;
import java.util.List;

public class CourseTocEntity extends RecyclerViewItem implements Serializable {

    private String id;

    private String type;

    /**
     * Kept as a raw JSON string; nothing here parses it.
     */
    private String activityDataJson;

    private String title;

    /**
     * Null until addChildren is called; hasChildren treats null and empty alike.
     */
    private List<CourseTocEntity> children;

    private boolean enabled;

    private boolean completed;

    private String testStatus;

    private boolean newItem;

    /**
     * Starts unlocked unless setLocked is called.
     */
    private boolean isLocked = false;

    /**
     * A long, unlike videoDuration and totalTimeSpent, which are ints.
     */
    private long videoSeekPosition;

    private int totalTimeSpent;

    private int videoDuration;

    private boolean subItem;

    private String videoType;

    private String postId;

    private String CommentId;

    private String postInstruction;

    private String donloadStatus;

    private long dripdate;

    private int questionsCount;

    private int dripDays;

    /**
     * Only the level is set here; every other field keeps its Java default (null, false or 0)
     * until its setter runs.
     */
    public CourseTocEntity(int level) {
        super(level);
    }

    public boolean isNewItem() {
        return newItem;
    }

    public void setNewItem(boolean newItem) {
        this.newItem = newItem;
    }

    public String getTestStatus() {
        return testStatus;
    }

    public void setTestStatus(String testStatus) {
        this.testStatus = testStatus;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public long getDripdate() {
        return dripdate;
    }

    public void setDripdate(long dripdate) {
        this.dripdate = dripdate;
    }

    public int getDripDays() {
        return dripDays;
    }

    public void setDripDays(int dripDays) {
        this.dripDays = dripDays;
    }

    public String getDonloadStatus() {
        return donloadStatus;
    }

    public void setDonloadStatus(String donloadStatus) {
        this.donloadStatus = donloadStatus;
    }

    public String getPostInstruction() {
        return postInstruction;
    }

    public void setPostInstruction(String postInstruction) {
        this.postInstruction = postInstruction;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getCommentId() {
        return CommentId;
    }

    public void setCommentId(String commentId) {
        CommentId = commentId;
    }

    public String getVideoType() {
        return videoType;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public boolean isSubItem() {
        return subItem;
    }

    public void setSubItem(boolean subItem) {
        this.subItem = subItem;
    }

    public long getVideoSeekPosition() {
        return videoSeekPosition;
    }

    public void setVideoSeekPosition(long videoSeekPosition) {
        this.videoSeekPosition = videoSeekPosition;
    }

    public int getTotalTimeSpent() {
        return totalTimeSpent;
    }

    public void setTotalTimeSpent(int totalTimeSpent) {
        this.totalTimeSpent = totalTimeSpent;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    public int getQuestionsCount() {
        return questionsCount;
    }

    public void setQuestionsCount(int questionsCount) {
        this.questionsCount = questionsCount;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getActivityDataJson() {
        return activityDataJson;
    }

    public void setActivityDataJson(String activityJson) {
        this.activityDataJson = activityJson;
    }

    public List<CourseTocEntity> getChildren() {
        return children;
    }

    /**
     * Replaces the whole children list rather than appending, and keeps the caller's list
     * reference, so later changes to that list show through this node.
     */
    public void addChildren(List<CourseTocEntity> children) {
        this.children = children;
    }

    /**
     * False for both a null list and an empty one, so callers need not null-check getChildren
     * after this returns true.
     */
    public boolean hasChildren() {
        return !(children == null || children.size() <= 0);
    }
}
