package com.brirotro.edu.beans;

/**
 * A student row of an announcement or assignment status list. The list shows
 * "[classes] rollNumber".
 */
public class StudentStatus {

    private String name;
    private String classes;
    private String rollNumber;
    private String mobileNumber;

    public StudentStatus(String name, String classes, String rollNumber, String mobileNumber) {
        this.name = name;
        this.classes = classes;
        this.rollNumber = rollNumber;
        this.mobileNumber = mobileNumber;
    }

    public String getName() {
        return name;
    }

    public String getClasses() {
        return classes;
    }

    public String getRollNumber() {
        return rollNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }
}
