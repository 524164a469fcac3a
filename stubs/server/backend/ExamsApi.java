package backend;

import static backend.Router.error;
import static backend.Router.ok;
import static backend.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the backend's endpoints of examinations, results and quizzes.
 *
 * Tables: "examinations" {exam_id, title, standard, division, exam_details (a JSON text of
 * [{date dd/MM/yyyy, start_time, finish_time, subject, exam_details, total}])}; "results"
 * {result_id, student_id, title, result_date, result_details (a JSON text of [{subject, marks,
 * exam_details}]), out_of, show_total, show_percentage}, whose total and percentage are summed
 * from the marks; "quiz_difficulties" {difficulty_id, difficulty_name}; "quizzes" {id, title,
 * type quiz | exam, is_active, difficulty [ids], time (seconds per question; an exam's minutes),
 * marks (per question), sample (optional: the signed-out trial plays its questions), classes ["ALL"] or [{standard, division}], answered as [{standard "ALL", division ""}]
 * for all classes}; "quiz_questions" {id, quiz_id,
 * difficulty_id, question, options [], correct_option, attachments [{path}] (optional)}; "quiz_attempts" {user_id, quiz_id,
 * difficulty_id, question_id, score}. A student sees what is set for the student's class, a parent
 * what is set for the children's classes, staff everything.
 */
public class ExamsApi {

    static final int PAGE = 10;

    static void register(Router r) {
        r.add("GET", "examinations", true, ExamsApi::examinations);
        r.add("GET", "resultBystudentid", true, ExamsApi::resultsByStudent);
        r.add("GET", "result", true, ExamsApi::result);
        r.add("GET", "getdifficulty", true, ExamsApi::difficulties);
        r.add("GET", "getquiz", true, ExamsApi::quizzes);
        r.add("GET", "getlistingapp", true, ExamsApi::listing);
        r.add("POST", "savequizinfo", true, ExamsApi::saveQuiz);
        r.add("POST", "updateQuizClass", true, ExamsApi::updateQuiz);
        r.add("DELETE", "deletequiz/{id}", true, ExamsApi::deleteQuiz);
        r.add("POST", "questionAPI", true, ExamsApi::questions);
        r.add("POST", "quesforapp", true, ExamsApi::play);
        r.add("GET", "getQuizScore", true, ExamsApi::quizScore);
        r.add("POST", "notification", true, ExamsApi::notifyQuiz);
        r.add("GET", "getSampleQuiz", false, ExamsApi::sampleQuiz);
    }

    static boolean isStaff(JsonObject user) {
        String type = str(user, "user_type");
        return "staff".equals(type) || "faculty".equals(type);
    }

    /** The students whose records the user may see: self, the children; null for staff (all). */
    static List<JsonObject> students(Router.Req req) {
        if (isStaff(req.user)) {
            return null;
        }
        List<JsonObject> list = new ArrayList<>();
        if ("parent".equals(str(req.user, "user_type"))) {
            for (JsonElement id : req.user.getAsJsonArray("children")) {
                list.add(req.store.account(id.getAsString()));
            }
        } else {
            list.add(req.user);
        }
        return list;
    }

    static boolean maySee(Router.Req req, String studentId) {
        List<JsonObject> students = students(req);
        if (students == null) {
            return true;
        }
        for (JsonObject s : students) {
            if (str(s, "user_id").equals(studentId)) {
                return true;
            }
        }
        return false;
    }

    static boolean forClass(JsonObject record, String standard, String division) {
        return standard.equals(str(record, "standard")) && (division == null || division.equals(str(record, "division")));
    }

    static JsonArray page(JsonArray all, String pageNo) {
        int page = pageNo == null ? 1 : Math.max(1, Integer.parseInt(pageNo));
        JsonArray part = new JsonArray();
        for (int i = (page - 1) * PAGE; i < all.size() && i < page * PAGE; i++) {
            part.add(all.get(i));
        }
        return part;
    }

    /** id: one exam; standard (and division): that class's exams; else the user's exams by page_no. */
    static JsonObject examinations(Router.Req req) {
        String id = req.get("id");
        String standard = req.get("standard");
        List<JsonObject> students = students(req);
        JsonArray found = new JsonArray();
        for (JsonElement e : req.store.list("examinations")) {
            JsonObject exam = e.getAsJsonObject();
            boolean match = students == null;
            if (id != null) {
                match = id.equals(str(exam, "exam_id")) && (match || maySeeClass(students, exam));
            } else if (standard != null) {
                match = match && forClass(exam, standard, req.get("division"));
            } else {
                match = match || maySeeClass(students, exam);
            }
            if (match) {
                found.add(exam);
            }
        }
        if (id == null && standard == null) {
            found = page(found, req.get("page_no"));
        }
        return found.size() == 0 ? error("No examinations found.") : ok(found, "");
    }

    static boolean maySeeClass(List<JsonObject> students, JsonObject record) {
        for (JsonObject s : students) {
            if (forClass(record, str(s, "standard"), str(s, "division"))) {
                return true;
            }
        }
        return false;
    }

    /** A result as the app reads it: with the student's name and class, total and percentage. */
    static JsonObject resultRow(Router.Req req, JsonObject result) {
        JsonObject student = req.store.account(str(result, "student_id"));
        JsonObject row = result.deepCopy();
        double total = 0;
        for (JsonElement m : new JsonParser().parse(str(result, "result_details")).getAsJsonArray()) {
            total += Double.parseDouble(str(m.getAsJsonObject(), "marks"));
        }
        double outOf = Double.parseDouble(str(result, "out_of"));
        row.addProperty("total_marks", String.format(Locale.ENGLISH, "%s/%s", num(total), num(outOf)));
        row.addProperty("percentage", String.format(Locale.ENGLISH, "%.2f%%", total * 100 / outOf));
        row.addProperty("student_name", str(student, "first_name") + " " + str(student, "last_name"));
        row.addProperty("standard", str(student, "standard"));
        row.addProperty("division", str(student, "division"));
        return row;
    }

    static String num(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    /** user_id: the student whose results are listed. */
    static JsonObject resultsByStudent(Router.Req req) {
        String studentId = req.get("user_id");
        if (studentId == null || !maySee(req, studentId)) {
            return error("You may not see this student's results.");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : req.store.list("results")) {
            if (studentId.equals(str(e.getAsJsonObject(), "student_id"))) {
                list.add(resultRow(req, e.getAsJsonObject()));
            }
        }
        return list.size() == 0 ? error("No results found.") : ok(list, "");
    }

    /** id: one result (user_id and user_type come as the app sends them and are not needed). */
    static JsonObject result(Router.Req req) {
        JsonObject result = req.store.find("results", "result_id", req.get("id"));
        if (result == null || !maySee(req, str(result, "student_id"))) {
            return error("No such result.");
        }
        JsonArray list = new JsonArray();
        list.add(resultRow(req, result));
        return ok(list, "");
    }

    static JsonObject difficulties(Router.Req req) {
        return ok(req.store.list("quiz_difficulties"), "");
    }

    /** A quiz as the app reads it: difficulty [{id, title, score}], score being the student's sum. */
    static JsonObject quizRow(Router.Req req, JsonObject quiz, String userId) {
        JsonObject row = quiz.deepCopy();
        JsonArray difficulty = new JsonArray();
        for (JsonElement d : quiz.getAsJsonArray("difficulty")) {
            JsonObject item = new JsonObject();
            item.addProperty("id", d.getAsInt());
            item.addProperty("title", str(req.store.find("quiz_difficulties", "difficulty_id", d.getAsString()), "difficulty_name"));
            item.addProperty("score", userId == null ? 0 : score(req, userId, str(quiz, "id"), d.getAsString()));
            difficulty.add(item);
        }
        row.add("difficulty", difficulty);
        JsonArray classes = new JsonArray();
        for (JsonElement c : quiz.getAsJsonArray("classes")) {
            JsonObject all = new JsonObject();
            all.addProperty("standard", "ALL");
            all.addProperty("division", "");
            classes.add(c.isJsonObject() ? c : all);
        }
        row.add("classes", classes);
        return row;
    }

    static double score(Router.Req req, String userId, String quizId, String difficultyId) {
        double score = 0;
        for (JsonObject a : attempts(req, userId, quizId, difficultyId)) {
            score += a.get("score").getAsDouble();
        }
        return score;
    }

    static List<JsonObject> attempts(Router.Req req, String userId, String quizId, String difficultyId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : req.store.list("quiz_attempts")) {
            JsonObject a = e.getAsJsonObject();
            if (userId.equals(str(a, "user_id")) && quizId.equals(str(a, "quiz_id"))
                    && (difficultyId == null || difficultyId.equals(str(a, "difficulty_id")))) {
                list.add(a);
            }
        }
        return list;
    }

    /** Staff: every quiz. */
    static JsonObject quizzes(Router.Req req) {
        if (!isStaff(req.user)) {
            return error("Only staff can manage quizzes.");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : req.store.list("quizzes")) {
            list.add(quizRow(req, e.getAsJsonObject(), null));
        }
        return list.size() == 0 ? error("No quizzes found.") : ok(list, "");
    }

    /** user_id: a student; the active quizzes set for the student's class, with the scores. */
    static JsonObject listing(Router.Req req) {
        String userId = req.get("user_id");
        JsonObject student = req.store.account(userId);
        if (student == null || !maySee(req, userId)) {
            return error("Invalid User ID!");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : req.store.list("quizzes")) {
            JsonObject quiz = e.getAsJsonObject();
            if (quiz.get("is_active").getAsBoolean() && forStudent(quiz, student)) {
                list.add(quizRow(req, quiz, userId));
            }
        }
        return list.size() == 0 ? error("No quizzes found.") : ok(list, "");
    }

    static boolean forStudent(JsonObject quiz, JsonObject student) {
        for (JsonElement c : quiz.getAsJsonArray("classes")) {
            if (!c.isJsonObject() ? "ALL".equals(c.getAsString())
                    : forClass(student, str(c.getAsJsonObject(), "standard"), "ALL".equals(str(c.getAsJsonObject(), "division")) ? null : str(c.getAsJsonObject(), "division"))) {
                return true;
            }
        }
        return false;
    }

    /** Body {quiz_name, difficulty_name [ids], classes, time, marks}: a new active quiz. */
    static JsonObject saveQuiz(Router.Req req) {
        if (!isStaff(req.user)) {
            return error("Only staff can add quizzes.");
        }
        JsonObject b = req.body();
        String name = str(b, "quiz_name");
        if (name == null || name.trim().isEmpty() || !b.has("difficulty_name") || b.getAsJsonArray("difficulty_name").size() == 0) {
            return error("Please enter the quiz name and its difficulty levels.");
        }
        JsonObject quiz = new JsonObject();
        quiz.addProperty("id", req.store.nextId("quizzes"));
        quiz.addProperty("title", name.trim());
        quiz.addProperty("type", b.has("type") ? str(b, "type") : "quiz");
        quiz.addProperty("is_active", true);
        JsonArray difficulty = new JsonArray();
        for (JsonElement d : b.getAsJsonArray("difficulty_name")) {
            difficulty.add(Integer.parseInt(d.getAsString()));
        }
        quiz.add("difficulty", difficulty);
        quiz.addProperty("time", Double.parseDouble(str(b, "time")));
        quiz.addProperty("marks", Double.parseDouble(str(b, "marks")));
        quiz.add("classes", b.getAsJsonArray("classes"));
        quiz.addProperty("created_by", str(req.user, "user_id"));
        req.store.list("quizzes").add(quiz);
        return ok(quizRow(req, quiz, null), "Quiz added successfully.");
    }

    /** Body {quiz_id, classes, status 1/0, notify 1/0}. */
    static JsonObject updateQuiz(Router.Req req) {
        JsonObject quiz = req.store.find("quizzes", "id", req.get("quiz_id"));
        if (!isStaff(req.user) || quiz == null) {
            return error("No such quiz.");
        }
        quiz.add("classes", req.body().getAsJsonArray("classes"));
        quiz.addProperty("is_active", "1".equals(req.get("status")));
        return ok(quizRow(req, quiz, null), "Quiz updated successfully.");
    }

    static JsonObject deleteQuiz(Router.Req req) {
        JsonObject quiz = req.store.find("quizzes", "id", req.param("id"));
        if (!isStaff(req.user) || quiz == null) {
            return error("No such quiz.");
        }
        req.store.list("quizzes").remove(quiz);
        return ok(null, "Quiz deleted successfully.");
    }

    /** Body {action list|add|edit, quiz_id, difficulty_id, [id, question, options, correct_option]}. */
    static JsonObject questions(Router.Req req) {
        JsonObject b = req.body();
        String action = str(b, "action");
        String quizId = str(b, "quiz_id");
        String difficultyId = str(b, "difficulty_id");
        JsonObject quiz = req.store.find("quizzes", "id", quizId);
        if (!isStaff(req.user) || quiz == null) {
            return error("No such quiz.");
        }
        if ("list".equals(action)) {
            JsonArray list = new JsonArray();
            for (JsonElement e : req.store.list("quiz_questions")) {
                JsonObject q = e.getAsJsonObject();
                if (quizId.equals(str(q, "quiz_id")) && difficultyId.equals(str(q, "difficulty_id"))) {
                    list.add(question(quiz, q));
                }
            }
            list = page(list, req.get("page_no"));
            return list.size() == 0 ? error("No questions found.") : ok(list, "");
        }
        String text = str(b, "question");
        JsonArray options = b.getAsJsonArray("options");
        int correct = b.has("correct_option") ? b.get("correct_option").getAsInt() : -1;
        if (text == null || text.trim().isEmpty() || options == null || options.size() < 2 || correct < 0 || correct >= options.size()) {
            return error("Please enter the question, at least two options and the correct one.");
        }
        JsonObject q;
        if ("edit".equals(action)) {
            q = req.store.find("quiz_questions", "id", str(b, "id"));
            if (q == null) {
                return error("No such question.");
            }
        } else if ("add".equals(action)) {
            q = new JsonObject();
            q.addProperty("id", req.store.nextId("quiz_questions"));
            q.addProperty("quiz_id", Integer.parseInt(quizId));
            q.addProperty("difficulty_id", Integer.parseInt(difficultyId));
            req.store.list("quiz_questions").add(q);
        } else {
            return error("Unknown action.");
        }
        q.addProperty("question", text.trim());
        q.add("options", options);
        q.addProperty("correct_option", correct);
        return ok(question(quiz, q), "add".equals(action) ? "Question added successfully." : "Question updated successfully.");
    }

    /** A question as the app reads it, with the quiz's time limit and marks, and its attachments [{path}]. */
    static JsonObject question(JsonObject quiz, JsonObject q) {
        JsonObject row = q.deepCopy();
        if (!q.has("attachments")) {
            row.add("attachments", new JsonArray());
        }
        row.addProperty("time_limit", quiz.get("time").getAsInt());
        row.addProperty("marks", quiz.get("marks").getAsDouble());
        return row;
    }

    /**
     * Body {module_id (quiz), difficulty_id, attempted_question [{"question id": score}], user_id,
     * total_score}: stores the scores of the answered questions, then answers the next questions
     * the student has not played, or "Test Completed." with the student's total when none are left;
     * iscomplete tells the two apart, and time is the quiz's time (for an exam, its minutes).
     */
    static JsonObject play(Router.Req req) {
        JsonObject b = req.body();
        String userId = str(b, "user_id");
        String quizId = str(b, "module_id");
        String difficultyId = str(b, "difficulty_id");
        JsonObject quiz = req.store.find("quizzes", "id", quizId);
        JsonObject student = req.store.account(userId);
        if (quiz == null || student == null || !maySee(req, userId) || !forStudent(quiz, student)) {
            return error("This quiz is not available.");
        }
        List<JsonObject> done = attempts(req, userId, quizId, difficultyId);
        JsonArray attempted = b.has("attempted_question") ? b.getAsJsonArray("attempted_question") : new JsonArray();
        for (JsonElement e : attempted) {
            for (String questionId : e.getAsJsonObject().keySet()) {
                JsonObject a = null;
                for (Iterator<JsonObject> it = done.iterator(); it.hasNext() && a == null; ) {
                    JsonObject d = it.next();
                    a = questionId.equals(str(d, "question_id")) ? d : null;
                }
                if (a == null) {
                    a = new JsonObject();
                    a.addProperty("user_id", userId);
                    a.addProperty("quiz_id", Integer.parseInt(quizId));
                    a.addProperty("difficulty_id", Integer.parseInt(difficultyId));
                    a.addProperty("question_id", Integer.parseInt(questionId));
                    req.store.list("quiz_attempts").add(a);
                    done.add(a);
                }
                a.addProperty("score", e.getAsJsonObject().get(questionId).getAsDouble());
            }
        }
        JsonArray next = new JsonArray();
        for (JsonElement e : req.store.list("quiz_questions")) {
            JsonObject q = e.getAsJsonObject();
            boolean played = false;
            for (JsonObject d : done) {
                played |= str(d, "question_id").equals(str(q, "id"));
            }
            if (!played && quizId.equals(str(q, "quiz_id")) && difficultyId.equals(str(q, "difficulty_id")) && next.size() < PAGE) {
                next.add(question(quiz, q));
            }
        }
        JsonObject reply;
        if (next.size() > 0) {
            reply = ok(next, "");
        } else {
            JsonObject total = new JsonObject();
            total.addProperty("total_score", num(score(req, userId, quizId, difficultyId)));
            total.addProperty("total_question", done.size());
            reply = ok(total, "Test Completed.");
        }
        reply.addProperty("iscomplete", next.size() == 0);
        reply.addProperty("time", quiz.get("time").getAsInt());
        return reply;
    }

    /**
     * Body {quiz_id, notify 1}: a notification row for each student of the quiz's classes and each
     * parent of such a student; type 0 (a general notice, the app's list knows no quiz type), no target.
     */
    static JsonObject notifyQuiz(Router.Req req) {
        JsonObject quiz = req.store.find("quizzes", "id", req.get("quiz_id"));
        if (!isStaff(req.user) || quiz == null) {
            return error("No such quiz.");
        }
        for (JsonElement e : req.store.list("accounts")) {
            JsonObject account = e.getAsJsonObject();
            boolean reached = "student".equals(str(account, "user_type")) && forStudent(quiz, account);
            if ("parent".equals(str(account, "user_type"))) {
                for (JsonElement child : account.getAsJsonArray("children")) {
                    reached |= forStudent(quiz, req.store.account(child.getAsString()));
                }
            }
            if (reached) {
                HomeApi.addNotification(req.store, str(account, "user_id"), "New quiz: " + str(quiz, "title"), 0, "");
            }
        }
        return ok(null, "Users notified successfully.");
    }

    /** No session: the questions of the quiz the seed marks "sample", for the signed-out trial. */
    static JsonObject sampleQuiz(Router.Req req) {
        JsonArray list = new JsonArray();
        for (JsonElement e : req.store.list("quizzes")) {
            JsonObject quiz = e.getAsJsonObject();
            for (JsonElement q : req.store.list("quiz_questions")) {
                if (quiz.has("sample") && quiz.get("sample").getAsBoolean() && str(quiz, "id").equals(str(q.getAsJsonObject(), "quiz_id"))) {
                    list.add(question(quiz, q.getAsJsonObject()));
                }
            }
        }
        return list.size() == 0 ? error("No sample quiz found.") : ok(list, "");
    }

    /** quiz_id, page_no: each student who played the quiz, with the score per difficulty. */
    static JsonObject quizScore(Router.Req req) {
        String quizId = req.get("quiz_id");
        JsonObject quiz = req.store.find("quizzes", "id", quizId);
        if (!isStaff(req.user) || quiz == null) {
            return error("No such quiz.");
        }
        List<String> players = new ArrayList<>();
        for (JsonElement e : req.store.list("quiz_attempts")) {
            String userId = str(e.getAsJsonObject(), "user_id");
            if (quizId.equals(str(e.getAsJsonObject(), "quiz_id")) && !players.contains(userId)) {
                players.add(userId);
            }
        }
        JsonArray details = new JsonArray();
        for (String userId : players) {
            JsonObject student = req.store.account(userId);
            JsonObject row = new JsonObject();
            row.addProperty("first_name", str(student, "first_name"));
            row.addProperty("last_name", str(student, "last_name"));
            row.addProperty("user_name", str(student, "user_name"));
            row.addProperty("class", str(student, "standard") + "-" + str(student, "division"));
            JsonArray scores = new JsonArray();
            for (JsonElement d : quizRow(req, quiz, userId).getAsJsonArray("difficulty")) {
                JsonObject s = new JsonObject();
                s.addProperty("difficulty_name", str(d.getAsJsonObject(), "title"));
                s.addProperty("score", num(d.getAsJsonObject().get("score").getAsDouble()));
                scores.add(s);
            }
            row.add("score", scores);
            details.add(row);
        }
        details = page(details, req.get("page_no"));
        if (details.size() == 0) {
            return error("No scores found.");
        }
        JsonObject data = new JsonObject();
        data.add("details", details);
        return ok(data, "");
    }
}
