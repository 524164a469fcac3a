/*
 * Holds one calendar or timetable entry as a plain data object: identity, title and codes, a start
 * and end Calendar, place and people, free-text notes, an ordered map of extra labels and values,
 * and, for timetables, the server ids and class. Each constructor fills only the fields its kind
 * of entry needs and leaves the rest null or zero, so readers must not expect every getter to
 * return a value. Fields are fixed at construction except status, which only setStatus changes.
 * The getters hand back the stored Calendar and map objects themselves, so changes made through
 * them show in this entry.
 */
package com.brirotro.edu.utils;

import java.util.Calendar;
import java.util.LinkedHashMap;

public class EventTypes {
    private String title;
    private String code;
    /**
     * Start and end of the entry; constructors store the given Calendar objects as passed, so a
     * caller that later changes one changes this entry too.
     */
    private Calendar startTime;
    private Calendar endTime;
    private String location;
    private String teacher;
    private String subject;
    private String room;
    private String notes;
    private String category;
    /**
     * Extra label/value pairs; LinkedHashMap keeps insertion order, so they read back in the order
     * they were put.
     */
    private LinkedHashMap<String, String> extras;
    /**
     * capacity and level are set only by the constructors that take a code and a capacity;
     * elsewhere they stay 0.
     */
    private int capacity;
    /**
     * Held as long; the timetable constructors pass an int that widens, so typeOne and typeTwo
     * read back as -1 and -2.
     */
    private long id;
    private int level;
    private String section;
    private String color;
    private String description;
    private String label;
    /**
     * No constructor sets this, so it is 0 until setStatus is called.
     */
    private int status;
    /**
     * Timetable entries: the server id of the entry, its topic, its start and end as the server's
     * time strings, its class, and the ids of the faculty member and subject that take it.
     */
    private String scheduleId;
    private String topic;
    private String fromDate;
    private String toDate;
    private String standard;
    private String division;
    private int facultyId;
    private int subjectId;
    /**
     * Timetable entry kinds, passed in the id slot: typeOne (-1) is a break, typeTwo (-2) a
     * general event; a period carries its position in the day's list (0 and up) instead.
     */
    public static int typeOne = -1;
    public static int typeTwo = -2;

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getColor() {
        return color;
    }

    public int getStatus() {
        return status;
    }

    public String getCategory() {
        return category;
    }

    public String getNotes() {
        return notes;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public String getTeacher() {
        return teacher;
    }

    public LinkedHashMap<String, String> getExtras() {
        return extras;
    }

    public String getSubject() {
        return subject;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }

    public int getCapacity() {
        return capacity;
    }

    public String getRoom() {
        return room;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public String getLocation() {
        return location;
    }

    public int getLevel() {
        return level;
    }

    public String getSection() {
        return section;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public String getTopic() {
        return topic;
    }

    public String getFromDate() {
        return fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public String getStandard() {
        return standard;
    }

    public String getDivision() {
        return division;
    }

    public int getFacultyId() {
        return facultyId;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Minimal entry with only id, title and time span; every other field stays null or 0.
     */
    public EventTypes(long id, String title, Calendar eventDate, Calendar endDate) {
        this.id = id;
        this.title = title;
        this.startTime = eventDate;
        this.endTime = endDate;
    }


    /**
     * Like the next two constructors but without code, capacity or level.
     */
    public EventTypes(long id, String title, String section, Calendar dateOfEvent, Calendar endDate, String location, String teacher, String subject, String category, LinkedHashMap<String, String> extras, String room, String notes, String color) {
        this.title = title;
        this.section = section;
        this.id = id;
        this.startTime = dateOfEvent;
        this.endTime = endDate;
        this.location = location;
        this.teacher = teacher;
        this.subject = subject;
        this.category = category;
        this.extras = extras;
        this.room = room;
        this.notes = notes;
        this.color = color;
    }

    /**
     * This and the next constructor differ only in argument order: here category and the extras
     * map come before room and notes, while there room and notes come first. The map's place (11th
     * here, 13th there) is what picks the overload, so swapping string arguments still compiles
     * and puts values in the wrong fields.
     */
    public EventTypes(long id, String code, String title, String section, Calendar dateOfEvent, Calendar endDate, String location, String teacher, String subject, String category, LinkedHashMap<String, String> extras, String room, String notes, int capacity, int level, String color) {
        this.title = title;
        this.id = id;
        this.code = code;
        this.startTime = dateOfEvent;
        this.endTime = endDate;
        this.location = location;
        this.teacher = teacher;
        this.subject = subject;
        this.category = category;
        this.extras = extras;
        this.room = room;
        this.notes = notes;
        this.capacity = capacity;
        this.section = section;
        this.level = level;
        this.color = color;
    }

    public EventTypes(long id, String code, String title, String section, Calendar dateOfEvent, Calendar endDate, String location, String teacher, String subject, String room, String notes, String category, LinkedHashMap<String, String> extras, int capacity, int level, String color) {
        this.title = title;
        this.id = id;
        this.code = code;
        this.startTime = dateOfEvent;
        this.endTime = endDate;
        this.location = location;
        this.teacher = teacher;
        this.subject = subject;
        this.room = room;
        this.notes = notes;
        this.section = section;
        this.category = category;
        this.extras = extras;
        this.capacity = capacity;
        this.level = level;
        this.color = color;
    }

    /**
     * Code comes first and id second, which keeps this apart from the (long, String, Calendar,
     * Calendar) constructor; day becomes the start and time the end.
     */
    public EventTypes(String code, long id, Calendar day, Calendar time, String description, String label, String room, String notes) {
        this.code = code;
        this.id = id;
        this.startTime = day;
        this.endTime = time;
        this.description = description;
        this.label = label;
        this.room = room;
        this.notes = notes;
    }

    /**
     * A timetable period or event as the admin timetable builds it; id is the entry kind or the
     * period's position (see typeOne/typeTwo).
     */
    public EventTypes(int id, String scheduleId, String subject, String topic, Calendar startTime, Calendar endTime, String fromDate, String toDate, String teacher, String notes, LinkedHashMap<String, String> extras, String standard, String division, int facultyId, int subjectId, String room) {
        // Forwards to the next constructor, moving notes from before the extras map to after
        // standard and division; the map in 13th place is what selects that overload.
        this(id, scheduleId, subject, topic, startTime, endTime, fromDate, toDate, teacher, standard, division, notes, extras, facultyId, subjectId, room);
    }

    /**
     * The same entry in the order the faculty timetable passes it.
     */
    public EventTypes(int id, String scheduleId, String subject, String topic, Calendar startTime, Calendar endTime, String fromDate, String toDate, String teacher, String standard, String division, String notes, LinkedHashMap<String, String> extras, int facultyId, int subjectId, String room) {
        this.id = id;
        this.scheduleId = scheduleId;
        this.subject = subject;
        this.topic = topic;
        this.startTime = startTime;
        this.endTime = endTime;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.teacher = teacher;
        this.standard = standard;
        this.division = division;
        this.notes = notes;
        this.extras = extras;
        this.facultyId = facultyId;
        this.subjectId = subjectId;
        this.room = room;
    }

    /**
     * A student's timetable entry, which has no server, faculty or subject ids.
     */
    public EventTypes(int id, String subject, String topic, Calendar startTime, Calendar endTime, String fromDate, String toDate, String teacher, String notes, LinkedHashMap<String, String> extras, String standard, String division, String room) {
        // Passes null for the server id and 0 for both the faculty and subject ids, with notes
        // after the class so the map sits 13th and selects the full timetable constructor.
        this(id, null, subject, topic, startTime, endTime, fromDate, toDate, teacher, standard, division, notes, extras, 0, 0, room);
    }

    /**
     * A break: scheduleId is the server id and type is typeOne.
     */
    public EventTypes(String scheduleId, int type, Calendar startTime, Calendar endTime, String fromDate, String toDate, String standard, String division) {
        // Only id, server id, times, dates and class are set; subject, teacher, notes and extras
        // stay null, and getId() returns the type passed in.
        this.id = type;
        this.scheduleId = scheduleId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.standard = standard;
        this.division = division;
    }
}
