package com.brirotro.edu.beans;

/**
 * A student row of an announcement or assignment status list. The list shows
 * "[standard] division", where standard is the class and division the roll number.
 */
public class StudentStatus {

    private String name;
    private String standard;
    private String division;
    private String mobileNumber;

    public StudentStatus(String name, String classes, String rollNumber, String mobileNumber) {
        this.name = name;
        this.standard = classes;
        this.division = rollNumber;
        this.mobileNumber = mobileNumber;
    }

    public String getName() {
        return name;
    }

    public String getStandard() {
        return standard;
    }

    public String getDivision() {
        return division;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }
}
