/*
 * Every test starts the backend, signs in as a given account and builds the activity directly with
 * Robolectric. It drives the widgets, waits on the asynchronous reply, then reads the staff_leaves
 * store. applyScreen returns the apply form once its leave types have loaded. leaveDays opens the
 * day list of leave 1 and lays it out so rows exist. tapAndConfirm taps a row icon, answers the
 * dialog and waits for the toast. dayStatus reads a day's status from that same leave 1, so the
 * row index and the days array index name the same day.
 */
package com.brirotro.edu.leave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.ApplyLeaveStaffActivity;
import com.brirotro.edu.activity.IndividualStaffLeaveListActivity;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Staff leave: a staff member applies (ApplyLeaveStaffActivity), the admin confirms and rejects
 * days of another's leave and the owner cancels a day (IndividualStaffLeaveListActivity), each
 * started with the intent the staff leave screen (menu 30) gives.
 */
@RunWith(RobolectricTestRunner.class)
public class StaffLeaveTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Started before each test; the store read in the checks belongs to this instance.
        server = TestServer.start();
    }

    /** The apply screen once the leave types have loaded. */
    private ApplyLeaveStaffActivity applyScreen() throws Exception {
        // Kavita is the applicant; her leave is stored under user_id 103.
        TestServer.signIn("gvhs.kavita", "Staff@2024");
        ApplyLeaveStaffActivity apply = Robolectric.buildActivity(ApplyLeaveStaffActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ApplyLeaveStaffActivity.class)).setup().get();
        // The form's main container only becomes visible once the leave types have arrived, so
        // spinner positions are meaningful after this wait.
        TestServer.await(() -> apply.findViewById(R.id.exam_mainContainer).getVisibility() == View.VISIBLE);
        return apply;
    }

    @Test
    public void staffAppliesHalfDayLeave() throws Exception {
        ApplyLeaveStaffActivity apply = applyScreen();
        Spinner types = apply.findViewById(R.id.leaveTypeSpinner);
        // Four entries, of which position 0 counts as no choice, since applying untouched gives
        // "Please select a leave type!".
        assertEquals(4, types.getCount());
        // Position 2 is stored as "Sick Leave"; together with the partial-day switch and position
        // 1 in both partial-day spinners, this gives type "1", all_days "2" and halfDay 2 below.
        types.setSelection(2);
        ((SwitchCompat) apply.findViewById(R.id.switchPartialDays)).setChecked(true);
        ((Spinner) apply.findViewById(R.id.partialDayModeSpinner)).setSelection(1);
        ((Spinner) apply.findViewById(R.id.partialDayOneSpinner)).setSelection(1);
        ((EditText) apply.findViewById(R.id.etComment)).setText("Doctor appointment");
        apply.findViewById(R.id.btnApplyLeave).performClick();
        // The screen finishes only after the backend accepts the leave, so the store is read after
        // this.
        TestServer.await(apply::isFinishing);

        JsonObject stored = server.store.find("staff_leaves", "reason", "Doctor appointment");
        assertEquals("103", stored.get("user_id").getAsString());
        assertEquals("Sick Leave", stored.get("leave_type").getAsString());
        assertEquals("1", stored.get("type").getAsString());
        assertEquals("2", stored.get("all_days").getAsString());
        assertEquals(2, stored.getAsJsonArray("days").get(0).getAsJsonObject().get("halfDay").getAsInt());
        assertEquals("Leave applied successfully.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leaveTypeAndReasonAreRequired() throws Exception {
        ApplyLeaveStaffActivity apply = applyScreen();
        apply.findViewById(R.id.btnApplyLeave).performClick();
        // Leave type is validated before the reason, so a form with neither complains about the
        // type first.
        assertEquals("Please select a leave type!", ShadowToast.getTextOfLatestToast());
        ((Spinner) apply.findViewById(R.id.leaveTypeSpinner)).setSelection(1);
        apply.findViewById(R.id.btnApplyLeave).performClick();
        assertEquals("Reason cannot be blank!", ShadowToast.getTextOfLatestToast());
        // Still only the one leave that was there before, so neither rejected tap sent a request.
        assertEquals(1, server.store.list("staff_leaves").size());
    }

    /** The days of Vikram's leave as the staff leave screen opens them (own tab or others' tab). */
    private IndividualStaffLeaveListActivity leaveDays(boolean own) throws Exception {
        // The same extras the staff leave screen passes; mainLeaveID "1" is the record that
        // dayStatus reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IndividualStaffLeaveListActivity.class)
                .putExtra("title", "Vikram Iyer").putExtra("isShowingOwnLeaves", own).putExtra("mainLeaveID", "1");
        IndividualStaffLeaveListActivity days = Robolectric.buildActivity(IndividualStaffLeaveListActivity.class, intent).setup().get();
        // Waits until both days of the leave have loaded into the adapter.
        TestServer.await(() -> ((RecyclerView) days.findViewById(R.id.rv)).getAdapter().getItemCount() == 2);
        // Called for its side effect: idling and laying the list out makes the RecyclerView create
        // row views, which getChildAt in tapAndConfirm needs.
        Screens.texts(days.findViewById(R.id.rv));
        return days;
    }

    /** Taps a view of a day row and answers Yes; waits for the reply's toast. */
    private void tapAndConfirm(IndividualStaffLeaveListActivity days, int row, int view, String reply) throws Exception {
        ((RecyclerView) days.findViewById(R.id.rv)).getChildAt(row).findViewById(view).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The exact reply text is matched, so the wait ends on this action's toast rather than on
        // any toast.
        TestServer.await(() -> reply.equals(ShadowToast.getTextOfLatestToast()));
    }

    private int dayStatus(int day) {
        // Day positions in the stored days array match row positions in the list.
        return server.store.find("staff_leaves", "id", "1").getAsJsonArray("days").get(day).getAsJsonObject().get("status").getAsInt();
    }

    @Test
    public void adminConfirmsAndRejectsLeaveDays() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        IndividualStaffLeaveListActivity days = leaveDays(false);
        tapAndConfirm(days, 0, R.id.ivConfirmed, "Leave confirmed.");
        tapAndConfirm(days, 1, R.id.ivRejected, "Leave rejected.");
        // In a staff leave's days, a confirmed day stores 2 and a rejected day stores 1.
        assertEquals(2, dayStatus(0));
        assertEquals(1, dayStatus(1));
    }

    @Test
    public void ownerCancelsLeaveDay() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        IndividualStaffLeaveListActivity days = leaveDays(true);
        tapAndConfirm(days, 1, R.id.cancelLeave, "Leave cancelled.");
        // A cancelled day stores 3, while the untouched day keeps 0, shown as PENDING.
        assertEquals(3, dayStatus(1));
        assertEquals(0, dayStatus(0));
        String shown = Screens.texts(days.findViewById(R.id.rv));
        // The list redraws both states, one row PENDING and one CANCELLED.
        assertTrue(shown, shown.contains("PENDING") && shown.contains("CANCELLED"));
    }
}
