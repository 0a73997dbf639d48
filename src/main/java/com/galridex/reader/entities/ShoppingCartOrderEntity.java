/*
 * Mutable holder for one cart line: eight String fields, each with a plain getter and setter and
 * no validation. All fields start null until set. Numeric values such as MRP, sub-total and
 * discount stay as text, so any arithmetic or formatting must parse them where they are used.
 */
package com.galridex.reader.entities;

/**
 * One item in the shopping cart. Prices and the discount percentage are kept as text.
 */
public class ShoppingCartOrderEntity {

    /**
     * Kept as a raw String that this class never parses, so whatever text the caller stored comes
     * back unchanged.
     */
    private String itemJsonObject;

    private String discount;

    private String imageSrc;

    private String itemName;

    private String mrp;

    private String subTotal;

    private String itemId;

    private String itemType;

    public String getItemJsonObject() {
        return itemJsonObject;
    }

    public void setItemJsonObject(String itemJsonObject) {
        this.itemJsonObject = itemJsonObject;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getImageSrc() {
        return imageSrc;
    }

    public void setImageSrc(String imageSrc) {
        this.imageSrc = imageSrc;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public String getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(String subTotal) {
        this.subTotal = subTotal;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }
}
