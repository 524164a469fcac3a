package com.brirotro.edu.beans;

/**
 * Holds a generic row of four strings plus two flags; the constructor sets every field except
 * checked, which always starts false.
 */
public class LabeledItem {

    public String  label;
    public String   subLabel;
    public String   detail;
    public String   extra;
    public boolean  selected;
    public boolean  checked = false;

    public LabeledItem(String label, String subLabel, String detail, String extra, boolean selected) {
        this.label = label;
        this.subLabel = subLabel;
        this.detail = detail;
        this.extra = extra;
        this.selected = selected;
    }
}
