package com.brirotro.edu.beans;

/**
 * This is a read-only holder; the constructor takes time before subject, unlike the field order.
 */
public class ClassInfo {

    private String date;
    private String subject;
    private String time;
    private String details;
    private String total;

    /**
     * Argument order is date, time, subject, which is not the order the fields are assigned in.
     */
    public ClassInfo(String date, String time, String subject, String details, String total) {
        this.date = date;
        this.subject = subject;
        this.time = time;
        this.details = details;
        this.total = total;
    }

    public String getDetails() {
        return this.details;
    }

    public String getDate() {
        return this.date;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getTime() {
        return this.time;
    }

    public String getTotal() {
        return this.total;
    }

}
