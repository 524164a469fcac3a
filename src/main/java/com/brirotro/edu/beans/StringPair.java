package com.brirotro.edu.beans;

/**
 * The field names are crossed: getFirst returns the first constructor argument and getSecond
 * returns the second.
 */
public class StringPair {
    private String second;
    private String first;

    public StringPair(String second, String first) {
        this.second = second;
        this.first = first;
    }

    public String getFirst() {
        return second;
    }

    public String getSecond() {
        return first;
    }
}
