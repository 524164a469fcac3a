/*
 * Drives menu 7's daily attendance fragment against the local test server. A teacher signs in,
 * picks standard 5 and division A through the spinners and waits for the one-row roll; the test
 * then sends the marks or inspects them. storedMark finds daily marks in the store by student and
 * today's ISO date, and it requires an empty period_id, which sets them apart from period marks.
 * Toasts, view visibility and the store's contents are the points the tests wait on before they
 * assert.
 */
package com.brirotro.edu.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.fragment.AddDailyTypeAttendanceFragment;
import com.brirotro.skipsschool.R;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/**
 * Menu 7 for a school with "Daily" attendance: a teacher picks a class, the day's roll comes in
 * and the marks are sent and stored.
 */
@RunWith(RobolectricTestRunner.class)
public class TakeAttendanceTest {

    /**
     * Set in setUp before each test; the tests seed and read its store directly.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    /**
     * Returns the first mark for the student that is dated today and has an empty period_id, or
     * null when there is none. Tests poll it until the sent mark has been stored.
     */
    private JsonObject storedMark(String studentId) {
        for (JsonElement e : server.store.list("attendance")) {
            JsonObject m = e.getAsJsonObject();
            if (studentId.equals(m.get("student_id").getAsString()) && LocalDate.now().toString().equals(m.get("date").getAsString())
                    && m.get("period_id").getAsString().isEmpty()) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void teacherMarksTheClassAbsentAndTheMarksAreStored() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        SuperActivity activity = AttendanceScreens.openMenu(7, AddDailyTypeAttendanceFragment.class);
        AttendanceScreens.pick((Spinner) activity.findViewById(R.id.standard_select_spinner), "5");
        AttendanceScreens.pick((Spinner) activity.findViewById(R.id.division_select_spinner), "A");
        RecyclerView grid = activity.findViewById(R.id.rvAttendance);
        // Waits for the roll both to be shown and to hold its single row, since the spinner picks
        // are what start the load.
        TestServer.await(() -> grid.getVisibility() == View.VISIBLE && AttendanceScreens.rows(grid) == 1);
        AttendanceScreens.layout(grid);
        assertEquals("Riya Sharma", ((TextView) grid.getChildAt(0).findViewById(R.id.tvName)).getText().toString());

        // Toggling selection flips the whole roll to absent before the send, which is why the
        // stored status is A.
        shadowOf(activity).clickMenuItem(R.id.toggle_selection);
        shadowOf(activity).clickMenuItem(R.id.atttendance_send);
        TestServer.await(() -> storedMark("201") != null);
        assertEquals("A", storedMark("201").get("status").getAsString());
        // taken_by records who sent the marks; the test expects id 102 for the signed-in teacher
        // account.
        assertEquals("102", storedMark("201").get("taken_by").getAsString());
        // The saved toast is awaited on its own before the tally is read, because the store write
        // alone does not show that the screen has handled the reply.
        TestServer.await(() -> "Attendance saved successfully.".equals(ShadowToast.getTextOfLatestToast()));
        // The tally reflects the sent roll: one absent student.
        assertEquals("Absent: 1", ((TextView) activity.findViewById(R.id.tvAbsent)).getText().toString());
    }

    @Test
    public void noSubmissionWithoutAClassNorForAFutureDay() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        SuperActivity activity = AttendanceScreens.openMenu(7, AddDailyTypeAttendanceFragment.class);
        Spinner standards = activity.findViewById(R.id.standard_select_spinner);
        // Three spinner entries mean the standards have loaded, so the refused send below is due
        // to no pick being made, not to missing data.
        TestServer.await(() -> standards.getAdapter().getCount() == 3);
        shadowOf(activity).clickMenuItem(R.id.atttendance_send);
        assertEquals("Please Select Standard", ShadowToast.getTextOfLatestToast());

        AttendanceScreens.pick((Spinner) activity.findViewById(R.id.standard_select_spinner), "5");
        AttendanceScreens.pick((Spinner) activity.findViewById(R.id.division_select_spinner), "A");
        RecyclerView grid = activity.findViewById(R.id.rvAttendance);
        TestServer.await(() -> grid.getVisibility() == View.VISIBLE && AttendanceScreens.rows(grid) == 1);
        // Kept to tell the next day's roll apart from today's: both hold one row, so the row count
        // alone would pass at once.
        RecyclerView.Adapter<?> todays = grid.getAdapter();
        activity.findViewById(R.id.next_day).performClick();
        TestServer.await(() -> grid.getAdapter() != todays && AttendanceScreens.rows(grid) == 1);
        shadowOf(activity).clickMenuItem(R.id.atttendance_send);
        // Sending for tomorrow must be refused with a toast, and the store must still hold exactly
        // 6 marks afterwards, so nothing was written.
        TestServer.await(() -> "Attendance cannot be taken for a future date.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(6, server.store.list("attendance").size());
    }

    @Test
    public void longPressOnATileCallsTheParent() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        SuperActivity activity = AttendanceScreens.openMenu(7, AddDailyTypeAttendanceFragment.class);
        AttendanceScreens.pick((Spinner) activity.findViewById(R.id.standard_select_spinner), "5");
        AttendanceScreens.pick((Spinner) activity.findViewById(R.id.division_select_spinner), "A");
        RecyclerView grid = activity.findViewById(R.id.rvAttendance);
        TestServer.await(() -> grid.getVisibility() == View.VISIBLE && AttendanceScreens.rows(grid) == 1);
        AttendanceScreens.layout(grid);

        // A long press opens a dialog with the student's name and the parent's phone; its call
        // button then starts a dial intent for that number.
        grid.getChildAt(0).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Riya Sharma", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertEquals("9820000301", ((TextView) dialog.findViewById(R.id.tvParentPhone)).getText().toString());
        dialog.findViewById(R.id.fabCall).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:9820000301", call.getDataString());
    }

    @Test
    public void studentOnAConfirmedLeaveIsMarkedOnLeave() throws Exception {
        // Leave dates use dd-MM-yyyy, unlike attendance dates, which are ISO yyyy-MM-dd. The
        // seeded leave is a single day for student 201, covering today, with status 1.
        String today = java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy").format(LocalDate.now());
        JsonObject leave = new JsonObject();
        leave.addProperty("leave_id", "9");
        leave.addProperty("user_id", "201");
        leave.addProperty("start_date", today);
        leave.addProperty("end_date", today);
        leave.addProperty("status", 1);
        server.store.list("student_leaves").add(leave);
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        SuperActivity activity = AttendanceScreens.openMenu(7, AddDailyTypeAttendanceFragment.class);
        AttendanceScreens.pick((Spinner) activity.findViewById(R.id.standard_select_spinner), "5");
        AttendanceScreens.pick((Spinner) activity.findViewById(R.id.division_select_spinner), "A");
        RecyclerView grid = activity.findViewById(R.id.rvAttendance);
        TestServer.await(() -> grid.getVisibility() == View.VISIBLE && AttendanceScreens.rows(grid) == 1);
        AttendanceScreens.layout(grid);
        // The roll row shows the on-leave label once the leave covering today is found.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.tvOnLeave).getVisibility());

        // Sent without any toggle, so the stored mark must carry on_leave 1 for the student on
        // leave.
        shadowOf(activity).clickMenuItem(R.id.atttendance_send);
        TestServer.await(() -> storedMark("201") != null);
        assertEquals(1, storedMark("201").get("on_leave").getAsInt());
    }
}
