package backend;

import static backend.Router.error;
import static backend.Router.ok;
import static backend.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Stands in for the backend's endpoints of holidays, the to-do list and leave. Tables: "holidays"
 * {id, holiday_name, type holiday|vacation, repeat_annually, date, start_date, end_date
 * (yyyy-MM-dd), is_published}; "todos" {id, user_id, subject, due_date (yyyy-MM-dd), status
 * TODO|INPROCESS|COMPLETED}; "student_leaves" {leave_id, user_id (the student), applied_by,
 * user_type (0 student, 1 parent), start_date, end_date (dd-MM-yyyy, as the app sends them),
 * reason, comment, created_on, status (0 pending, 1 confirmed, -1 rejected, 2 cancelled),
 * attendance_action, attachment_id, file_name}, the file kept in "uploads" (FilesApi);
 * "leave_types" {id, name}; "staff_leaves" {id, user_id, leave_type_id, leave_type, start_date,
 * end_date (dd-MM-yyyy), type, all_days, start_day, end_day, reason, applied_on, days[] {date
 * (dd-MM-yyyy), halfDay (0 full, 1 first half, 2 second half), status (0 pending, 1 rejected,
 * 2 confirmed, 3 cancelled)}}.
 * Rights are the account's [view, add, edit, delete, all] flags of Holidays, StudentLeave and
 * StaffLeave.
 */
public class LeaveApi {

    static final DateTimeFormatter APP_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    static void register(Router r) {
        r.add("GET", "holidays", true, LeaveApi::holidays);
        r.add("POST", "holidays", true, req -> saveHoliday(req, null));
        r.add("PUT", "holidays/{holiday_id}", true, req -> saveHoliday(req, req.param("holiday_id")));
        r.add("DELETE", "holidays/{holiday_id}", true, LeaveApi::deleteHoliday);
        r.add("GET", "todo", true, LeaveApi::todos);
        r.add("POST", "todo", true, req -> saveTodo(req, null));
        r.add("PUT", "todo/{id}", true, req -> saveTodo(req, req.param("id")));
        r.add("PUT", "updatetodostatus", true, LeaveApi::todoStatus);
        r.add("POST", "deletetodo", true, LeaveApi::deleteTodos);
        r.add("POST", "applyleave", true, LeaveApi::applyLeave);
        r.add("GET", "leavelistingapp", true, LeaveApi::leaveListing);
        r.add("PUT", "approveleave/{leaveID}", true, LeaveApi::approveLeave);
        r.add("PUT", "cancelleave/{leaveID}", true, LeaveApi::cancelLeave);
        r.add("POST", "leavetype", true, req -> ok(req.store.list("leave_types").deepCopy(), ""));
        r.add("POST", "leaveapplyapi", true, LeaveApi::applyStaffLeave);
        r.add("POST", "staffleave", true, LeaveApi::staffLeave);
        r.add("POST", "leavedetailstatusapi", true, LeaveApi::staffLeaveDays);
    }

    /** The account's right flag of a module: index 0 view, 1 add, 2 edit, 3 delete, 4 all. */
    static boolean can(JsonObject user, String module, int flag) {
        JsonObject rights = user.getAsJsonObject("rights");
        return rights.has(module) && rights.getAsJsonArray(module).get(flag).getAsInt() == 1;
    }

    /** All holidays, by date. */
    static JsonObject holidays(Router.Req req) {
        java.util.List<JsonElement> sorted = new java.util.ArrayList<>();
        req.store.list("holidays").forEach(sorted::add);
        sorted.sort((a, b) -> str(a.getAsJsonObject(), "start_date").compareTo(str(b.getAsJsonObject(), "start_date")));
        JsonArray data = new JsonArray();
        sorted.forEach(data::add);
        return ok(data, "");
    }

    /** Body {repeat_annually, holiday_name, date, start_date, end_date, type, is_published[, id]}. */
    static JsonObject saveHoliday(Router.Req req, String id) {
        if (!can(req.user, "Holidays", id == null ? 1 : 2)) {
            return error("You have no rights to change holidays.");
        }
        JsonObject holiday = id == null ? new JsonObject() : req.store.find("holidays", "id", id);
        if (holiday == null) {
            return error("Invalid Holiday ID!");
        }
        String name = req.get("holiday_name");
        if (name == null || name.trim().isEmpty()) {
            return error("Holiday Name cannot be blank!");
        }
        String type = "vacation".equals(req.get("type")) ? "vacation" : "holiday";
        String start = req.get("start_date");
        String end = "holiday".equals(type) ? start : req.get("end_date");
        try {
            if (LocalDate.parse(end).isBefore(LocalDate.parse(start))) {
                return error("The end date is before the start date.");
            }
        } catch (DateTimeParseException | NullPointerException e) {
            return error("The dates are not valid.");
        }
        holiday.addProperty("holiday_name", name.trim());
        holiday.addProperty("type", type);
        holiday.addProperty("repeat_annually", Integer.parseInt(req.get("repeat_annually") == null ? "0" : req.get("repeat_annually")));
        holiday.addProperty("date", start);
        holiday.addProperty("start_date", start);
        holiday.addProperty("end_date", end);
        holiday.addProperty("is_published", req.get("is_published"));
        if (id == null) {
            holiday.addProperty("id", String.valueOf(req.store.nextId("holidays")));
            req.store.list("holidays").add(holiday);
            return ok(holiday, "Holiday added successfully.");
        }
        return ok(holiday, "Holiday updated successfully.");
    }

    static JsonObject deleteHoliday(Router.Req req) {
        if (!can(req.user, "Holidays", 3)) {
            return error("You have no rights to delete holidays.");
        }
        JsonObject holiday = req.store.find("holidays", "id", req.param("holiday_id"));
        if (holiday == null) {
            return error("Invalid Holiday ID!");
        }
        req.store.list("holidays").remove(holiday);
        return ok(null, "Holiday deleted successfully.");
    }

    /**
     * Query reminder_date: the user's to-dos as data[] {id, subject, due_date, status}; count and
     * reminder_data[] are the ones not completed that are due on or before that date.
     */
    static JsonObject todos(Router.Req req) {
        String day = req.get("reminder_date");
        JsonArray data = new JsonArray();
        JsonArray reminders = new JsonArray();
        for (JsonElement e : req.store.list("todos")) {
            JsonObject t = e.getAsJsonObject();
            if (!str(req.user, "user_id").equals(str(t, "user_id"))) {
                continue;
            }
            JsonObject item = t.deepCopy();
            item.remove("user_id");
            data.add(item);
            if (day != null && !"COMPLETED".equals(str(t, "status")) && str(t, "due_date").compareTo(day) <= 0) {
                reminders.add(item);
            }
        }
        JsonObject reply = ok(data, "");
        reply.addProperty("count", String.valueOf(reminders.size()));
        reply.add("reminder_data", reminders);
        return reply;
    }

    static boolean isStatus(String status) {
        return "TODO".equals(status) || "INPROCESS".equals(status) || "COMPLETED".equals(status);
    }

    /** Body {subject, due_date (yyyy-MM-dd), status}: a new to-do of the user, or its change. */
    static JsonObject saveTodo(Router.Req req, String id) {
        JsonObject todo = id == null ? new JsonObject() : ownTodo(req, id);
        String subject = req.get("subject");
        if (todo == null) {
            return error("No such to-do.");
        }
        if (subject == null || subject.trim().isEmpty() || !isStatus(req.get("status"))) {
            return error("Please enter the to-do and its status.");
        }
        try {
            LocalDate.parse(req.get("due_date"));
        } catch (DateTimeParseException | NullPointerException e) {
            return error("The due date is not valid.");
        }
        todo.addProperty("subject", subject.trim());
        todo.addProperty("due_date", req.get("due_date"));
        todo.addProperty("status", req.get("status"));
        if (id == null) {
            todo.addProperty("id", String.valueOf(req.store.nextId("todos")));
            todo.addProperty("user_id", str(req.user, "user_id"));
            req.store.list("todos").add(todo);
        }
        return ok(null, id == null ? "To-do added." : "To-do updated.");
    }

    static JsonObject ownTodo(Router.Req req, String id) {
        JsonObject todo = req.store.find("todos", "id", id);
        return todo != null && str(req.user, "user_id").equals(str(todo, "user_id")) ? todo : null;
    }

    /** Body {status, id (one id or a comma list)}: the user's to-dos get the status. */
    static JsonObject todoStatus(Router.Req req) {
        if (!isStatus(req.get("status")) || req.get("id") == null) {
            return error("Please select a to-do and a status.");
        }
        for (String id : req.get("id").split(",")) {
            JsonObject todo = ownTodo(req, id.trim());
            if (todo == null) {
                return error("No such to-do.");
            }
            todo.addProperty("status", req.get("status"));
        }
        return ok(null, "To-do status updated.");
    }

    /** Body {id (comma list)}: deletes the user's to-dos. */
    static JsonObject deleteTodos(Router.Req req) {
        if (req.get("id") == null) {
            return error("Please select a to-do.");
        }
        for (String id : req.get("id").split(",")) {
            JsonObject todo = ownTodo(req, id.trim());
            if (todo == null) {
                return error("No such to-do.");
            }
            req.store.list("todos").remove(todo);
        }
        return ok(null, "To-do deleted.");
    }

    /**
     * Multipart: user_id, start_date, end_date (dd-MM-yyyy), reason, comment, student_id (parent:
     * one of the children), file (optional). A student applies for self.
     */
    static JsonObject applyLeave(Router.Req req) {
        boolean parent = "parent".equals(str(req.user, "user_type"));
        if (!str(req.user, "user_id").equals(req.get("user_id")) || !can(req.user, "StudentLeave", 1)) {
            return error("You have no rights to apply for leave.");
        }
        String student = parent ? req.get("student_id") : req.get("user_id");
        if (parent && !req.user.getAsJsonArray("children").toString().contains("\"" + student + "\"")) {
            return error("This child is not yours.");
        }
        if (req.get("reason") == null || req.get("reason").isEmpty() || req.get("comment") == null || req.get("comment").isEmpty()) {
            return error("Please enter the reason and a comment.");
        }
        try {
            if (LocalDate.parse(req.get("end_date"), APP_DATE).isBefore(LocalDate.parse(req.get("start_date"), APP_DATE))) {
                return error("End date cannot be greater than Start date!");
            }
        } catch (DateTimeParseException | NullPointerException e) {
            return error("The dates are not valid.");
        }
        JsonObject leave = new JsonObject();
        leave.addProperty("leave_id", String.valueOf(nextLeaveId(req.store)));
        leave.addProperty("user_id", student);
        leave.addProperty("applied_by", str(req.user, "user_id"));
        leave.addProperty("user_type", parent ? 1 : 0);
        for (String key : new String[]{"start_date", "end_date", "reason", "comment"}) {
            leave.addProperty(key, req.get(key));
        }
        leave.addProperty("created_on", LocalDate.now().format(APP_DATE));
        leave.addProperty("status", 0);
        JsonObject a = FilesApi.keep(req, "file", "uploads");
        if (a != null) {
            leave.add("attachment_id", a.get("id"));
            leave.add("file_name", a.get("file_name"));
        }
        req.store.list("student_leaves").add(leave);
        return ok(null, "Leave applied successfully.");
    }

    static int nextLeaveId(Store store) {
        int max = 0;
        for (JsonElement e : store.list("student_leaves")) {
            max = Math.max(max, Integer.parseInt(str(e.getAsJsonObject(), "leave_id")));
        }
        return max + 1;
    }

    /**
     * A student sees own leaves, a parent the children's, a teacher those of the class taught; an
     * admin those of a class (query standard and division), or without them all pending ones.
     * data[] adds first_name, last_name, rollNumber and class to each stored leave; cancelled
     * ones are left out.
     */
    static JsonObject leaveListing(Router.Req req) {
        String type = str(req.user, "user_type");
        String std = req.get("standard");
        String div = req.get("division");
        JsonObject taught = req.user.getAsJsonObject("class_teacher_of");
        JsonArray data = new JsonArray();
        for (JsonElement e : req.store.list("student_leaves")) {
            JsonObject leave = e.getAsJsonObject();
            JsonObject student = req.store.account(str(leave, "user_id"));
            int status = leave.get("status").getAsInt();
            boolean show;
            if ("student".equals(type)) {
                show = str(req.user, "user_id").equals(str(student, "user_id"));
            } else if ("parent".equals(type)) {
                show = req.user.getAsJsonArray("children").toString().contains("\"" + str(student, "user_id") + "\"");
            } else if (Store.isAdmin(req.user)) {
                show = std == null || div == null ? status == 0
                        : std.equals(str(student, "standard")) && div.equals(str(student, "division"));
            } else {
                show = taught != null && str(taught, "standard").equals(str(student, "standard"))
                        && str(taught, "division").equals(str(student, "division"));
            }
            if (show && status != 2) {
                JsonObject item = leave.deepCopy();
                item.add("first_name", student.get("first_name"));
                item.add("last_name", student.get("last_name"));
                item.add("rollNumber", student.get("roll_no"));
                item.addProperty("class", str(student, "standard") + "-" + str(student, "division"));
                data.add(item);
            }
        }
        return ok(data, "");
    }

    /**
     * Query isapprove: -1 rejects; 0, 1 and 2 confirm, with no action, marking present or marking
     * absent (kept as attendance_action). Only pending leaves, with the StudentLeave edit right.
     */
    static JsonObject approveLeave(Router.Req req) {
        JsonObject leave = req.store.find("student_leaves", "leave_id", req.param("leaveID"));
        int action = Integer.parseInt(req.get("isapprove"));
        if (!can(req.user, "StudentLeave", 2)) {
            return error("You have no rights to approve leave.");
        }
        if (leave == null || leave.get("status").getAsInt() != 0 || action < -1 || action > 2) {
            return error("This leave request is no longer pending.");
        }
        leave.addProperty("status", action == -1 ? -1 : 1);
        if (action != -1) {
            leave.addProperty("attendance_action", new String[]{"none", "present", "absent"}[action]);
        }
        return ok(null, action == -1 ? "Leave rejected." : "Leave approved.");
    }

    /** The applicant (or the student) cancels a pending leave. */
    static JsonObject cancelLeave(Router.Req req) {
        JsonObject leave = req.store.find("student_leaves", "leave_id", req.param("leaveID"));
        String me = str(req.user, "user_id");
        if (leave == null || !(me.equals(str(leave, "applied_by")) || me.equals(str(leave, "user_id")))) {
            return error("No such leave request.");
        }
        if (leave.get("status").getAsInt() != 0) {
            return error("Only a pending leave can be cancelled.");
        }
        leave.addProperty("status", 2);
        return ok(null, "Leave cancelled.");
    }

    /**
     * Body {leave_type, leave_type_id, start_date, end_date (dd-MM-yyyy), type (0 full days, 1 all
     * days half, 2 start day half, 3 end day half, 4 start and end day half), all_days, start_day,
     * end_day (1 first half, 2 second half), reason}: a staff member's own leave, pending.
     */
    static JsonObject applyStaffLeave(Router.Req req) {
        if (!can(req.user, "StaffLeave", 1)) {
            return error("You have no rights to apply for leave.");
        }
        JsonObject type = req.store.find("leave_types", "id", req.get("leave_type_id"));
        if (type == null) {
            return error("Please select a leave type!");
        }
        if (req.get("reason") == null || req.get("reason").trim().isEmpty()) {
            return error("Reason cannot be blank!");
        }
        try {
            if (LocalDate.parse(req.get("end_date"), APP_DATE).isBefore(LocalDate.parse(req.get("start_date"), APP_DATE))) {
                return error("The end date is before the start date.");
            }
        } catch (DateTimeParseException | NullPointerException e) {
            return error("The dates are not valid.");
        }
        JsonObject leave = new JsonObject();
        leave.addProperty("id", String.valueOf(req.store.nextId("staff_leaves")));
        leave.addProperty("user_id", str(req.user, "user_id"));
        leave.add("leave_type_id", type.get("id"));
        leave.add("leave_type", type.get("name"));
        for (String key : new String[]{"start_date", "end_date", "type", "all_days", "start_day", "end_day"}) {
            leave.addProperty(key, req.get(key));
        }
        leave.addProperty("reason", req.get("reason").trim());
        leave.addProperty("applied_on", LocalDate.now().format(APP_DATE));
        leave.add("days", leaveDays(req));
        req.store.list("staff_leaves").add(leave);
        return ok(null, "Leave applied successfully.");
    }

    /**
     * One entry per day from start_date to end_date; type 1 makes every day the all_days half,
     * type 2 the first day the start_day half, type 3 the last day the end_day half, type 4 both.
     */
    static JsonArray leaveDays(Router.Req req) {
        LocalDate start = LocalDate.parse(req.get("start_date"), APP_DATE);
        LocalDate end = LocalDate.parse(req.get("end_date"), APP_DATE);
        String type = req.get("type");
        JsonArray days = new JsonArray();
        for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
            String half = "1".equals(type) ? req.get("all_days")
                    : d.equals(start) && ("2".equals(type) || "4".equals(type)) ? req.get("start_day")
                    : d.equals(end) && ("3".equals(type) || "4".equals(type)) ? req.get("end_day") : "0";
            JsonObject day = new JsonObject();
            day.addProperty("date", d.format(APP_DATE));
            day.addProperty("halfDay", Integer.parseInt(half));
            day.addProperty("status", 0);
            days.add(day);
        }
        return days;
    }

    /** A staff leave the user may see: own, or any with the StaffLeave "all" right. */
    static JsonObject visibleStaffLeave(Router.Req req, String id) {
        JsonObject leave = req.store.find("staff_leaves", "id", id);
        boolean own = leave != null && str(req.user, "user_id").equals(str(leave, "user_id"));
        return own || can(req.user, "StaffLeave", 4) ? leave : null;
    }

    /**
     * Body {action_type}: "all_leave" with permission_all (1: everyone's, with the StaffLeave
     * "all" right; else own) answers the leave groups [{id, userId, title, username, startDate,
     * endDate, days, leaveType, notes, appliedOn, pendingCount, confirmedCount, rejectedCount,
     * cancelledCount}] (counts in days, a half day counting 0.5); "leave_status" with {leave_id,
     * date, status} sets one day: 3 (cancel) by its owner on a pending or confirmed day, 1 or 2
     * (reject, confirm) with the StaffLeave edit right on another's leave not cancelled.
     */
    static JsonObject staffLeave(Router.Req req) {
        String me = str(req.user, "user_id");
        if ("leave_status".equals(req.get("action_type"))) {
            JsonObject leave = visibleStaffLeave(req, req.get("leave_id"));
            int status = Integer.parseInt(req.get("status"));
            JsonObject day = null;
            for (JsonElement e : leave == null ? new JsonArray() : leave.getAsJsonArray("days")) {
                if (str(e.getAsJsonObject(), "date").equals(req.get("date"))) {
                    day = e.getAsJsonObject();
                }
            }
            if (day == null) {
                return error("No such leave day.");
            }
            int now = day.get("status").getAsInt();
            boolean own = me.equals(str(leave, "user_id"));
            boolean allowed = status == 3 ? own && (now == 0 || now == 2)
                    : (status == 1 || status == 2) && !own && now != 3 && can(req.user, "StaffLeave", 2);
            if (!allowed) {
                return error("You cannot change this leave day.");
            }
            day.addProperty("status", status);
            return ok(null, new String[]{"", "Leave rejected.", "Leave confirmed.", "Leave cancelled."}[status]);
        }
        if (!"all_leave".equals(req.get("action_type"))) {
            return error("Unknown action.");
        }
        boolean all = "1".equals(req.get("permission_all")) && can(req.user, "StaffLeave", 4);
        JsonArray data = new JsonArray();
        for (JsonElement e : req.store.list("staff_leaves")) {
            JsonObject leave = e.getAsJsonObject();
            if (!all && !me.equals(str(leave, "user_id"))) {
                continue;
            }
            JsonObject staff = req.store.account(str(leave, "user_id"));
            float[] counts = new float[4];
            float total = 0;
            for (JsonElement d : leave.getAsJsonArray("days")) {
                float length = d.getAsJsonObject().get("halfDay").getAsInt() == 0 ? 1f : 0.5f;
                counts[d.getAsJsonObject().get("status").getAsInt()] += length;
                total += length;
            }
            JsonObject item = new JsonObject();
            item.add("id", leave.get("id"));
            item.add("userId", leave.get("user_id"));
            item.addProperty("title", str(staff, "first_name") + " " + str(staff, "last_name"));
            item.add("username", staff.get("user_name"));
            item.add("startDate", leave.get("start_date"));
            item.add("endDate", leave.get("end_date"));
            item.addProperty("days", total);
            item.add("leaveType", leave.get("leave_type"));
            item.add("notes", leave.get("reason"));
            item.add("appliedOn", leave.get("applied_on"));
            item.addProperty("pendingCount", counts[0]);
            item.addProperty("rejectedCount", counts[1]);
            item.addProperty("confirmedCount", counts[2]);
            item.addProperty("cancelledCount", counts[3]);
            data.add(item);
        }
        return ok(data, "");
    }

    /** Body {leave_id}: the days of a visible staff leave, each with cancellable (own, pending or confirmed). */
    static JsonObject staffLeaveDays(Router.Req req) {
        JsonObject leave = visibleStaffLeave(req, req.get("leave_id"));
        if (leave == null) {
            return error("No such leave.");
        }
        boolean own = str(req.user, "user_id").equals(str(leave, "user_id"));
        JsonArray days = leave.getAsJsonArray("days").deepCopy();
        for (JsonElement d : days) {
            int status = d.getAsJsonObject().get("status").getAsInt();
            d.getAsJsonObject().addProperty("cancellable", own && (status == 0 || status == 2));
        }
        return ok(days, "");
    }
}
