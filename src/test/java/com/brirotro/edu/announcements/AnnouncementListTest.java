/*
 * Checks, for several signed-in roles, what the announcement list and detail screens show against
 * a seeded backend. The tests cover which announcements each role sees, opening one, filtering,
 * deleting, and the read marks the server records. Each test signs in, opens SuperActivity on that
 * role's announcement menu number, and calls showList, which waits until the first page has
 * arrived and the rows are laid out. Replies arrive off the main thread, so every check after a
 * click polls with TestServer.await. Assertions read both the drawn rows and the server's store.
 */
package com.brirotro.edu.announcements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.AnnouncementDetailActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.feedback.Screens;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The announcement list (menu 3 for staff, 4 for students and parents). */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementListTest {

    /**
     * Started afresh before each test; the counts asserted below (four in all, two left after a
     * delete) rely on the seeded rows.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @Test
    public void studentSeesTheAnnouncementsSentToHerClass() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 4);
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
        RecyclerView list = showList(screen);
        // The staff-only announcement and the unpublished draft are not among the student's two
        // rows.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Parent meeting for 5-A", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Annual Sports Day", ((TextView) list.getChildAt(1).findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void parentOpensAnAnnouncementAndIsCountedAsHavingSeenIt() throws Exception {
        TestServer.signIn("gvhs.meera", "Parent@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 4);
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
        RecyclerView list = showList(screen);
        // Meera's children are in 5-A and 7-B: both published pupil announcements reach her
        assertEquals(2, list.getAdapter().getItemCount());
        // Tapping a row starts the detail screen; the shadow records the intent instead of
        // launching it.
        list.getChildAt(0).performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AnnouncementDetailActivity.class.getName(), next.getComponent().getClassName());
        AnnouncementDetailActivity detail = Robolectric.buildActivity(AnnouncementDetailActivity.class, next).setup().get();
        TextView title = detail.findViewById(R.id.tvTitle);
        // The title fills only after the detail request returns, so the test waits for non-empty
        // text.
        TestServer.await(() -> title.getText().length() > 0);
        assertEquals("Parent meeting for 5-A", title.getText().toString());
        assertEquals("Sent By: Vikram Iyer", ((TextView) detail.findViewById(R.id.tvSender)).getText().toString());
        // Opening the detail makes the server add the viewer's id, 301, to announcement 2's
        // seen_by array.
        assertTrue(server.store.find("announcements", "id", "2").get("seen_by").toString().contains("301"));
    }

    @Test
    public void aStudentCannotOpenAnAnnouncementNotSentToHer() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        // 3 is for staff only
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnnouncementDetailActivity.class)
                .putExtra("announcementID", "3");
        // Opens, by id, an announcement whose audience leaves out the signed-in student.
        AnnouncementDetailActivity detail = Robolectric.buildActivity(AnnouncementDetailActivity.class, intent).setup().get();
        TextView message = detail.findViewById(R.id.noRecordTextView);
        TestServer.await(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("No such announcement.", message.getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.exam_mainContainer).getVisibility());
        // The refused open records no read: seen_by stays empty.
        assertEquals(0, server.store.find("announcements", "id", "3").getAsJsonArray("seen_by").size());
    }

    @Test
    public void adminFiltersByTitleAndAudience() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 3);
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
        RecyclerView list = showList(screen);
        // the admin sees every announcement, the unpublished draft too
        assertEquals(4, list.getAdapter().getItemCount());

        // The filter menu shows the panel and loads the creator spinner; waiting for three entries
        // means its data has arrived.
        shadowOf(screen).clickMenuItem(R.id.menuFilter);
        CustomSpinner createdBy = screen.findViewById(R.id.createdBySpinner);
        TestServer.await(() -> createdBy.getAdapter().getCount() == 3);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.filterContainer).getVisibility());
        ((EditText) screen.findViewById(R.id.etSearchTitle)).setText("meeting");
        ((CustomSpinner) screen.findViewById(R.id.forUserSpinner)).setSelection(2);
        // Title "meeting" alone would match both the parent meeting and the staff meeting. The
        // third audience entry leaves only the parent meeting, so the list shrinks to one row.
        screen.findViewById(R.id.btnSearch).performClick();
        TestServer.await(() -> list.getAdapter().getItemCount() == 1);
        // Lets the adapter's posted change run, then lays the list out again so child 0 is the
        // filtered row.
        shadowOf(Looper.getMainLooper()).idle();
        list.layout(0, 0, 1000, 2000);
        assertEquals("Parent meeting for 5-A", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void adminDeletesTheSelectedAnnouncements() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 3);
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
        RecyclerView list = showList(screen);
        // a long press starts the selection, taps pick the rows
        View staffMeeting = Screens.row(list, "Staff meeting");
        staffMeeting.performLongClick();
        staffMeeting.performClick();
        Screens.row(list, "Winter break timetable").performClick();
        // Runs the posted selection updates so the delete action is on screen before it is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.item_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Two of the four remain once the deletion reply is handled.
        TestServer.await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("2 announcement(s) deleted.", ShadowToast.getTextOfLatestToast());
        // The deleted rows were ids 3 and 4, the staff meeting and the winter timetable, which the
        // store no longer holds.
        assertEquals(2, server.store.list("announcements").size());
        assertNull(server.store.find("announcements", "id", "3"));
        assertNull(server.store.find("announcements", "id", "4"));
    }

    @Test
    public void adminFiltersByDateThenByCreator() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 3);
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
        RecyclerView list = showList(screen);
        shadowOf(screen).clickMenuItem(R.id.menuFilter);
        CustomSpinner createdBy = screen.findViewById(R.id.createdBySpinner);
        TestServer.await(() -> createdBy.getAdapter().getCount() == 3);

        // from 13 December: the staff meeting (14th) and the draft (15th)
        screen.findViewById(R.id.tvStartDate).performClick();
        // Tapping the start date shows a date picker, which is then the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, Calendar.DECEMBER, 13);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.btnSearch).performClick();
        // Only rows dated on or after the chosen start remain: two of the four.
        TestServer.await(() -> list.getAdapter().getItemCount() == 2);
        // The rows are drawn, as on a phone, and the next page they ask for comes in before the next search.
        Screens.layout(list);
        // The endless-scroll progress bar is visible while a page request is open.
        TestServer.await(() -> screen.findViewById(R.id.progressbar_endless_scroll).getVisibility() != View.VISIBLE);

        // any date, written by Vikram: the parent meeting
        screen.findViewById(R.id.ivResetStartDate).performClick();
        // Position 0 is skipped. If several entries contain the name, the last match stays
        // selected.
        for (int i = 1; i < createdBy.getAdapter().getCount(); i++) {
            if (createdBy.getAdapter().getItem(i).toString().contains("Vikram")) {
                createdBy.setSelection(i);
            }
        }
        // The start date was cleared above, so only the creator filter applies to this search.
        screen.findViewById(R.id.btnSearch).performClick();
        TestServer.await(() -> list.getAdapter().getItemCount() == 1);
        Screens.layout(list);
        assertEquals("Parent meeting for 5-A", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
    }

    /** Waits for the first page, lays the rows out and lets the next page's request end. */
    static RecyclerView showList(SuperActivity screen) throws InterruptedException {
        // The view is checked for null first because the wait begins right after setup, before the
        // list may be in the layout.
        TestServer.await(() -> screen.findViewById(R.id.rv_announcements) != null
                && ((RecyclerView) screen.findViewById(R.id.rv_announcements)).getAdapter().getItemCount() > 0);
        RecyclerView list = screen.findViewById(R.id.rv_announcements);
        shadowOf(Looper.getMainLooper()).idle();
        // Measuring with an unspecified spec and then laying out at a fixed 1000 × 2000 gives the
        // rows real children for getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Laying the rows out asks for the next page; its reply closes the filter panel: wait for it.
        TestServer.await(() -> screen.findViewById(R.id.progressbar_endless_scroll).getVisibility() != View.VISIBLE);
        return list;
    }
}
