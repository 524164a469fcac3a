package com.brirotro.edu.exams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.AddQuizActivity;
import com.brirotro.edu.activity.AddQuizQuestionsActivity;
import com.brirotro.edu.activity.QuizQuestionListStaffActivity;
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

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    static RecyclerView layout(RecyclerView rv) {
        shadowOf(Looper.getMainLooper()).idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /** Signs the teacher in and opens Quiz (menu 29) until its list holds the seeded quizzes. */
    static SuperActivity openQuizzes() throws InterruptedException {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 29)).setup().get();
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
        add.findViewById(R.id.ivAddDifficulty).performClick();
        TestServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = picker.getListView();
        rows.getAdapter().getView(pos, null, rows).findViewById(R.id.cb).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void teacherAddsAQuizForAllClasses() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        AddQuizActivity add = Robolectric.buildActivity(AddQuizActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddQuizActivity.class)).setup().get();
        ((EditText) add.findViewById(R.id.etQuizName)).setText("Light and Shadow");
        pickDifficulty(add, 1);
        ((EditText) add.findViewById(R.id.etTimePerQuestion)).setText("45");
        ((EditText) add.findViewById(R.id.etMarksPerQuestion)).setText("2");
        shadowOf(add).clickMenuItem(R.id.send);

        TestServer.await(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals("Quiz added successfully.", ShadowToast.getTextOfLatestToast());
        JsonObject quiz = server.store.list("quizzes").get(3).getAsJsonObject();
        assertEquals("Light and Shadow", quiz.get("title").getAsString());
        assertEquals("[2]", quiz.get("difficulty").toString());
        assertEquals("[\"ALL\"]", quiz.get("classes").toString());
        assertEquals(45, quiz.get("time").getAsInt());
    }

    @Test
    public void teacherSeesADifficultysQuestionsAndAddsOne() throws Exception {
        SuperActivity screen = openQuizzes();
        layout(screen.findViewById(R.id.rvQuiz)).getChildAt(0).performClick();
        android.app.AlertDialog levels = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = levels.findViewById(R.id.listView);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(QuizQuestionListStaffActivity.class.getName(), intent.getComponent().getClassName());

        QuizQuestionListStaffActivity questions = Robolectric.buildActivity(QuizQuestionListStaffActivity.class, intent).setup().get();
        TestServer.await(() -> ((RecyclerView) questions.findViewById(R.id.rv)).getAdapter() != null
                && ((RecyclerView) questions.findViewById(R.id.rv)).getAdapter().getItemCount() == 2);
        RecyclerView rv = layout(questions.findViewById(R.id.rv));
        assertEquals("What is 1/2 + 1/4?", ((TextView) rv.getChildAt(0).findViewById(R.id.exam_tvQuestion)).getText().toString());

        // the add button's extras: the quiz and the difficulty's index
        Intent addIntent = new Intent(questions, AddQuizQuestionsActivity.class)
                .putExtra("quizCategoryBean", intent.getStringExtra("quizCategoryBean"))
                .putExtra("selectedSubCategoryIndex", intent.getIntExtra("selectedSubCategoryIndex", -1));
        AddQuizQuestionsActivity add = Robolectric.buildActivity(AddQuizQuestionsActivity.class, addIntent).setup().get();
        ((EditText) add.findViewById(R.id.etQuestion)).setText("What is 3/4 of 8?");
        ((EditText) add.findViewById(R.id.etOption1)).setText("4");
        ((EditText) add.findViewById(R.id.etOption2)).setText("6");
        ((RadioButton) add.findViewById(R.id.rbOption2)).setChecked(true);
        shadowOf(add).clickMenuItem(R.id.send);

        TestServer.await(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        JsonObject added = server.store.list("quiz_questions").get(4).getAsJsonObject();
        assertEquals("What is 3/4 of 8?", added.get("question").getAsString());
        assertEquals(1, added.get("quiz_id").getAsInt());
        assertEquals(1, added.get("difficulty_id").getAsInt());
        assertEquals("[\"4\",\"6\"]", added.get("options").toString());
        assertEquals(1, added.get("correct_option").getAsInt());
    }

    @Test
    public void addQuizAndAddQuestionCheckTheirFieldsInOrder() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        AddQuizActivity add = Robolectric.buildActivity(AddQuizActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddQuizActivity.class)).setup().get();
        shadowOf(add).clickMenuItem(R.id.send);
        assertEquals("Please enter the Quiz Name!", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.etQuizName)).setText("Magnets");
        shadowOf(add).clickMenuItem(R.id.send);
        assertEquals("Please select at least one Difficulty level!", ShadowToast.getTextOfLatestToast());
        pickDifficulty(add, 0);
        shadowOf(add).clickMenuItem(R.id.send);
        assertEquals("Please set the value for Time per Question!", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.etTimePerQuestion)).setText("30");
        shadowOf(add).clickMenuItem(R.id.send);
        assertEquals("Please set the value for Marks per Question!", ShadowToast.getTextOfLatestToast());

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
        shadowOf(question).clickMenuItem(R.id.send);
        assertEquals("Please select the correct Option!", ShadowToast.getTextOfLatestToast());

        assertEquals(3, server.store.list("quizzes").size());
        assertEquals(4, server.store.list("quiz_questions").size());
    }
}
