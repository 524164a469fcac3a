/*
 * Tests `MultipleAnnouncementUserSelectionActivity`, opened with an empty `selected_list`, where
 * staff find recipients by name search or by standard and division filters. The `search` helper
 * types a query and advances the main looper past the delay before the search runs. A chosen
 * student's flags are returned as JSON under `selected_list` when Done is tapped. The tests cover
 * a pupil search with the student and parent both chosen, the three-letter minimum on both tabs,
 * the class filters, and the faculty tab, which hides those filters.
 */
package com.brirotro.edu.announcements;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.MultipleAnnouncementUserSelectionActivity;
import com.brirotro.edu.beans.SelectableStudent;
import com.brirotro.edu.feedback.Screens;
import com.brirotro.skipsschool.R;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Staff pick an announcement's recipients by searching pupils by name. */
@RunWith(RobolectricTestRunner.class)
public class RecipientSelectionTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    private static MultipleAnnouncementUserSelectionActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultipleAnnouncementUserSelectionActivity.class)
                .putExtra("selected_list", "[]");
        return Robolectric.buildActivity(MultipleAnnouncementUserSelectionActivity.class, intent).setup().get();
    }

    /** Types into the search box and lets the one-second pause pass. */
    private static void search(MultipleAnnouncementUserSelectionActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.search_edittext)).setText(text);
        // 1100 ms is 100 ms beyond the one-second pause, so the delayed search has run before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void teacherFindsAPupilAndChoosesHerAndHerParent() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        MultipleAnnouncementUserSelectionActivity screen = open();
        search(screen, "sharma");
        RecyclerView list = screen.findViewById(R.id.rv_multiple_list);
        // "sharma" is expected to match two pupils.
        TestServer.await(() -> list.getAdapter().getItemCount() == 2);
        // Lays the list out so row 0 exists as a child view.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View riya = list.getChildAt(0);
        assertEquals("Riya Sharma", ((TextView) riya.findViewById(R.id.user_name)).getText().toString());
        // Student then parent gives flags 1 and 2, so the single returned entry carries `selected`
        // 3 and parent id 301.
        riya.findViewById(R.id.iv_student).performClick();
        riya.findViewById(R.id.iv_parent).performClick();

        shadowOf(screen).clickMenuItem(R.id.done);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        SelectableStudent[] chosen = new Gson().fromJson(shadowOf(screen).getResultIntent().getStringExtra("selected_list"), SelectableStudent[].class);
        assertEquals(1, chosen.length);
        assertEquals("201", chosen[0].studentId);
        assertEquals("301", chosen[0].parentId);
        assertEquals(3, chosen[0].selected);
    }

    @Test
    public void aSearchNeedsThreeLetters() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        MultipleAnnouncementUserSelectionActivity screen = open();
        // Two letters are one short of the minimum, so a toast appears instead of results.
        search(screen, "ri");
        assertEquals("Please enter minimum 3 characters to search", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void teacherListsTheStudentsOfAStandardThenOfOneClass() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        MultipleAnnouncementUserSelectionActivity screen = open();
        // The fees package's `Screens` helper is fully qualified because the imported `Screens`
        // from feedback is a different class.
        com.brirotro.edu.fees.Screens.pick(screen, R.id.standard_select_spinner, "5");
        RecyclerView list = screen.findViewById(R.id.rv_multiple_list);
        // standard 5: Riya (5-A) and Kabir (5-B)
        TestServer.await(() -> list.getAdapter().getItemCount() == 2);

        // Division B narrows standard 5 to a single pupil.
        com.brirotro.edu.fees.Screens.pick(screen, R.id.division_select_spinner, "B");
        TestServer.await(() -> list.getAdapter().getItemCount() == 1);
        Screens.layout(list);
        assertEquals("Kabir Khan", ((TextView) list.getChildAt(0).findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void theFacultySearchFindsATeacherByNameButNotByTwoLetters() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        MultipleAnnouncementUserSelectionActivity screen = open();
        // Navigation item 1 is the faculty tab, which hides the standard and division filters.
        screen.getSupportActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, screen.findViewById(R.id.container_std_div).getVisibility());
        search(screen, "vi");
        assertEquals("Please enter minimum 3 characters to search", ShadowToast.getTextOfLatestToast());

        // A full name passes the minimum and finds exactly one teacher.
        search(screen, "vikram");
        RecyclerView list = screen.findViewById(R.id.rv_multiple_list);
        TestServer.await(() -> list.getAdapter().getItemCount() == 1);
        Screens.layout(list);
        assertEquals("Vikram Iyer", ((TextView) list.getChildAt(0).findViewById(R.id.user_name)).getText().toString());
    }
}
