package com.brirotro.edu.beans;

/**
 * This is a read-only holder; the constructor takes subject before grade, unlike the field order.
 */
public class ClassInfo {

    private String title;
    private String grade;
    private String subject;
    private String date;
    private String remarks;

    /**
     * Argument order is title, subject, grade, which is not the order the fields are assigned in.
     */
    public ClassInfo(String title, String subject, String grade, String date, String remarks) {
        this.title = title;
        this.grade = grade;
        this.subject = subject;
        this.date = date;
        this.remarks = remarks;
    }

    public String getDate() {
        return this.date;
    }

    public String getTitle() {
        return this.title;
    }

    public String getGrade() {
        return this.grade;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getRemarks() {
        return this.remarks;
    }

}
