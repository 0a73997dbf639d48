package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One product variant of a course (e.g. "Online" or "Pendrive") with the validity choices it is
 * sold with.
 */
public class ProductVariant implements Serializable {

    private final String id;
    private final String productType;
    private final ArrayList<ValidityVariant> validityVariants;

    public ProductVariant(String id, String productType, ArrayList<ValidityVariant> validityVariants) {
        this.id = id;
        this.productType = productType;
        this.validityVariants = validityVariants;
    }

    public String getId() {
        return id;
    }

    public String getProductType() {
        return productType;
    }

    public ArrayList<ValidityVariant> getValidityVariants() {
        return validityVariants;
    }
}
