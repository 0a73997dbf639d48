/*
 * Holds one bookmark's id, section, segments, selected text and creation date as strings, each
 * null until its setter runs. No value is parsed or checked here.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One bookmark or highlight of a book. Lists of it travel as Intent extras, so it is Serializable.
 */
public class BookmarkEntity implements Serializable {

    private String id;

    private String sectionId;

    /**
     * Stored as the text given; nothing here checks its format.
     */
    private String segments;

    private String selectedText;

    /**
     * Text, not a date type, so any ordering or formatting by date is left to the caller.
     */
    private String createdDate;

    public String getId() {
        return id;
    }

    public String getSectionId() {
        return sectionId;
    }

    public String getSegments() {
        return segments;
    }

    public String getSelectedText() {
        return selectedText;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public void setSegments(String segments) {
        this.segments = segments;
    }

    public void setSelectedText(String selectedText) {
        this.selectedText = selectedText;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }
}
