/*
 * Each test starts the test backend, signs in as the admin and opens menu 27. It waits for Kabir's
 * pending row, acts through that row's icons and their dialogs, and waits for the result toast.
 * Only then does it read leave_id 2 in the server's student_leaves store, so the check runs after
 * the request has answered.
 */
package com.brirotro.edu.leave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Student leave requests for staff (menu 27): the admin's pending list, approving and rejecting. */
@RunWith(RobolectricTestRunner.class)
public class LeaveApprovalTest {

    /**
     * Kept so each test can read the backend's store directly once the screen has acted.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Started before every test; the sign-in and screen calls in each test go to this server.
        server = TestServer.start();
    }

    /** The admin's pending list with Kabir's request in it; returns the row's view. */
    private View pendingRow(SuperActivity screen) throws Exception {
        // The list arrives asynchronously, so this polls the pager's texts until the request's
        // "Family function" text appears; reading the RecyclerView earlier would find no row.
        TestServer.await(() -> Screens.texts(screen.findViewById(R.id.pager)).contains("Family function"));
        RecyclerView list = screen.findViewById(R.id.pager).findViewById(R.id.rvLeave);
        // Child 0 is the first laid-out row, which both tests take to be Kabir's request.
        return list.getChildAt(0);
    }

    @Test
    public void adminApprovesLeaveMarkingPresent() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity screen = Screens.open(27);
        View row = pendingRow(screen);
        String shown = Screens.texts(screen.findViewById(R.id.pager));
        // Passing the full text as the message prints everything shown if the check fails; "Fever"
        // belongs to a leave that is not on this pending list.
        assertTrue(shown, shown.contains("Kabir Khan") && !shown.contains("Fever"));

        row.findViewById(R.id.ivConfirmLeave).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the list dialog is the choice that makes the store record
        // attendance_action "present", as asserted below.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The approval is sent asynchronously; the store only holds the new status after this
        // toast.
        TestServer.await(() -> "Leave approved.".equals(ShadowToast.getTextOfLatestToast()));

        JsonObject leave = server.store.find("student_leaves", "leave_id", "2");
        // Approved leaves store status 1; the rejection below stores -1 and a student's
        // cancellation stores 2.
        assertEquals(1, leave.get("status").getAsInt());
        assertEquals("present", leave.get("attendance_action").getAsString());
        // Once approved, the request drops off the pending list.
        assertFalse(Screens.texts(screen.findViewById(R.id.pager)).contains("Family function"));
    }

    @Test
    public void adminRejectsLeave() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity screen = Screens.open(27);
        pendingRow(screen).findViewById(R.id.ivRejectLeave).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> "Leave rejected.".equals(ShadowToast.getTextOfLatestToast()));
        // Rejection stores -1 for the same leave record.
        assertEquals(-1, server.store.find("student_leaves", "leave_id", "2").get("status").getAsInt());
    }
}
