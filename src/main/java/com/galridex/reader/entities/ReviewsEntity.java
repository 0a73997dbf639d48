/*
 * Plain holder for one review as filled elsewhere and read by the review list. Each field has a
 * getter and setter that store and return the value unchanged, with no checks or conversions. Text
 * fields start as empty strings, so a review whose parser skips a field still yields "" rather
 * than null from its getter. The rating starts at 0 and the three flags at false.
 */
package com.galridex.reader.entities;

/**
 * One course review as the review list shows it; filled by Utility.parseCourseReviews.
 */
public class ReviewsEntity {

    private String id = "";
    private String ownerName = "";
    private String profileImageUrl = "";
    /**
     * No range is enforced: any float passed to setRating, including a negative one or NaN, comes
     * back as is.
     */
    private float rating;
    private String reviewText = "";
    private String createdDate = "";
    private boolean featured;
    private boolean myReview;
    private boolean verifiedPurchase;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String ownerName) { this.ownerName = ownerName; }
    public String getProfileImageUrl() { return profileImageUrl; }
    public void setProfileImageUrl(String profileImageUrl) { this.profileImageUrl = profileImageUrl; }
    public float getRating() { return rating; }
    public void setRating(float rating) { this.rating = rating; }
    /** The review text (the trailing "m" is part of the name the adapter calls). */
    public String getReviewTextm() { return reviewText; }
    public void setReviewText(String reviewText) { this.reviewText = reviewText; }
    /** The creation date, already formatted for display. */
    public String getCreatedDate() { return createdDate; }
    public void setCreatedDate(String createdDate) { this.createdDate = createdDate; }
    public boolean isFeatured() { return featured; }
    public void setFeatured(boolean featured) { this.featured = featured; }
    public boolean isMyReview() { return myReview; }
    public void setMyReview(boolean myReview) { this.myReview = myReview; }
    public boolean isVerifiedPurchase() { return verifiedPurchase; }
    public void setVerifiedPurchase(boolean verifiedPurchase) { this.verifiedPurchase = verifiedPurchase; }
}
