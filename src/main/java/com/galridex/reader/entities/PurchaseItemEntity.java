/*
 * Holds one purchased item's type, ids, title, quantity, price and mrp as text, with the discount
 * kept as a boxed Double. Values are stored as given, with no parsing.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One item of a purchase transaction; part of the Serializable PurchaseHistoryEntity.
 */
public class PurchaseItemEntity implements Serializable {

    private String type;

    private String id;

    private String title;

    /**
     * Text like price and mrp, so any arithmetic on quantity needs parsing first.
     */
    private String quantity;

    private String price;

    /**
     * Null until setDiscount runs; the setter takes a primitive double, so once set it cannot be
     * reset to null.
     */
    private Double discount;

    private String mrp;

    private String pubProductId;

    private String eid;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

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

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * Returns a Double that may be null; unboxing it to a double for an item never given a
     * discount throws NullPointerException.
     */
    public Double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public void setPubProductId(String pubProductId) {
        this.pubProductId = pubProductId;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }
}
