/*
 * Drives `AddAssignmentActivity` as a teacher. `open` waits for the standards spinner to fill and
 * lays the window out so its pickers can be used, and `send` taps the send menu item and checks
 * the newest toast. The first test walks the checks in order: standard, division, work text, then
 * a due date before the work date. The second shows what the period spinner and toasts report for
 * a day whose periods are all taken and for a day without periods.
 */
package com.brirotro.edu.assignments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.AddAssignmentActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The add screen's rules: class and text required, due date not before the work date; full days. */
@RunWith(RobolectricTestRunner.class)
public class AddAssignmentRulesTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    private AddAssignmentActivity open() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        AddAssignmentActivity screen = Robolectric.buildActivity(AddAssignmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddAssignmentActivity.class)).setup().get();
        Spinner standards = screen.findViewById(R.id.standard_select_spinner);
        // Three entries mark the standards as loaded; the same count is later awaited for
        // divisions.
        TestServer.await(() -> standards.getCount() == 3);
        // Layout is needed before the date layouts and spinners can be clicked.
        Screens.layout(screen.getWindow().getDecorView());
        return screen;
    }

    private static void send(AddAssignmentActivity screen, String expectedToast) {
        shadowOf(screen).clickMenuItem(R.id.send);
        assertEquals(expectedToast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendChecksClassTextAndDueDate() throws Exception {
        AddAssignmentActivity screen = open();
        // Nothing is chosen yet, so the first check to fail is the standard.
        send(screen, "Please Select Standard");
        Screens.select(screen, R.id.standard_select_spinner, "7");
        Spinner divisions = screen.findViewById(R.id.division_select_spinner);
        TestServer.await(() -> divisions.getCount() == 3);
        send(screen, "Please Select Division");
        Screens.select(screen, R.id.division_select_spinner, "B");
        send(screen, "Please Enter Classwork or Homework");
        ((EditText) screen.findViewById(R.id.classwork_edittext)).setText("Maps of India");
        // Month 0 is January, as the "2025-01-19" toast below shows, so the work date is 6 January
        // and the due date 5 January.
        Screens.pickDate(screen.findViewById(R.id.work_date_layout), 2027, 0, 6);
        Screens.pickDate(screen.findViewById(R.id.date_layout), 2027, 0, 5);
        // A due date one day before the work date is refused.
        send(screen, "Due date should be greater than Period date.");
        assertFalse(screen.isFinishing());
        // The screen stays open and the five stored homework records are unchanged.
        assertEquals(5, server.store.list("homework").size());
    }

    @Test
    public void periodListTellsFullAndFreeDays() throws Exception {
        AddAssignmentActivity screen = open();
        Screens.pickDate(screen.findViewById(R.id.work_date_layout), 2025, 0, 15);
        Screens.select(screen, R.id.standard_select_spinner, "5");
        Spinner divisions = screen.findViewById(R.id.division_select_spinner);
        TestServer.await(() -> divisions.getCount() == 3);
        Screens.select(screen, R.id.division_select_spinner, "A");
        // On 15 January 2025, 5-A already has an assignment for every period.
        TestServer.await(() -> "Assignments are already added for all Period.".equals(ShadowToast.getTextOfLatestToast()));
        Spinner periods = screen.findViewById(R.id.period_select_spinner);
        // One entry is left in the period spinner when no period is free.
        assertEquals(1, periods.getCount());

        Screens.pickDate(screen.findViewById(R.id.work_date_layout), 2025, 0, 19);
        // 19 January 2025 has no periods for this class, and the date is shown as year-month-day.
        TestServer.await(() -> "There are no periods for this class on 2025-01-19.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, periods.getCount());
    }
}
