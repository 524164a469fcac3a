package com.brirotro.edu.beans;

/**
 * One period of a day. id and periodId hold the same value; the id "-1" marks the "add period"
 * row of the attendance list. Each constructor fills the fields its screen shows; the rest stay
 * null (secondSubject is never filled, so only the subject is shown).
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
    /**
     * Label of an assignment period row, e.g. "Maths ( 10:00 - 10:45 )".
     */
    public String details;
    /**
     * True when the period already has work; classwork, homework and dueDate then hold it.
     */
    public boolean isAlreadyFilled;
    public String classwork;
    public String homework;
    public String dueDate;

    public PeriodBean(String id) {
        this.id = id;
        this.periodId = id;
    }

    /**
     * A teacher's period, with the class it is taught in.
     */
    public PeriodBean(String id, String subject, String startTime, String endTime, String standard, String division) {
        this(id);
        this.subject = subject;
        this.startTime = startTime;
        this.endTime = endTime;
        this.standard = standard;
        this.division = division;
    }

    /**
     * A period as an admin sees it, with the name of the staff member who takes it.
     */
    public PeriodBean(String id, String subject, String startTime, String endTime, String staffName) {
        this(id);
        this.subject = subject;
        this.startTime = startTime;
        this.endTime = endTime;
        this.staffName = staffName;
    }

    /**
     * A period offered when adding an assignment.
     */
    public PeriodBean(String id, String details, boolean isAlreadyFilled, String classwork, String homework, String dueDate) {
        this(id);
        this.details = details;
        this.isAlreadyFilled = isAlreadyFilled;
        this.classwork = classwork;
        this.homework = homework;
        this.dueDate = dueDate;
    }
}
