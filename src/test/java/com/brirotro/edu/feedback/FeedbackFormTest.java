/*
 * Exercises feedback forms in menu 36 as student and parent: opening a form from the list or from
 * a push, answering its radio and text questions, confirming the send and checking what the
 * backend stored. The test keeps the BackendServer returned by TestServer.start so it can read
 * stored answers from its store directly rather than through the app. Forms and questions are
 * shown in RecyclerViews, so each test waits for the adapter count it expects and lays the list
 * out before it looks up or taps a row. A parent either picks a child from a dialog or, with a
 * single child, gets the list directly.
 */
package com.brirotro.edu.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.FeedFormDetailActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Feedback forms (menu 36): a student answers a form of the class, a parent one of the child's
 * class; unanswered questions stop the send.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackFormTest {

    /**
     * Kept from setUp so tests can check the backend's stored records, not only what the screens
     * show.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    /** Opens the form of the list row with the title, as a tap does, and waits for its questions. */
    private static FeedFormDetailActivity openForm(String title) throws Exception {
        // Shared by the student tests; it expects the signed-in user's form list to hold two forms
        // before it taps one.
        SuperActivity screen = Screens.menu(36);
        RecyclerView forms = screen.findViewById(R.id.rvStudentList);
        TestServer.await(() -> forms.getAdapter().getItemCount() == 2);
        // RecyclerView creates row views only after a layout pass, so the list is laid out before
        // a row is looked up by its text.
        Screens.layout(forms);
        Screens.row(forms, title).performClick();
        Intent intent = Screens.next(screen);
        // Built from the intent the tap started, so the form loads the form id the list put on
        // that intent.
        FeedFormDetailActivity form = Robolectric.buildActivity(FeedFormDetailActivity.class, intent).setup().get();
        RecyclerView questions = form.findViewById(R.id.rv);
        TestServer.await(() -> questions.getAdapter().getItemCount() > 0);
        // Laid out so the questions' row views exist for getChildAt in the tests.
        Screens.layout(questions);
        return form;
    }

    @Test
    public void studentAnswersAndSubmitsAForm() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        FeedFormDetailActivity form = openForm("Parent-teacher meeting");
        RecyclerView questions = form.findViewById(R.id.rv);
        // Question 0 is a choice question; the second radio button is picked, and the store later
        // shows it as the answer text "Useful".
        RadioGroup options = questions.getChildAt(0).findViewById(R.id.rgAnswer);
        ((RadioButton) options.getChildAt(1)).performClick();
        ((EditText) questions.getChildAt(1).findViewById(R.id.etAnswer)).setText("More time per parent.");

        shadowOf(form).clickMenuItem(R.id.menuSend);
        // The send first asks for confirmation; nothing is stored until the positive button is
        // tapped.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to submit the form?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The form finishes with RESULT_OK once the backend has accepted the answers, and only
        // then is the store read.
        TestServer.await(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        JsonObject stored = server.store.find("feedback_form_answers", "form_id", "1");
        // The answers are stored under the signed-in student's id, 201, one entry per question in
        // question order.
        assertEquals("201", stored.get("student_id").getAsString());
        assertEquals("Useful", stored.getAsJsonArray("answers").get(0).getAsJsonObject().get("answer").getAsString());
        assertEquals("More time per parent.", stored.getAsJsonArray("answers").get(1).getAsJsonObject().get("answer").getAsString());
    }

    @Test
    public void unansweredQuestionsStopTheSendAndSubmittedFormsAreReadOnly() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        FeedFormDetailActivity form = openForm("Parent-teacher meeting");
        // Sent with no answers given, the form shows a warning instead of the confirmation.
        shadowOf(form).clickMenuItem(R.id.menuSend);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) warning.findViewById(android.R.id.message)).getText().toString().startsWith("Seems like you have not given answer"));
        // The store still holds one answer, so the refused send stored nothing.
        assertEquals(1, server.store.list("feedback_form_answers").size());

        // This form was already answered: it reopens with the stored choice checked and the other
        // options disabled.
        FeedFormDetailActivity submitted = openForm("Canteen survey");
        RecyclerView questions = submitted.findViewById(R.id.rv);
        RadioGroup options = questions.getChildAt(0).findViewById(R.id.rgAnswer);
        assertTrue(((RadioButton) options.getChildAt(0)).isChecked());
        assertFalse(options.getChildAt(1).isEnabled());
        // The send item is hidden, so a submitted form cannot be sent again.
        assertFalse(shadowOf(submitted).getOptionsMenu().findItem(R.id.menuSend).isVisible());
    }

    @Test
    public void parentPicksAChildAndAnswersForThem() throws Exception {
        TestServer.signIn("gvhs.meera", "Parent@2024");
        // The app's local database gets this parent's two children before menu 36 opens, so the
        // pick dialog lists them.
        com.brirotro.edu.database.EduDatabase db = new com.brirotro.edu.database.EduDatabase(org.robolectric.RuntimeEnvironment.getApplication());
        db.insertChild("301", "201", "Riya", "riya");
        db.insertChild("301", "202", "Arjun", "arjun");
        SuperActivity screen = Screens.menu(36);
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView children = pick.getListView();
        // The row is found by its text, so the test does not rely on the dialog's row order.
        int riya = Screens.texts(children).indexOf("Riya");
        // Picking the child loads that child's class forms into the list behind the dialog.
        shadowOf(children).performItemClick(riya);
        RecyclerView forms = screen.findViewById(R.id.rvStudentList);
        TestServer.await(() -> forms.getAdapter().getItemCount() == 2);
        Screens.layout(forms);
        Screens.row(forms, "Parent-teacher meeting").performClick();

        FeedFormDetailActivity form = Robolectric.buildActivity(FeedFormDetailActivity.class, Screens.next(screen)).setup().get();
        RecyclerView questions = form.findViewById(R.id.rv);
        TestServer.await(() -> questions.getAdapter().getItemCount() == 2);
        Screens.layout(questions);
        ((RadioButton) ((RadioGroup) questions.getChildAt(0).findViewById(R.id.rgAnswer)).getChildAt(0)).performClick();
        ((EditText) questions.getChildAt(1).findViewById(R.id.etAnswer)).setText("Nothing, it was good.");
        shadowOf(form).clickMenuItem(R.id.menuSend);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestServer.await(form::isFinishing);
        JsonObject stored = server.store.find("feedback_form_answers", "form_id", "1");
        assertEquals("201", stored.get("student_id").getAsString());
        // The answer is stored for the child, 201, with the parent's own id, 301, as the one who
        // answered.
        assertEquals("301", stored.get("answered_by").getAsString());
    }

    /** A feedback-form push tapped by a parent opens the form for the child the push names. */
    @Test
    public void parentOpensAFormFromAPush() throws Exception {
        TestServer.signIn("gvhs.meera", "Parent@2024");
        // Draining every started activity leaves the queue empty, so the next one read is the
        // activity the push starts.
        while (org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the sign-in's agreement screen is not this test's
        }
        // The push carries the form id inside the otherData JSON, and the child's id and name as
        // extras of their own.
        Intent push = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), com.brirotro.edu.activity.PushNotificationActivity.class)
                .putExtra("pushNotificationType", "feedback_form").putExtra("MASTER_ID", "301")
                .putExtra("otherData", "{\"feedback_form_id\": \"1\"}").putExtra("studentID", "201").putExtra("studentName", "Riya");
        com.brirotro.edu.activity.PushNotificationActivity tap = Robolectric.buildActivity(com.brirotro.edu.activity.PushNotificationActivity.class, push).setup().get();
        // The push screen forwards to the form rather than showing it, and the form is built from
        // the forwarded intent.
        Intent intent = Screens.next(tap);
        assertEquals(FeedFormDetailActivity.class.getName(), intent.getComponent().getClassName());

        FeedFormDetailActivity form = Robolectric.buildActivity(FeedFormDetailActivity.class, intent).setup().get();
        RecyclerView questions = form.findViewById(R.id.rv);
        TestServer.await(() -> questions.getAdapter().getItemCount() == 2);
        Screens.layout(questions);
        // The question texts serve as the failure message, so a mismatch shows what was loaded.
        assertTrue(Screens.texts(questions).toString(), Screens.texts(questions).toString().contains("How useful was the meeting?"));
    }

    @Test
    public void studentOpensAFormFromAPush() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        // The push intent goes to the form screen itself here, with the form id in otherData as in
        // the parent test.
        Intent intent = SuggestionTest.push("feedback_form", "201", "otherData", "{\"feedback_form_id\": \"1\"}");
        FeedFormDetailActivity form = Robolectric.buildActivity(FeedFormDetailActivity.class, intent).setup().get();
        RecyclerView questions = form.findViewById(R.id.rv);
        TestServer.await(() -> questions.getAdapter().getItemCount() == 2);
        // The form stays open once its questions are in, so it accepted the push's extras for a
        // student.
        assertFalse(form.isFinishing());
    }

    /** A web-type form opens its page instead of the questions. */
    @Test
    public void webTypeFormOpensItsPage() throws Exception {
        // This account's class has one form, a web-type one.
        TestServer.signIn("gvhs.arjun", "Arjun@2024");
        while (org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the sign-in's agreement screen is not this test's
        }
        SuperActivity screen = Screens.menu(36);
        RecyclerView forms = screen.findViewById(R.id.rvStudentList);
        TestServer.await(() -> forms.getAdapter().getItemCount() == 1);
        Screens.layout(forms);
        Screens.row(forms, "Bus route survey").performClick();
        Intent page = Screens.next(screen);
        // A web-type form starts a VIEW intent for its page, so no question screen is built.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://forms.example/bus-route-survey", page.getDataString());
    }

    /** A parent of one child comes back from a form: the list reloads for that child. */
    @Test
    public void parentOfOneChildSeesTheFormsAgainAfterAForm() throws Exception {
        // The parent account is given a single child, 201, before signing in, so the list opens
        // for that child with no pick dialog.
        com.google.gson.JsonArray one = new com.google.gson.JsonArray();
        one.add("201");
        server.store.account("301").add("children", one);
        TestServer.signIn("gvhs.meera", "Parent@2024");
        while (shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the sign-in's agreement screen is not this test's
        }
        SuperActivity screen = Screens.menu(36);
        RecyclerView forms = screen.findViewById(R.id.rvStudentList);
        TestServer.await(() -> forms.getAdapter().getItemCount() == 2);
        // The rows are drawn, as on a phone, and the next page they ask for comes in first.
        Screens.layout(forms);
        // The pagination indicator going away marks that page's load as done, and the tap below
        // comes only after it.
        TestServer.await(() -> screen.findViewById(R.id.paginationLoading).getVisibility() != android.view.View.VISIBLE);
        Screens.row(forms, "Parent-teacher meeting").performClick();
        // Hands the list screen a RESULT_OK for the form it started, as when a form is sent and
        // closes; that result starts the reload watched below.
        shadowOf(screen).receiveResult(Screens.next(screen), Activity.RESULT_OK, null);
        // The latest dialog is the loading dialog the reload shows, and the checks wait for it to
        // close.
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        TestServer.await(() -> !loading.isShowing());
        // After the reload the list still holds the child's two forms and is shown, with the empty
        // text hidden.
        assertEquals(2, forms.getAdapter().getItemCount());
        assertEquals(android.view.View.VISIBLE, forms.getVisibility());
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.noRecordTextView).getVisibility());
    }
}
