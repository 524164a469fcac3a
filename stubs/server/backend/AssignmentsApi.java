package backend;

import static backend.Router.error;
import static backend.Router.ok;
import static backend.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

/**
 * Stands in for the backend's endpoints of assignments (class work and homework): the class lists
 * (standards, divisions), a class's periods of a day, the lists for staff and for a student or
 * parent, the faculty and subject filters, adding, editing and deleting a work, and who has seen
 * it.
 *
 * Tables: the class timetable "timetable" (its entries of type class are the periods, see
 * AttendanceApi), "homework" (id, period_id ("" for a general assignment), date,
 * standard, division, staff_id, classwork, homework, due_date, attachments [ids]) and
 * "homework_seen" (homework_id, user_id, role student | parent, seen_at): a work counts as seen by
 * a student or parent once it has been in a list they were sent. Attachments are uploaded first
 * (uploadfile, table "uploads") and a work keeps their ids.
 */
public class AssignmentsApi {

    static final int PAGE_SIZE = 10;

    static void register(Router r) {
        r.add("GET", "standards", true, AssignmentsApi::standards);
        r.add("GET", "attendanceDivision", true, AssignmentsApi::divisions);
        r.add("GET", "periodInfo", true, AssignmentsApi::periodInfo);
        r.add("GET", "periodInfoFromPeId", true, AssignmentsApi::periodWork);
        r.add("POST", "getAssignmentListAPI", true, req -> list(req, false));
        r.add("POST", "getStudentAssignmentListAPI", true, req -> list(req, true));
        r.add("POST", "getAssignmentFacultyList", true, AssignmentsApi::faculties);
        r.add("POST", "getAssignmentSubjectList", true, AssignmentsApi::subjects);
        r.add("POST", "createWork", true, req -> save(req, null));
        r.add("PUT", "updateWork/{homework_id}", true, req -> save(req, req.param("homework_id")));
        r.add("DELETE", "deleteWork/{period_id}", true, AssignmentsApi::delete);
        r.add("GET", "homeworkseenuserreportsapp", true, AssignmentsApi::seenReport);
        r.add("POST", "uploadfile", true, AssignmentsApi::upload);
    }

    /**
     * Multipart parts "file" (the file, with its name) and optional "upload_type": stores the file
     * in "uploads" (id, file_name, upload_type, size, user_id, uploaded_at, content in base64);
     * answers its id as "attachment_id", at the top and in data. Larger than the school's
     * max_attachment_size (in KB, as the app reads it): "Image size is too large.".
     */
    static JsonObject upload(Router.Req req) {
        String type = req.contentType();
        if (type == null || !type.contains("boundary=")) {
            return error("No file was sent.");
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(req.raw(), StandardCharsets.ISO_8859_1);
        String fileName = null;
        String uploadType = "";
        byte[] content = null;
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.contains("name=\"")) {
                continue;
            }
            String headers = part.substring(0, head);
            String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (headers.contains("name=\"file\"")) {
                int at = headers.indexOf("filename=\"") + 10;
                fileName = headers.substring(at, headers.indexOf('"', at));
                content = value.getBytes(StandardCharsets.ISO_8859_1);
            } else if (headers.contains("name=\"upload_type\"")) {
                uploadType = value;
            }
        }
        if (content == null) {
            return error("No file was sent.");
        }
        if (content.length > 1024 * req.store.record("school").get("max_attachment_size").getAsLong()) {
            return error("Image size is too large.");
        }
        JsonObject file = new JsonObject();
        String id = String.valueOf(req.store.nextId("uploads"));
        file.addProperty("id", id);
        file.addProperty("file_name", fileName);
        file.addProperty("upload_type", uploadType);
        file.addProperty("size", content.length);
        file.add("user_id", req.user.get("user_id"));
        file.addProperty("uploaded_at", LocalDateTime.now().toString());
        file.addProperty("content", Base64.getEncoder().encodeToString(content));
        req.store.list("uploads").add(file);
        JsonObject d = new JsonObject();
        d.addProperty("attachment_id", id);
        d.addProperty("file_name", fileName);
        JsonObject reply = ok(d, "The file has been uploaded.");
        reply.addProperty("attachment_id", id);
        return reply;
    }

    /** The school's standards, a bare array of names ["5", "7"]. */
    static JsonElement standards(Router.Req req) {
        JsonArray names = new JsonArray();
        for (JsonElement e : req.store.list("standards")) {
            names.add(e.getAsJsonObject().get("standard"));
        }
        return names;
    }

    /** Query standard: its divisions, a bare array ["A", "B"] (empty for an unknown standard). */
    static JsonElement divisions(Router.Req req) {
        JsonObject standard = req.store.find("standards", "standard", req.get("standard"));
        return standard == null ? new JsonArray() : standard.getAsJsonArray("divisions").deepCopy();
    }

    /**
     * Query standard, division, date (yyyy-MM-dd): the class's periods on that day, by start
     * time: [{period_id, subject_name, start_time, end_time, work (the period has a work that
     * day), classwork, homework, due_date}].
     */
    static JsonObject periodInfo(Router.Req req) {
        String standard = req.get("standard");
        String division = req.get("division");
        String date = req.get("date");
        List<JsonObject> periods = new ArrayList<>();
        for (JsonObject p : AttendanceApi.entries(req.store, LocalDate.parse(date), standard, division, null)) {
            if ("class".equals(str(p, "type"))) {
                periods.add(p);
            }
        }
        if (periods.isEmpty()) {
            return error("There are no periods for this class on " + date + ".");
        }
        JsonArray data = new JsonArray();
        for (JsonObject p : periods) {
            JsonObject work = null;
            for (JsonElement e : req.store.list("homework")) {
                JsonObject h = e.getAsJsonObject();
                if (str(p, "id").equals(str(h, "period_id")) && date.equals(str(h, "date"))) {
                    work = h;
                }
            }
            JsonObject d = new JsonObject();
            d.add("period_id", p.get("id"));
            d.addProperty("subject_name", subjectName(req.store, str(p, "subject_id")));
            d.add("start_time", p.get("start_time"));
            d.add("end_time", p.get("end_time"));
            d.addProperty("work", work != null);
            d.addProperty("classwork", work == null ? "" : str(work, "classwork"));
            d.addProperty("homework", work == null ? "" : str(work, "homework"));
            d.addProperty("due_date", work == null ? "" : str(work, "due_date"));
            data.add(d);
        }
        return ok(data, "");
    }

    /**
     * Query period_id (a timetable entry, as the timetable's Assignment button sends it): the
     * period's work of today, [{homework_id, classwork, homework, due_date ("0000-00-00" when
     * none), attachments [{attachment_id, file_name}], ...}] as the lists answer it; an error when
     * the period has none.
     */
    static JsonObject periodWork(Router.Req req) {
        String today = LocalDate.now().toString();
        for (JsonElement e : req.store.list("homework")) {
            JsonObject h = e.getAsJsonObject();
            if (str(h, "period_id").equals(req.get("period_id")) && today.equals(str(h, "date"))) {
                JsonObject d = row(req.store, h);
                if (str(h, "due_date").isEmpty()) {
                    d.addProperty("due_date", "0000-00-00");
                }
                JsonArray data = new JsonArray();
                data.add(d);
                return ok(data, "");
            }
        }
        return error("No assignment has been added for this period today.");
    }

    /**
     * Query page_no, body {standard, division, date, faculty_id, subject_id, [student_id]}; empty
     * values do not filter. Staff: an admin sees every class's works, a teacher only their own.
     * Student or parent (student list): the works of the student's class (a student's own id, a
     * parent's child), which then count as seen by the caller. Newest date first, then by period
     * time; PAGE_SIZE a page.
     */
    static JsonObject list(Router.Req req, boolean forStudent) {
        String role = str(req.user, "user_type");
        String standard = req.get("standard");
        String division = req.get("division");
        String staffId = req.get("faculty_id");
        if (forStudent) {
            JsonObject student = req.store.account(req.get("student_id"));
            if (student == null || !canSee(req.user, student)) {
                return error("You can see only your own or your child's assignments.");
            }
            standard = str(student, "standard");
            division = str(student, "division");
        } else if ("faculty".equals(role)) {
            staffId = str(req.user, "user_id");
        } else if (!Store.isAdmin(req.user)) {
            return error("You have no rights to see the assignments.");
        }
        String date = req.get("date");
        String subjectId = req.get("subject_id");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : req.store.list("homework")) {
            JsonObject h = e.getAsJsonObject();
            JsonObject period = req.store.find("timetable", "id", str(h, "period_id"));
            if (matches(standard, str(h, "standard")) && matches(division, str(h, "division"))
                    && matches(date, str(h, "date")) && matches(staffId, str(h, "staff_id"))
                    && matches(subjectId, period == null ? null : str(period, "subject_id"))) {
                found.add(h);
            }
        }
        found.sort(Comparator.comparing((JsonObject h) -> str(h, "date")).reversed()
                .thenComparing(h -> time(req.store, h, "start_time")));
        int page = Integer.parseInt(req.get("page_no"));
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
            JsonObject h = found.get(i);
            data.add(row(req.store, h));
            if (forStudent) {
                markSeen(req.store, h, req.user);
            }
        }
        return ok(data, data.size() == 0 ? "No assignments found." : "");
    }

    /** Body {standard, division}: the staff who teach that class (empty: the caller's classes). */
    static JsonObject faculties(Router.Req req) {
        JsonArray data = new JsonArray();
        List<String> seen = new ArrayList<>();
        for (JsonElement e : req.store.list("timetable")) {
            JsonObject p = e.getAsJsonObject();
            String id = str(p, "staff_id");
            if ("class".equals(str(p, "type")) && inClass(req, p) && !seen.contains(id)) {
                seen.add(id);
                JsonObject staff = req.store.account(id);
                JsonObject d = new JsonObject();
                d.addProperty("staff_id", id);
                d.addProperty("staff_name", str(staff, "first_name") + " " + str(staff, "last_name"));
                data.add(d);
            }
        }
        return ok(data, "");
    }

    /** Body {standard, division}: the subjects taught in that class (empty: the caller's classes). */
    static JsonObject subjects(Router.Req req) {
        JsonArray data = new JsonArray();
        for (JsonElement e : req.store.list("subjects")) {
            JsonObject s = e.getAsJsonObject();
            for (JsonElement p : req.store.list("timetable")) {
                if (str(s, "id").equals(str(p.getAsJsonObject(), "subject_id")) && inClass(req, p.getAsJsonObject())) {
                    JsonObject d = new JsonObject();
                    d.add("subject_id", s.get("id"));
                    d.add("subject_name", s.get("name"));
                    data.add(d);
                    break;
                }
            }
        }
        return ok(data, "");
    }

    /**
     * createWork (id null) and updateWork/{homework_id}: body {attachment_id [ids], period_id
     * ("" for a general assignment), related_date, classworkdesc, homeworkdesc, standard,
     * division, due_date}. Needs the Assignment add or edit right; a period may have one work a
     * day; the due date may not be before the work's date.
     */
    static JsonObject save(Router.Req req, String id) {
        JsonObject h = id == null ? new JsonObject() : req.store.find("homework", "id", id);
        if (id != null && h == null) {
            return error("No such assignment.");
        }
        if (!hasRight(req.user, id == null ? 1 : 2)) {
            return error("You have no rights to " + (id == null ? "add" : "edit") + " assignments.");
        }
        String classwork = req.get("classworkdesc");
        String homework = req.get("homeworkdesc");
        String date = req.get("related_date");
        String due = req.get("due_date");
        if ((classwork == null || classwork.isEmpty()) && (homework == null || homework.isEmpty())) {
            return error("Please enter the class work or the homework.");
        }
        if (req.store.find("standards", "standard", req.get("standard")) == null) {
            return error("No such standard.");
        }
        if (due != null && !due.isEmpty() && due.compareTo(date) < 0) {
            return error("The due date may not be before the assignment's date.");
        }
        String periodId = req.get("period_id") == null ? "" : req.get("period_id");
        for (JsonElement e : req.store.list("homework")) {
            JsonObject other = e.getAsJsonObject();
            if (!periodId.isEmpty() && other != h && periodId.equals(str(other, "period_id")) && date.equals(str(other, "date"))) {
                return error("This period already has an assignment on " + date + ".");
            }
        }
        if (id == null) {
            h.addProperty("id", String.valueOf(req.store.nextId("homework")));
            h.addProperty("staff_id", str(req.user, "user_id"));
            h.addProperty("created_at", LocalDateTime.now().toString());
            req.store.list("homework").add(h);
        } else {
            h.addProperty("updated_at", LocalDateTime.now().toString());
        }
        h.addProperty("period_id", periodId);
        h.addProperty("date", date);
        h.addProperty("standard", req.get("standard"));
        h.addProperty("division", req.get("division"));
        h.addProperty("classwork", classwork == null ? "" : classwork);
        h.addProperty("homework", homework == null ? "" : homework);
        h.addProperty("due_date", due == null ? "" : due);
        JsonArray ids = req.body().has("attachment_id") ? req.body().getAsJsonArray("attachment_id") : new JsonArray();
        h.add("attachments", ids.deepCopy());
        JsonObject d = new JsonObject();
        d.add("homework_id", h.get("id"));
        return ok(d, id == null ? "The assignment has been added." : "The assignment has been updated.");
    }

    /** Path {period_id} (the homework id): deletes the work and its seen records; delete right. */
    static JsonObject delete(Router.Req req) {
        JsonObject h = req.store.find("homework", "id", req.param("period_id"));
        if (h == null) {
            return error("No such assignment.");
        }
        if (!hasRight(req.user, 3)) {
            return error("You have no rights to delete assignments.");
        }
        req.store.list("homework").remove(h);
        JsonArray seen = req.store.list("homework_seen");
        for (int i = seen.size() - 1; i >= 0; i--) {
            if (str(h, "id").equals(str(seen.get(i).getAsJsonObject(), "homework_id"))) {
                seen.remove(i);
            }
        }
        return ok(null, "The assignment has been deleted.");
    }

    /**
     * Query homework_id, role (parent | student), page: who has seen the work, PAGE_SIZE a page.
     * Students {first_name, last_name, rollNumber, phone_no, classes [{standard, division}]};
     * parents {first_name, last_name, phone_no, student [the children, as students]}.
     */
    static JsonObject seenReport(Router.Req req) {
        JsonObject h = req.store.find("homework", "id", req.get("homework_id"));
        if (h == null) {
            return error("No such assignment.");
        }
        String role = req.get("role");
        List<JsonObject> viewers = new ArrayList<>();
        for (JsonElement e : req.store.list("homework_seen")) {
            JsonObject s = e.getAsJsonObject();
            if (str(h, "id").equals(str(s, "homework_id")) && role.equals(str(s, "role"))) {
                viewers.add(req.store.account(str(s, "user_id")));
            }
        }
        int page = Integer.parseInt(req.get("page"));
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(viewers.size(), page * PAGE_SIZE); i++) {
            JsonObject account = viewers.get(i);
            if ("parent".equals(role)) {
                JsonObject d = person(account);
                JsonArray children = new JsonArray();
                for (JsonElement child : account.getAsJsonArray("children")) {
                    children.add(studentRow(req.store.account(child.getAsString())));
                }
                d.add("student", children);
                data.add(d);
            } else {
                data.add(studentRow(account));
            }
        }
        if (data.size() == 0) {
            return error(page == 1 ? "No " + role + " has seen this assignment yet." : "No more records.");
        }
        return ok(data, "");
    }

    /** One work as the lists answer it (beans/Homework). */
    static JsonObject row(Store store, JsonObject h) {
        JsonObject period = store.find("timetable", "id", str(h, "period_id"));
        JsonObject staff = store.account(str(h, "staff_id"));
        JsonObject d = new JsonObject();
        d.add("homework_id", h.get("id"));
        d.add("period_id", h.get("period_id"));
        d.add("date", h.get("date"));
        d.addProperty("start_time", period == null ? "" : str(period, "start_time"));
        d.addProperty("end_time", period == null ? "" : str(period, "end_time"));
        d.addProperty("staff_name", str(staff, "first_name") + " " + str(staff, "last_name"));
        d.addProperty("subject_name", period == null ? "" : subjectName(store, str(period, "subject_id")));
        for (String key : new String[]{"classwork", "homework", "due_date", "standard", "division"}) {
            d.add(key, h.get(key));
        }
        JsonArray attachments = new JsonArray();
        for (JsonElement id : h.getAsJsonArray("attachments")) {
            JsonObject file = store.find("uploads", "id", id.getAsString());
            JsonObject a = new JsonObject();
            a.addProperty("attachment_id", id.getAsString());
            a.addProperty("file_name", file == null ? "" : str(file, "file_name"));
            attachments.add(a);
        }
        d.add("attachments", attachments);
        int students = 0;
        List<String> parents = new ArrayList<>();
        for (JsonElement e : store.list("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if ("student".equals(str(a, "user_type")) && str(h, "standard").equals(str(a, "standard"))
                    && str(h, "division").equals(str(a, "division"))) {
                students++;
            }
            if ("parent".equals(str(a, "user_type"))) {
                for (JsonElement child : a.getAsJsonArray("children")) {
                    JsonObject c = store.account(child.getAsString());
                    if (str(h, "standard").equals(str(c, "standard")) && str(h, "division").equals(str(c, "division"))
                            && !parents.contains(str(a, "user_id"))) {
                        parents.add(str(a, "user_id"));
                    }
                }
            }
        }
        d.add("total", counts(students, parents.size()));
        d.add("seen", counts(seenCount(store, h, "student"), seenCount(store, h, "parent")));
        return d;
    }

    static JsonObject counts(int students, int parents) {
        JsonObject c = new JsonObject();
        c.addProperty("student", String.valueOf(students));
        c.addProperty("parent", String.valueOf(parents));
        return c;
    }

    static int seenCount(Store store, JsonObject h, String role) {
        int n = 0;
        for (JsonElement e : store.list("homework_seen")) {
            if (str(h, "id").equals(str(e.getAsJsonObject(), "homework_id")) && role.equals(str(e.getAsJsonObject(), "role"))) {
                n++;
            }
        }
        return n;
    }

    static void markSeen(Store store, JsonObject h, JsonObject user) {
        for (JsonElement e : store.list("homework_seen")) {
            JsonObject s = e.getAsJsonObject();
            if (str(h, "id").equals(str(s, "homework_id")) && str(user, "user_id").equals(str(s, "user_id"))) {
                return;
            }
        }
        JsonObject s = new JsonObject();
        s.add("homework_id", h.get("id"));
        s.add("user_id", user.get("user_id"));
        s.add("role", user.get("user_type"));
        s.addProperty("seen_at", LocalDateTime.now().toString());
        store.list("homework_seen").add(s);
    }

    static JsonObject person(JsonObject account) {
        JsonObject d = new JsonObject();
        for (String key : new String[]{"first_name", "last_name", "phone_no"}) {
            d.add(key, account.get(key));
        }
        return d;
    }

    static JsonObject studentRow(JsonObject student) {
        JsonObject d = person(student);
        d.add("rollNumber", student.get("roll_no"));
        JsonObject c = new JsonObject();
        c.add("standard", student.get("standard"));
        c.add("division", student.get("division"));
        JsonArray classes = new JsonArray();
        classes.add(c);
        d.add("classes", classes);
        return d;
    }

    /** A student may see their own class, a parent their children's, staff every class. */
    static boolean canSee(JsonObject user, JsonObject student) {
        switch (str(user, "user_type")) {
            case "student":
                return user == student;
            case "parent":
                return user.getAsJsonArray("children").toString().contains("\"" + str(student, "user_id") + "\"");
            default:
                return true;
        }
    }

    /** The period lies in the class of the body's standard and division; empty ones in the caller's. */
    static boolean inClass(Router.Req req, JsonObject period) {
        String standard = req.get("standard");
        String division = req.get("division");
        if ((standard == null || standard.isEmpty()) && !"faculty".equals(str(req.user, "user_type")) && !Store.isAdmin(req.user)) {
            for (JsonElement e : req.store.list("accounts")) {
                JsonObject student = e.getAsJsonObject();
                if ("student".equals(str(student, "user_type")) && canSee(req.user, student)
                        && str(period, "standard").equals(str(student, "standard"))
                        && str(period, "division").equals(str(student, "division"))) {
                    return true;
                }
            }
            return false;
        }
        return matches(standard, str(period, "standard")) && matches(division, str(period, "division"));
    }

    /** Flags [view, add, edit, delete, all] of the Assignment module. */
    static boolean hasRight(JsonObject user, int flag) {
        JsonArray flags = user.getAsJsonObject("rights").getAsJsonArray("Assignment");
        return flags != null && flags.get(flag).getAsInt() == 1;
    }

    static boolean matches(String filter, String value) {
        return filter == null || filter.isEmpty() || filter.equals(value);
    }

    static String time(Store store, JsonObject h, String field) {
        JsonObject period = store.find("timetable", "id", str(h, "period_id"));
        return period == null ? "" : str(period, field);
    }

    static String subjectName(Store store, String subjectId) {
        JsonObject subject = store.find("subjects", "id", subjectId);
        return subject == null ? "" : str(subject, "name");
    }
}
