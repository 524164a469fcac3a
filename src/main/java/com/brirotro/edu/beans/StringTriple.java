/*
 * Holds three strings that have getters but no setters, so they cannot change after construction.
 */
package com.brirotro.edu.beans;

public class StringTriple {
    private String first;
    private String second;
    private String third;

    public StringTriple(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Leaves first null, so getFirst returns null for triples built this way.
     */
    public StringTriple(String second, String third) {
        this.second = second;
        this.third = third;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    public String getThird() {
        return third;
    }
}
