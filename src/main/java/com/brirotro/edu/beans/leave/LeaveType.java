/*
 * Pairs a leave type's id with its name in public mutable fields.
 */
package com.brirotro.edu.beans.leave;

public class LeaveType {

    public String id;
    public String name;

    public LeaveType(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
