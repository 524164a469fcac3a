/*
 * Tests `MultipleAnnouncementUserListActivity`, which receives the chosen recipients as JSON in
 * `selected_list` and returns the edited list under the same key. The `selected` codes act as
 * flags here: 1 is the student, 2 the parent, 3 both, and 4 a staff member, who counts as one.
 * `counter` reads the number shown in the counter menu item's action view. The tests check how
 * dropping and adding recipients changes the count, the warning on leaving after a change, and
 * that a parent shared by two siblings is counted once.
 */
package com.brirotro.edu.announcements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.MultipleAnnouncementUserListActivity;
import com.brirotro.edu.beans.SelectableStudent;
import com.brirotro.skipsschool.R;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Staff review the chosen recipients (tap on the add screen's "N Users"). */
@RunWith(RobolectricTestRunner.class)
public class RecipientReviewTest {

    /**
     * Riya is chosen with her parent (3) and Vikram as staff (4), so the counter starts at 2 + 1 =
     * 3.
     */
    static final String CHOSEN = "[{\"id\":\"201\",\"parentId\":\"301\",\"name\":\"Riya Sharma\",\"rollNo\":\"Roll no: 1\",\"stdDiv\":\"[5-A] \",\"selected\":3,\"contactNo\":\"\"},"
            + "{\"id\":\"102\",\"parentId\":\"\",\"name\":\"Vikram Iyer\",\"rollNo\":\"\",\"stdDiv\":\"\",\"selected\":4,\"contactNo\":\"9820000102\"}]";

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    private static MultipleAnnouncementUserListActivity open() {
        return open(CHOSEN);
    }

    private static MultipleAnnouncementUserListActivity open(String chosen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultipleAnnouncementUserListActivity.class)
                .putExtra("selected_list", chosen);
        MultipleAnnouncementUserListActivity screen = Robolectric.buildActivity(MultipleAnnouncementUserListActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_multiple_list);
        // Without measuring and laying out, the RecyclerView has no child rows and `getChildAt`
        // would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return screen;
    }

    private static String counter(Activity screen) {
        // The number lives in `tv_counter` inside the counter item's action view, not in the
        // item's title.
        return ((TextView) shadowOf(screen).getOptionsMenu().findItem(R.id.counter).getActionView()
                .findViewById(R.id.tv_counter)).getText().toString();
    }

    @Test
    public void droppingAParentLowersTheCountAndDoneReturnsTheRest() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        MultipleAnnouncementUserListActivity screen = open();
        // Riya and her parent count two, Vikram one
        assertEquals("3", counter(screen));
        RecyclerView list = screen.findViewById(R.id.rv_multiple_list);
        // Row 0 is Riya; tapping the parent icon clears her parent flag, taking her code from 3 to
        // 1 and the count from 3 to 2.
        list.getChildAt(0).findViewById(R.id.iv_parent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", counter(screen));

        shadowOf(screen).clickMenuItem(R.id.done);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        SelectableStudent[] kept = new Gson().fromJson(shadowOf(screen).getResultIntent().getStringExtra("selected_list"), SelectableStudent[].class);
        assertEquals(2, kept.length);
        for (SelectableStudent user : kept) {
            // Riya is left as student only (1), while Vikram keeps 4.
            assertEquals("201".equals(user.studentId) ? 1 : 4, user.selected);
        }
    }

    @Test
    public void leavingAfterAChangeAsksFirst() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        MultipleAnnouncementUserListActivity screen = open();
        ((RecyclerView) screen.findViewById(R.id.rv_multiple_list)).getChildAt(1).findViewById(R.id.iv_faculty).performClick();
        screen.onBackPressed();
        // After a change, back press shows a dialog instead of finishing.
        assertFalse(screen.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.dialog_message_selected_users_lost),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aParentChosenWithOneChildIsNotChosenAgainWithHerSibling() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        // Both children share parent 301, whom Riya already includes (3); Arjun starts as student
        // only (1).
        MultipleAnnouncementUserListActivity screen = open("[{\"id\":\"201\",\"parentId\":\"301\",\"name\":\"Riya Sharma\",\"rollNo\":\"Roll no: 1\",\"stdDiv\":\"[5-A] \",\"selected\":3,\"contactNo\":\"\"},"
                + "{\"id\":\"202\",\"parentId\":\"301\",\"name\":\"Arjun Sharma\",\"rollNo\":\"Roll no: 1\",\"stdDiv\":\"[7-B] \",\"selected\":1,\"contactNo\":\"\"}]");
        assertEquals("3", counter(screen));
        ((RecyclerView) screen.findViewById(R.id.rv_multiple_list)).getChildAt(1).findViewById(R.id.iv_parent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This parent is already selected with another children", ShadowToast.getTextOfLatestToast());
        // The count stays at 2 + 1 = 3 because the tap was refused.
        assertEquals("3", counter(screen));

        shadowOf(screen).clickMenuItem(R.id.done);
        SelectableStudent[] kept = new Gson().fromJson(shadowOf(screen).getResultIntent().getStringExtra("selected_list"), SelectableStudent[].class);
        for (SelectableStudent user : kept) {
            // The returned codes are unchanged: Riya 3, Arjun 1.
            assertEquals("201".equals(user.studentId) ? 3 : 1, user.selected);
        }
    }
}
