/*
 * Holds a text with a selected flag and an index; index starts at 0, and the two-argument
 * constructor does not set it.
 */
package com.brirotro.edu.beans;

public class Selection {

    public String text;
    public boolean selected = false;
    public int index = 0;

    public Selection() {
    }

    public Selection(String text, boolean selected) {
        this.text = text;
        this.selected = selected;
    }
}
