package com.brirotro.edu.beans;

import java.util.List;

/**
 * One parent row of a "seen by" report: name, mobile number and one text line per child.
 */
public class ParentStatus {
    private String name;
    private String mobileNumber;
    private List<String> children;

    public ParentStatus(String name, String mobileNumber, List<String> children) {
        this.name = name;
        this.mobileNumber = mobileNumber;
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public List<String> getChildren() {
        return children;
    }
}
