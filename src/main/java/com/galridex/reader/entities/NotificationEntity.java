/*
 * Carries the data for one notification: its id, type, text, date, creating user, the item it
 * points to with that item's web URL and thumbnail, and a message with the added items. Every
 * field is a String with a plain getter and setter, and nothing is parsed, checked or given a
 * default, so unset fields read as null. The class implements Serializable, and because it holds
 * only String fields the whole object can be serialized as is.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

public class NotificationEntity implements Serializable {

    /**
     * Stored in whatever text format the caller supplies; no date parsing happens here.
     */
    private String date;

    private String createdByUserId;

    private String itemId;

    private String notificationId;

    private String type;

    private String notificationText;

    private String thumbnailUrl;

    /**
     * A JSON array kept as text; callers parse it themselves if they need the individual items.
     */
    private String itemsAddedJsonArray;

    private String itemsAddedMessage;

    /**
     * Has no default value, so getItemWebUrl returns null until it is set.
     */
    private String itemWebUrl;
    public String getItemsAddedMessage() {
        return itemsAddedMessage;
    }

    public void setItemsAddedMessage(String itemsAddedMessage) {
        this.itemsAddedMessage = itemsAddedMessage;
    }

    public String getItemsAddedJsonArray() {
        return itemsAddedJsonArray;
    }

    public void setItemsAddedJsonArray(String itemsAddedJsonArray) {
        this.itemsAddedJsonArray = itemsAddedJsonArray;
    }


    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getCreatedByUserId() {
        return createdByUserId;
    }

    public void setCreatedByUserId(String createdByUserId) {
        this.createdByUserId = createdByUserId;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getItemWebUrl() {
        return itemWebUrl;
    }

    public void setItemWebUrl(String itemWebUrl) {
        this.itemWebUrl = itemWebUrl;
    }
}
