package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One choice of a store filter (price, author, language or publisher) with its item count and
 * whether the user ticked it. Lists of it travel as Intent extras, so it is Serializable.
 */
public class FiltersEntity implements Serializable {

    private String label;

    private int count;

    private boolean checked;

    private String languageKey;

    public void toggleChecked() {
        checked = !checked;
    }

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLanguageKey(String languageKey) {
        this.languageKey = languageKey;
    }

    public String getLanguageKey() {
        return languageKey;
    }
}
