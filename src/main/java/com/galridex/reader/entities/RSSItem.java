/*
 * Holds one article's id, title, link, description, publication date, author, clean-up pattern,
 * saved-copy path, cover flag and image size, each set and read through plain accessors with no
 * parsing. Strings are null and ints 0 until set, so a caller must check offlineUri and the image
 * size before use.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One news article or blog post. It travels as an Intent extra and in fragment arguments, so it is
 * Serializable.
 */
public class RSSItem implements Serializable {

    private String id;

    private String title;

    private String link;

    private String description;

    /**
     * Kept as text; no date parsing or ordering is done here.
     */
    private String pubdate;

    private String author;

    /**
     * Pattern text stored per item; nothing here compiles or checks it.
     */
    private String cleanRegex;

    /**
     * Path of the saved copy; empty when the article is not saved.
     */
    private String offlineUri;

    /**
     * False until setCover runs.
     */
    private boolean cover;

    /**
     * imgHeight and imgWidth are 0 until set, so a ratio such as imgHeight / imgWidth must check
     * for 0 first, since int division by 0 throws ArithmeticException.
     */
    private int imgHeight;

    private int imgWidth;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPubdate() {
        return pubdate;
    }

    public void setPubdate(String pubdate) {
        this.pubdate = pubdate;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCleanRegex() {
        return cleanRegex;
    }

    public void setCleanRegex(String cleanRegex) {
        this.cleanRegex = cleanRegex;
    }

    public String getOfflineUri() {
        return offlineUri;
    }

    /**
     * Until this runs the field is null rather than empty, so a check for the not-saved case has
     * to cover both null and "".
     */
    public void setOfflineUri(String offlineUri) {
        this.offlineUri = offlineUri;
    }

    public boolean isCover() {
        return cover;
    }

    public void setCover(boolean cover) {
        this.cover = cover;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }
}
