package com.brirotro.edu.beans;

/**
 * Plain holder for two strings; the fields cannot change after construction.
 */
public class StringPair {
    private String first;
    private String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
