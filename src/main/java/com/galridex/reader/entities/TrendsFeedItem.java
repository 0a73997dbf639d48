package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One trending hashtag and how often it was used. Lists of it are kept in the saved instance state,
 * so it is Serializable.
 */
public class TrendsFeedItem implements Serializable {

    private String trendLabel;

    private String trendCount;

    public String getTrendLabel() {
        return trendLabel;
    }

    public String getTrendCount() {
        return trendCount;
    }

    public void setTrendLabel(String trendLabel) {
        this.trendLabel = trendLabel;
    }

    public void setTrendCount(String trendCount) {
        this.trendCount = trendCount;
    }
}
