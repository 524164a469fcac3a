package backend;

import static backend.Router.error;
import static backend.Router.ok;
import static backend.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stands in for the backend's endpoints of profiles, children, the staff list and the student search.
 *
 * Extra profile fields live in the tables "staff_profiles" (user_id, degree, classes, join_date,
 * job_type, address_line_1, status) and "student_profiles" (user_id, emergency_phone_no, is_active,
 * custom_data); the rest comes from the accounts (a parent's emergency_phone_no too). Status
 * changes are logged in "status_changes", photos sent with a profile edit replace the account's
 * "profile_images" row (FilesApi keeps and serves them).
 */
public class PeopleApi {

    static void register(Router r) {
        r.add("GET", "getStaffListAPI", true, PeopleApi::staffList);
        r.add("GET", "staff/{user_id}", true, req -> profile(req, "staff"));
        r.add("GET", "parent/{user_id}", true, req -> profile(req, "parent"));
        r.add("POST", "studentUpdateApi", true, PeopleApi::updateProfile);
        r.add("POST", "editprofile", true, PeopleApi::updateProfile);
        r.add("POST", "updateStatus", true, PeopleApi::updateStatus);
    }

    /**
     * Path user_type (staff: staff and faculty; parent) and user_id: the own account, or any for an
     * admin: [{user_id, user_name, first_name, last_name, email, phone_no, emergency_phone_no,
     * address_line_1, birth_date, gender, designation, custom_data}].
     */
    static JsonObject profile(Router.Req req, String userType) {
        JsonObject a = req.store.account(req.param("user_id"));
        String type = a == null ? null : str(a, "user_type");
        boolean staff = "staff".equals(type) || "faculty".equals(type);
        if (a == null || !(userType.equals("staff") ? staff : "parent".equals(type))) {
            return error("No such user.");
        }
        if (a != req.user && !Store.isAdmin(req.user)) {
            return error("You have no rights to see this profile.");
        }
        JsonObject p = req.store.find("staff_profiles", "user_id", str(a, "user_id"));
        JsonObject row = new JsonObject();
        for (String key : new String[]{"user_id", "user_name", "first_name", "last_name", "email", "phone_no",
                "emergency_phone_no", "birth_date", "gender", "designation"}) {
            row.addProperty(key, a.has(key) ? str(a, key) : "");
        }
        row.addProperty("address_line_1", p != null ? str(p, "address_line_1") : a.has("address_line_1") ? str(a, "address_line_1") : "");
        row.add("custom_data", new JsonObject());
        JsonArray list = new JsonArray();
        list.add(row);
        return ok(list, "");
    }

    /**
     * Multipart user_id, email, phone_no, gender, address_line_1, user_name (file: a photo): staff
     * with the Student edit right update a student, staff their own account.
     */
    static JsonObject updateProfile(Router.Req req) {
        JsonObject a = req.store.account(req.get("user_id"));
        boolean own = a == req.user;
        if (a == null || !own && !("student".equals(str(a, "user_type")) && FeesApi.staffMay(req.user, "Student", 2))) {
            return error("You have no rights to edit this profile.");
        }
        String email = req.get("email");
        if (email != null && !email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return error("Please enter a valid e-mail address.");
        }
        for (String key : new String[]{"email", "phone_no", "gender", "address_line_1"}) {
            if (req.get(key) != null) {
                a.addProperty(key, req.get(key));
            }
        }
        JsonObject p = req.store.find("staff_profiles", "user_id", str(a, "user_id"));
        if (p != null && req.get("address_line_1") != null) {
            p.addProperty("address_line_1", req.get("address_line_1"));
        }
        JsonObject old = req.store.find("profile_images", "user_id", str(a, "user_id"));
        JsonObject photo = FilesApi.keep(req, "file", "profile_images");
        if (photo != null) {
            req.store.list("profile_images").remove(old);
            photo.addProperty("user_id", str(a, "user_id"));
        }
        return ok(null, "The profile has been updated.");
    }

    /**
     * Body {type student, user_id, is_active 1 | 0, comment, parent_status 1 | 0}: staff with the
     * Student edit right activate or deactivate a student (and, with parent_status, the parent);
     * each change is logged with its comment in "status_changes".
     */
    static JsonObject updateStatus(Router.Req req) {
        JsonObject s = req.store.account(req.get("user_id"));
        if (s == null || !"student".equals(str(s, "user_type"))) {
            return error("No such student.");
        }
        if (!FeesApi.staffMay(req.user, "Student", 2)) {
            return error("You have no rights to change a student's status.");
        }
        String comment = req.get("comment");
        String active = req.get("is_active");
        if (comment == null || comment.trim().isEmpty() || !"1".equals(active) && !"0".equals(active)) {
            return error("Comments can't be empty!");
        }
        JsonObject p = req.store.find("student_profiles", "user_id", str(s, "user_id"));
        if (p == null) {
            p = new JsonObject();
            p.addProperty("user_id", str(s, "user_id"));
            p.addProperty("emergency_phone_no", "");
            p.add("custom_data", new JsonObject());
            req.store.list("student_profiles").add(p);
        }
        p.addProperty("is_active", active);
        JsonObject change = new JsonObject();
        change.addProperty("id", req.store.nextId("status_changes"));
        change.addProperty("user_id", str(s, "user_id"));
        change.addProperty("is_active", active);
        change.addProperty("comment", comment.trim());
        change.addProperty("parent_status", req.get("parent_status"));
        change.addProperty("changed_by", str(req.user, "user_id"));
        change.addProperty("at", java.time.LocalDateTime.now().toString());
        req.store.list("status_changes").add(change);
        if ("1".equals(req.get("parent_status"))) {
            JsonObject parent = parentOf(req.store, s);
            if (parent != null) {
                parent.addProperty("is_active", active);
            }
        }
        return ok(null, "1".equals(active) ? "The student has been activated." : "The student has been deactivated.");
    }

    /** The admin's staff directory: every staff and faculty account with its profile. */
    static JsonObject staffList(Router.Req req) {
        if (!Store.isAdmin(req.user)) {
            return error("You have no rights to see the staff list.");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : req.store.list("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (!"staff".equals(str(a, "user_type")) && !"faculty".equals(str(a, "user_type"))) {
                continue;
            }
            JsonObject p = req.store.find("staff_profiles", "user_id", str(a, "user_id"));
            JsonObject row = new JsonObject();
            for (String key : new String[]{"first_name", "last_name", "phone_no", "email", "user_name"}) {
                row.addProperty(key, str(a, key));
            }
            for (String key : new String[]{"degree", "classes", "join_date", "job_type", "address_line_1"}) {
                row.addProperty(key, p == null ? "" : str(p, key));
            }
            StringBuilder subjects = new StringBuilder();
            if (a.has("subjects")) {
                for (JsonElement id : a.getAsJsonArray("subjects")) {
                    JsonObject s = req.store.find("subjects", "id", id.getAsString());
                    subjects.append(subjects.length() == 0 ? "" : ", ").append(str(s, "name"));
                }
            }
            row.addProperty("subjects", subjects.toString());
            row.addProperty("status", p == null || p.get("status").getAsBoolean());
            list.add(row);
        }
        return list.size() == 0 ? error("No Staff found!") : ok(list, "");
    }

    /**
     * studentsearch by user_id (the student, a parent of the student, or staff with the Student view
     * right) or by parent_id (the parent or an admin): the students' full records.
     */
    static JsonObject students(Router.Req req) {
        JsonArray list = new JsonArray();
        if (req.get("user_id") != null) {
            JsonObject s = FeesApi.student(req, req.get("user_id"), "Student");
            if (s != null) {
                list.add(studentRow(req.store, s));
            }
        } else {
            JsonObject parent = req.store.account(req.get("parent_id"));
            if (parent != null && parent.has("children") && (parent == req.user || Store.isAdmin(req.user))) {
                for (JsonElement id : parent.getAsJsonArray("children")) {
                    list.add(studentRow(req.store, req.store.account(id.getAsString())));
                }
            }
        }
        return list.size() == 0 ? error("No student found.") : ok(list, "");
    }

    /** A student's record as the search and profile screens read it, with the parent's details. */
    static JsonObject studentRow(Store store, JsonObject s) {
        JsonObject row = new JsonObject();
        for (String key : new String[]{"user_id", "first_name", "last_name", "user_name", "gr_number", "email",
                "address_line_1", "phone_no", "admission_date", "birth_date", "gender"}) {
            row.addProperty(key, str(s, key));
        }
        row.addProperty("rollNumber", str(s, "roll_no"));
        JsonObject c = new JsonObject();
        c.addProperty("standard", str(s, "standard"));
        c.addProperty("division", str(s, "division"));
        JsonArray classes = new JsonArray();
        classes.add(c);
        row.add("classes", classes);
        JsonObject p = store.find("student_profiles", "user_id", str(s, "user_id"));
        String active = p == null ? "1" : str(p, "is_active");
        row.addProperty("status", active);
        row.addProperty("is_active", active);
        row.addProperty("emergency_phone_no", p == null ? "" : str(p, "emergency_phone_no"));
        row.add("custom_data", p == null ? new JsonObject() : p.getAsJsonObject("custom_data").deepCopy());
        JsonObject parent = parentOf(store, s);
        row.addProperty("parent_name", parent == null ? "" : str(parent, "first_name") + " " + str(parent, "last_name"));
        row.addProperty("parent_email", parent == null ? "" : str(parent, "email"));
        row.addProperty("parent_phone_no", parent == null ? "" : str(parent, "phone_no"));
        row.addProperty("permanent_address1", str(s, "address_line_1"));
        row.addProperty("parent_emergency_phone_no", parent == null || !parent.has("emergency_phone_no") ? "" : str(parent, "emergency_phone_no"));
        return row;
    }

    static JsonObject parentOf(Store store, JsonObject s) {
        JsonObject parent = null;
        for (JsonElement e : store.list("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if ("parent".equals(str(a, "user_type")) && a.getAsJsonArray("children").toString().contains("\"" + str(s, "user_id") + "\"")) {
                parent = a;
            }
        }
        return parent;
    }
}
