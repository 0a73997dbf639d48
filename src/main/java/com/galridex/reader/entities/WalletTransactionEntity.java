/*
 * Mutable holder for one wallet transaction with plain getters and setters. Amount and closing
 * balance are longs stored with no unit conversion or sign check. The date and message are Strings
 * that stay null until set.
 */
package com.galridex.reader.entities;

/**
 * One wallet transaction: amount, closing balance, display date and message.
 */
public class WalletTransactionEntity {

    private long amount;

    private long closingBalance;

    private String date;

    private String title;

    public long getAmount() {
        return amount;
    }

    public long getClosingBalance() {
        return closingBalance;
    }

    public String getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setClosingBalance(long closingBalance) {
        this.closingBalance = closingBalance;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
