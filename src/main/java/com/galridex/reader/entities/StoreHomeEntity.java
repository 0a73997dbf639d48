package com.galridex.reader.entities;

import java.util.ArrayList;

/**
 * One store row (or store content link): which items to list and how, plus the items loaded so
 * far. Filled by Utility.parseStoreUrl.
 */
public class StoreHomeEntity {

    private String type = "";
    private String title = "";
    private String queryData = "{}";
    private int level = 1;
    private String sortBy = "createdDate";
    private String sortDir = "-1";
    private String filterLabel = "";
    /**
     * Offset of the last page requested. It starts one page (12) before 0 because the loader adds
     * 12 before each request and fetches only while the list holds at least skip + 12 items.
     */
    private int skip = -12;
    private boolean isLoading;
    private final ArrayList<BookEntity> itemList = new ArrayList<>();

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getQueryData() { return queryData; }
    public void setQueryData(String queryData) { this.queryData = queryData; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public String getSortBy() { return sortBy; }
    public void setSortBy(String sortBy) { this.sortBy = sortBy; }
    public String getSortDir() { return sortDir; }
    public void setSortDir(String sortDir) { this.sortDir = sortDir; }
    public String getFilterLabel() { return filterLabel; }
    public void setFilterLabel(String filterLabel) { this.filterLabel = filterLabel; }
    public int getSkip() { return skip; }
    public void setSkip(int skip) { this.skip = skip; }
    public boolean isLoading() { return isLoading; }
    public void setIsLoading(boolean isLoading) { this.isLoading = isLoading; }

    /** The loaded items; always the same list object, which addItemList appends to. */
    public ArrayList<BookEntity> getItemList() { return itemList; }

    public void addItemList(ArrayList<BookEntity> items) { itemList.addAll(items); }
}
