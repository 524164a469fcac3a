/*
 * Drives the student-side quiz and exam screens under Robolectric, against a backend that
 * TestServer starts before each test. Each test checks what the screens show and what the server's
 * store ends up holding. The helpers chain together: openPlanets signs in, then calls openQuizzes
 * to reach menu 29, then planetsLevels to open the "Planets" levels dialog. It then picks "Easy"
 * and builds the play activity from the intent that screen tried to start. Every play activity is
 * built only after Frames.holdClock, so countdowns advance only by the 16 ms steps of each
 * Frames.await round, or by an explicit idleFor.
 */
package com.brirotro.edu.exams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.ExamPlayActivity;
import com.brirotro.edu.activity.LoginActivity;
import com.brirotro.edu.activity.QuizPlayActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A student plays a quiz of the class (menu 29); the score is stored on the server. */
@RunWith(RobolectricTestRunner.class)
public class QuizPlayTest {

    /**
     * Replaced before each test; the tests read its in-memory store to check stored attempts.
     */
    private BackendServer server;
    /**
     * The last levels dialog planetsLevels opened; waits compare against it so they do not mistake
     * it for the result dialog that play shows later.
     */
    private AlertDialog levels;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    /**
     * Throws if id is missing under v or is not a TextView, which fails the test at the lookup
     * itself.
     */
    private static String text(android.view.View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Riya opens Quiz (menu 29) until both tabs hold her class's quizzes and exams. */
    private static SuperActivity openQuizzes() throws Exception {
        // setup() runs the activity through create, start and resume, so its list requests go out
        // before the wait begins.
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 29)).setup().get();
        // Both counts must match at once: two quizzes on the quiz tab and one exam on the exam tab
        // for the signed-in class. Checking a single tab could return while the other list is
        // still loading.
        Frames.await(() -> {
            RecyclerView rv = screen.findViewById(R.id.rvQuiz);
            RecyclerView exams = screen.findViewById(R.id.rvExam);
            // The views or adapters can still be null on early rounds, so each one is checked
            // before it is read.
            return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2
                    && exams != null && exams.getAdapter() != null && exams.getAdapter().getItemCount() == 1;
        });
        return screen;
    }

    /** Riya opens Quiz (menu 29), taps "Planets", picks "Easy" and waits for its question. */
    private QuizPlayActivity openPlanets() throws Exception {
        // Signing in must come first; openQuizzes itself signs no one in.
        TestServer.signIn("gvhs.riya", "Riya@2024");
        SuperActivity screen = openQuizzes();
        ListView rows = planetsLevels(screen);
        // Row 0 of the levels dialog is "Easy", as planetsLevels asserts. Clicking it makes the
        // screen start the play activity.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // Robolectric records the started intent instead of launching it, so the test builds the
        // activity from that intent itself.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(QuizPlayActivity.class.getName(), intent.getComponent().getClassName());

        // Held before the build, so the question timer cannot run out while frames are drawn
        // during setup and the wait.
        Frames.holdClock();
        QuizPlayActivity play = Robolectric.buildActivity(QuizPlayActivity.class, intent).setup().get();
        // The activity loads its questions from the server; only the first question's text shows
        // that loading is done.
        Frames.await(() -> text(play.findViewById(android.R.id.content), R.id.tvQuestion).equals("Which planet is closest to the Sun?"));
        return play;
    }

    /** Taps "Planets" on the quiz tab: its levels dialog. */
    private ListView planetsLevels(SuperActivity screen) {
        // RecyclerView rows exist as children only after a measure and layout pass, so getChildAt
        // would return null without this call.
        RecyclerView quizzes = QuizStaffTest.layout(screen.findViewById(R.id.rvQuiz));
        // For this student's class, "Planets" is the second row, index 1.
        assertEquals("Planets", text(quizzes.getChildAt(1), R.id.tvTitle));
        quizzes.getChildAt(1).performClick();
        // The levels dialog is a framework AlertDialog, not the support-library one.
        levels = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = levels.findViewById(R.id.listView);
        assertEquals("Easy", text(rows.getAdapter().getView(0, null, rows), R.id.tvTitle));
        return rows;
    }

    /**
     * One right answer on the first tap earns the full 2 marks of the single Easy question, and
     * the server records it.
     */
    @Test
    public void studentPlaysAQuizAndTheScoreIsStored() throws Exception {
        QuizPlayActivity play = openPlanets();
        // Row 1 is "Mercury", the right answer; tapping it first leaves the score untouched.
        RecyclerView options = QuizStaffTest.layout(play.findViewById(R.id.rvOptions));
        assertEquals("Mercury", text(options.getChildAt(1), R.id.tvTitle));
        options.getChildAt(1).performClick();
        play.findViewById(R.id.btnNext).performClick();

        // The levels dialog is still the latest one until the result dialog appears, so the wait
        // requires a different dialog that holds the score view.
        Frames.await(() -> ShadowDialog.getLatestDialog() != levels && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.test_score_answer) != null);
        assertEquals("2", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.test_score_answer));
        assertEquals("1", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.total_question_answer));
        // Index 1 is the new attempt; index 0 is already in the store before play.
        JsonObject attempt = server.store.list("quiz_attempts").get(1).getAsJsonObject();
        assertEquals("201", attempt.get("user_id").getAsString());
        assertEquals(4, attempt.get("question_id").getAsInt());
        assertEquals(2.0, attempt.get("score").getAsDouble(), 0);
    }

    /**
     * A wrong tap first, then the right one, leaves 2 / 2 = 1.00. That 1.00 is both shown and
     * stored.
     */
    @Test
    public void eachWrongOptionHalvesTheQuestionsScore() throws Exception {
        QuizPlayActivity play = openPlanets();
        RecyclerView options = QuizStaffTest.layout(play.findViewById(R.id.rvOptions));
        assertEquals("Venus", text(options.getChildAt(0), R.id.tvTitle));
        options.getChildAt(0).performClick();
        // After a wrong option, Next stays disabled; the right option must still be chosen.
        assertEquals(false, play.findViewById(R.id.btnNext).isEnabled());
        options.getChildAt(1).performClick();
        assertEquals("1.00", text(play.findViewById(android.R.id.content), R.id.tvScoreBoard));
        play.findViewById(R.id.btnNext).performClick();

        // The attempt count grows from 1 to 2 once Next sends the score.
        Frames.await(() -> server.store.list("quiz_attempts").size() == 2);
        assertEquals(1.0, server.store.list("quiz_attempts").get(1).getAsJsonObject().get("score").getAsDouble(), 0);
    }

    /** Back on the quiz list after finishing, the level shows the score the server holds. */
    @Test
    public void theLevelScoreAfterFinishingIsTheServers() throws Exception {
        // Plays the single question right, which should earn the full 2.00.
        QuizPlayActivity play = openPlanets();
        QuizStaffTest.layout(play.findViewById(R.id.rvOptions)).getChildAt(1).performClick();
        play.findViewById(R.id.btnNext).performClick();
        Frames.await(() -> ShadowDialog.getLatestDialog() != levels && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_close) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_close).performClick();
        // Closing the result dialog finishes the play screen.
        assertEquals(true, play.isFinishing());

        // A fresh list screen fetches the level scores again; planetsLevels also replaces the
        // levels field here.
        ListView rows = planetsLevels(openQuizzes());
        assertEquals(2.0, server.store.list("quiz_attempts").get(1).getAsJsonObject().get("score").getAsDouble(), 0);
        // The row's text must match the 2.0 the server stored, shown with two decimals.
        assertEquals("Score: 2.00", text(rows.getAdapter().getView(0, null, rows), R.id.tvScore));
    }

    /** Riya plays her class's exam from the Exam tab: one right and one wrong answer score 1 of 2. */
    @Test
    public void studentPlaysAnExamToItsScore() throws Exception {
        // The exam path skips openPlanets; the exam tab's first row opens its own levels dialog.
        TestServer.signIn("gvhs.riya", "Riya@2024");
        SuperActivity screen = openQuizzes();
        RecyclerView exams = QuizStaffTest.layout(screen.findViewById(R.id.rvExam));
        assertEquals("Science Unit Exam", text(exams.getChildAt(0), R.id.tvTitle));
        exams.getChildAt(0).performClick();
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Row 0 of the exam's level list starts ExamPlayActivity rather than the quiz screen.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(ExamPlayActivity.class.getName(), intent.getComponent().getClassName());

        Frames.holdClock();
        ExamPlayActivity play = Robolectric.buildActivity(ExamPlayActivity.class, intent).setup().get();
        View content = play.findViewById(android.R.id.content);
        // An empty question text means the exam's questions have not loaded yet.
        Frames.await(() -> !text(content, R.id.exam_tvQuestion).isEmpty());
        // The loop does not rely on question order. It taps row 1 each time, and whether that row
        // is right depends on which question is showing.
        for (int i = 0; i < 2; i++) {
            // "Carbon dioxide" is right, "Weight" is wrong
            boolean gas = text(content, R.id.exam_tvQuestion).equals("Which gas do plants take in?");
            // Row 1 of the options is tapped before its title is checked, so the assert confirms
            // which answer was given.
            QuizStaffTest.layout(play.findViewById(R.id.exam_rvOptions)).getChildAt(1).performClick();
            assertEquals(gas ? "Carbon dioxide" : "Weight", text(((RecyclerView) play.findViewById(R.id.exam_rvOptions)).getChildAt(1), R.id.tvTitle));
            play.findViewById(R.id.exam_btnNext).performClick();
        }

        // The exam first shows a dialog with a view-score button; tapping it opens the dialog that
        // holds the result.
        Frames.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.view_score_button) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.view_score_button).performClick();
        View result = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals("1", text(result, R.id.test_score_answer));
        assertEquals("2", text(result, R.id.total_question_answer));
        // After the exam, the store holds three attempts.
        assertEquals(3, server.store.list("quiz_attempts").size());
    }

    /** Riya answers right, leaves the app and comes back before Next: the time running out later keeps her score. */
    @Test
    public void aRightAnswerKeepsItsScoreWhenTheAppGoesAwayBeforeNext() throws Exception {
        // Three seconds a question, so the time runs out soon.
        server.store.find("quizzes", "id", "2").addProperty("time", 3);
        // The quiz time was edited in the store before sign-in, so the screen reads 3 seconds per
        // question when it loads.
        TestServer.signIn("gvhs.riya", "Riya@2024");
        SuperActivity screen = openQuizzes();
        ListView rows = planetsLevels(screen);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        Frames.holdClock();
        org.robolectric.android.controller.ActivityController<QuizPlayActivity> controller =
                Robolectric.buildActivity(QuizPlayActivity.class, intent).setup();
        // The controller is kept so the test can later pause and resume this same activity.
        QuizPlayActivity play = controller.get();
        View content = play.findViewById(android.R.id.content);
        Frames.await(() -> text(content, R.id.tvQuestion).equals("Which planet is closest to the Sun?"));
        QuizStaffTest.layout(play.findViewById(R.id.rvOptions)).getChildAt(1).performClick();
        // The right answer gives the full 2.00 before Next is pressed.
        assertEquals("2.00", text(content, R.id.tvScoreBoard));

        // Pausing and resuming stands in for leaving the app and coming back.
        controller.pause().resume();
        // Five seconds in one step, more than the 3-second limit, so the question's timer surely
        // runs out before Next.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        // The timeout must not replace the 2.00 already earned.
        assertEquals("2.00", text(content, R.id.tvScoreBoard));
        play.findViewById(R.id.btnNext).performClick();
        // Only Next sends the attempt, so the count reaches 2 here and not at the timeout.
        Frames.await(() -> server.store.list("quiz_attempts").size() == 2);
        assertEquals(2.0, server.store.list("quiz_attempts").get(1).getAsJsonObject().get("score").getAsDouble(), 0);
    }

    /** Signed out, the sign-in screen's link plays the sample quiz to its end. */
    @Test
    public void freeTrialPlaysTheSampleQuizSignedOut() throws Exception {
        // No sign-in precedes this test; the sign-in screen is where the sample quiz is reached.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvFreeTrial).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        // The freeTrial extra is what makes the play screen run the sample quiz.
        assertEquals(true, intent.getBooleanExtra("freeTrial", false));

        Frames.holdClock();
        QuizPlayActivity play = Robolectric.buildActivity(QuizPlayActivity.class, intent).setup().get();
        View content = play.findViewById(android.R.id.content);
        // The sample quiz opens with the same first question as "Planets" but under the "Quiz
        // Trial" name.
        Frames.await(() -> text(content, R.id.tvQuestion).equals("Which planet is closest to the Sun?"));
        assertEquals("Quiz Trial", text(content, R.id.tvCategoryName));
        QuizStaffTest.layout(play.findViewById(R.id.rvOptions)).getChildAt(1).performClick();
        play.findViewById(R.id.btnNext).performClick();
        // The end of the trial is shown in the question view at once, with no dialog and no wait.
        assertEquals("You have completed the Quiz Trial. Do you want to play again?", text(content, R.id.tvQuestion));
    }

    /** A parent picks a child in the child list: the quizzes of that child's class. */
    @Test
    public void parentPicksAChildAndSeesTheQuizzes() throws Exception {
        // A parent account sees a child list first and no quizzes until a child is picked.
        TestServer.signIn("gvhs.meera", "Parent@2024");
        SuperActivity screen = com.brirotro.edu.feedback.Screens.menu(29);
        ListView children = screen.findViewById(R.id.child_listview);
        // Two children must be listed before the second one (position 1) can be picked.
        TestServer.await(() -> children.getCount() == 2);
        shadowOf(children).performItemClick(1);
        // Only the quiz tab is awaited; it must hold that child's two quizzes.
        Frames.await(() -> {
            RecyclerView rv = screen.findViewById(R.id.rvQuiz);
            return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2;
        });
        RecyclerView quizzes = QuizStaffTest.layout(screen.findViewById(R.id.rvQuiz));
        // For this child's class, "Planets" comes first and "Mughal Empire" second.
        assertEquals("Planets", text(quizzes.getChildAt(0), R.id.tvTitle));
        assertEquals("Mughal Empire", text(quizzes.getChildAt(1), R.id.tvTitle));
    }
}
