package com.brirotro.edu.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.AddFeedbackActivity;
import com.brirotro.edu.activity.FeedbackDetailActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** "Give us feedback" (menu 23): a user sends feedback and writes in the thread with the support team. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        TestServer.signIn("gvhs.riya", "Riya@2024");
    }

    private static FeedbackDetailActivity openThread(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedbackDetailActivity.class).putExtra("feedback_id", id);
        return Robolectric.buildActivity(FeedbackDetailActivity.class, intent).setup().get();
    }

    @Test
    public void studentSendsFeedbackAndSeesItListed() throws Exception {
        SuperActivity screen = Screens.menu(23);
        RecyclerView list = screen.findViewById(R.id.rvFeedbackList);
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);

        screen.findViewById(R.id.fabAddFeedback).performClick();
        Intent intent = Screens.next(screen);
        AddFeedbackActivity add = Robolectric.buildActivity(AddFeedbackActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.etFeedbackSubject)).setText("Timetable font");
        ((EditText) add.findViewById(R.id.etFeedbackDescription)).setText("The timetable text is too small to read.");
        shadowOf(add).clickMenuItem(R.id.send);
        TestServer.await(add::isFinishing);
        assertEquals(add.getString(R.string.feedback_created), ShadowToast.getTextOfLatestToast());
        JsonObject stored = server.store.find("feedback", "subject", "Timetable font");
        assertEquals("201", stored.get("user_id").getAsString());
        assertEquals("open", stored.get("status").getAsString());

        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null);
        TestServer.await(() -> list.getAdapter().getItemCount() == 3);
        Screens.layout(list);
        assertTrue(Screens.texts(list.getChildAt(0)).contains("Timetable font"));
    }

    @Test
    public void studentRepliesInOpenThread() throws Exception {
        SuperActivity screen = Screens.menu(23);
        RecyclerView list = screen.findViewById(R.id.rvFeedbackList);
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        Screens.layout(list);
        Screens.row(list, "App logs me out").performClick();
        Intent intent = Screens.next(screen);
        assertEquals("1", intent.getStringExtra("feedback_id"));

        FeedbackDetailActivity thread = Robolectric.buildActivity(FeedbackDetailActivity.class, intent).setup().get();
        RecyclerView replies = thread.findViewById(R.id.rvConversation);
        TestServer.await(() -> replies.getAdapter() != null && replies.getAdapter().getItemCount() == 1);
        assertEquals("App logs me out", ((TextView) thread.findViewById(R.id.tvHeaderTitle)).getText().toString());
        Screens.layout(replies);
        assertTrue(Screens.texts(replies.getChildAt(0)).contains(thread.getString(R.string.text_edu_support_team)));

        ((EditText) thread.findViewById(R.id.etMessage)).setText("A Pixel 6 with Android 14.");
        thread.findViewById(R.id.buttonSend).performClick();
        TestServer.await(() -> replies.getAdapter().getItemCount() == 2);
        JsonObject reply = server.store.find("feedback_responses", "response_text", "A Pixel 6 with Android 14.");
        assertEquals("1", reply.get("feedback_id").getAsString());
        assertEquals("201", reply.get("user_id").getAsString());
    }

    @Test
    public void closedThreadTakesNoReplyAndEmptyTextIsNotSent() throws Exception {
        FeedbackDetailActivity closed = openThread("2");
        TestServer.await(() -> closed.findViewById(R.id.headerLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, closed.findViewById(R.id.llMessageWriterBox).getVisibility());
        assertEquals(View.VISIBLE, closed.findViewById(R.id.footerLayout).getVisibility());

        FeedbackDetailActivity open = openThread("1");
        TestServer.await(() -> open.findViewById(R.id.llMessageWriterBox).getVisibility() == View.VISIBLE);
        ((EditText) open.findViewById(R.id.etMessage)).setText("  ");
        open.findViewById(R.id.buttonSend).performClick();
        assertEquals("Please enter text", ShadowToast.getTextOfLatestToast());

        AddFeedbackActivity add = Robolectric.buildActivity(AddFeedbackActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.etFeedbackDescription)).setText("Some words");
        shadowOf(add).clickMenuItem(R.id.send);
        assertEquals(add.getString(R.string.error_feedback_add_subject), ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.store.list("feedback_responses").size());
        assertEquals(3, server.store.list("feedback").size());
    }

    /** A push of type feedback starts menu 23 with feedbackID: the thread opens straight away. */
    @Test
    public void feedbackPushOpensTheThread() throws Exception {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class)
                .putExtra("menu_name", 23).putExtra("feedbackID", "1");
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, push).setup().get();
        Intent intent = Screens.next(screen);
        assertEquals(FeedbackDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("feedback_id"));
    }
}
