package com.brirotro.edu.beans;

/**
 * A student row of the staff student search. studentId and userId hold the same id, username and
 * userName the same login name, status and activeStatus the same status ("0" means inactive).
 */
public class StudentBean2 {

    public String studentId;
    public String userId;
    public String name;
    public String username;
    public String userName;
    public String rollNumber;
    public String standardDivision;
    public String status;
    public String activeStatus;
    public String parentName;

    public StudentBean2(String userId, String name, String username, String rollNumber, String grNumber,
                        String standardDivision, String status, String email, String address, String phone,
                        String admissionDate, String birthDate, String parentName, String gender) {
        this.studentId = userId;
        this.userId = userId;
        this.name = name;
        this.username = username;
        this.userName = username;
        this.rollNumber = rollNumber;
        this.standardDivision = standardDivision;
        this.status = status;
        this.activeStatus = status;
        this.parentName = parentName;
    }
}
