package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Where one news tab reads its RSS feed: the feed URL, the name of its page parameter and the page
 * fetched last. It is passed in fragment arguments, so it is Serializable.
 */
public class NewsFeedMetaEntity implements Serializable {

    private String label;

    private int pageNo;

    private String pagedLabel;

    private String url;

    private String cleanRegex;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public String getPagedLabel() {
        return pagedLabel;
    }

    public void setPagedLabel(String pagedLabel) {
        this.pagedLabel = pagedLabel;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCleanRegex() {
        return cleanRegex;
    }

    public void setCleanRegex(String cleanRegex) {
        this.cleanRegex = cleanRegex;
    }
}
