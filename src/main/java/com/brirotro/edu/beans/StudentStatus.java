package com.brirotro.edu.beans;

/**
 * One student row of a "seen by" report: name, standard, division and mobile number.
 */
public class StudentStatus {
    private String name;
    private String standard;
    private String division;
    private String mobileNumber;

    public StudentStatus(String name, String standard, String division, String mobileNumber) {
        this.name = name;
        this.standard = standard;
        this.division = division;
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
