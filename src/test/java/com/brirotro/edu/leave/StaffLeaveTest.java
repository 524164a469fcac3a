package com.brirotro.edu.leave;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.ApplyLeaveStaffActivity;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Staff leave: a staff member applies (ApplyLeaveStaffActivity, as the staff leave screen's button starts it). */
@RunWith(RobolectricTestRunner.class)
public class StaffLeaveTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    /** The apply screen once the leave types have loaded. */
    private ApplyLeaveStaffActivity applyScreen() throws Exception {
        TestServer.signIn("gvhs.kavita", "Staff@2024");
        ApplyLeaveStaffActivity apply = Robolectric.buildActivity(ApplyLeaveStaffActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ApplyLeaveStaffActivity.class)).setup().get();
        TestServer.await(() -> apply.findViewById(R.id.exam_mainContainer).getVisibility() == View.VISIBLE);
        return apply;
    }

    @Test
    public void staffAppliesHalfDayLeave() throws Exception {
        ApplyLeaveStaffActivity apply = applyScreen();
        Spinner types = apply.findViewById(R.id.leaveTypeSpinner);
        assertEquals(4, types.getCount());
        types.setSelection(2);
        ((SwitchCompat) apply.findViewById(R.id.switchPartialDays)).setChecked(true);
        ((Spinner) apply.findViewById(R.id.partialDayModeSpinner)).setSelection(1);
        ((Spinner) apply.findViewById(R.id.partialDayOneSpinner)).setSelection(1);
        ((EditText) apply.findViewById(R.id.etComment)).setText("Doctor appointment");
        apply.findViewById(R.id.btnApplyLeave).performClick();
        TestServer.await(apply::isFinishing);

        JsonObject stored = server.store.find("staff_leaves", "reason", "Doctor appointment");
        assertEquals("103", stored.get("user_id").getAsString());
        assertEquals("Sick Leave", stored.get("leave_type").getAsString());
        assertEquals("1", stored.get("type").getAsString());
        assertEquals("2", stored.get("all_days").getAsString());
        assertEquals("Leave applied successfully.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leaveTypeAndReasonAreRequired() throws Exception {
        ApplyLeaveStaffActivity apply = applyScreen();
        apply.findViewById(R.id.btnApplyLeave).performClick();
        assertEquals("Please select a leave type!", ShadowToast.getTextOfLatestToast());
        ((Spinner) apply.findViewById(R.id.leaveTypeSpinner)).setSelection(1);
        apply.findViewById(R.id.btnApplyLeave).performClick();
        assertEquals("Reason cannot be blank!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.store.list("staff_leaves").size());
    }
}
