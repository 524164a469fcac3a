package backend;

import static backend.Router.error;
import static backend.Router.ok;
import static backend.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for the backend's endpoints of announcements and the digital diary.
 *
 * An announcement ("announcements") is {id, title, details (HTML), sent_by (user_id, null for the
 * system), date "yyyy-MM-dd HH:mm:ss", is_published "1" | "0", sms_text, roles (student, parent,
 * staff, faculty) with classes [{standard, division}] (none: every class), users (user ids it is
 * sent to one by one), attachments [{attachment_id, file_name}], seen_by (user ids)}. Staff with
 * user_type "staff" (admins) see every announcement; everyone else the published ones sent to them, and
 * faculty also their own.
 *
 * A diary note ("dd_notes") is {id, student_id, type_id ("dd_types"), description, date
 * "yyyy-MM-dd", added_by (user_id), is_from_parent, closed_by (user name, null while open),
 * attachment_id, file_name}; its thread is "dd_chat" {id, note_id, user_id, message, timestamp}.
 * Staff (admins) see every note, faculty the notes they wrote or about their class,
 * students their own and parents their children's.
 */
public class AnnouncementsApi {

    static final int PAGE_SIZE = 10;
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register(Router r) {
        r.add("GET", "getannouncementsearchad", true, AnnouncementsApi::search);
        r.add("GET", "getannouncemendetailbyid", true, AnnouncementsApi::detail);
        r.add("POST", "announcementmultiple", true, AnnouncementsApi::addForUsers);
        r.add("POST", "announcementsingle", true, AnnouncementsApi::addForStudent);
        r.add("POST", "announcements", true, req -> save(req, null));
        r.add("PUT", "announcements/{announcement_id}", true, req -> save(req, req.param("announcement_id")));
        r.add("POST", "deleteAnnouncementsAPI", true, AnnouncementsApi::delete);
        r.add("POST", "getAnnouncmentFacultyList", true, AnnouncementsApi::creators);
        r.add("GET", "announcementsseenuserreportsapp", true, AnnouncementsApi::seenReport);
        r.add("POST", "usersearch", true, AnnouncementsApi::userSearch);
        r.add("POST", "ddType", true, AnnouncementsApi::diaryTypes);
        r.add("POST", "ddMessage", true, AnnouncementsApi::diaryNotes);
        r.add("POST", "ddMessageAdd", true, AnnouncementsApi::addDiaryNote);
        r.add("POST", "ddChat", true, AnnouncementsApi::diaryChat);
    }

    static boolean isAdmin(JsonObject user) {
        return Store.isAdmin(user);
    }

    /** The account's [view, add, edit, delete, all] flag of a module, 0 when it has none. */
    static int right(JsonObject user, String module, int index) {
        JsonObject rights = user.getAsJsonObject("rights");
        return rights.has(module) ? rights.getAsJsonArray(module).get(index).getAsInt() : 0;
    }

    static String name(JsonObject account) {
        return account == null ? "" : str(account, "first_name") + " " + str(account, "last_name");
    }

    static List<String> texts(JsonObject o, String field) {
        List<String> list = new ArrayList<>();
        if (o.has(field)) {
            for (JsonElement e : o.getAsJsonArray(field)) {
                list.add(e.getAsString());
            }
        }
        return list;
    }

    /** A student's class is one of the announcement's classes (no classes: every class). */
    static boolean inClasses(JsonObject a, JsonObject student) {
        JsonArray classes = a.getAsJsonArray("classes");
        if (classes.size() == 0) {
            return true;
        }
        for (JsonElement e : classes) {
            JsonObject c = e.getAsJsonObject();
            if (str(c, "standard").equals(str(student, "standard")) && str(c, "division").equals(str(student, "division"))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the announcement is sent to the account (by user id, or by role and class). */
    static boolean sentTo(Store store, JsonObject a, JsonObject account) {
        String type = str(account, "user_type");
        if (texts(a, "users").contains(str(account, "user_id"))) {
            return true;
        }
        if (!texts(a, "roles").contains(type)) {
            return false;
        }
        if ("student".equals(type)) {
            return inClasses(a, account);
        }
        if ("parent".equals(type)) {
            for (String child : texts(account, "children")) {
                if (inClasses(a, store.account(child))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    static boolean visible(Store store, JsonObject a, JsonObject user) {
        if (isAdmin(user) || str(user, "user_id").equals(str(a, "sent_by"))) {
            return true;
        }
        return "1".equals(str(a, "is_published")) && sentTo(store, a, user);
    }

    /** The accounts the announcement is sent to. */
    static List<JsonObject> recipients(Store store, JsonObject a) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : store.list("accounts")) {
            if (sentTo(store, a, e.getAsJsonObject())) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    /** "parent", "student" or "staff" (staff and faculty) of an account. */
    static String group(JsonObject account) {
        String type = str(account, "user_type");
        return "faculty".equals(type) ? "staff" : type;
    }

    /** Counts per group {parent, student, staff} of the accounts, as text. */
    static JsonObject counts(List<JsonObject> accounts) {
        int[] n = new int[3];
        String[] groups = {"parent", "student", "staff"};
        for (JsonObject account : accounts) {
            for (int i = 0; i < groups.length; i++) {
                if (groups[i].equals(group(account))) {
                    n[i]++;
                }
            }
        }
        JsonObject o = new JsonObject();
        for (int i = 0; i < groups.length; i++) {
            o.addProperty(groups[i], String.valueOf(n[i]));
        }
        return o;
    }

    /** "staff" (admin), "faculty" or "system" (no sender): who sent it. */
    static String senderType(Store store, JsonObject a) {
        JsonObject sender = store.account(str(a, "sent_by"));
        return sender == null ? "system" : str(sender, "user_type");
    }

    /**
     * Query title, start_date, end_date (yyyy-MM-dd), created_by (user_id), for (ALL | STUDENT |
     * PARENT | STAFF | FACULTY), page_no: the visible announcements, newest first, ten a page, as
     * {id, title, type (1 staff, 2 faculty, 3 system), ann_date, sent_by (name), is_ad,
     * ann_is_published}.
     */
    static JsonObject search(Router.Req req) {
        String title = req.get("title");
        String start = req.get("start_date");
        String end = req.get("end_date");
        String createdBy = req.get("created_by");
        String forType = req.get("for");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : req.store.list("announcements")) {
            JsonObject a = e.getAsJsonObject();
            String day = str(a, "date").substring(0, 10);
            if (!visible(req.store, a, req.user)
                    || (title != null && !title.isEmpty() && !str(a, "title").toLowerCase().contains(title.toLowerCase()))
                    || (start != null && !start.isEmpty() && day.compareTo(start) < 0)
                    || (end != null && !end.isEmpty() && day.compareTo(end) > 0)
                    || (createdBy != null && !createdBy.isEmpty() && !createdBy.equals(str(a, "sent_by")))) {
                continue;
            }
            if (forType != null && !forType.isEmpty() && !"ALL".equalsIgnoreCase(forType)) {
                boolean any = false;
                for (JsonObject account : recipients(req.store, a)) {
                    any |= forType.equalsIgnoreCase(str(account, "user_type"));
                }
                if (!any) {
                    continue;
                }
            }
            found.add(a);
        }
        found.sort((x, y) -> str(y, "date").compareTo(str(x, "date")));
        int page = req.get("page_no") == null ? 1 : Integer.parseInt(req.get("page_no"));
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
            JsonObject a = found.get(i);
            String type = senderType(req.store, a);
            JsonObject o = new JsonObject();
            o.add("id", a.get("id"));
            o.add("title", a.get("title"));
            o.addProperty("type", "staff".equals(type) ? 1 : "faculty".equals(type) ? 2 : 3);
            o.add("ann_date", a.get("date"));
            o.addProperty("sent_by", name(req.store.account(str(a, "sent_by"))).trim());
            o.addProperty("is_ad", 0);
            o.add("ann_is_published", a.get("is_published"));
            data.add(o);
        }
        return ok(data, found.isEmpty() ? "No announcements found." : "");
    }

    static JsonObject announcement(Router.Req req, String id) {
        JsonObject a = req.store.find("announcements", "id", id);
        return a != null && visible(req.store, a, req.user) ? a : null;
    }

    /**
     * Query id: the announcement {id, title, type, details, date, attachments, sent_by, total_user,
     * seen_user, selected_classes, is_published, sms_text, selected_roles}; a recipient's reading
     * marks it seen by them.
     */
    static JsonObject detail(Router.Req req) {
        JsonObject a = announcement(req, req.get("id"));
        if (a == null) {
            return error("No such announcement.");
        }
        String userId = str(req.user, "user_id");
        List<String> seenBy = texts(a, "seen_by");
        if (!seenBy.contains(userId) && sentTo(req.store, a, req.user)) {
            a.getAsJsonArray("seen_by").add(userId);
            seenBy.add(userId);
        }
        List<JsonObject> all = recipients(req.store, a);
        List<JsonObject> seen = new ArrayList<>();
        for (JsonObject account : all) {
            if (seenBy.contains(str(account, "user_id"))) {
                seen.add(account);
            }
        }
        JsonObject d = new JsonObject();
        d.add("id", a.get("id"));
        d.add("title", a.get("title"));
        d.addProperty("type", senderType(req.store, a));
        d.add("details", a.get("details"));
        d.add("date", a.get("date"));
        d.add("attachments", a.get("attachments").deepCopy());
        d.addProperty("sent_by", name(req.store.account(str(a, "sent_by"))).trim());
        d.add("total_user", counts(all));
        d.add("seen_user", counts(seen));
        d.add("selected_classes", a.get("classes").deepCopy());
        d.add("is_published", a.get("is_published"));
        d.add("sms_text", a.get("sms_text"));
        d.add("selected_roles", a.get("roles").deepCopy());
        return ok(d, "");
    }

    /**
     * Body {announcement_title, announcement_detail, user_id [ids], attachments [ids],
     * send_sms_enable 0/1, send_sms_title}: a published announcement to those users, from the
     * signed-in account (it needs the Announcements add right).
     */
    static JsonObject addForUsers(Router.Req req) {
        JsonObject body = req.body();
        String title = req.get("announcement_title");
        String detail = req.get("announcement_detail");
        if (right(req.user, "Announcements", 1) != 1) {
            return error("You have no rights to add announcements.");
        }
        if (title == null || title.trim().isEmpty() || detail == null || detail.trim().isEmpty()) {
            return error("Please enter the title and the detail.");
        }
        JsonArray users = new JsonArray();
        if (body.has("user_id")) {
            for (JsonElement id : body.getAsJsonArray("user_id")) {
                if (req.store.account(id.getAsString()) == null) {
                    return error("No such user: " + id.getAsString());
                }
                users.add(id.getAsString());
            }
        }
        if (users.size() == 0) {
            return error("Please select the users.");
        }
        JsonObject a = published(req, new JsonObject(), new JsonArray(), new JsonArray());
        a.add("users", users);
        return ok(null, "Announcement published.");
    }

    /** Body {announcement_title, announcement_detail, user_id (one student's)}: as addForUsers. */
    static JsonObject addForStudent(Router.Req req) {
        JsonObject student = req.store.account(req.get("user_id"));
        if (student == null || !"student".equals(str(student, "user_type"))) {
            return error("No such student.");
        }
        JsonArray users = new JsonArray();
        users.add(req.get("user_id"));
        req.body().add("user_id", users);
        return addForUsers(req);
    }

    static final List<String> ROLES = List.of("student", "parent", "staff", "faculty");

    /**
     * Body {announcement_title, announcement_detail, selected_roles [student | parent | staff |
     * faculty], selected_classes [{standard, division}] (none: every class), attachments [ids],
     * send_sms_enable 0/1, send_sms_title}: without an id a new published announcement from the
     * signed-in account (Announcements add right); with one, that announcement changed and
     * published in place (edit right; its sender or an admin).
     */
    static JsonObject save(Router.Req req, String id) {
        JsonObject body = req.body();
        String title = req.get("announcement_title");
        String detail = req.get("announcement_detail");
        if (right(req.user, "Announcements", id == null ? 1 : 2) != 1) {
            return error(id == null ? "You have no rights to add announcements." : "You have no rights to edit announcements.");
        }
        JsonObject a = id == null ? new JsonObject() : announcement(req, id);
        if (a == null || (id != null && !isAdmin(req.user) && !str(req.user, "user_id").equals(str(a, "sent_by")))) {
            return error("No such announcement.");
        }
        if (title == null || title.trim().isEmpty() || detail == null || detail.trim().isEmpty()) {
            return error("Please enter the title and the detail.");
        }
        JsonArray roles = new JsonArray();
        if (body.has("selected_roles")) {
            for (JsonElement role : body.getAsJsonArray("selected_roles")) {
                if (!ROLES.contains(role.getAsString())) {
                    return error("No such role: " + role.getAsString());
                }
                roles.add(role.getAsString());
            }
        }
        if (roles.size() == 0) {
            return error("Please select who the announcement is for.");
        }
        JsonArray classes = new JsonArray();
        if (body.has("selected_classes")) {
            for (JsonElement e : body.getAsJsonArray("selected_classes")) {
                JsonObject c = new JsonObject();
                c.addProperty("standard", str(e.getAsJsonObject(), "standard"));
                c.addProperty("division", str(e.getAsJsonObject(), "division"));
                classes.add(c);
            }
        }
        published(req, a, roles, classes);
        return ok(null, "Announcement published.");
    }

    /**
     * Writes the body's title, detail, attachments and SMS text, the roles and classes into the
     * announcement and publishes it: a new one (no id yet) is stored from the signed-in account
     * with no users; a draft is dated now.
     */
    static JsonObject published(Router.Req req, JsonObject a, JsonArray roles, JsonArray classes) {
        JsonObject body = req.body();
        JsonArray attachments = new JsonArray();
        if (body.has("attachments")) {
            for (JsonElement id : body.getAsJsonArray("attachments")) {
                JsonObject file = req.store.find("uploads", "id", id.getAsString());
                JsonObject o = new JsonObject();
                o.addProperty("attachment_id", id.getAsString());
                o.addProperty("file_name", file == null ? "" : str(file, "file_name"));
                attachments.add(o);
            }
        }
        if (!a.has("id")) {
            a.addProperty("id", req.store.nextId("announcements"));
            a.add("sent_by", req.user.get("user_id"));
            a.add("users", new JsonArray());
            a.add("seen_by", new JsonArray());
            req.store.list("announcements").add(a);
        }
        if (!"1".equals(str(a, "is_published"))) {
            a.addProperty("date", LocalDateTime.now().format(STAMP));
        }
        a.addProperty("title", req.get("announcement_title").trim());
        a.addProperty("details", req.get("announcement_detail").trim());
        a.addProperty("is_published", "1");
        a.addProperty("sms_text", "1".equals(req.get("send_sms_enable")) ? req.get("send_sms_title") : "");
        a.add("roles", roles);
        a.add("classes", classes);
        a.add("attachments", attachments);
        return a;
    }

    /** Body {announcement_id: [ids]}: deletes them (it needs the Announcements delete right). */
    static JsonObject delete(Router.Req req) {
        if (right(req.user, "Announcements", 3) != 1) {
            return error("You have no rights to delete announcements.");
        }
        JsonArray ids = req.body().getAsJsonArray("announcement_id");
        if (ids == null || ids.size() == 0) {
            return error("Please select the announcements.");
        }
        JsonArray list = req.store.list("announcements");
        for (JsonElement id : ids) {
            JsonObject a = announcement(req, id.getAsString());
            if (a == null) {
                return error("No such announcement: " + id.getAsString());
            }
            list.remove(a);
        }
        return ok(null, ids.size() + " announcement(s) deleted.");
    }

    /** The staff and faculty who sent announcements: [{user_id, staff_name}]. */
    static JsonObject creators(Router.Req req) {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonElement e : req.store.list("announcements")) {
            String by = str(e.getAsJsonObject(), "sent_by");
            if (by != null) {
                ids.add(by);
            }
        }
        JsonArray data = new JsonArray();
        for (String id : ids) {
            JsonObject o = new JsonObject();
            o.addProperty("user_id", id);
            o.addProperty("staff_name", name(req.store.account(id)));
            data.add(o);
        }
        return ok(data, "");
    }

    static JsonObject person(JsonObject account) {
        JsonObject o = new JsonObject();
        o.add("first_name", account.get("first_name"));
        o.add("last_name", account.get("last_name"));
        o.add("phone_no", account.get("phone_no"));
        return o;
    }

    static JsonObject studentRow(JsonObject account) {
        JsonObject o = person(account);
        o.add("rollNumber", account.get("roll_no"));
        JsonArray classes = new JsonArray();
        JsonObject c = new JsonObject();
        c.add("standard", account.get("standard"));
        c.add("division", account.get("division"));
        classes.add(c);
        o.add("classes", classes);
        return o;
    }

    /**
     * Query announcement_id, role (parent | student | staff), page: the recipients of that group
     * who have seen it, ten a page; a parent with their children {first_name, last_name,
     * rollNumber, classes}. For staff and faculty only.
     */
    static JsonObject seenReport(Router.Req req) {
        if (!"staff".equals(group(req.user))) {
            return error("Only staff can see who has read an announcement.");
        }
        JsonObject a = announcement(req, req.get("announcement_id"));
        if (a == null) {
            return error("No such announcement.");
        }
        String role = req.get("role");
        List<String> seenBy = texts(a, "seen_by");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject account : recipients(req.store, a)) {
            if (group(account).equals(role) && seenBy.contains(str(account, "user_id"))) {
                rows.add(account);
            }
        }
        int page = req.get("page") == null ? 1 : Integer.parseInt(req.get("page"));
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(rows.size(), page * PAGE_SIZE); i++) {
            JsonObject account = rows.get(i);
            JsonObject o = "student".equals(role) ? studentRow(account) : person(account);
            if ("parent".equals(role)) {
                JsonArray children = new JsonArray();
                for (String child : texts(account, "children")) {
                    children.add(studentRow(req.store.account(child)));
                }
                o.add("student", children);
            }
            data.add(o);
        }
        return ok(data, rows.isEmpty() ? "Nobody has seen it yet." : "");
    }

    /**
     * Body {keyWord (URL-encoded), standard, division, scope (student | staff)}, for staff: the
     * pupils whose name holds the word, in that class, [{student_uid, parent_uid, first_name,
     * last_name, classes, rollNumber}], or the staff and faculty [{user_id, first_name, last_name,
     * phone_no}].
     */
    static JsonObject userSearch(Router.Req req) {
        if (!"staff".equals(group(req.user))) {
            return error("Only staff can search users.");
        }
        String word = req.get("keyWord") == null ? "" : Router.decode(req.get("keyWord")).toLowerCase();
        boolean students = "student".equals(req.get("scope"));
        JsonArray data = new JsonArray();
        for (JsonElement e : req.store.list("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (!(students ? "student" : "staff").equals(group(a)) || !name(a).toLowerCase().contains(word)
                    || (students && (!matches(req.get("standard"), str(a, "standard")) || !matches(req.get("division"), str(a, "division"))))) {
                continue;
            }
            if (!students) {
                JsonObject o = person(a);
                o.add("user_id", a.get("user_id"));
                data.add(o);
                continue;
            }
            JsonObject o = studentRow(a);
            o.add("student_uid", a.get("user_id"));
            String parent = "";
            for (JsonElement p : req.store.list("accounts")) {
                if (texts(p.getAsJsonObject(), "children").contains(str(a, "user_id"))) {
                    parent = str(p.getAsJsonObject(), "user_id");
                }
            }
            o.addProperty("parent_uid", parent);
            data.add(o);
        }
        return ok(data, data.size() == 0 ? "No users found." : "");
    }

    /** Body {action: "list"}: the note types [{id, text}]. */
    static JsonObject diaryTypes(Router.Req req) {
        if (!"list".equals(req.get("action"))) {
            return error("Unknown action.");
        }
        return ok(req.store.list("dd_types").deepCopy(), "");
    }

    static JsonObject note(Store store, JsonObject n) {
        JsonObject type = store.find("dd_types", "id", str(n, "type_id"));
        JsonObject o = new JsonObject();
        o.add("id", n.get("id"));
        o.add("type_text", type == null ? null : type.get("text"));
        o.add("description", n.get("description"));
        o.add("date", n.get("date"));
        o.add("is_from_parent", n.get("is_from_parent"));
        JsonObject author = store.account(str(n, "added_by"));
        o.add("added_by_username", author == null ? null : author.get("user_name"));
        o.addProperty("student_name", name(store.account(str(n, "student_id"))));
        o.add("attachment_id", n.get("attachment_id"));
        o.add("file_name", n.get("file_name"));
        o.add("closed_by", n.get("closed_by"));
        return o;
    }

    /** Whether the account may read the note (see the class comment). */
    static boolean mayRead(Store store, JsonObject n, JsonObject user) {
        String type = str(user, "user_type");
        String studentId = str(n, "student_id");
        if (isAdmin(user)) {
            return true;
        }
        if ("faculty".equals(type)) {
            JsonObject student = store.account(studentId);
            JsonObject own = user.getAsJsonObject("class_teacher_of");
            return str(user, "user_id").equals(str(n, "added_by")) || (own != null
                    && str(own, "standard").equals(str(student, "standard")) && str(own, "division").equals(str(student, "division")));
        }
        if ("student".equals(type)) {
            return str(user, "user_id").equals(studentId);
        }
        return "parent".equals(type) && texts(user, "children").contains(studentId);
    }

    /**
     * Query page_no, body {action: "list", standard, division, date (yyyy-MM-dd), faculty_id,
     * type_id, status (all | open | closed), direction (all | sent | received), student_id (parent;
     * a student's own when missing)}: the notes the account may read, newest first, ten a page.
     */
    static JsonObject diaryNotes(Router.Req req) {
        if (!"list".equals(req.get("action"))) {
            return error("Unknown action.");
        }
        String studentId = req.get("student_id");
        if ("student".equals(str(req.user, "user_type"))) {
            studentId = str(req.user, "user_id");
        }
        boolean parentSide = !"staff".equals(group(req.user));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : req.store.list("dd_notes")) {
            JsonObject n = e.getAsJsonObject();
            JsonObject student = req.store.account(str(n, "student_id"));
            boolean sent = n.get("is_from_parent").getAsBoolean() == parentSide;
            if (!mayRead(req.store, n, req.user)
                    || !matches(studentId, str(n, "student_id")) || !matches(req.get("standard"), str(student, "standard"))
                    || !matches(req.get("division"), str(student, "division")) || !matches(req.get("date"), str(n, "date"))
                    || !matches(req.get("faculty_id"), str(n, "added_by")) || !matches(req.get("type_id"), str(n, "type_id"))
                    || ("open".equals(req.get("status")) && str(n, "closed_by") != null)
                    || ("closed".equals(req.get("status")) && str(n, "closed_by") == null)
                    || ("sent".equals(req.get("direction")) && !sent) || ("received".equals(req.get("direction")) && sent)) {
                continue;
            }
            found.add(n);
        }
        found.sort((x, y) -> str(y, "date").compareTo(str(x, "date")));
        int page = req.get("page_no") == null ? 1 : Integer.parseInt(req.get("page_no"));
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
            data.add(note(req.store, found.get(i)));
        }
        return ok(data, found.isEmpty() ? "No notes found." : "");
    }

    /** An empty or missing filter matches everything. */
    static boolean matches(String filter, String value) {
        return filter == null || filter.isEmpty() || filter.equals(value);
    }

    /**
     * Multipart {action: "add", date, type_id, description} with student_ids (staff, comma
     * separated; needs the Digitaldiary add right) or user_id and children_id (a parent writing
     * about their child): one note per student.
     */
    static JsonObject addDiaryNote(Router.Req req) {
        boolean parent = "parent".equals(str(req.user, "user_type"));
        String description = req.get("description");
        String ids = parent ? req.get("children_id") : req.get("student_ids");
        if (!"add".equals(req.get("action"))) {
            return error("Unknown action.");
        }
        if (!parent && right(req.user, "Digitaldiary", 1) != 1) {
            return error("You have no rights to add diary notes.");
        }
        if (req.store.find("dd_types", "id", req.get("type_id")) == null) {
            return error("Please select a type.");
        }
        if (description == null || description.trim().isEmpty() || ids == null || ids.isEmpty()) {
            return error("Please enter the description and select the students.");
        }
        for (String id : ids.split(",")) {
            JsonObject student = req.store.account(id);
            if (student == null || !"student".equals(str(student, "user_type"))
                    || (parent && !texts(req.user, "children").contains(id))) {
                return error("No such student: " + id);
            }
        }
        for (String id : ids.split(",")) {
            JsonObject n = new JsonObject();
            n.addProperty("id", req.store.nextId("dd_notes"));
            n.addProperty("student_id", id);
            n.addProperty("type_id", Integer.parseInt(req.get("type_id")));
            n.addProperty("description", description.trim());
            n.addProperty("date", req.get("date"));
            n.add("added_by", req.user.get("user_id"));
            n.addProperty("is_from_parent", parent);
            n.add("closed_by", null);
            n.addProperty("attachment_id", 0);
            n.addProperty("file_name", "");
            req.store.list("dd_notes").add(n);
        }
        return ok(null, "Note added.");
    }

    /**
     * Body {action, id}: "list" answers {message: the note, chat: [{user_id, user_name, message,
     * timestamp}]}; "add" (with message) adds to the thread of an open note; "close" closes it
     * (only the side that did not write it); "notification" reminds the other side (recorded in
     * "dd_notifications").
     */
    static JsonObject diaryChat(Router.Req req) {
        JsonObject n = req.store.find("dd_notes", "id", req.get("id"));
        if (n == null || !mayRead(req.store, n, req.user)) {
            return error("No such note.");
        }
        boolean parentSide = !"staff".equals(group(req.user));
        boolean writer = n.get("is_from_parent").getAsBoolean() == parentSide;
        String action = String.valueOf(req.get("action"));
        switch (action) {
            case "list":
                JsonArray chat = new JsonArray();
                for (JsonElement e : req.store.list("dd_chat")) {
                    JsonObject m = e.getAsJsonObject();
                    if (str(n, "id").equals(str(m, "note_id"))) {
                        JsonObject o = new JsonObject();
                        o.addProperty("user_id", Integer.parseInt(str(m, "user_id")));
                        o.addProperty("user_name", name(req.store.account(str(m, "user_id"))));
                        o.add("message", m.get("message"));
                        o.add("timestamp", m.get("timestamp"));
                        chat.add(o);
                    }
                }
                JsonObject d = new JsonObject();
                d.add("message", note(req.store, n));
                d.add("chat", chat);
                return ok(d, "");
            case "add":
                String message = req.get("message");
                if (str(n, "closed_by") != null) {
                    return error("This note is closed.");
                }
                if (message == null || message.trim().isEmpty()) {
                    return error("Please enter a message.");
                }
                JsonObject m = new JsonObject();
                m.addProperty("id", req.store.nextId("dd_chat"));
                m.add("note_id", n.get("id"));
                m.add("user_id", req.user.get("user_id"));
                m.addProperty("message", message.trim());
                m.addProperty("timestamp", LocalDateTime.now().format(STAMP));
                req.store.list("dd_chat").add(m);
                return ok(null, "");
            case "close":
                if (str(n, "closed_by") != null) {
                    return error("This note is already closed.");
                }
                if (writer) {
                    return error("Only the other side can close this note.");
                }
                n.add("closed_by", req.user.get("user_name"));
                return ok(null, "The note is closed.");
            case "notification":
                if (str(n, "closed_by") != null) {
                    return error("This note is closed.");
                }
                JsonObject reminder = new JsonObject();
                reminder.addProperty("id", req.store.nextId("dd_notifications"));
                reminder.add("note_id", n.get("id"));
                reminder.add("sent_by", req.user.get("user_id"));
                reminder.addProperty("sent_at", LocalDateTime.now().format(STAMP));
                req.store.list("dd_notifications").add(reminder);
                return ok(null, "Notification sent.");
            default:
                return error("Unknown action.");
        }
    }
}
