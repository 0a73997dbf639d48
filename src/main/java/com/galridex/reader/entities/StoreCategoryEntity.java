package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One category of a store, video or blog listing, with its item count and where it leads. Lists of
 * it travel in fragment arguments, so it is Serializable.
 */
public class StoreCategoryEntity implements Serializable {

    private String title;

    private int count;

    private int level;

    private String queryData;

    private ArrayList<String> breadCrum;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getQueryData() {
        return queryData;
    }

    public void setQueryData(String queryData) {
        this.queryData = queryData;
    }

    public ArrayList<String> getBreadCrum() {
        return breadCrum;
    }

    public void setBreadCrum(ArrayList<String> breadCrum) {
        this.breadCrum = breadCrum;
    }
}
