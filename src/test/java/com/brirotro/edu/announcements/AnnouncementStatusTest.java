/*
 * Checks the read-status views of announcements: the counts on the detail screen and the named
 * readers on each tab of the status screen. The counts and names come from the seen_by arrays in
 * the server store. The second test therefore adds user ids to those arrays directly before
 * opening the screens. seenList opens the status screen on a given tab, finds the fragment of the
 * expected class and waits until its list holds one row. Rows are read by calling the adapter's
 * getView directly, without laying the list out.
 */
package com.brirotro.edu.announcements;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.AnnouncementDetailActivity;
import com.brirotro.edu.activity.AnnouncementStatusViewActivity;
import com.brirotro.edu.fragment.ViewAnnouncementStatusStaffFragment;
import com.brirotro.edu.fragment.ViewAnnouncementStatusStudentFragment;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Staff see how many of each group have read an announcement, and who. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementStatusTest {

    /**
     * Started before each test, so the edits to seen_by in one test do not carry into the other.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @Test
    public void adminSeesTheCountsAndWhichParentsHaveReadIt() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnnouncementDetailActivity.class)
                .putExtra("announcementID", "1");
        AnnouncementDetailActivity detail = Robolectric.buildActivity(AnnouncementDetailActivity.class, intent).setup().get();
        TextView parents = detail.findViewById(R.id.tvCountParent);
        // The counts fill only after the detail reply, so the test waits for text in the parent
        // count.
        TestServer.await(() -> parents.getText().length() > 0);
        // sent to every pupil and parent: Meera has read it, none of the three pupils
        assertEquals("1/1", parents.getText().toString());
        // Counts read "seen/total": none of the three pupils has opened it.
        assertEquals("0/3", ((TextView) detail.findViewById(R.id.tvCountStudent)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.containerCountStatus).getVisibility());

        // Tapping the parent count opens the status screen; the assertion below expects it on tab
        // 0, the parents.
        parents.performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(AnnouncementStatusViewActivity.class.getName(), next.getComponent().getClassName());
        AnnouncementStatusViewActivity status = Robolectric.buildActivity(AnnouncementStatusViewActivity.class, next).setup().get();
        assertEquals(0, ((ViewPager) status.findViewById(R.id.viewpager)).getCurrentItem());
        // The list view is looked up through the activity and may be missing until the first
        // page's fragment has a view, hence the null check.
        TestServer.await(() -> status.findViewById(R.id.mListView) != null
                && ((ListView) status.findViewById(R.id.mListView)).getCount() == 1);
        ListView list = status.findViewById(R.id.mListView);
        // getView builds the row on its own, so no layout pass is needed to read the name.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Meera Sharma", ((TextView) row.findViewById(R.id.parent_name)).getText().toString());
    }

    /** The status screen on a tab, once the tab's list shows rows. */
    private static ListView seenList(String announcementId, int tab, Class<?> fragment) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnnouncementStatusViewActivity.class)
                .putExtra("announcement_id", announcementId).putExtra("tab", tab);
        AnnouncementStatusViewActivity status = Robolectric.buildActivity(AnnouncementStatusViewActivity.class, intent).setup().get();
        assertEquals(tab, ((ViewPager) status.findViewById(R.id.viewpager)).getCurrentItem());
        // The pager keeps more than one page's fragment alive, and each may hold a view with id
        // mListView. The fragment class therefore picks the page. If no fragment matches, page
        // stays null and the next line throws.
        View page = null;
        for (Fragment f : status.getSupportFragmentManager().getFragments()) {
            page = fragment.isInstance(f) ? f.getView() : page;
        }
        ListView list = page.findViewById(R.id.mListView);
        TestServer.await(() -> list.getCount() == 1);
        return list;
    }

    @Test
    public void theStudentAndStaffTabsListWhoHasReadIt() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        // Riya has read the sports day notice, Vikram the staff meeting's
        server.store.find("announcements", "id", "1").getAsJsonArray("seen_by").add("201");
        server.store.find("announcements", "id", "3").getAsJsonArray("seen_by").add("102");

        ListView students = seenList("1", 1, ViewAnnouncementStatusStudentFragment.class);
        View row = students.getAdapter().getView(0, null, students);
        assertEquals("Riya Sharma", ((TextView) row.findViewById(R.id.student_name)).getText().toString());

        ListView staff = seenList("3", 2, ViewAnnouncementStatusStaffFragment.class);
        row = staff.getAdapter().getView(0, null, staff);
        assertEquals("Vikram Iyer", ((TextView) row.findViewById(R.id.teacher_name)).getText().toString());
    }
}
