package com.brirotro.edu.exams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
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

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    private static String text(android.view.View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void studentPlaysAQuizAndTheScoreIsStored() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 29)).setup().get();
        TestServer.await(() -> {
            RecyclerView rv = screen.findViewById(R.id.rvQuiz);
            return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2;
        });
        RecyclerView quizzes = QuizStaffTest.layout(screen.findViewById(R.id.rvQuiz));
        assertEquals("Planets", text(quizzes.getChildAt(1), R.id.tvTitle));
        quizzes.getChildAt(1).performClick();

        AlertDialog levels = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = levels.findViewById(R.id.listView);
        assertEquals("Easy", text(rows.getAdapter().getView(0, null, rows), R.id.tvTitle));
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(QuizPlayActivity.class.getName(), intent.getComponent().getClassName());

        Frames.holdClock();
        QuizPlayActivity play = Robolectric.buildActivity(QuizPlayActivity.class, intent).setup().get();
        Frames.await(() -> text(play.findViewById(android.R.id.content), R.id.tvQuestion).equals("Which planet is closest to the Sun?"));
        RecyclerView options = QuizStaffTest.layout(play.findViewById(R.id.rvOptions));
        assertEquals("Mercury", text(options.getChildAt(1), R.id.tvTitle));
        options.getChildAt(1).performClick();
        play.findViewById(R.id.btnNext).performClick();

        Frames.await(() -> ShadowDialog.getLatestDialog() != levels && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.test_score_answer) != null);
        assertEquals("2", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.test_score_answer));
        assertEquals("1", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.total_question_answer));
        JsonObject attempt = server.store.list("quiz_attempts").get(1).getAsJsonObject();
        assertEquals("201", attempt.get("user_id").getAsString());
        assertEquals(4, attempt.get("question_id").getAsInt());
        assertEquals(2.0, attempt.get("score").getAsDouble(), 0);
    }
}
