package com.brirotro.edu.beans;

/**
 * A period row. id and periodId hold the same id; "-1" is the add-schedule row. Teacher rows have
 * standard and division, admin rows a staff name, assignment rows a label in details and the work
 * already filled for the period.
 */
public class PeriodBean {

    public String id;
    public String periodId;
    public String subject;
    public String secondSubject;
    public String startTime;
    public String endTime;
    public String standard;
    public String division;
    public String staffName;
    public String details;
    public boolean isAlreadyFilled;
    public String classwork;
    public String homework;

    public PeriodBean(String id) {
        this.id = id;
        this.periodId = id;
    }

    public PeriodBean(String id, String subject, String startTime, String endTime, String standard, String division) {
        this(id);
        this.subject = subject;
        this.startTime = startTime;
        this.endTime = endTime;
        this.standard = standard;
        this.division = division;
    }

    public PeriodBean(String id, String subject, String startTime, String endTime, String staffName) {
        this(id);
        this.subject = subject;
        this.startTime = startTime;
        this.endTime = endTime;
        this.staffName = staffName;
    }

    public PeriodBean(String id, String details, boolean isAlreadyFilled, String classwork, String homework, String dueDate) {
        this(id);
        this.details = details;
        this.isAlreadyFilled = isAlreadyFilled;
        this.classwork = classwork;
        this.homework = homework;
    }
}
