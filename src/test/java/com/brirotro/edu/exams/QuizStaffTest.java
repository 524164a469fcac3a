/*
 * Drives the teacher side of menu 29 under Robolectric, against the backend TestServer starts
 * before each test. Covered are the quiz list, adding and editing quizzes, adding questions, field
 * checks, scores, deleting and notifying. Assertions read both the screens and the server's store.
 * openQuizzes signs in the teacher and waits until the list holds the three seeded quizzes. The
 * static layout and pickMore helpers give rows real child views and reach a row's overflow menu;
 * QuizPlayTest reuses layout too. The store starts with four quizzes and six questions, as the
 * index and count assertions show, so a new quiz lands at index 4 and a new question at index 6.
 */
package com.brirotro.edu.exams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.AddQuizActivity;
import com.brirotro.edu.activity.AddQuizQuestionsActivity;
import com.brirotro.edu.activity.QuizQuestionListStaffActivity;
import com.brirotro.edu.activity.QuizScoreListStaffActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.google.gson.JsonObject;

import backend.BackendServer;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A teacher's quizzes (menu 29): the list, adding a quiz, adding a question. */
@RunWith(RobolectricTestRunner.class)
public class QuizStaffTest {

    /**
     * Replaced before each test; its store is read directly to check what each action saved.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    /**
     * Gives a RecyclerView its child views so tests can read and click rows by index. It first
     * idles the main looper so posted adapter updates run. It then measures and lays out the list
     * at 1080 x 1920 pixels. Only rows that fit in that height become children.
     */
    static RecyclerView layout(RecyclerView rv) {
        shadowOf(Looper.getMainLooper()).idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /** Signs the teacher in and opens Quiz (menu 29) until its list holds the seeded quizzes. */
    static SuperActivity openQuizzes() throws InterruptedException {
        // Teacher account; its list shows every quiz, three on the quiz tab.
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 29)).setup().get();
        // TestServer.await is used here, not Frames.await; these screens are not paced frame by
        // frame.
        TestServer.await(() -> {
            RecyclerView rv = screen.findViewById(R.id.rvQuiz);
            return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() == 3;
        });
        return screen;
    }

    @Test
    public void teacherSeesEveryQuiz() throws Exception {
        SuperActivity screen = openQuizzes();
        RecyclerView rv = layout(screen.findViewById(R.id.rvQuiz));
        assertEquals("Fractions", ((TextView) rv.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Mughal Empire", ((TextView) rv.getChildAt(2).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("[5-ALL] ", ((TextView) rv.getChildAt(0).findViewById(R.id.tvClasses)).getText().toString());
        assertEquals("[ALL] ", ((TextView) rv.getChildAt(1).findViewById(R.id.tvClasses)).getText().toString());
    }

    /** Opens the difficulty picker, ticks the row at pos and confirms. */
    private static void pickDifficulty(AddQuizActivity add, int pos) throws InterruptedException {
        // The picker is a support-library AlertDialog, so the wait checks both its type and that
        // it is showing.
        add.findViewById(R.id.ivAddDifficulty).performClick();
        TestServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = picker.getListView();
        // Each row's checkbox is clicked on a view built by the adapter for that position.
        rows.getAdapter().getView(pos, null, rows).findViewById(R.id.cb).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the picker's confirm work runs before the caller's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row's ⋮ and picks the menu's item at position (0 Edit, 1 Score, 2 Delete). */
    static void pickMore(View row, int position) {
        // Clicking the row's more icon opens a popup window, not a dialog.
        row.findViewById(R.id.ivMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup's content view can wrap its list, so listIn searches it for the first
        // ListView.
        ListView items = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // The click passes the row's view, position and an id of 0. Position 1 opens the score
        // screen, for example.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first ListView found, including view itself. It returns
     * null if the tree has none. Views that are not groups skip the loop because its condition
     * checks the type on every round.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The teacher adds a quiz from the list's add button; back on the list, it shows the new quiz. */
    @Test
    public void teacherAddsAQuizForAllClasses() throws Exception {
        // The list must be loaded before the add button is used, so the list screen can later
        // reload to four quizzes.
        SuperActivity screen = openQuizzes();
        screen.findViewById(R.id.fabAddQuiz).performClick();
        Intent addIntent = shadowOf(screen).getNextStartedActivity();
        AddQuizActivity add = Robolectric.buildActivity(AddQuizActivity.class, addIntent).setup().get();
        ((EditText) add.findViewById(R.id.etQuizName)).setText("Light and Shadow");
        // Row 1 of the picker is stored as the difficulty list [2].
        pickDifficulty(add, 1);
        ((EditText) add.findViewById(R.id.etTimePerQuestion)).setText("45");
        ((EditText) add.findViewById(R.id.etMarksPerQuestion)).setText("2");
        // The send menu item validates the fields and submits; the activity finishes only after
        // the server accepts.
        shadowOf(add).clickMenuItem(R.id.send);

        TestServer.await(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals("Quiz added successfully.", ShadowToast.getTextOfLatestToast());
        // Index 4 is the fifth quiz, after the four seeded ones.
        JsonObject quiz = server.store.list("quizzes").get(4).getAsJsonObject();
        assertEquals("Light and Shadow", quiz.get("title").getAsString());
        assertEquals("quiz", quiz.get("type").getAsString());
        assertEquals("[2]", quiz.get("difficulty").toString());
        // With no class picked, the quiz is stored for ["ALL"].
        assertEquals("[\"ALL\"]", quiz.get("classes").toString());
        assertEquals(45, quiz.get("time").getAsInt());

        // The list screen reloads only when it gets the RESULT_OK result, delivered here by hand
        // because Robolectric does not return it.
        shadowOf(screen).receiveResult(addIntent, Activity.RESULT_OK, null);
        RecyclerView list = screen.findViewById(R.id.rvQuiz);
        TestServer.await(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The new quiz is the fourth row, index 3, after the three seeded quizzes.
        assertEquals("Light and Shadow", ((TextView) layout(list).getChildAt(3).findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void teacherSeesADifficultysQuestionsAndAddsOne() throws Exception {
        SuperActivity screen = openQuizzes();
        // Row 0 is "Fractions"; tapping it opens its levels dialog, a framework AlertDialog.
        layout(screen.findViewById(R.id.rvQuiz)).getChildAt(0).performClick();
        android.app.AlertDialog levels = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = levels.findViewById(R.id.listView);
        // Level row 0 opens the question list for that difficulty.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(QuizQuestionListStaffActivity.class.getName(), intent.getComponent().getClassName());

        QuizQuestionListStaffActivity questions = Robolectric.buildActivity(QuizQuestionListStaffActivity.class, intent).setup().get();
        // The two checks are joined with &&, so the adapter is null-checked before its count is
        // read.
        TestServer.await(() -> ((RecyclerView) questions.findViewById(R.id.rv)).getAdapter() != null
                && ((RecyclerView) questions.findViewById(R.id.rv)).getAdapter().getItemCount() == 2);
        RecyclerView rv = layout(questions.findViewById(R.id.rv));
        // Question rows reuse the exam_tvQuestion id for their text.
        assertEquals("What is 1/2 + 1/4?", ((TextView) rv.getChildAt(0).findViewById(R.id.exam_tvQuestion)).getText().toString());

        // the add button's extras: the quiz and the difficulty's index
        Intent addIntent = new Intent(questions, AddQuizQuestionsActivity.class)
                .putExtra("quizCategoryBean", intent.getStringExtra("quizCategoryBean"))
                .putExtra("selectedSubCategoryIndex", intent.getIntExtra("selectedSubCategoryIndex", -1));
        // Only two of the option fields are filled; the empty ones are left out of the stored
        // options.
        AddQuizQuestionsActivity add = Robolectric.buildActivity(AddQuizQuestionsActivity.class, addIntent).setup().get();
        ((EditText) add.findViewById(R.id.etQuestion)).setText("What is 3/4 of 8?");
        ((EditText) add.findViewById(R.id.etOption1)).setText("4");
        ((EditText) add.findViewById(R.id.etOption2)).setText("6");
        ((RadioButton) add.findViewById(R.id.rbOption2)).setChecked(true);
        // rbOption2 is checked, so the stored correct_option is 1: a zero-based index into
        // ["4","6"].
        shadowOf(add).clickMenuItem(R.id.send);

        TestServer.await(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Index 6 is the seventh question, after the six seeded ones.
        JsonObject added = server.store.list("quiz_questions").get(6).getAsJsonObject();
        assertEquals("What is 3/4 of 8?", added.get("question").getAsString());
        // quiz_id and difficulty_id both come from the bean and index passed in, as they stood for
        // "Fractions" level row 0.
        assertEquals(1, added.get("quiz_id").getAsInt());
        assertEquals(1, added.get("difficulty_id").getAsInt());
        assertEquals("[\"4\",\"6\"]", added.get("options").toString());
        assertEquals(1, added.get("correct_option").getAsInt());
    }

    @Test
    public void addQuizAndAddQuestionCheckTheirFieldsInOrder() throws Exception {
        // The add-quiz screen is built directly, with no extras, so it starts empty.
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        AddQuizActivity add = Robolectric.buildActivity(AddQuizActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddQuizActivity.class)).setup().get();
        // Each send shows only the first failing check, so fields are filled one at a time to
        // reach each message: name, difficulty, time, marks.
        shadowOf(add).clickMenuItem(R.id.send);
        assertEquals("Please enter the Quiz Name!", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.etQuizName)).setText("Magnets");
        shadowOf(add).clickMenuItem(R.id.send);
        assertEquals("Please select at least one Difficulty level!", ShadowToast.getTextOfLatestToast());
        // Any one ticked difficulty satisfies the difficulty check.
        pickDifficulty(add, 0);
        shadowOf(add).clickMenuItem(R.id.send);
        assertEquals("Please set the value for Time per Question!", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.etTimePerQuestion)).setText("30");
        shadowOf(add).clickMenuItem(R.id.send);
        assertEquals("Please set the value for Marks per Question!", ShadowToast.getTextOfLatestToast());

        // The bean is passed as a JSON string holding the quiz id, title and its difficulty list;
        // selectedSubCategoryIndex 0 selects "Easy".
        Intent intent = new Intent(add, AddQuizQuestionsActivity.class).putExtra("selectedSubCategoryIndex", 0)
                .putExtra("quizCategoryBean", "{\"id\":2,\"title\":\"Planets\",\"difficulty\":[{\"id\":1,\"title\":\"Easy\"}]}");
        AddQuizQuestionsActivity question = Robolectric.buildActivity(AddQuizQuestionsActivity.class, intent).setup().get();
        shadowOf(question).clickMenuItem(R.id.send);
        assertEquals("Please enter the Question!", ShadowToast.getTextOfLatestToast());
        ((EditText) question.findViewById(R.id.etQuestion)).setText("Which planet has rings?");
        ((EditText) question.findViewById(R.id.etOption3)).setText("Saturn");
        shadowOf(question).clickMenuItem(R.id.send);
        assertEquals("Please enter at least two Options!", ShadowToast.getTextOfLatestToast());
        ((EditText) question.findViewById(R.id.etOption1)).setText("Mars");
        // Two options are filled now, but no radio button is checked, so the correct-option check
        // fails.
        shadowOf(question).clickMenuItem(R.id.send);
        assertEquals("Please select the correct Option!", ShadowToast.getTextOfLatestToast());

        // No rejected send reached the store: it still holds four quizzes and six questions.
        assertEquals(4, server.store.list("quizzes").size());
        assertEquals(6, server.store.list("quiz_questions").size());
    }

    @Test
    public void teacherSeesTheScoresOfAQuiz() throws Exception {
        SuperActivity screen = openQuizzes();
        // Row 1, menu item 1, which is Score, starts the score list for that quiz.
        pickMore(layout(screen.findViewById(R.id.rvQuiz)).getChildAt(1), 1);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(QuizScoreListStaffActivity.class.getName(), intent.getComponent().getClassName());
        QuizScoreListStaffActivity scores = Robolectric.buildActivity(QuizScoreListStaffActivity.class, intent).setup().get();
        // The quiz has exactly one stored score row.
        TestServer.await(() -> ((RecyclerView) scores.findViewById(R.id.rv)).getAdapter() != null
                && ((RecyclerView) scores.findViewById(R.id.rv)).getAdapter().getItemCount() == 1);
        View row = layout(scores.findViewById(R.id.rv)).getChildAt(0);
        assertEquals("Kabir Khan", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals("5-B", ((TextView) row.findViewById(R.id.tvClasses)).getText().toString());
        String score = ((TextView) row.findViewById(R.id.tvScore)).getText().toString();
        // The score text mixes the level title and the score, so only those two parts are checked.
        assertEquals(true, score.contains("Easy") && score.contains("2"));
    }

    @Test
    public void teacherDeactivatesAQuiz() throws Exception {
        SuperActivity screen = openQuizzes();
        // Menu item 0 is Edit; the started AddQuizActivity opens already filled with the quiz.
        pickMore(layout(screen.findViewById(R.id.rvQuiz)).getChildAt(0), 0);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        AddQuizActivity edit = Robolectric.buildActivity(AddQuizActivity.class, intent).setup().get();
        assertEquals("Fractions", ((EditText) edit.findViewById(R.id.etQuizName)).getText().toString());
        ((SwitchCompat) edit.findViewById(R.id.switchIsActive)).setChecked(false);
        shadowOf(edit).clickMenuItem(R.id.send);

        TestServer.await(edit::isFinishing);
        assertEquals("Quiz updated successfully.", ShadowToast.getTextOfLatestToast());
        // Index 0 is "Fractions", the quiz being edited.
        JsonObject stored = server.store.list("quizzes").get(0).getAsJsonObject();
        assertEquals(false, stored.get("is_active").getAsBoolean());
        // After the edit, the stored classes are objects holding a standard, here "5", matching
        // the row's "[5-ALL] " label.
        assertEquals("5", stored.getAsJsonArray("classes").get(0).getAsJsonObject().get("standard").getAsString());
    }

    /** Delete on each tab: the quiz leaves the server and its row the list. */
    @Test
    public void teacherDeletesAQuizOnEachTab() throws Exception {
        SuperActivity screen = openQuizzes();
        RecyclerView quizzes = layout(screen.findViewById(R.id.rvQuiz));
        // Row 2 is the third quiz on the quiz tab; menu item 2 is Delete, which asks to confirm.
        pickMore(quizzes.getChildAt(2), 2);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends on the success toast, which appears only after the server has answered.
        TestServer.await(() -> "Quiz deleted successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, server.store.find("quizzes", "id", "3"));
        // The quiz tab drops from three rows to two without a reload.
        assertEquals(2, quizzes.getAdapter().getItemCount());

        // The exam tab has its own RecyclerView on the same screen; it too must be laid out before
        // its rows exist.
        RecyclerView exams = layout(screen.findViewById(R.id.rvExam));
        assertEquals("Science Unit Exam", ((TextView) exams.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        // Clears the first delete's toast, so the next wait cannot pass on that earlier message.
        ShadowToast.reset();
        pickMore(exams.getChildAt(0), 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> "Quiz deleted successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, server.store.find("quizzes", "id", "4"));
        // The exam tab's only exam is gone, leaving zero rows.
        assertEquals(0, exams.getAdapter().getItemCount());
    }

    /** The bell on a class's quiz: each student of the class (and a parent) gets a notification, which Riya then lists. */
    @Test
    public void teacherNotifiesAQuizsClass() throws Exception {
        SuperActivity screen = openQuizzes();
        // The bell icon on row 0 ("Fractions") asks for confirmation before notifying.
        layout(screen.findViewById(R.id.rvQuiz)).getChildAt(0).findViewById(R.id.ivNotify).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> "Users notified successfully.".equals(ShadowToast.getTextOfLatestToast()));
        StringBuilder reached = new StringBuilder();
        // Collects the user ids of this quiz's notifications, in store order, so the exact set and
        // order can be compared.
        for (com.google.gson.JsonElement n : server.store.list("notifications")) {
            if (n.getAsJsonObject().get("title").getAsString().equals("New quiz: Fractions")) {
                reached.append(n.getAsJsonObject().get("user_id").getAsString()).append(' ');
            }
        }
        // Three users are reached, 201, 203 and 301: the class's students plus a parent, per the
        // test's description.
        assertEquals("201 203 301 ", reached.toString());

        // Signs in as a student to check that the notification shows up in that user's own list.
        TestServer.signIn("gvhs.riya", "Riya@2024");
        SuperActivity inbox = com.brirotro.edu.feedback.Screens.menu(2);
        RecyclerView list = inbox.findViewById(R.id.notification_list);
        // Waits for any row at all; the assert below checks that the first row is this quiz.
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        layout(list);
        assertEquals("New quiz: Fractions", ((TextView) list.getChildAt(0).findViewById(R.id.notification_name)).getText().toString());
    }
}
