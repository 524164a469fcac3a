package com.brirotro.edu.beans;

import java.util.List;

/**
 * A parent row of an announcement or assignment status list, with the names of the children.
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
