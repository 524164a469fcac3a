package backend;

import static backend.Router.error;
import static backend.Router.ok;
import static backend.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the backend's endpoints of suggestions, feedback, the gallery, placement and the syllabus planner.
 *
 * Suggestions (table "suggestions" {id, user_id, subject, description, created_date}, replies in
 * "suggestion_responses" {id, suggestion_id, user_id, response_text, created_date}): staff accounts
 * with the Suggestion view right see every suggestion, everyone else only their own; the poster and
 * those staff reply. Dates are "yyyy-MM-dd HH:mm:ss".
 *
 * Feedback to the app's support team (table "feedback" {id, user_id, subject, description,
 * attachment_id, status open|closed, created_date}, replies in "feedback_responses" {id,
 * feedback_id, user_id ("support" for the team), response_text, created_date}): each user sees and
 * answers only their own threads, and only open ones take replies.
 *
 * The gallery (albums in "gallery_albums" {id, parent_id, name, created_by}, their photos and videos
 * in "gallery_images" {id, album_id, title, image_name, youtube_id}) is seen by every account with
 * the Gallery view right; both lists answer rows of the app's GalleryCategory {cat_id, cat_name,
 * image_name, youtube_id}, an album showing its first photo. Accounts with the Gallery add right
 * add photos (multipart category_id, image; the photo's size and content are kept) and YouTube videos.
 *
 * Placement (table "companies": each company's profile, its "industry" list, "status" 1 active /
 * 0 inactive, attachments as JSON text, and "specification", the job description block) is for
 * staff accounts with the Placement view right, who keep follow-up comments on each company;
 * students see the job openings, the active companies that have a job description, and apply.
 *
 * Syllabus planner ("syllabus_subjects" {id, standard, division, subject_id, staff_id, lecture},
 * their topics in "syllabus_topics" {id, syllabus_subject_id, topic, status: -2 completed, -1 to
 * do, else percent done}; sub-topics in "syllabus_subtopics" {id, topic_id, name, status COMPLETED |
 * TODO | DELAY}; files in "syllabus_contents" {id, syllabus_subject_id, title, file_name,
 * uploaded_by, date, attachment_id (its file in "uploads")}): an admin sees every class, a teacher
 * the subjects they teach, a student (or the parent, body user_id) the student's class. Lists come 10 rows a page (query page_no).
 *
 * Feedback forms ("feedback_forms" {id, title, sub_title, standard, division, is_active, last_date,
 * type normal | webview, webview_url, questions [{id, question, type objective | text, options}]},
 * the answers of each student in "feedback_form_answers" {id, form_id, student_id, answered_by,
 * answers [{id, answer}], submitted_at}): one endpoint, body action form_list | question_list |
 * add; a student answers for themself, a parent for the child in query stu_user_id; staff see every
 * form. A form takes one set of answers per student, while it is active, with every question
 * answered.
 */
public class FeedbackApi {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register(Router r) {
        r.add("GET", "suggestions", true, FeedbackApi::suggestions);
        r.add("POST", "suggestions", true, FeedbackApi::addSuggestion);
        r.add("POST", "reply", true, FeedbackApi::suggestionReply);
        r.add("GET", "feedback", true, FeedbackApi::feedbackList);
        r.add("POST", "feedback", true, FeedbackApi::addFeedback);
        r.add("GET", "getIndividualFeedback/{id}", true, FeedbackApi::feedbackThread);
        r.add("POST", "addResponse", true, FeedbackApi::feedbackResponse);
        r.add("GET", "category", true, FeedbackApi::albums);
        r.add("GET", "galleryimage", true, FeedbackApi::albumImages);
        r.add("POST", "uploadgalleryimagesapi", true, FeedbackApi::uploadImage);
        r.add("POST", "galleryimage", true, FeedbackApi::addVideo);
        r.add("GET", "getStaffCompanyApi", true, FeedbackApi::companies);
        r.add("GET", "getStaffCompanyDetailsApi", true, FeedbackApi::companyDetails);
        r.add("GET", "getCompanyStudentApi", true, FeedbackApi::jobOpenings);
        r.add("GET", "getCompanyDetailsStudentApi", true, FeedbackApi::companyDetails);
        r.add("POST", "getSyllabusListAPI", true, FeedbackApi::syllabusSubjects);
        r.add("POST", "getStudentSyllabusListAPI", true, FeedbackApi::syllabusSubjects);
        r.add("POST", "getSyllabusFacultyList", true, FeedbackApi::syllabusFaculties);
        r.add("POST", "getSyllabusSubjectList", true, FeedbackApi::syllabusSubjectNames);
        r.add("POST", "getSyllabusDetailsListAPI", true, FeedbackApi::syllabusTopics);
        r.add("POST", "subtopic", true, FeedbackApi::syllabusSubtopics);
        r.add("POST", "contentdetails", true, FeedbackApi::syllabusContents);
        r.add("POST", "studentFeedback", true, FeedbackApi::feedbackForms);
        r.add("POST", "trash", true, FeedbackApi::trash);
        r.add("POST", "createcategory", true, FeedbackApi::addAlbum);
        r.add("POST", "syllabusAPI", true, FeedbackApi::syllabusSubjectChange);
        r.add("POST", "followUpApi", true, FeedbackApi::followUps);
        r.add("POST", "applyOrCancelJobApplicationApi", true, FeedbackApi::jobApplication);
    }

    /**
     * Body {ids}: each id names a notification or a suggestion (one id sequence): the caller's own
     * notifications, and the suggestions they may delete (their own, or any with the Suggestion
     * delete right; with their replies), are deleted. Nothing is deleted when one id names
     * nothing the caller may delete.
     */
    static JsonObject trash(Router.Req req) {
        JsonElement ids = req.body().get("ids");
        if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().size() == 0) {
            return error("Nothing is selected.");
        }
        List<JsonObject> notifications = new ArrayList<>();
        List<JsonObject> suggestions = new ArrayList<>();
        for (JsonElement id : ids.getAsJsonArray()) {
            JsonObject n = req.store.find("notifications", "id", id.getAsString());
            JsonObject s = req.store.find("suggestions", "id", id.getAsString());
            if (n != null && str(req.user, "user_id").equals(str(n, "user_id"))) {
                notifications.add(n);
            } else if (s != null && (str(req.user, "user_id").equals(str(s, "user_id"))
                    || "staff".equals(str(req.user, "user_type")) && right(req.user, "Suggestion", 3) == 1)) {
                suggestions.add(s);
            } else {
                return error("You cannot delete item " + id.getAsString() + ".");
            }
        }
        for (JsonObject n : notifications) {
            req.store.list("notifications").remove(n);
        }
        for (JsonObject s : suggestions) {
            req.store.list("suggestions").remove(s);
            JsonArray responses = req.store.list("suggestion_responses");
            for (int i = responses.size() - 1; i >= 0; i--) {
                if (str(s, "id").equals(str(responses.get(i).getAsJsonObject(), "suggestion_id"))) {
                    responses.remove(i);
                }
            }
        }
        return ok(null, "Deleted successfully.");
    }

    /** Body {cat_name}: a new top-level album (Gallery add right); answers inserted_id beside data. */
    static JsonObject addAlbum(Router.Req req) {
        String name = req.get("cat_name");
        if (right(req.user, "Gallery", 1) != 1 || "student".equals(str(req.user, "user_type")) || "parent".equals(str(req.user, "user_type"))) {
            return error("You have no rights to add an album.");
        }
        if (name == null || name.trim().isEmpty()) {
            return error("Album name can't be empty!");
        }
        JsonObject a = new JsonObject();
        a.addProperty("id", String.valueOf(req.store.nextId("gallery_albums")));
        a.addProperty("parent_id", "0");
        a.addProperty("name", name.trim());
        a.addProperty("created_by", str(req.user, "user_id"));
        req.store.list("gallery_albums").add(a);
        JsonObject reply = ok(null, "The album has been created.");
        reply.add("inserted_id", a.get("id"));
        return reply;
    }

    /**
     * Body action add_subject {standard, division, subject_id, staff_id ("" for none), lecture},
     * edit_subject {syllabus_subject_id, subject_id, staff_id, lecture} or delete_subject
     * {syllabus_subject_id} (with its topics, sub-topics and files), for staff with the Syllabus
     * add, edit or delete right.
     */
    static JsonObject syllabusSubjectChange(Router.Req req) {
        String action = req.get("action");
        int flag = "add_subject".equals(action) ? 1 : "edit_subject".equals(action) ? 2 : "delete_subject".equals(action) ? 3 : -1;
        String type = str(req.user, "user_type");
        if (flag < 0 || !("staff".equals(type) || "faculty".equals(type)) || right(req.user, "Syllabus", flag) != 1) {
            return error("You have no rights to change the syllabus.");
        }
        JsonObject subject = req.store.find("syllabus_subjects", "id", req.get("syllabus_subject_id"));
        if (flag != 1 && subject == null) {
            return error("No such subject.");
        }
        if (flag == 3) {
            req.store.list("syllabus_subjects").remove(subject);
            JsonArray topics = req.store.list("syllabus_topics");
            for (int i = topics.size() - 1; i >= 0; i--) {
                JsonObject t = topics.get(i).getAsJsonObject();
                if (str(subject, "id").equals(str(t, "syllabus_subject_id"))) {
                    JsonArray subtopics = req.store.list("syllabus_subtopics");
                    for (int j = subtopics.size() - 1; j >= 0; j--) {
                        if (str(t, "id").equals(str(subtopics.get(j).getAsJsonObject(), "topic_id"))) {
                            subtopics.remove(j);
                        }
                    }
                    topics.remove(i);
                }
            }
            JsonArray contents = req.store.list("syllabus_contents");
            for (int i = contents.size() - 1; i >= 0; i--) {
                if (str(subject, "id").equals(str(contents.get(i).getAsJsonObject(), "syllabus_subject_id"))) {
                    contents.remove(i);
                }
            }
            return ok(null, "The subject has been deleted.");
        }
        String staffId = req.get("staff_id") == null ? "" : req.get("staff_id");
        if (req.store.find("subjects", "id", req.get("subject_id")) == null) {
            return error("Please select Subject");
        }
        if (!staffId.isEmpty() && req.store.account(staffId) == null) {
            return error("No such teacher.");
        }
        String standard = flag == 1 ? req.get("standard") : str(subject, "standard");
        String division = flag == 1 ? req.get("division") : str(subject, "division");
        for (JsonElement e : req.store.list("syllabus_subjects")) {
            JsonObject s = e.getAsJsonObject();
            if (s != subject && str(s, "standard").equals(standard) && str(s, "division").equals(division) && str(s, "subject_id").equals(req.get("subject_id"))) {
                return error("This subject is already planned for the class.");
            }
        }
        if (flag == 1) {
            if (standard == null || standard.isEmpty() || division == null || division.isEmpty()) {
                return error("Please select the class.");
            }
            subject = new JsonObject();
            subject.addProperty("id", req.store.nextId("syllabus_subjects"));
            subject.addProperty("standard", standard);
            subject.addProperty("division", division);
            req.store.list("syllabus_subjects").add(subject);
        }
        subject.addProperty("subject_id", req.get("subject_id"));
        subject.addProperty("staff_id", staffId);
        subject.addProperty("lecture", req.get("lecture") == null ? 0 : Integer.parseInt(req.get("lecture")));
        return ok(null, flag == 1 ? "The subject has been added." : "The subject has been updated.");
    }

    /**
     * Body action_type get {placement_id}: the company's follow-up comments ("placement_follow_ups"
     * {id, placement_id, user_id, comment, timestamp}) [{id, comment, timestamp, comment_by,
     * profile_image, is_me}]; add {placement_id, comment} (Placement add right); edit {id,
     * placement_id, comment} of the caller's own comment (Placement edit right). Comments are at
     * least 10 characters.
     */
    static JsonObject followUps(Router.Req req) {
        String action = req.get("action_type");
        JsonObject company = req.store.find("companies", "id", req.get("placement_id"));
        if (!placementStaff(req.user) || company == null) {
            return error("No such company.");
        }
        if ("get".equals(action)) {
            JsonArray list = new JsonArray();
            for (JsonElement e : req.store.list("placement_follow_ups")) {
                JsonObject c = e.getAsJsonObject();
                if (str(company, "id").equals(str(c, "placement_id"))) {
                    JsonObject by = req.store.account(str(c, "user_id"));
                    JsonObject o = new JsonObject();
                    o.add("id", c.get("id"));
                    o.add("comment", c.get("comment"));
                    o.add("timestamp", c.get("timestamp"));
                    o.addProperty("comment_by", name(by));
                    o.add("profile_image", by.get("user_name"));
                    o.addProperty("is_me", str(req.user, "user_id").equals(str(c, "user_id")) ? 1 : 0);
                    list.add(o);
                }
            }
            return ok(list, list.size() == 0 ? "No follow-ups yet." : "");
        }
        String text = req.get("comment");
        if (text == null || text.trim().length() < 10) {
            return error("Comment should be at least 10 character long");
        }
        if ("add".equals(action) && right(req.user, "Placement", 1) == 1) {
            JsonObject c = new JsonObject();
            c.addProperty("id", req.store.nextId("placement_follow_ups"));
            c.add("placement_id", company.get("id"));
            c.addProperty("user_id", str(req.user, "user_id"));
            c.addProperty("comment", text.trim());
            c.addProperty("timestamp", now());
            req.store.list("placement_follow_ups").add(c);
            return ok(null, "Your comment has been added.");
        }
        JsonObject c = req.store.find("placement_follow_ups", "id", req.get("id"));
        if ("edit".equals(action) && right(req.user, "Placement", 2) == 1 && c != null
                && str(company, "id").equals(str(c, "placement_id")) && str(req.user, "user_id").equals(str(c, "user_id"))) {
            c.addProperty("comment", text.trim());
            return ok(null, "Your comment has been updated.");
        }
        return error("You have no rights to do this.");
    }

    /** Whether the student has applied to the company ("job_applications" {id, placement_id, student_id, applied_at}). */
    static JsonObject application(Router.Req req, JsonObject company) {
        for (JsonElement e : req.store.list("job_applications")) {
            JsonObject a = e.getAsJsonObject();
            if (str(company, "id").equals(str(a, "placement_id")) && str(req.user, "user_id").equals(str(a, "student_id"))) {
                return a;
            }
        }
        return null;
    }

    /** Body {placement_id, action_type apply | cancel}: a student's application to a job opening; answers {is_applied}. */
    static JsonObject jobApplication(Router.Req req) {
        JsonObject company = req.store.find("companies", "id", req.get("placement_id"));
        if (!"student".equals(str(req.user, "user_type")) || company == null || !jobOpening(company)) {
            return error("No such job opening.");
        }
        JsonObject applied = application(req, company);
        String action = req.get("action_type");
        if ("apply".equals(action) && applied == null) {
            JsonObject a = new JsonObject();
            a.addProperty("id", req.store.nextId("job_applications"));
            a.add("placement_id", company.get("id"));
            a.addProperty("student_id", str(req.user, "user_id"));
            a.addProperty("applied_at", now());
            req.store.list("job_applications").add(a);
        } else if ("cancel".equals(action) && applied != null) {
            req.store.list("job_applications").remove(applied);
        } else {
            return error(applied == null ? "You have not applied for this job." : "You have already applied for this job.");
        }
        JsonObject data = new JsonObject();
        data.addProperty("is_applied", applied == null ? 1 : 0);
        return ok(data, applied == null ? "Your application has been sent." : "Your application has been cancelled.");
    }

    static String now() {
        return LocalDateTime.now().format(DATE_TIME);
    }

    /** The account's flag of a module's rights [view, add, edit, delete, all], 0 when it has none. */
    static int right(JsonObject account, String module, int flag) {
        JsonObject rights = account.getAsJsonObject("rights");
        return rights.has(module) ? rights.getAsJsonArray(module).get(flag).getAsInt() : 0;
    }

    /** A staff account (user_type staff) with the Suggestion view right: it sees and answers all. */
    static boolean suggestionStaff(JsonObject user) {
        return "staff".equals(str(user, "user_type")) && right(user, "Suggestion", 0) == 1;
    }

    static String name(JsonObject account) {
        return account == null ? "" : str(account, "first_name") + " " + str(account, "last_name");
    }

    /** [{standard, division}] of a student account. */
    static JsonArray classes(JsonObject student) {
        JsonObject c = new JsonObject();
        c.addProperty("standard", str(student, "standard"));
        c.addProperty("division", str(student, "division"));
        JsonArray a = new JsonArray();
        a.add(c);
        return a;
    }

    /**
     * Without id: {suggestion: [{suggestion_id, subject}]}, newest first. With id: {suggestion: [the
     * suggestion with its poster: first_name, last_name, user_type, and classes, rollNumber of a
     * student or student[] of a parent], response: [{user_name, created_date, response_text,
     * image_username}]}.
     */
    static JsonObject suggestions(Router.Req req) {
        String id = req.get("id");
        JsonObject data = new JsonObject();
        JsonArray list = new JsonArray();
        if (id == null) {
            JsonArray all = req.store.list("suggestions");
            for (int i = all.size() - 1; i >= 0; i--) {
                JsonObject s = all.get(i).getAsJsonObject();
                if (suggestionStaff(req.user) || str(req.user, "user_id").equals(str(s, "user_id"))) {
                    JsonObject row = new JsonObject();
                    row.add("suggestion_id", s.get("id"));
                    row.add("subject", s.get("subject"));
                    list.add(row);
                }
            }
            data.add("suggestion", list);
            return ok(data, list.size() == 0 ? "No suggestions yet." : "");
        }
        JsonObject s = req.store.find("suggestions", "id", id);
        if (s == null || !(suggestionStaff(req.user) || str(req.user, "user_id").equals(str(s, "user_id")))) {
            return error("No such suggestion.");
        }
        JsonObject poster = req.store.account(str(s, "user_id"));
        JsonObject d = s.deepCopy();
        d.add("suggestion_id", s.get("id"));
        for (String key : new String[]{"first_name", "last_name", "user_type"}) {
            d.add(key, poster.get(key));
        }
        if ("student".equals(str(poster, "user_type"))) {
            d.add("classes", classes(poster));
            d.add("rollNumber", poster.get("roll_no"));
        } else if (poster.has("children")) {
            JsonArray children = new JsonArray();
            for (JsonElement c : poster.getAsJsonArray("children")) {
                JsonObject child = req.store.account(c.getAsString());
                JsonObject o = new JsonObject();
                o.add("first_name", child.get("first_name"));
                o.add("last_name", child.get("last_name"));
                o.add("rollNumber", child.get("roll_no"));
                o.add("classes", classes(child));
                children.add(o);
            }
            d.add("student", children);
        }
        list.add(d);
        data.add("suggestion", list);
        JsonArray responses = new JsonArray();
        for (JsonElement e : req.store.list("suggestion_responses")) {
            JsonObject r = e.getAsJsonObject();
            if (id.equals(str(r, "suggestion_id"))) {
                JsonObject by = req.store.account(str(r, "user_id"));
                JsonObject o = new JsonObject();
                o.addProperty("user_name", name(by));
                o.add("created_date", r.get("created_date"));
                o.add("response_text", r.get("response_text"));
                o.add("image_username", by.get("user_name"));
                responses.add(o);
            }
        }
        data.add("response", responses);
        return ok(data, "");
    }

    /** Body {subject, description}: a new suggestion of the signed-in user; answers {suggestion_id}. */
    static JsonObject addSuggestion(Router.Req req) {
        String subject = req.get("subject");
        String description = req.get("description");
        if (subject == null || subject.trim().isEmpty() || description == null || description.trim().isEmpty()) {
            return error("Please enter the subject and the description.");
        }
        if (right(req.user, "Suggestion", 1) != 1) {
            return error("You have no rights to add a suggestion.");
        }
        JsonObject s = new JsonObject();
        s.addProperty("id", String.valueOf(req.store.nextId("suggestions")));
        s.addProperty("user_id", str(req.user, "user_id"));
        s.addProperty("subject", subject.trim());
        s.addProperty("description", description.trim());
        s.addProperty("created_date", now());
        req.store.list("suggestions").add(s);
        JsonObject data = new JsonObject();
        data.add("suggestion_id", s.get("id"));
        return ok(data, "Your suggestion has been sent.");
    }

    /** Body {suggestion_id, response_text}: a reply by the poster or the suggestion staff. */
    static JsonObject suggestionReply(Router.Req req) {
        String id = req.get("suggestion_id");
        String text = req.get("response_text");
        JsonObject s = req.store.find("suggestions", "id", id);
        if (s == null || !(suggestionStaff(req.user) || str(req.user, "user_id").equals(str(s, "user_id")))) {
            return error("No such suggestion.");
        }
        if (text == null || text.trim().isEmpty()) {
            return error("Please enter some text!");
        }
        JsonObject r = new JsonObject();
        r.addProperty("id", String.valueOf(req.store.nextId("suggestion_responses")));
        r.addProperty("suggestion_id", id);
        r.addProperty("user_id", str(req.user, "user_id"));
        r.addProperty("response_text", text.trim());
        r.addProperty("created_date", now());
        req.store.list("suggestion_responses").add(r);
        return ok(null, "Your reply has been sent.");
    }

    /** The user's feedback threads, newest first: [{feedback_id, subject, created_date}]. */
    static JsonObject feedbackList(Router.Req req) {
        JsonArray list = new JsonArray();
        JsonArray all = req.store.list("feedback");
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject f = all.get(i).getAsJsonObject();
            if (str(req.user, "user_id").equals(str(f, "user_id"))) {
                JsonObject row = new JsonObject();
                row.add("feedback_id", f.get("id"));
                row.add("subject", f.get("subject"));
                row.add("created_date", f.get("created_date"));
                list.add(row);
            }
        }
        return ok(list, list.size() == 0 ? "You have not sent any feedback yet." : "");
    }

    /** Multipart subject, description and an optional file: a new open thread; answers {feedback_id}. */
    static JsonObject addFeedback(Router.Req req) {
        String subject = req.get("subject");
        String description = req.get("description");
        if (subject == null || subject.trim().isEmpty() || description == null || description.trim().isEmpty()) {
            return error("Please enter the subject and the description.");
        }
        JsonObject f = new JsonObject();
        f.addProperty("id", String.valueOf(req.store.nextId("feedback")));
        f.addProperty("user_id", str(req.user, "user_id"));
        f.addProperty("subject", subject.trim());
        f.addProperty("description", description.trim());
        f.addProperty("attachment_id", "");
        JsonObject a = FilesApi.keep(req, "file", "feedback_attachments");
        if (a != null) {
            f.add("attachment_id", a.get("id"));
        }
        f.addProperty("status", "open");
        f.addProperty("created_date", now());
        req.store.list("feedback").add(f);
        JsonObject data = new JsonObject();
        data.add("feedback_id", f.get("id"));
        return ok(data, "Thank you for your feedback.");
    }

    /** The feedback thread of that id when it is the signed-in user's own, else null. */
    static JsonObject ownFeedback(Router.Req req, String id) {
        JsonObject f = req.store.find("feedback", "id", id);
        return f != null && str(req.user, "user_id").equals(str(f, "user_id")) ? f : null;
    }

    /**
     * Path {id}: {feedback: [{subject, description, attachment_id, status, feedback_created_date}],
     * response: [{response_text, user_type (user | other), response_created_date}]}.
     */
    static JsonObject feedbackThread(Router.Req req) {
        JsonObject f = ownFeedback(req, req.param("id"));
        if (f == null) {
            return error("No such feedback.");
        }
        JsonObject item = new JsonObject();
        for (String key : new String[]{"subject", "description", "attachment_id", "status"}) {
            item.add(key, f.get(key));
        }
        item.add("feedback_created_date", f.get("created_date"));
        JsonArray feedback = new JsonArray();
        feedback.add(item);
        JsonArray responses = new JsonArray();
        for (JsonElement e : req.store.list("feedback_responses")) {
            JsonObject r = e.getAsJsonObject();
            if (str(f, "id").equals(str(r, "feedback_id"))) {
                JsonObject o = new JsonObject();
                o.add("response_text", r.get("response_text"));
                o.addProperty("user_type", str(f, "user_id").equals(str(r, "user_id")) ? "user" : "other");
                o.add("response_created_date", r.get("created_date"));
                responses.add(o);
            }
        }
        JsonObject data = new JsonObject();
        data.add("feedback", feedback);
        data.add("response", responses);
        return ok(data, "");
    }

    /** Body {feedback_id, response_text}: the user's reply to an open thread of their own. */
    static JsonObject feedbackResponse(Router.Req req) {
        JsonObject f = ownFeedback(req, req.get("feedback_id"));
        String text = req.get("response_text");
        if (f == null) {
            return error("No such feedback.");
        }
        if (!"open".equals(str(f, "status"))) {
            return error("This feedback is closed.");
        }
        if (text == null || text.trim().isEmpty()) {
            return error("Please enter text");
        }
        JsonObject r = new JsonObject();
        r.addProperty("id", String.valueOf(req.store.nextId("feedback_responses")));
        r.add("feedback_id", f.get("id"));
        r.addProperty("user_id", str(req.user, "user_id"));
        r.addProperty("response_text", text.trim());
        r.addProperty("created_date", now());
        req.store.list("feedback_responses").add(r);
        return ok(null, "Your message has been sent.");
    }

    static JsonObject galleryRow(JsonElement id, JsonElement name, JsonElement imageName, JsonElement youtubeId) {
        JsonObject o = new JsonObject();
        o.add("cat_id", id);
        o.add("cat_name", name);
        o.add("image_name", imageName);
        o.add("youtube_id", youtubeId);
        return o;
    }

    /** Query parent_id: the albums under it (0: the top-level albums). */
    static JsonObject albums(Router.Req req) {
        if (right(req.user, "Gallery", 0) != 1) {
            return error("You have no rights to view the gallery.");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : req.store.list("gallery_albums")) {
            JsonObject a = e.getAsJsonObject();
            if (str(a, "parent_id").equals(req.get("parent_id"))) {
                JsonObject cover = req.store.find("gallery_images", "album_id", str(a, "id"));
                list.add(galleryRow(a.get("id"), a.get("name"), cover == null ? new JsonPrimitive("") : cover.get("image_name"),
                        cover == null ? new JsonPrimitive("") : cover.get("youtube_id")));
            }
        }
        return ok(list, list.size() == 0 ? "No albums yet." : "");
    }

    /** Multipart category_id and image: a new photo in the album, named after the upload. */
    static JsonObject uploadImage(Router.Req req) {
        Object[] image = req.files.get("image");
        if (right(req.user, "Gallery", 1) != 1 || req.store.find("gallery_albums", "id", req.get("category_id")) == null) {
            return error("No such album.");
        }
        if (image == null || ((byte[]) image[1]).length == 0) {
            return error("Please choose an image.");
        }
        String file = (String) image[0];
        JsonObject i = new JsonObject();
        i.addProperty("id", String.valueOf(req.store.nextId("gallery_images")));
        i.addProperty("album_id", req.get("category_id"));
        i.addProperty("title", file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file);
        i.addProperty("image_name", "upload_" + str(i, "id") + "_" + file);
        i.addProperty("youtube_id", "");
        i.addProperty("bytes", ((byte[]) image[1]).length);
        i.addProperty("content", java.util.Base64.getEncoder().encodeToString((byte[]) image[1]));
        i.addProperty("added_by", str(req.user, "user_id"));
        req.store.list("gallery_images").add(i);
        return ok(null, "The image has been added to the album.");
    }

    /** Body {category_id, youtube_link}: a YouTube video (youtu.be/ID or ...?v=ID) in the album. */
    static JsonObject addVideo(Router.Req req) {
        String link = req.get("youtube_link");
        Matcher id = Pattern.compile("(?:youtu\\.be/|[?&]v=)([\\w-]{11})").matcher(link == null ? "" : link);
        if (right(req.user, "Gallery", 1) != 1 || req.store.find("gallery_albums", "id", req.get("category_id")) == null) {
            return error("No such album.");
        }
        if (!id.find()) {
            return error("This is not a YouTube video link.");
        }
        JsonObject i = new JsonObject();
        i.addProperty("id", String.valueOf(req.store.nextId("gallery_images")));
        i.addProperty("album_id", req.get("category_id"));
        i.addProperty("title", "YouTube video");
        i.addProperty("image_name", id.group(1));
        i.addProperty("youtube_id", id.group(1));
        i.addProperty("added_by", str(req.user, "user_id"));
        req.store.list("gallery_images").add(i);
        return ok(null, "The video has been added to the album.");
    }

    /** Query cat_id: the album's photos and videos. */
    static JsonObject albumImages(Router.Req req) {
        if (right(req.user, "Gallery", 0) != 1 || req.store.find("gallery_albums", "id", req.get("cat_id")) == null) {
            return error("No such album.");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : req.store.list("gallery_images")) {
            JsonObject i = e.getAsJsonObject();
            if (str(i, "album_id").equals(req.get("cat_id"))) {
                list.add(galleryRow(i.get("id"), i.get("title"), i.get("image_name"), i.get("youtube_id")));
            }
        }
        return ok(list, list.size() == 0 ? "This album is empty." : "");
    }

    static boolean placementStaff(JsonObject user) {
        return !"student".equals(str(user, "user_type")) && !"parent".equals(str(user, "user_type")) && right(user, "Placement", 0) == 1;
    }

    /** The companies: [{id, name, industry[], logo_url, status}]. */
    static JsonObject companies(Router.Req req) {
        if (!placementStaff(req.user)) {
            return error("You have no rights to view the placement companies.");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : req.store.list("companies")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.add("id", c.get("id"));
            row.add("name", c.get("company_name"));
            row.add("industry", c.get("industry"));
            row.add("logo_url", c.get("logo_url"));
            row.add("status", c.get("status"));
            list.add(row);
        }
        return ok(list, list.size() == 0 ? "No companies yet." : "");
    }

    /** A company a student may see: active, with a job description. */
    static boolean jobOpening(JsonObject company) {
        return company.get("status").getAsInt() == 1 && company.getAsJsonObject("specification").size() > 0;
    }

    /**
     * The student's job openings: [{id, name, job_title[], total_vacancy, application_last_date,
     * logo_url, location[]}], from each job description.
     */
    static JsonObject jobOpenings(Router.Req req) {
        if (!"student".equals(str(req.user, "user_type"))) {
            return error("Job openings are for students.");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : req.store.list("companies")) {
            JsonObject c = e.getAsJsonObject();
            if (!jobOpening(c)) {
                continue;
            }
            JsonObject spec = c.getAsJsonObject("specification");
            JsonArray titles = new JsonArray();
            JsonArray locations = new JsonArray();
            int vacancies = 0;
            for (JsonElement j : new JsonParser().parse(str(spec, "job_description")).getAsJsonArray()) {
                JsonObject job = j.getAsJsonObject();
                titles.add(job.get("title"));
                if (!locations.contains(job.get("location"))) {
                    locations.add(job.get("location"));
                }
                vacancies += job.get("opening").getAsInt();
            }
            JsonObject row = new JsonObject();
            row.add("id", c.get("id"));
            row.add("name", c.get("company_name"));
            row.add("job_title", titles);
            row.addProperty("total_vacancy", vacancies);
            row.add("application_last_date", spec.get("application_last_date"));
            row.add("logo_url", c.get("logo_url"));
            row.add("location", locations);
            list.add(row);
        }
        return ok(list, list.size() == 0 ? "No job openings yet." : "");
    }

    /**
     * Query id: {company: the profile (industry as text), specification: the job description block};
     * staff see every company, students their job openings.
     */
    static JsonObject companyDetails(Router.Req req) {
        JsonObject c = req.store.find("companies", "id", req.get("id"));
        boolean student = "student".equals(str(req.user, "user_type"));
        if (c == null || !(student ? jobOpening(c) : placementStaff(req.user))) {
            return error("No such company.");
        }
        JsonObject company = c.deepCopy();
        company.remove("specification");
        StringBuilder industry = new StringBuilder();
        for (JsonElement i : c.getAsJsonArray("industry")) {
            industry.append(industry.length() == 0 ? "" : ", ").append(i.getAsString());
        }
        company.addProperty("industry", industry.toString());
        JsonObject data = new JsonObject();
        data.add("company", company);
        data.add("specification", c.get("specification").deepCopy());
        if (student) {
            data.addProperty("is_applied", application(req, c) == null ? 0 : 1);
        }
        return ok(data, "");
    }

    static final int PAGE = 10;

    /** The rows of a list on page page_no (from 1). */
    static JsonArray page(Router.Req req, List<JsonObject> rows) {
        int page = req.get("page_no") == null ? 1 : Integer.parseInt(req.get("page_no"));
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * PAGE; i >= 0 && i < rows.size() && i < page * PAGE; i++) {
            out.add(rows.get(i));
        }
        return out;
    }

    /**
     * The syllabus subjects the caller may see for the body's class (standard, division) or student
     * (user_id); with filters, only those of faculty_id and subject_id. Null when the caller may not
     * see the student's syllabus.
     */
    static List<JsonObject> syllabusRows(Router.Req req, boolean filters) {
        String standard = req.get("standard");
        String division = req.get("division");
        String studentId = req.get("user_id");
        String type = str(req.user, "user_type");
        if (studentId != null && !studentId.isEmpty()) {
            JsonObject student = req.store.account(studentId);
            boolean own = studentId.equals(str(req.user, "user_id"))
                    || (req.user.has("children") && req.user.getAsJsonArray("children").contains(new JsonPrimitive(studentId)));
            if (student == null || !own) {
                return null;
            }
            standard = str(student, "standard");
            division = str(student, "division");
        } else if (!"staff".equals(type) && !"faculty".equals(type)) {
            return null;
        }
        if (right(req.user, "Syllabus", 0) != 1) {
            return null;
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : req.store.list("syllabus_subjects")) {
            JsonObject s = e.getAsJsonObject();
            if ((standard == null || standard.isEmpty() || standard.equals(str(s, "standard")))
                    && (division == null || division.isEmpty() || division.equals(str(s, "division")))
                    && (!"faculty".equals(type) || str(req.user, "user_id").equals(str(s, "staff_id")))
                    && (!filters || req.get("faculty_id") == null || req.get("faculty_id").isEmpty() || req.get("faculty_id").equals(str(s, "staff_id")))
                    && (!filters || req.get("subject_id") == null || req.get("subject_id").isEmpty() || req.get("subject_id").equals(str(s, "subject_id")))) {
                rows.add(s);
            }
        }
        return rows;
    }

    /** A topic's share done: completed 100, to do 0, else its percent. */
    static float topicDone(JsonObject topic) {
        float status = topic.get("status").getAsFloat();
        return status == -2 ? 100 : status == -1 ? 0 : status;
    }

    /**
     * A page of subjects [{syllabus_subject_id, subject_name, staff_name, standard, division,
     * total_lecture, progress (the topics' mean share done)}], and beside data shouldOpenTopic:
     * rows open their topic list.
     */
    static JsonObject syllabusSubjects(Router.Req req) {
        List<JsonObject> rows = syllabusRows(req, true);
        if (rows == null) {
            return error("You have no rights to view this syllabus.");
        }
        List<JsonObject> subjects = new ArrayList<>();
        for (JsonObject s : rows) {
            JsonObject o = new JsonObject();
            o.add("syllabus_subject_id", s.get("id"));
            o.add("subject_name", req.store.find("subjects", "id", str(s, "subject_id")).get("name"));
            o.addProperty("staff_name", name(req.store.account(str(s, "staff_id"))));
            o.add("standard", s.get("standard"));
            o.add("division", s.get("division"));
            o.add("total_lecture", s.get("lecture"));
            float done = 0;
            int topics = 0;
            for (JsonElement t : req.store.list("syllabus_topics")) {
                if (str(s, "id").equals(str(t.getAsJsonObject(), "syllabus_subject_id"))) {
                    done += topicDone(t.getAsJsonObject());
                    topics++;
                }
            }
            o.addProperty("progress", topics == 0 ? 0 : Math.round(done / topics));
            subjects.add(o);
        }
        JsonObject reply = ok(page(req, subjects), subjects.isEmpty() ? "No subjects are planned yet." : "");
        reply.addProperty("shouldOpenTopic", true);
        return reply;
    }

    /** The teachers of the class or student's subjects: [{staff_id, staff_name}]. */
    static JsonObject syllabusFaculties(Router.Req req) {
        List<JsonObject> rows = syllabusRows(req, false);
        if (rows == null) {
            return error("You have no rights to view this syllabus.");
        }
        JsonArray list = new JsonArray();
        List<String> seen = new ArrayList<>();
        for (JsonObject s : rows) {
            if (!seen.contains(str(s, "staff_id"))) {
                seen.add(str(s, "staff_id"));
                JsonObject o = new JsonObject();
                o.add("staff_id", s.get("staff_id"));
                o.addProperty("staff_name", name(req.store.account(str(s, "staff_id"))));
                list.add(o);
            }
        }
        return ok(list, "");
    }

    /** The subjects of the class or student: [{subject_id, subject_name}]. */
    static JsonObject syllabusSubjectNames(Router.Req req) {
        List<JsonObject> rows = syllabusRows(req, false);
        if (rows == null) {
            return error("You have no rights to view this syllabus.");
        }
        JsonArray list = new JsonArray();
        List<String> seen = new ArrayList<>();
        for (JsonObject s : rows) {
            if (!seen.contains(str(s, "subject_id"))) {
                seen.add(str(s, "subject_id"));
                JsonObject o = new JsonObject();
                o.add("subject_id", s.get("subject_id"));
                o.add("subject_name", req.store.find("subjects", "id", str(s, "subject_id")).get("name"));
                list.add(o);
            }
        }
        return ok(list, "");
    }

    /**
     * Body {syllabus_subject_id}: a page of its topics [{topic_id, staff_id, staff_name, standard,
     * division, topic, status}], for callers who may see that subject.
     */
    static JsonObject syllabusTopics(Router.Req req) {
        JsonObject subject = syllabusSubject(req);
        if (subject == null) {
            return error("No such subject.");
        }
        JsonObject staff = req.store.account(str(subject, "staff_id"));
        List<JsonObject> topics = new ArrayList<>();
        for (JsonElement e : req.store.list("syllabus_topics")) {
            JsonObject t = e.getAsJsonObject();
            if (str(subject, "id").equals(str(t, "syllabus_subject_id"))) {
                JsonObject o = new JsonObject();
                o.add("topic_id", t.get("id"));
                o.add("staff_id", subject.get("staff_id"));
                o.addProperty("staff_name", name(staff));
                o.add("standard", subject.get("standard"));
                o.add("division", subject.get("division"));
                o.add("topic", t.get("topic"));
                o.add("status", t.get("status"));
                topics.add(o);
            }
        }
        return ok(page(req, topics), topics.isEmpty() ? "No topics are planned yet." : "");
    }

    /** The body's syllabus_subject_id, when the caller may see it (teacher, admin, student or parent of the class). */
    static JsonObject syllabusSubject(Router.Req req) {
        JsonObject subject = req.store.find("syllabus_subjects", "id", req.get("syllabus_subject_id"));
        String type = str(req.user, "user_type");
        boolean allowed = subject != null && right(req.user, "Syllabus", 0) == 1 && ("staff".equals(type)
                || str(req.user, "user_id").equals(str(subject, "staff_id")));
        if (subject != null && !allowed) {
            List<String> students = new ArrayList<>();
            students.add(str(req.user, "user_id"));
            if (req.user.has("children")) {
                for (JsonElement c : req.user.getAsJsonArray("children")) {
                    students.add(c.getAsString());
                }
            }
            for (String id : students) {
                JsonObject student = req.store.account(id);
                allowed |= right(req.user, "Syllabus", 0) == 1 && "student".equals(str(student, "user_type")) && str(subject, "standard").equals(str(student, "standard"))
                        && str(subject, "division").equals(str(student, "division"));
            }
        }
        return allowed ? subject : null;
    }

    /** The student the call is about: the parent's child in stu_user_id, the student, or null for staff. */
    static JsonObject formStudent(Router.Req req) {
        String child = req.get("stu_user_id");
        if ("parent".equals(str(req.user, "user_type"))) {
            return child != null && req.user.getAsJsonArray("children").contains(new JsonPrimitive(child)) ? req.store.account(child) : null;
        }
        return "student".equals(str(req.user, "user_type")) ? req.user : null;
    }

    static JsonObject formAnswers(Router.Req req, JsonObject form, JsonObject student) {
        for (JsonElement e : req.store.list("feedback_form_answers")) {
            JsonObject a = e.getAsJsonObject();
            if (student != null && str(form, "id").equals(str(a, "form_id")) && str(student, "user_id").equals(str(a, "student_id"))) {
                return a;
            }
        }
        return null;
    }

    /** Announcement2 of the app: {id, title, sub_title, is_active, class, last_date, is_submitted, type, webview_url}. */
    static JsonObject formRow(Router.Req req, JsonObject form, JsonObject student) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"id", "title", "sub_title", "is_active", "last_date", "type", "webview_url"}) {
            o.add(key, form.get(key));
        }
        o.addProperty("class", str(form, "standard") + "-" + str(form, "division"));
        o.addProperty("is_submitted", formAnswers(req, form, student) != null);
        return o;
    }

    static JsonObject feedbackForms(Router.Req req) {
        JsonObject student = formStudent(req);
        boolean staff = "staff".equals(str(req.user, "user_type")) || "faculty".equals(str(req.user, "user_type"));
        if (student == null && !staff) {
            return error("Please select a child.");
        }
        List<JsonObject> forms = new ArrayList<>();
        for (JsonElement e : req.store.list("feedback_forms")) {
            JsonObject f = e.getAsJsonObject();
            if (staff || (str(f, "standard").equals(str(student, "standard")) && str(f, "division").equals(str(student, "division")))) {
                forms.add(f);
            }
        }
        String action = req.get("action");
        if ("form_list".equals(action)) {
            List<JsonObject> rows = new ArrayList<>();
            for (int i = forms.size() - 1; i >= 0; i--) {
                rows.add(formRow(req, forms.get(i), student));
            }
            return ok(page(req, rows), rows.isEmpty() ? "No feedback forms yet." : "");
        }
        JsonObject form = null;
        for (JsonObject f : forms) {
            if (str(f, "id").equals(req.get("question_list".equals(action) ? "id" : "form_id"))) {
                form = f;
            }
        }
        if (form == null) {
            return error("No such feedback form.");
        }
        JsonObject given = formAnswers(req, form, student);
        if ("question_list".equals(action)) {
            JsonArray questions = new JsonArray();
            for (JsonElement e : form.getAsJsonArray("questions")) {
                JsonObject q = e.getAsJsonObject().deepCopy();
                String answer = null;
                for (JsonElement a : given == null ? new JsonArray() : given.getAsJsonArray("answers")) {
                    if (str(q, "id").equals(str(a.getAsJsonObject(), "id"))) {
                        answer = str(a.getAsJsonObject(), "answer");
                    }
                }
                int selected = -1;
                for (int i = 0; i < q.getAsJsonArray("options").size(); i++) {
                    selected = q.getAsJsonArray("options").get(i).getAsString().equals(answer) ? i : selected;
                }
                q.addProperty("selected_option", selected);
                q.addProperty("text_answer", "text".equals(str(q, "type")) && answer != null ? answer : "");
                questions.add(q);
            }
            JsonObject data = new JsonObject();
            data.add("feedback_form", formRow(req, form, student));
            data.add("questions", questions);
            return ok(data, "");
        }
        if (!"add".equals(action) || student == null) {
            return error("Only a student or a parent can answer a feedback form.");
        }
        if (!form.get("is_active").getAsBoolean()) {
            return error("This feedback form is closed.");
        }
        if (given != null) {
            return error("This feedback form has already been submitted.");
        }
        JsonArray answers = req.body().getAsJsonArray("answers");
        for (JsonElement e : form.getAsJsonArray("questions")) {
            boolean answered = false;
            for (JsonElement a : answers) {
                String text = str(a.getAsJsonObject(), "answer");
                answered |= str(e.getAsJsonObject(), "id").equals(str(a.getAsJsonObject(), "id")) && text != null && !text.trim().isEmpty();
            }
            if (!answered) {
                return error("Please answer every question.");
            }
        }
        JsonObject a = new JsonObject();
        a.addProperty("id", String.valueOf(req.store.nextId("feedback_form_answers")));
        a.add("form_id", form.get("id"));
        a.add("student_id", student.get("user_id"));
        a.add("answered_by", req.user.get("user_id"));
        a.add("answers", answers.deepCopy());
        a.addProperty("submitted_at", now());
        req.store.list("feedback_form_answers").add(a);
        return ok(null, "Thank you, your answers have been submitted.");
    }

    /**
     * Body {syllabus_subject_id, topic_id}: a page of the topic's sub-topics [{sub_topic_id,
     * staff_id, staff_topic (the topic), topic_sub (the sub-topic), status}].
     */
    static JsonObject syllabusSubtopics(Router.Req req) {
        JsonObject subject = syllabusSubject(req);
        JsonObject topic = req.store.find("syllabus_topics", "id", req.get("topic_id"));
        if (subject == null || topic == null || !str(subject, "id").equals(str(topic, "syllabus_subject_id"))) {
            return error("No such topic.");
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : req.store.list("syllabus_subtopics")) {
            JsonObject t = e.getAsJsonObject();
            if (str(topic, "id").equals(str(t, "topic_id"))) {
                JsonObject o = new JsonObject();
                o.add("sub_topic_id", t.get("id"));
                o.add("staff_id", subject.get("staff_id"));
                o.add("staff_topic", topic.get("topic"));
                o.add("topic_sub", t.get("name"));
                o.add("status", t.get("status"));
                rows.add(o);
            }
        }
        return ok(page(req, rows), rows.isEmpty() ? "No sub-topics are planned yet." : "");
    }

    /** Body {syllabus_subject_id}: a page of its files [{attachment_id, title, uploaded_by (name), date, file_name}]. */
    static JsonObject syllabusContents(Router.Req req) {
        JsonObject subject = syllabusSubject(req);
        if (subject == null) {
            return error("No such subject.");
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : req.store.list("syllabus_contents")) {
            JsonObject c = e.getAsJsonObject();
            if (str(subject, "id").equals(str(c, "syllabus_subject_id"))) {
                JsonObject o = new JsonObject();
                o.add("attachment_id", c.get("attachment_id"));
                o.add("title", c.get("title"));
                o.addProperty("uploaded_by", name(req.store.account(str(c, "uploaded_by"))));
                o.add("date", c.get("date"));
                o.add("file_name", c.get("file_name"));
                rows.add(o);
            }
        }
        return ok(page(req, rows), rows.isEmpty() ? "No content has been added yet." : "");
    }
}
