/*
 * Checks the seen counts on a work's row in the admin list, and the screen that opens from that
 * row. The test finds the row by its classwork text, reads its seen/total figure, taps the status
 * area and captures the started intent instead of launching it. It then builds
 * AssignmentStatusViewActivity from that intent and reads the parent and student tabs of its
 * pager. tabList tells the tabs apart by adapter type, not by page order.
 */
package com.brirotro.edu.assignments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.AssignmentStatusViewActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Staff see the seen/total counts of a work in the list and open who has seen it. */
@RunWith(RobolectricTestRunner.class)
public class AssignmentStatusViewTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    @Test
    public void adminOpensWhoHasSeenAWork() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 9);
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
        TestServer.await(() -> screen.findViewById(R.id.rvStudentList) != null);
        RecyclerView list = screen.findViewById(R.id.rvStudentList);
        // The adapter can be null until the first reply arrives, so the null check comes before
        // the count of five.
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        Screens.layout(screen.getWindow().getDecorView());
        View row = null;
        // Rows are matched by their text among the drawn child views, so the test does not depend
        // on row order; the last match wins, and row stays null if no drawn row matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.texts(list.getChildAt(i)).contains("Fractions: exercise 4.1")) {
                row = list.getChildAt(i);
            }
        }
        List<String> texts = Screens.texts(row);
        // 1/1 is the row's seen count over its total.
        assertTrue(texts.toString(), texts.contains("1/1"));
        // The tap goes to the row's status area, not to the row itself; Robolectric records the
        // started intent rather than launching it.
        row.findViewById(R.id.parent_view_status).performClick();
        Intent status = shadowOf(screen).getNextStartedActivity();
        assertEquals(AssignmentStatusViewActivity.class.getName(), status.getComponent().getClassName());
        // The intent names the work by its id as a string and asks for tab 0, the first page of
        // the pager.
        assertEquals("1", status.getStringExtra("homework_id"));
        assertEquals(0, status.getIntExtra("tab", -1));

        // Building from the captured intent passes the same extras that the list put in.
        AssignmentStatusViewActivity view = Robolectric.buildActivity(AssignmentStatusViewActivity.class, status).setup().get();
        ViewPager pager = view.findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        // Both tabs load from replies, so the count of each tab's list is awaited.
        TestServer.await(() -> tabList(pager, "PARENT").getCount() == 1 && tabList(pager, "STUDENT").getCount() == 1);
        Screens.layout(view.getWindow().getDecorView());
        List<String> parents = Screens.texts(tabList(pager, "PARENT"));
        assertTrue(parents.toString(), parents.contains("Meera Sharma"));
        // Each child entry ends with a trailing space after its class bracket, so the expected
        // strings keep that space.
        assertTrue(parents.toString(), parents.contains("Riya Sharma [1][5-A] "));
        assertTrue(parents.toString(), parents.contains("Arjun Sharma [3][7-B] "));
        List<String> students = Screens.texts(tabList(pager, "STUDENT"));
        assertTrue(students.toString(), students.contains("Riya Sharma"));
        // Each student row shows a name and a number.
        assertTrue(students.toString(), students.contains("9820000201"));
    }

    /** The list of the tab with that title. */
    private static ListView tabList(ViewPager pager, String title) {
        // Pages are told apart by whether their list uses the parent adapter; any other adapter
        // counts as the student tab, so a third page of another kind would also match STUDENT.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = pager.getChildAt(i).findViewById(R.id.mListView);
            boolean parents = list.getAdapter() instanceof com.brirotro.edu.adapter.ViewStatusParentListAdapter;
            if (parents == title.equals("PARENT")) {
                return list;
            }
        }
        // Reached only when no page's list fits the title, which fails the test.
        throw new AssertionError("no tab " + title);
    }
}
