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
 * custom_data); the rest comes from the accounts.
 */
public class PeopleApi {

    static void register(Router r) {
        r.add("GET", "getStaffListAPI", true, PeopleApi::staffList);
    }

    /** The admin's staff directory: every staff and faculty account with its profile. */
    static JsonObject staffList(Router.Req req) {
        if (!req.user.has("admin")) {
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
            if (parent != null && parent.has("children") && (parent == req.user || req.user.has("admin"))) {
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
        JsonObject parent = null;
        for (JsonElement e : store.list("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if ("parent".equals(str(a, "user_type")) && a.getAsJsonArray("children").toString().contains("\"" + str(s, "user_id") + "\"")) {
                parent = a;
            }
        }
        row.addProperty("parent_name", parent == null ? "" : str(parent, "first_name") + " " + str(parent, "last_name"));
        row.addProperty("parent_email", parent == null ? "" : str(parent, "email"));
        row.addProperty("parent_phone_no", parent == null ? "" : str(parent, "phone_no"));
        row.addProperty("permanent_address1", str(s, "address_line_1"));
        row.addProperty("parent_emergency_phone_no", "");
        return row;
    }
}
