package backend;

import static backend.Router.error;
import static backend.Router.ok;
import static backend.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Stands in for the backend's endpoints of attendance and the timetable.
 *
 * Classes: the "standards" table [{standard, divisions[]}]; students are the accounts of
 * user_type student with their standard, division and roll_no.
 *
 * Table "timetable": one entry of a class's day {id, type class | break | event, standard,
 * division, weekdays [1 = Monday .. 7] (an entry of every such week) or date (yyyy-MM-dd, that day
 * only), start_time and end_time (HH:mm), staff_id, subject_id, classroom, topic, event_name,
 * default_note, other_details {}}.
 *
 * Table "attendance": one mark of a student {id, student_id, date, period_id ("" for the school's
 * daily attendance, else the timetable entry), status P | A, on_leave 0/1 (a confirmed leave of
 * "student_leaves" takes in the day), taken_by}. A day's "dateinfo" names the published
 * "holidays" that take it in.
 */
public class AttendanceApi {

    static void register(Router r) {
        r.add("GET", "listRollno", true, AttendanceApi::rollList);
        r.add("POST", "attendance", true, AttendanceApi::takeAttendance);
        r.add("GET", "getDailyAttendance", true, AttendanceApi::dailyAttendance);
        r.add("POST", "getAttendanceCountMonthWise", true, AttendanceApi::monthCounts);
        r.add("GET", "attendances", true, AttendanceApi::periodAttendance);
        r.add("GET", "ttForApp/{student_id}", true, AttendanceApi::studentTimetable);
        r.add("GET", "ttForAdmin", true, AttendanceApi::classTimetable);
        r.add("GET", "ttForStaff", true, AttendanceApi::staffTimetable);
        r.add("POST", "getPeriodList", true, AttendanceApi::periodList);
        r.add("POST", "getScheduleFacultyList", true, AttendanceApi::facultyList);
        r.add("POST", "getScheduleSubjectList", true, AttendanceApi::subjectList);
        r.add("POST", "scheduleAction", true, AttendanceApi::scheduleAction);
    }

    /**
     * Query standard, division, attendance_date [, period_id]: the class's students by roll number,
     * each with the stored mark of that day (or period), present when none is stored;
     * attendance_taken tells whether marks are stored.
     */
    static JsonObject rollList(Router.Req req) {
        String date = req.get("attendance_date");
        String period = req.get("period_id") == null ? "" : req.get("period_id");
        if (!isStaff(req.user)) {
            return error("You have no rights to take attendance.");
        }
        List<JsonObject> students = students(req.store, req.get("standard"), req.get("division"));
        if (students.isEmpty()) {
            return error("No students in this class.");
        }
        boolean taken = false;
        JsonArray list = new JsonArray();
        for (JsonObject s : students) {
            JsonObject mark = mark(req.store, str(s, "user_id"), date, period);
            taken |= mark != null;
            JsonObject o = new JsonObject();
            o.add("first_name", s.get("first_name"));
            o.add("last_name", s.get("last_name"));
            o.add("rollNumber", s.get("roll_no"));
            JsonObject parent = parentOf(req.store, str(s, "user_id"));
            o.addProperty("parent_phone_no", parent == null ? "" : str(parent, "phone_no"));
            o.addProperty("status", mark == null ? "P" : str(mark, "status"));
            o.addProperty("on_leave", mark != null ? mark.get("on_leave").getAsInt() : onLeave(req.store, str(s, "user_id"), date(date)) ? 1 : 0);
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.addProperty("student_data", list.toString());
        data.addProperty("attendance_taken", taken);
        return ok(data, "");
    }

    /**
     * Body {rollno (absent roll numbers, comma-separated), standard, division, attendance_date
     * [, period_id]}: marks every student of the class, absent when listed, else present (and on
     * leave under a confirmed leave), in place of the marks stored for that day (or period). Needs the Attendance add right; no
     * future day.
     */
    static JsonObject takeAttendance(Router.Req req) {
        if (!hasRight(req.user, "Attendance", 1)) {
            return error("You have no rights to take attendance.");
        }
        LocalDate date = date(req.get("attendance_date"));
        if (date == null) {
            return error("The attendance date is not valid.");
        }
        if (date.isAfter(LocalDate.now())) {
            return error("Attendance cannot be taken for a future date.");
        }
        String period = req.get("period_id") == null ? "" : req.get("period_id");
        List<JsonObject> students = students(req.store, req.get("standard"), req.get("division"));
        if (students.isEmpty()) {
            return error("No students in this class.");
        }
        List<String> absent = Arrays.asList(req.get("rollno") == null ? new String[0] : req.get("rollno").split(","));
        JsonArray marks = req.store.list("attendance");
        for (JsonObject s : students) {
            JsonObject old = mark(req.store, str(s, "user_id"), date.toString(), period);
            if (old != null) {
                marks.remove(old);
            }
            JsonObject m = new JsonObject();
            m.addProperty("id", req.store.nextId("attendance"));
            m.add("student_id", s.get("user_id"));
            m.addProperty("date", date.toString());
            m.addProperty("period_id", period);
            m.addProperty("status", absent.contains(str(s, "roll_no")) ? "A" : "P");
            m.addProperty("on_leave", onLeave(req.store, str(s, "user_id"), date) ? 1 : 0);
            m.add("taken_by", req.user.get("user_id"));
            marks.add(m);
        }
        return ok(null, "Attendance saved successfully.");
    }

    /** Query user_id, month, year: the days of the month {present[], absent[], leave[]}. */
    static JsonObject dailyAttendance(Router.Req req) {
        String student = req.get("user_id");
        if (!maySee(req, student)) {
            return error("You have no rights to see this attendance.");
        }
        int month = Integer.parseInt(req.get("month"));
        int year = Integer.parseInt(req.get("year"));
        JsonArray present = new JsonArray();
        JsonArray absent = new JsonArray();
        JsonArray leave = new JsonArray();
        for (JsonObject m : marks(req.store, student, "")) {
            LocalDate d = LocalDate.parse(str(m, "date"));
            if (d.getMonthValue() == month && d.getYear() == year) {
                if (m.get("on_leave").getAsInt() == 1) {
                    leave.add(d.getDayOfMonth());
                } else {
                    ("P".equals(str(m, "status")) ? present : absent).add(d.getDayOfMonth());
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("present", present);
        data.add("absent", absent);
        data.add("leave", leave);
        return ok(data, "");
    }

    /** Body {student_id, month, year}: how many periods of the month were present or absent. */
    static JsonObject monthCounts(Router.Req req) {
        String student = req.get("student_id");
        if (!maySee(req, student)) {
            return error("You have no rights to see this attendance.");
        }
        int month = Integer.parseInt(req.get("month"));
        int year = Integer.parseInt(req.get("year"));
        int present = 0;
        int absent = 0;
        for (JsonObject m : marks(req.store, student, null)) {
            LocalDate d = LocalDate.parse(str(m, "date"));
            if (!str(m, "period_id").isEmpty() && d.getMonthValue() == month && d.getYear() == year) {
                if ("P".equals(str(m, "status"))) {
                    present++;
                } else {
                    absent++;
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("present", present);
        data.addProperty("absent", absent);
        return ok(data, "");
    }

    /**
     * Query student_id, attendance_date: the student's marks of that day by period
     * [{start_time, finish_time (HH:mm:ss), attendance P | A, period_subject, on_leave}].
     */
    static JsonObject periodAttendance(Router.Req req) {
        if (req.get("id") != null) {
            return attendanceById(req);
        }
        String student = req.get("student_id");
        if (!maySee(req, student)) {
            return error("You have no rights to see this attendance.");
        }
        List<JsonObject> periods = new ArrayList<>();
        for (JsonObject m : marks(req.store, student, null)) {
            if (!str(m, "period_id").isEmpty() && str(m, "date").equals(req.get("attendance_date"))) {
                periods.add(m);
            }
        }
        if (periods.isEmpty()) {
            return error("Attendance is not taken for this day.");
        }
        JsonArray list = new JsonArray();
        for (JsonObject m : periods) {
            JsonObject entry = req.store.find("timetable", "id", str(m, "period_id"));
            JsonObject o = new JsonObject();
            o.addProperty("start_time", str(entry, "start_time") + ":00");
            o.addProperty("finish_time", str(entry, "end_time") + ":00");
            o.add("attendance", m.get("status"));
            o.addProperty("period_subject", subjectName(req.store, str(entry, "subject_id")));
            o.add("on_leave", m.get("on_leave"));
            list.add(o);
        }
        list = sorted(list, "start_time");
        return ok(list, "");
    }

    /** Query id (an attendance notification's target): the mark's day [{user_id, first_name, attendance_date}]. */
    static JsonObject attendanceById(Router.Req req) {
        JsonObject m = req.store.find("attendance", "id", req.get("id"));
        if (m == null || !maySee(req, str(m, "student_id"))) {
            return error("No such attendance.");
        }
        JsonObject student = req.store.account(str(m, "student_id"));
        JsonObject o = new JsonObject();
        o.add("user_id", student.get("user_id"));
        o.add("first_name", student.get("first_name"));
        o.add("attendance_date", m.get("date"));
        JsonArray list = new JsonArray();
        list.add(o);
        return ok(list, "");
    }

    /** Path student_id, query date: the day of the student's class [{date, events[], dateinfo[]}]. */
    static JsonObject studentTimetable(Router.Req req) {
        JsonObject student = req.store.account(req.param("student_id"));
        if (student == null || !"student".equals(str(student, "user_type"))) {
            return error("No such student.");
        }
        if (!maySee(req, str(student, "user_id"))) {
            return error("You have no rights to see this timetable.");
        }
        LocalDate date = date(req.get("date"));
        if (date == null) {
            return error("The date is not valid.");
        }
        return ok(days(req.store, date, 1, str(student, "standard"), str(student, "division"), null), "");
    }

    /** Query date, standard, division: the class's day, as ttForApp. */
    static JsonObject classTimetable(Router.Req req) {
        LocalDate date = date(req.get("date"));
        if (date == null) {
            return error("The date is not valid.");
        }
        return ok(days(req.store, date, 1, req.get("standard"), req.get("division"), null), "");
    }

    /** Query date [, is_weekly]: the signed-in teacher's periods of the day (or of 7 days). */
    static JsonObject staffTimetable(Router.Req req) {
        LocalDate date = date(req.get("date"));
        if (date == null) {
            return error("The date is not valid.");
        }
        int n = "true".equals(req.get("is_weekly")) ? 7 : 1;
        return ok(days(req.store, date, n, null, null, str(req.user, "user_id")), "");
    }

    /**
     * Body {toFetchStandard, toFetchDivision, date}: the class's periods of that day
     * [{id, subject, start_time, end_time, staff_name}].
     */
    static JsonObject periodList(Router.Req req) {
        LocalDate date = date(req.get("date"));
        if (date == null) {
            return error("The date is not valid.");
        }
        JsonArray list = new JsonArray();
        for (JsonObject e : entries(req.store, date, req.get("toFetchStandard"), req.get("toFetchDivision"), null)) {
            if ("class".equals(str(e, "type"))) {
                JsonObject o = new JsonObject();
                o.add("id", e.get("id"));
                o.addProperty("subject", subjectName(req.store, str(e, "subject_id")));
                o.add("start_time", e.get("start_time"));
                o.add("end_time", e.get("end_time"));
                o.addProperty("staff_name", staffName(req.store, str(e, "staff_id")));
                list.add(o);
            }
        }
        if (list.size() == 0) {
            return error("No periods are scheduled for this day.");
        }
        return ok(list, "");
    }

    /**
     * Body {toFetchStandard, toFetchDivision}: the teachers of a subject of that standard
     * [{staff_id, staff_name}].
     */
    static JsonObject facultyList(Router.Req req) {
        String standard = req.get("toFetchStandard");
        JsonArray list = new JsonArray();
        for (JsonElement e : req.store.list("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if ("faculty".equals(str(a, "user_type")) && !teaches(req.store, a, standard).isEmpty()) {
                JsonObject o = new JsonObject();
                o.addProperty("staff_id", Integer.parseInt(str(a, "user_id")));
                o.addProperty("staff_name", str(a, "first_name") + " " + str(a, "last_name"));
                list.add(o);
            }
        }
        return ok(list, "");
    }

    /**
     * Body {toFetchStandard, toFetchDivision, toFetchFacultyId}: the subjects of that standard the
     * teacher teaches [{subject_id, subject_name}].
     */
    static JsonObject subjectList(Router.Req req) {
        JsonObject faculty = req.store.account(req.get("toFetchFacultyId"));
        if (faculty == null || !"faculty".equals(str(faculty, "user_type"))) {
            return error("No such faculty.");
        }
        JsonArray list = new JsonArray();
        for (JsonObject s : teaches(req.store, faculty, req.get("toFetchStandard"))) {
            JsonObject o = new JsonObject();
            o.addProperty("subject_id", Integer.parseInt(str(s, "id")));
            o.add("subject_name", s.get("name"));
            list.add(o);
        }
        return ok(list, "");
    }

    /**
     * Body {id (update, delete), action add | update | delete, event_type period | break, standard,
     * division, staff_id, subject_id (-1: none), date, start_time, end_time (HH:mm), classroom}:
     * adds a period or break of that day, changes or removes one (a weekly entry stays weekly). Needs the Schedule right of the
     * action; a period needs a teacher and subject; times must not overlap the class's entries.
     */
    static JsonObject scheduleAction(Router.Req req) {
        String action = req.get("action");
        int right = "add".equals(action) ? 1 : "update".equals(action) ? 2 : "delete".equals(action) ? 3 : -1;
        if (right < 0) {
            return error("Unknown action.");
        }
        if (!hasRight(req.user, "Schedule", right)) {
            return error("You have no rights to " + action + " a schedule.");
        }
        JsonObject entry = null;
        if (right > 1) {
            entry = req.store.find("timetable", "id", req.get("id"));
            if (entry == null) {
                return error("No such schedule.");
            }
        }
        if (right == 3) {
            req.store.list("timetable").remove(entry);
            return ok(null, "Schedule deleted successfully.");
        }
        String standard = req.get("standard");
        String division = req.get("division");
        JsonObject std = req.store.find("standards", "standard", standard);
        if (std == null || !std.getAsJsonArray("divisions").toString().contains("\"" + division + "\"")) {
            return error("No such class.");
        }
        boolean period = "period".equals(req.get("event_type"));
        if (period && (req.store.account(req.get("staff_id")) == null || subjectName(req.store, req.get("subject_id")) == null)) {
            return error("Please select the faculty and the subject.");
        }
        LocalDate date = date(req.get("date"));
        LocalTime start;
        LocalTime end;
        try {
            start = LocalTime.parse(req.get("start_time"));
            end = LocalTime.parse(req.get("end_time"));
        } catch (DateTimeParseException | NullPointerException e) {
            return error("The time is not valid.");
        }
        if (date == null || !start.isBefore(end)) {
            return error("Start-time must be lower than End-time!");
        }
        for (JsonObject e : entries(req.store, date, standard, division, null)) {
            if (e != entry && start.isBefore(LocalTime.parse(str(e, "end_time")))
                    && LocalTime.parse(str(e, "start_time")).isBefore(end)) {
                return error("This time overlaps another schedule of the class.");
            }
        }
        if (entry == null) {
            entry = new JsonObject();
            entry.addProperty("id", req.store.nextId("timetable"));
            req.store.list("timetable").add(entry);
        }
        entry.addProperty("type", period ? "class" : "break");
        entry.addProperty("standard", standard);
        entry.addProperty("division", division);
        if (!entry.has("weekdays")) {
            entry.addProperty("date", date.toString());
        }
        entry.addProperty("start_time", start.toString());
        entry.addProperty("end_time", end.toString());
        entry.addProperty("staff_id", period ? req.get("staff_id") : "0");
        entry.addProperty("subject_id", period ? req.get("subject_id") : "0");
        entry.addProperty("classroom", req.get("classroom") == null ? "" : req.get("classroom"));
        if (!entry.has("topic")) {
            entry.addProperty("topic", "");
            entry.addProperty("default_note", "");
            entry.add("other_details", new JsonObject());
        }
        return ok(null, right == 1 ? "Schedule added successfully." : "Schedule updated successfully.");
    }

    /**
     * n days from date [{date, events[], dateinfo[]}], of one class or of one teacher (staff):
     * events {type, id, start_time, end_time, standard, division, subject, event_name, topic,
     * first_name (teacher), staff_id, subject_id, classroom, default_note, other_details}.
     */
    static JsonArray days(Store store, LocalDate date, int n, String standard, String division, String staff) {
        JsonArray days = new JsonArray();
        for (int i = 0; i < n; i++) {
            LocalDate d = date.plusDays(i);
            JsonArray events = new JsonArray();
            for (JsonObject e : entries(store, d, standard, division, staff)) {
                JsonObject o = e.deepCopy();
                o.remove("weekdays");
                o.remove("date");
                o.addProperty("staff_id", Integer.parseInt(str(e, "staff_id")));
                o.addProperty("subject_id", Integer.parseInt(str(e, "subject_id")));
                String subject = subjectName(store, str(e, "subject_id"));
                o.addProperty("subject", subject == null ? "" : subject);
                if (!o.has("event_name")) {
                    o.addProperty("event_name", "");
                }
                JsonObject teacher = store.account(str(e, "staff_id"));
                o.addProperty("first_name", teacher == null ? "" : str(teacher, "first_name"));
                events.add(o);
            }
            JsonObject day = new JsonObject();
            day.addProperty("date", d.toString());
            day.add("events", events);
            day.add("dateinfo", holidays(store, d));
            days.add(day);
        }
        return days;
    }

    /** The published holidays and vacations that take in the day [{name}] (table "holidays"). */
    static JsonArray holidays(Store store, LocalDate d) {
        JsonArray names = new JsonArray();
        for (JsonElement e : store.list("holidays")) {
            JsonObject h = e.getAsJsonObject();
            LocalDate start = LocalDate.parse(str(h, "start_date"));
            LocalDate end = LocalDate.parse(str(h, "end_date"));
            if ("1".equals(str(h, "repeat_annually"))) {
                start = start.withYear(d.getYear());
                end = end.withYear(d.getYear());
            }
            if ("yes".equals(str(h, "is_published")) && !d.isBefore(start) && !d.isAfter(end)) {
                JsonObject o = new JsonObject();
                o.add("name", h.get("holiday_name"));
                names.add(o);
            }
        }
        return names;
    }

    /** Whether a confirmed leave of the student (table "student_leaves", dd-MM-yyyy) takes in the day. */
    static boolean onLeave(Store store, String student, LocalDate d) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("dd-MM-yyyy");
        for (JsonElement e : store.list("student_leaves")) {
            JsonObject l = e.getAsJsonObject();
            if (student.equals(str(l, "user_id")) && "1".equals(str(l, "status")) && d != null
                    && !d.isBefore(LocalDate.parse(str(l, "start_date"), f)) && !d.isAfter(LocalDate.parse(str(l, "end_date"), f))) {
                return true;
            }
        }
        return false;
    }

    /** The timetable entries of a day by start time, of a class or (standard null) a teacher. */
    static List<JsonObject> entries(Store store, LocalDate date, String standard, String division, String staff) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement el : store.list("timetable")) {
            JsonObject e = el.getAsJsonObject();
            boolean onDay = date.toString().equals(str(e, "date")) || e.has("weekdays")
                    && e.getAsJsonArray("weekdays").contains(new JsonPrimitive(date.getDayOfWeek().getValue()));
            boolean whose = standard != null
                    ? standard.equals(str(e, "standard")) && division != null && division.equals(str(e, "division"))
                    : staff.equals(str(e, "staff_id"));
            if (onDay && whose) {
                list.add(e);
            }
        }
        list.sort(Comparator.comparing(e -> LocalTime.parse(str(e, "start_time"))));
        return list;
    }

    static JsonArray sorted(JsonArray list, String field) {
        List<JsonObject> l = new ArrayList<>();
        list.forEach(e -> l.add(e.getAsJsonObject()));
        l.sort(Comparator.comparing(o -> str(o, field)));
        JsonArray out = new JsonArray();
        l.forEach(out::add);
        return out;
    }

    /** The students of a class by roll number. */
    static List<JsonObject> students(Store store, String standard, String division) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : store.list("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if ("student".equals(str(a, "user_type")) && str(a, "standard").equals(standard)
                    && str(a, "division").equals(division)) {
                list.add(a);
            }
        }
        list.sort(Comparator.comparingInt(a -> Integer.parseInt(str(a, "roll_no"))));
        return list;
    }

    /** The student's marks, daily ones (period "") or all (period null). */
    static List<JsonObject> marks(Store store, String student, String period) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : store.list("attendance")) {
            JsonObject m = e.getAsJsonObject();
            if (str(m, "student_id").equals(student) && (period == null || period.equals(str(m, "period_id")))) {
                list.add(m);
            }
        }
        return list;
    }

    static JsonObject mark(Store store, String student, String date, String period) {
        for (JsonObject m : marks(store, student, period)) {
            if (str(m, "date").equals(date)) {
                return m;
            }
        }
        return null;
    }

    static JsonObject parentOf(Store store, String student) {
        for (JsonElement e : store.list("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (a.has("children") && a.getAsJsonArray("children").toString().contains("\"" + student + "\"")) {
                return a;
            }
        }
        return null;
    }

    /** The subjects of a standard the teacher teaches. */
    static List<JsonObject> teaches(Store store, JsonObject faculty, String standard) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : faculty.getAsJsonArray("subjects")) {
            JsonObject s = store.find("subjects", "id", id.getAsString());
            if (s != null && s.getAsJsonArray("standards").toString().contains("\"" + standard + "\"")) {
                list.add(s);
            }
        }
        return list;
    }

    static String subjectName(Store store, String id) {
        JsonObject s = store.find("subjects", "id", id);
        return s == null ? null : str(s, "name");
    }

    static String staffName(Store store, String id) {
        JsonObject a = store.account(id);
        return a == null ? "" : str(a, "first_name") + " " + str(a, "last_name");
    }

    static boolean isStaff(JsonObject user) {
        return "staff".equals(str(user, "user_type")) || "faculty".equals(str(user, "user_type"));
    }

    /** The account's stored flag [view, add, edit, delete, all] of the module. */
    static boolean hasRight(JsonObject user, String module, int flag) {
        JsonArray f = user.getAsJsonObject("rights").getAsJsonArray(module);
        return f != null && f.get(flag).getAsInt() == 1;
    }

    /** The student self, a parent of the student, or school staff. */
    static boolean maySee(Router.Req req, String student) {
        String me = str(req.user, "user_id");
        return isStaff(req.user) || me.equals(student)
                || req.user.has("children") && req.user.getAsJsonArray("children").toString().contains("\"" + student + "\"");
    }

    static LocalDate date(String text) {
        try {
            return LocalDate.parse(text);
        } catch (DateTimeParseException | NullPointerException e) {
            return null;
        }
    }
}
