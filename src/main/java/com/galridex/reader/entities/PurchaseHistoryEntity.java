/*
 * Holds one transaction's ids, payment mode, amount, date and promo details, plus its items both
 * as text and as a list of PurchaseItemEntity. The two item forms are set by separate calls, and
 * nothing keeps them in step. PurchaseItemEntity is also Serializable, so the transaction and its
 * list serialize together.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One purchase transaction with its items. It travels as an Intent extra, so it is Serializable.
 */
public class PurchaseHistoryEntity implements Serializable {

    private String transactionId;

    private String orderId;

    private String paymentMode;

    /**
     * Kept as text, so a caller summing or formatting amounts must parse it.
     */
    private String amount;

    private String date;

    /**
     * Null when the order had no promo code discount.
     */
    private Double promoDiscount;

    private String promoCode;

    /**
     * The text form of the items, set apart from purchasedItemsList.
     */
    private String items;

    /**
     * Null until setPurchasedItemsList runs.
     */
    private ArrayList<PurchaseItemEntity> purchasedItemsList;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Returns null until setPromoDiscount runs. The setter takes a primitive double, so once set
     * the value cannot return to null: setPromoDiscount(0) stores 0.0, not null.
     */
    public Double getPromoDiscount() {
        return promoDiscount;
    }

    public void setPromoDiscount(double promoDiscount) {
        this.promoDiscount = promoDiscount;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public ArrayList<PurchaseItemEntity> getPurchasedItemsList() {
        return purchasedItemsList;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show here.
     */
    public void setPurchasedItemsList(ArrayList<PurchaseItemEntity> purchasedItemsList) {
        this.purchasedItemsList = purchasedItemsList;
    }
}
