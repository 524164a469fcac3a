/*
 * Every test signs in as the admin before it opens a screen, then reads which texts the list shows
 * as each filter is applied. statusFilter opens the filter menu, taps a radio button in the dialog
 * that appears and advances the main looper so the reload runs. An empty result is recognised by
 * the error container becoming visible with "No record found.", and a result with rows by that
 * container going back to GONE.
 */
package com.brirotro.edu.leave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The admin's leave lists and their filters: the staff leave list (menu 30) by tab (others' and
 * own leaves) and by status; the student leave list (menu 27) by class.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveListFilterTest {

    @Before
    public void setUp() throws Exception {
        // The returned server is not kept, because these tests check only what the screens show.
        TestServer.start();
        TestServer.signIn("gvhs.admin", "Admin@2024");
    }

    /** Opens the screen's filter and picks the choice of the status dialog by its radio button. */
    private static void statusFilter(SuperActivity screen, int radioButton) {
        // Fires the options-menu item with the filter id, as a tap on the toolbar would.
        shadowOf(screen).clickMenuItem(R.id.filter);
        ShadowDialog.getLatestDialog().findViewById(radioButton).performClick();
        // idleFor runs tasks posted with a delay of up to 300 ms; a plain idle would leave delayed
        // work queued and the list unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void staffLeavesByTabAndStatus() throws Exception {
        SuperActivity screen = Screens.open(30);
        // Waits for the "Leave Type: Sick Leave" label of the row the admin sees on the first tab.
        TestServer.await(() -> Screens.texts(screen.findViewById(R.id.rv)).contains("Leave Type: Sick Leave"));
        View list = screen.findViewById(R.id.rv);
        assertTrue(Screens.texts(list).contains("Flu"));

        View error = screen.findViewById(R.id.errorContainer);
        TextView message = screen.findViewById(R.id.tvError);

        // No staff leave here is rejected, so this filter empties the list and shows the error.
        statusFilter(screen, R.id.radioButtonShowRejected);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("No record found.", message.getText().toString());
        // Choosing pending brings the Sick Leave row back and hides the error again.
        statusFilter(screen, R.id.radioButtonShowPending);
        assertEquals(View.GONE, error.getVisibility());
        assertTrue(Screens.texts(list).contains("Sick Leave"));

        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Tab 1 holds the admin's own leaves; idling lets the switch load and draw, and the admin
        // has none.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("No record found.", message.getText().toString());
    }

    @Test
    public void studentLeavesByClass() throws Exception {
        // Built here so that the screen can be closed at the end: leaving it resets the filter,
        // which the screen keeps in a static field.
        ActivityController<SuperActivity> controller = Robolectric.buildActivity(SuperActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 27)).setup();
        SuperActivity screen = controller.get();
        TestServer.await(() -> Screens.texts(screen.findViewById(R.id.pager)).contains("Family function"));
        View pager = screen.findViewById(R.id.pager);

        shadowOf(screen).clickMenuItem(R.id.filter);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Position 1 of the filter list is the by-class choice, which reveals the standard and
        // division spinners.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.containerStdDiv).getVisibility());
        // Fully qualified because this package's own Screens class has no pick helper.
        com.brirotro.edu.fees.Screens.pick(screen, R.id.standardSpinner, "5");
        com.brirotro.edu.fees.Screens.pick(screen, R.id.divisionSpinner, "A");
        // Class 5 A holds the "Fever" leave but not the "Family function" one.
        TestServer.await(() -> Screens.texts(pager).contains("Fever"));
        assertFalse(Screens.texts(pager).contains("Family function"));

        shadowOf(screen).clickMenuItem(R.id.filter);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TestServer.await(() -> Screens.texts(pager).contains("Family function"));
        assertEquals(View.GONE, screen.findViewById(R.id.containerStdDiv).getVisibility());
        controller.pause().stop().destroy();
    }
}
