package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One validity choice of a product variant (e.g. "6 months") with its price and MRP as text.
 */
public class ValidityVariant implements Serializable {

    private final String id;
    private final String label;
    private final String price;
    private final String mrp;

    public ValidityVariant(String id, String label, String price, String mrp) {
        this.id = id;
        this.label = label;
        this.price = price;
        this.mrp = mrp;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getPrice() {
        return price;
    }

    public String getMrp() {
        return mrp;
    }
}
