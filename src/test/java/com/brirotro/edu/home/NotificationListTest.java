/*
 * Covers the notification inbox that SuperActivity shows. Each test signs in a seeded account,
 * opens the screen and waits until the adapter has rows loaded from the server. The test then
 * reads row titles with HomeTests.texts and clicks a row. A click starts the matching detail
 * screen with the record's ids as extras, and the server store shows the side effects: the read
 * flag, ad click counts and the inquiry dialog. For a parent account the list view exists only
 * after the children load, so those tests wait for the view itself before waiting on its adapter.
 */
package com.brirotro.edu.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.ResultDetailActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.activity.ViewDailyAttendanceActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/**
 * The notification inbox (menu 2, the default screen): the user's notifications from the server,
 * newest first; opening an unread one marks it read on the server and opens its record.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationListTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @Test
    public void listsOwnNotificationsAndOpeningMarksRead() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        SuperActivity screen = HomeTests.openMenu(2);
        RecyclerView list = screen.findViewById(R.id.notification_list);
        // The rows arrive from the server asynchronously, so the test waits for the first of them.
        TestServer.await(() -> list.getAdapter().getItemCount() > 0);
        // Only the first three rows are compared, because further rows may follow.
        assertEquals(Arrays.asList("Annual day celebrations on 20 December", "Result of the unit test is declared",
                "Fees of the second term are due"), HomeTests.texts(list, R.id.notification_name).subList(0, 3));

        // Row 1 is the result notification. Clicking it opens result 1 and marks notification 2
        // read.
        list.getChildAt(1).performClick();
        Intent result = HomeTests.next(screen);
        assertEquals(ResultDetailActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("1", result.getStringExtra("Result_id"));
        // The read mark is sent asynchronously, so the test waits until the store shows is_read 1.
        TestServer.await(() -> server.store.find("notifications", "id", "2").get("is_read").getAsInt() == 1);
        // Notification 1 stays unread, which shows that only the opened notification is marked.
        assertEquals(0, server.store.find("notifications", "id", "1").get("is_read").getAsInt());
    }

    @Test
    public void attendanceNotificationOpensTheDay() throws Exception {
        TestServer.signIn("gvhs.meera", "Parent@2024");
        SuperActivity screen = HomeTests.openMenu(2);
        // A parent's screens open once the children are loaded.
        TestServer.await(() -> screen.findViewById(R.id.notification_list) != null);
        // Looked up again here, because the view did not exist when the screen was first set up.
        RecyclerView list = screen.findViewById(R.id.notification_list);
        TestServer.await(() -> list.getAdapter().getItemCount() > 0);
        List<String> titles = HomeTests.texts(list, R.id.notification_name);
        // The row is found by title, so the test does not depend on where the parent's rows fall.
        list.getChildAt(titles.indexOf("Riya was absent on 27 October")).performClick();

        Intent day = HomeTests.next(screen);
        assertEquals(ViewDailyAttendanceActivity.class.getName(), day.getComponent().getClassName());
        assertEquals("201", day.getStringExtra("Student_id"));
        assertEquals("Riya", day.getStringExtra("Student_name"));
        // The date passes to the day screen in year-month-day form, taken from the notification.
        assertEquals("2026-10-27", day.getStringExtra("Attendance_date"));
    }

    @Test
    public void adRowsEndTheFirstPageAndAClickAsksForAnInquiry() throws Exception {
        TestServer.signIn("gvhs.meera", "Parent@2024");
        SuperActivity screen = HomeTests.openMenu(2);
        // A parent's screens open once the children are loaded.
        TestServer.await(() -> screen.findViewById(R.id.notification_list) != null);
        RecyclerView list = screen.findViewById(R.id.notification_list);
        TestServer.await(() -> list.getAdapter().getItemCount() > 0);
        // texts returns null for rows without a tvAdTitle view, so the first two rows are ordinary
        // notifications and the third is an ad.
        List<String> ads = HomeTests.texts(list, R.id.tvAdTitle);
        assertEquals(Arrays.asList(null, null, "Summer science camp"), ads);
        assertEquals("INQUIRY", ((TextView) list.getChildAt(2).findViewById(R.id.tvBtn)).getText().toString());

        list.getChildAt(2).performClick();
        // The inquiry dialog appears asynchronously, so the test waits until a dialog holding the
        // name field is showing.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.etUserName) != null);
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.etUserName);
        // The dialog is prefilled with the signed-in parent's name.
        assertEquals("Meera Sharma", name.getText().toString());
        TestServer.await(() -> server.store.list("ad_clicks").size() == 1);
        // One click is recorded once in two places: a new ad_clicks entry and a count of 1 on ad
        // 1.
        assertEquals(1, server.store.find("ads", "id", "1").get("clicks").getAsInt());
    }

    @Test
    public void noNotificationsShowsTheServersMessage() throws Exception {
        TestServer.signIn("gvhs.kabir", "Kabir@2024");
        // Menu 123 still shows the inbox views, as the lookups below show; this account has no
        // notifications.
        SuperActivity screen = HomeTests.openMenu(123);
        TextView empty = screen.findViewById(R.id.noRecordTextView);
        TestServer.await(() -> empty.getVisibility() == View.VISIBLE);
        // The empty-list text is the message sent by the server.
        assertEquals("You have no notifications yet.", empty.getText().toString());
        assertTrue(((RecyclerView) screen.findViewById(R.id.notification_list)).getAdapter().getItemCount() == 0);
    }
}
