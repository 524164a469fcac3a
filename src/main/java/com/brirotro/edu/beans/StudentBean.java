package com.brirotro.edu.beans;

/**
 * A child of the signed-in parent, one row of the "children" table. studentId and id both hold
 * the child's user id.
 */
public class StudentBean {

    public String studentId;
    public String id;
    public String name;
    public String username;

    public StudentBean(String userId, String name, String username) {
        this.studentId = userId;
        this.id = userId;
        this.name = name;
        this.username = username;
    }
}
