/*
 * Checks where each notification type leads and that the inbox loads a second page. add appends
 * unread notifications straight to the server store before the screen opens, so they are served
 * with the seeded ones. open signs in the student, taps the row with the given title and returns
 * the screen. Types 2 and 0 start activities, read with HomeTests.next; types 5 and 6 show
 * fragments, read from the fragment manager.
 */
package com.brirotro.edu.home;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.ExamDetailsActivity;
import com.brirotro.edu.activity.FeesDetailActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Opening each kind of notification reaches its record; the list pages on. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTypesTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    /**
     * add must run before the list opens, because the list loads only once the screen opens.
     */
    private void add(int id, String userId, String title, int type, String target) {
        JsonObject n = new JsonObject();
        n.addProperty("id", id);
        n.addProperty("user_id", userId);
        n.addProperty("title", title);
        n.addProperty("type", type);
        n.addProperty("target", target);
        // The day is 1 + id % 28, so it is always between 1 and 28. For example, id 20 gives
        // 2026-12-21 09:00:00 and id 41 gives 41 % 28 = 13, so day 14.
        n.addProperty("notif_date", String.format("2026-12-%02d 09:00:00", 1 + id % 28));
        n.addProperty("is_read", 0);
        server.store.list("notifications").add(n);
    }

    /** Riya's list with the notification added; taps the row with the title. */
    private SuperActivity open(String title) throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        SuperActivity screen = HomeTests.openMenu(2);
        RecyclerView list = screen.findViewById(R.id.notification_list);
        TestServer.await(() -> list.getAdapter().getItemCount() > 0);
        List<String> titles = HomeTests.texts(list, R.id.notification_name);
        // A title missing from the laid-out rows gives index -1; getChildAt then returns null, and
        // the click throws.
        list.getChildAt(titles.indexOf(title)).performClick();
        return screen;
    }

    /**
     * Waits until the manager holds more than one fragment and returns the one added last, which
     * is the screen the click opened.
     */
    private static Object shownFragment(SuperActivity screen) throws InterruptedException {
        TestServer.await(() -> screen.getSupportFragmentManager().getFragments().size() > 1);
        List<?> fragments = screen.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    @Test
    public void examNotificationOpensTheExam() throws Exception {
        // Type 2 with target "1" passes the target through as the Exam_id extra.
        add(20, "201", "Final term timetable is out", 2, "1");
        Intent exam = HomeTests.next(open("Final term timetable is out"));
        assertEquals(ExamDetailsActivity.class.getName(), exam.getComponent().getClassName());
        assertEquals("1", exam.getStringExtra("Exam_id"));
    }

    @Test
    public void feesNotificationOpensTheStudentsFees() throws Exception {
        // Uses a notification already in the seeded data, so nothing is added first.
        Intent fees = HomeTests.next(open("Fees of the second term are due"));
        assertEquals(FeesDetailActivity.class.getName(), fees.getComponent().getClassName());
        assertEquals("201", fees.getStringExtra("Student_id"));
    }

    @Test
    public void placementNotificationOpensTheCompanies() throws Exception {
        // A type 5 notification opens a fragment, not an activity.
        add(21, "201", "Sahyadri Software is hiring", 5, "1");
        Object shown = shownFragment(open("Sahyadri Software is hiring"));
        assertEquals("CompanyListFragment", shown.getClass().getSimpleName());
    }

    @Test
    public void syllabusNotificationOpensThePlanner() throws Exception {
        add(22, "201", "Chapter 4 of Science is done", 6, "201");
        SuperActivity screen = open("Chapter 4 of Science is done");
        // A type 6 notification replaces the fragment in fragment_container with one whose class
        // name starts with SyllabusPlanner.
        TestServer.await(() -> screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null
                && screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass().getSimpleName().startsWith("SyllabusPlanner"));
    }

    @Test
    public void scrollingDownLoadsTheSecondPage() throws Exception {
        // Adds twelve notices for account 203, with ids 30 to 41.
        for (int i = 0; i < 12; i++) {
            add(30 + i, "203", "Notice " + i, 0, "1");
        }
        TestServer.signIn("gvhs.kabir", "Kabir@2024");
        SuperActivity screen = HomeTests.openMenu(2);
        RecyclerView list = screen.findViewById(R.id.notification_list);
        // The first page holds 11 items.
        TestServer.await(() -> list.getAdapter().getItemCount() == 11);
        list.measure(0, 0);
        // A 1200 px height leaves only part of the list attached, so scrolling has to move through
        // it.
        list.layout(0, 0, 1080, 1200);
        // Scrolling far past the end reaches the last row, which makes the list request the next
        // page.
        list.scrollBy(0, 20000);
        // The second page adds two items, bringing the count to 13.
        TestServer.await(() -> list.getAdapter().getItemCount() == 13);
    }
}
