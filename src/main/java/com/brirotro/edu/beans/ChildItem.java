/*
 * Holds a child's name, GR number and user id. All three are set once in the constructor and only
 * read through the getters.
 */
package com.brirotro.edu.beans;

public class ChildItem {

    private String name;
    private String grNumber;
    private String userId;

    public ChildItem(String name, String grNumber, String userId) {
        this.name = name;
        this.grNumber = grNumber;
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public String getGrNumber() {
        return grNumber;
    }

    public String getUserId() {
        return userId;
    }
}
