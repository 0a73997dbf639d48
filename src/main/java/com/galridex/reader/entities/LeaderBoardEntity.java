/*
 * Holds one leaderboard row's name, marks text, rank and profile image URL through plain
 * accessors. It is not Serializable, so it cannot go into an Intent extra or Bundle as it stands.
 */
package com.galridex.reader.entities;

/**
 * One row of an assessment leaderboard.
 */
public class LeaderBoardEntity {

    private String name;

    /**
     * Marks already formatted as text. Spelled "Obtainer" like its setter.
     */
    private String marksObtainer;

    /**
     * 0 until setRank runs; nothing here keeps ranks unique or in order.
     */
    private int rank;

    /**
     * Null until set, so a caller loading the image must handle a row with no URL.
     */
    private String profileImageUrl;

    public void setName(String name) {
        this.name = name;
    }

    public void setMarksObtainer(String marksObtainer) {
        this.marksObtainer = marksObtainer;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public String getName() {
        return name;
    }

    public String getMarksObtainer() {
        return marksObtainer;
    }

    public int getRank() {
        return rank;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }
}
