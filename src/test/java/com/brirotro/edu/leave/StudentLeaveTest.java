/*
 * Each test starts the backend and signs in as a parent, a student or a teacher. It either opens
 * menu 27 or 28 and waits for a known leave text, or builds ApplyStudentLeaveActivity directly.
 * After acting, it checks the student_leaves store and the texts the pager shows. An apply screen
 * started from the leave screen is built from the captured intent, and its RESULT_OK is fed back
 * by hand so the list reloads. The children a parent sees come from the local EduDatabase, filled
 * at sign-in, and the last test edits both the server's account and that local table to model a
 * second sign-in.
 */
package com.brirotro.edu.leave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.ApplyStudentLeaveActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.skipsschool.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

/**
 * Student leave (menu 28): a parent applying for a child and the children's list, a student
 * cancelling a pending leave; and a teacher's view of the class's leaves (menu 27).
 */
@RunWith(RobolectricTestRunner.class)
public class StudentLeaveTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    /** The parent's leave screen, once the children are stored and the list has arrived. */
    private SuperActivity parentLeaveScreen() throws Exception {
        // Meera is the parent whose children are stored locally under 301.
        TestServer.signIn("gvhs.meera", "Parent@2024");
        SuperActivity screen = Screens.open(28);
        // The "Fever" leave appearing marks the list as loaded, and with it the children stored.
        TestServer.await(() -> Screens.texts(screen.findViewById(R.id.pager)).contains("Fever"));
        return screen;
    }

    @Test
    public void parentAppliesLeaveForChild() throws Exception {
        SuperActivity screen = parentLeaveScreen();
        // Both children were written to the local database before the screen needed them.
        assertEquals(2, new EduDatabase(screen).getChildren("301").size());
        screen.findViewById(R.id.fabApplyLeave).performClick();
        // Robolectric records the started intent without launching it, so the apply screen is
        // built from it by hand.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        ApplyStudentLeaveActivity apply = Robolectric.buildActivity(ApplyStudentLeaveActivity.class, intent).setup().get();
        // The child picker is shown because the signed-in user is a parent.
        assertEquals(View.VISIBLE, apply.findViewById(R.id.containerChildSelection).getVisibility());
        ((Spinner) apply.findViewById(R.id.childSpinner)).setSelection(1);
        ((Spinner) apply.findViewById(R.id.reasonSpinner)).setSelection(2);
        ((EditText) apply.findViewById(R.id.etComment)).setText("Dentist visit");
        apply.findViewById(R.id.btnApplyLeave).performClick();
        TestServer.await(apply::isFinishing);

        JsonObject stored = server.store.find("student_leaves", "comment", "Dentist visit");
        // Child position 1 is stored as user_id 202 and reason position 2 as "Health issues";
        // user_type 1 is what a parent's application stores.
        assertEquals("202", stored.get("user_id").getAsString());
        assertEquals("Health issues", stored.get("reason").getAsString());
        assertEquals(1, stored.get("user_type").getAsInt());
        // Hands RESULT_OK back to the leave screen, which then reloads the list to include the new
        // leave.
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null);
        TestServer.await(() -> Screens.texts(screen.findViewById(R.id.pager)).contains("Dentist visit"));
        String shown = Screens.texts(screen.findViewById(R.id.pager));
        // With more than one child, each row names the child, here " for Arjun".
        assertTrue(shown, shown.contains(" for Arjun"));
        // Kabir's "Family function" leave is not among this parent's children's leaves.
        assertFalse(shown.contains("Family function"));
    }

    @Test
    public void leaveNeedsReasonAndComment() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        ApplyStudentLeaveActivity apply = Robolectric.buildActivity(ApplyStudentLeaveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ApplyStudentLeaveActivity.class)).setup().get();
        apply.findViewById(R.id.btnApplyLeave).performClick();
        // The reason is checked before the comment, so an empty form complains about the reason
        // first.
        assertEquals("Please select a reason!", ShadowToast.getTextOfLatestToast());
        ((Spinner) apply.findViewById(R.id.reasonSpinner)).setSelection(1);
        apply.findViewById(R.id.btnApplyLeave).performClick();
        assertEquals("Comment cannot be blank!", ShadowToast.getTextOfLatestToast());
        // Still the two leaves present before, so neither failed tap posted a leave.
        assertEquals(2, server.store.list("student_leaves").size());
    }

    @Test
    public void studentCancelsPendingLeave() throws Exception {
        TestServer.signIn("gvhs.kabir", "Kabir@2024");
        SuperActivity screen = Screens.open(28);
        TestServer.await(() -> Screens.texts(screen.findViewById(R.id.pager)).contains("Family function"));
        RecyclerView pending = screen.findViewById(R.id.pager).findViewById(R.id.rvLeave);
        // Kabir's pending leave is the first row of his list.
        pending.getChildAt(0).findViewById(R.id.ivCancelLeave).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> "Leave cancelled.".equals(ShadowToast.getTextOfLatestToast()));

        // A cancelled student leave stores status 2, unlike approved (1) and rejected (-1).
        assertEquals(2, server.store.find("student_leaves", "leave_id", "2").get("status").getAsInt());
        assertFalse(Screens.texts(screen.findViewById(R.id.pager)).contains("Family function"));
    }

    @Test
    public void teacherSeesOwnClassLeavesOnly() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        SuperActivity screen = Screens.open(27);
        TestServer.await(() -> Screens.texts(screen.findViewById(R.id.pager)).contains("Fever"));
        String shown = Screens.texts(screen.findViewById(R.id.pager));
        // The teacher sees Riya's leave from their own class, marked "by Parent".
        assertTrue(shown, shown.contains("Riya Sharma") && shown.contains("by Parent"));
        // Kabir's leave belongs to another class, so the teacher does not see it.
        assertFalse(shown.contains("Family function"));
    }

    @Test
    public void oneDayLeaveEndingTodayIsAccepted() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        ApplyStudentLeaveActivity apply = Robolectric.buildActivity(ApplyStudentLeaveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ApplyStudentLeaveActivity.class)).setup().get();
        ((Spinner) apply.findViewById(R.id.reasonSpinner)).setSelection(1);
        ((EditText) apply.findViewById(R.id.etComment)).setText("Eye check-up");
        // Only the end date is set; the start date keeps the form's own value.
        apply.findViewById(R.id.tvEndDate).performClick();
        Calendar today = Calendar.getInstance();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Choosing today gives an end date equal to the start date, the boundary the date check
        // must accept.
        picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the date callback update the form before applying.
        shadowOf(Looper.getMainLooper()).idle();
        apply.findViewById(R.id.btnApplyLeave).performClick();
        // The date-order error toast must not appear for a one-day leave.
        assertFalse("End date cannot be greater than Start date!".equals(ShadowToast.getTextOfLatestToast()));
        TestServer.await(apply::isFinishing);

        JsonObject stored = server.store.find("student_leaves", "comment", "Eye check-up");
        // A one-day leave stores equal start and end dates.
        assertEquals(stored.get("start_date").getAsString(), stored.get("end_date").getAsString());
    }

    @Test
    public void childNamesShowAgainOnceASecondChildIsLinked() throws Exception {
        // JsonObject.add replaces the account's children with just 201 before this sign-in.
        server.store.accountByUsername("gvhs.meera").add("children", new Gson().toJsonTree(List.of("201")));
        TestServer.signIn("gvhs.meera", "Parent@2024");
        SuperActivity first = Screens.open(28);
        TestServer.await(() -> Screens.texts(first.findViewById(R.id.pager)).contains("Fever"));
        // With a single child, rows carry no " for" child name.
        assertFalse(Screens.texts(first.findViewById(R.id.pager)).contains(" for Riya"));

        // In the same process a parent of two signs in (the stored children are those of the new sign-in).
        server.store.accountByUsername("gvhs.meera").add("children", new Gson().toJsonTree(List.of("201", "202")));
        // Clearing the locally stored children makes the next sign-in store them afresh, as a new
        // process would.
        new EduDatabase(first).deleteChildrenByParent("301");
        TestServer.signIn("gvhs.meera", "Parent@2024");
        SuperActivity second = Screens.open(28);
        TestServer.await(() -> Screens.texts(second.findViewById(R.id.pager)).contains("Fever"));
        // The second sign-in stored both children.
        assertEquals(2, new EduDatabase(second).getChildren("301").size());
        String shown = Screens.texts(second.findViewById(R.id.pager));
        // Now that the parent has two children, rows name the child again.
        assertTrue(shown, shown.contains(" for Riya"));
    }
}
