/*
 * Holds a product's fields with non-null defaults: strings start as "" or "0", JSON texts as "[]"
 * or "{}", and some availability flags as true, so a parser that skips a missing key still leaves
 * a usable value. Prices, discount and rating are text, so callers parse them. The variant list is
 * created once and filled in place through its getter, and isProductVariant tells from that list
 * alone whether any variant was added.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One store or library product (course, eBook, assessment, video or package), filled by the
 * Utility parsers from the server JSON. Lists of it travel in Bundles, so it is Serializable.
 */
public class BookEntity implements Serializable {

    /**
     * bookId and bookIdExist are separate strings, both "" until set; nothing here keeps them in
     * step.
     */
    private String bookId = "";
    private String bookIdExist = "";
    private String webUrlId = "";
    private String title = "";
    private String thumbnailUrl = "";
    /**
     * Price, mrp and discount default to "0" rather than "", so parsing an unset entity yields 0:
     * Double.parseDouble("0") gives 0.0, while Double.parseDouble("") would throw
     * NumberFormatException.
     */
    private String price = "0";
    private String mrp = "0";
    private String discount = "0";
    private String publisher = "";
    private String displayLanguage = "";
    private String description = "";
    /**
     * Defaults to "0" for the same reason as price: an unrated product parses to 0.
     */
    private String rating = "0";
    /**
     * The int counters all start at 0, so a product the parser gave no counts shows zero rather
     * than failing.
     */
    private int totalRatings;
    private int userCount;
    private int discussionCount;
    private int courseCountInPackage;
    private String courseType = "";
    private String productType = "";
    private String bookType = "";
    private String videoUrl = "";
    private String validity = "";
    private String validityType = "";
    /**
     * expired and showValidity start false, so an entity never given them reads as valid with its
     * validity hidden.
     */
    private boolean expired;
    private boolean showValidity;
    private String subject = "";
    private int liveClassCount;
    private int liveTestCount;
    private int upcomingClassCount;
    private int upcomingTestCount;
    /**
     * Local download state of a library course: "download", "downloading" or "remove". Spelled
     * "donload" like CourseTocEntity.
     */
    private String donloadStatus = "download";
    /**
     * availableOnAndroid, availableForMarket and allowReview default to true, unlike allowOffLine
     * and sample, so an entity whose parser never sets them counts as available and reviewable.
     */
    private boolean availableOnAndroid = true;
    private boolean availableForMarket = true;
    private boolean allowOffLine;
    private boolean allowReview = true;
    private boolean sample;
    /**
     * Both JSON array texts default to "[]", so new JSONArray on an unset entity gives an empty
     * array instead of throwing JSONException on an empty string.
     */
    private String sampleSectionJsonArray = "[]";
    private String courseTocItemsJsonArray = "[]";
    /**
     * Null when the product states no question count (only assessments do).
     */
    private String totalQuestionCount;
    /**
     * The source JSON as text; the cart sends it to the server as the order item.
     */
    private String bookJsonObject = "{}";
    /**
     * Final and created here, so the list is never null and never replaced; callers add variants
     * through getProductVariants. ProductVariant is Serializable, so the list serializes with the
     * entity.
     */
    private final ArrayList<ProductVariant> productVariants = new ArrayList<>();

    /**
     * One-line accessors with no checks: a setter given null replaces the default, so the non-null
     * defaults hold only until such a call.
     */
    public String getBookId() { return bookId; }
    public void setBookId(String bookId) { this.bookId = bookId; }
    public String getBookIdExist() { return bookIdExist; }
    public void setBookIdExist(String bookIdExist) { this.bookIdExist = bookIdExist; }
    public String getWebUrlId() { return webUrlId; }
    public void setWebUrlId(String webUrlId) { this.webUrlId = webUrlId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public String getMrp() { return mrp; }
    public void setMrp(String mrp) { this.mrp = mrp; }
    public String getDiscount() { return discount; }
    public void setDiscount(String discount) { this.discount = discount; }
    public String getPublisher() { return publisher; }
    public void setPublisher(String publisher) { this.publisher = publisher; }
    public String getDisplayLanguage() { return displayLanguage; }
    public void setDisplayLanguage(String displayLanguage) { this.displayLanguage = displayLanguage; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getRating() { return rating; }
    public void setRating(String rating) { this.rating = rating; }
    public int getTotalRatings() { return totalRatings; }
    public void setTotalRatings(int totalRatings) { this.totalRatings = totalRatings; }
    public int getUserCount() { return userCount; }
    public void setUserCount(int userCount) { this.userCount = userCount; }
    public int getDiscussionCount() { return discussionCount; }
    public void setDiscussionCount(int discussionCount) { this.discussionCount = discussionCount; }
    public int getCourseCountInPackage() { return courseCountInPackage; }
    public void setCourseCountInPackage(int courseCountInPackage) { this.courseCountInPackage = courseCountInPackage; }
    public String getCourseType() { return courseType; }
    public void setCourseType(String courseType) { this.courseType = courseType; }
    public String getProductType() { return productType; }
    public void setProductType(String productType) { this.productType = productType; }
    public String getBookType() { return bookType; }
    public void setBookType(String bookType) { this.bookType = bookType; }
    public String getVideoUrl() { return videoUrl; }
    public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }
    public String getValidity() { return validity; }
    public void setValidity(String validity) { this.validity = validity; }
    public String getValidityType() { return validityType; }
    public void setValidityType(String validityType) { this.validityType = validityType; }
    public boolean isExpired() { return expired; }
    public void setExpired(boolean expired) { this.expired = expired; }
    public boolean isShowValidity() { return showValidity; }
    public void setShowValidity(boolean showValidity) { this.showValidity = showValidity; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public int getLiveClassCount() { return liveClassCount; }
    public void setLiveClassCount(int liveClassCount) { this.liveClassCount = liveClassCount; }
    public int getLiveTestCount() { return liveTestCount; }
    public void setLiveTestCount(int liveTestCount) { this.liveTestCount = liveTestCount; }
    public int getUpcomingClassCount() { return upcomingClassCount; }
    public void setUpcomingClassCount(int upcomingClassCount) { this.upcomingClassCount = upcomingClassCount; }
    public int getUpcomingTestCount() { return upcomingTestCount; }
    public void setUpcomingTestCount(int upcomingTestCount) { this.upcomingTestCount = upcomingTestCount; }
    /**
     * Any string is accepted; nothing here checks that it is one of the three states.
     */
    public String getDonloadStatus() { return donloadStatus; }
    public void setDonloadStatus(String donloadStatus) { this.donloadStatus = donloadStatus; }
    public boolean isAvailableOnAndroid() { return availableOnAndroid; }
    public void setAvailableOnAndroid(boolean availableOnAndroid) { this.availableOnAndroid = availableOnAndroid; }
    public boolean isAvailableForMarket() { return availableForMarket; }
    public void setAvailableForMarket(boolean availableForMarket) { this.availableForMarket = availableForMarket; }
    public boolean isAllowOffLine() { return allowOffLine; }
    public void setAllowOffLine(boolean allowOffLine) { this.allowOffLine = allowOffLine; }
    public boolean isAllowReview() { return allowReview; }
    public void setAllowReview(boolean allowReview) { this.allowReview = allowReview; }
    public boolean isSample() { return sample; }
    public void setSample(boolean sample) { this.sample = sample; }
    public String getSampleSectionJsonArray() { return sampleSectionJsonArray; }
    public void setSampleSectionJsonArray(String sampleSectionJsonArray) { this.sampleSectionJsonArray = sampleSectionJsonArray; }
    public String getCourseTocItemsJsonArray() { return courseTocItemsJsonArray; }
    public void setCourseTocItemsJsonArray(String courseTocItemsJsonArray) { this.courseTocItemsJsonArray = courseTocItemsJsonArray; }
    public String getTotalQuestionCount() { return totalQuestionCount; }
    public void setTotalQuestionCount(String totalQuestionCount) { this.totalQuestionCount = totalQuestionCount; }
    public String getBookJsonObject() { return bookJsonObject; }
    public void setBookJsonObject(String bookJsonObject) { this.bookJsonObject = bookJsonObject; }
    /**
     * Returns the field itself, so adding to the returned list changes this entity and is seen by
     * isProductVariant.
     */
    public ArrayList<ProductVariant> getProductVariants() { return productVariants; }

    /**
     * True once at least one variant is in the list: after one add it returns true, and after the
     * list is cleared it returns false again.
     */
    public boolean isProductVariant() {
        return !productVariants.isEmpty();
    }
}
