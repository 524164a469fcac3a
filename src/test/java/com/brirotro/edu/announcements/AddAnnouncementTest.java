/*
 * Robolectric tests of the screen that publishes an announcement to chosen users, run against
 * TestServer's backend. Each test starts from fresh seed data, signs in, opens the screen and
 * sends from its menu. Recipients come from faking the result of the selection screen. One test
 * follows a send through to the server's store and the announcement list. The other checks the
 * order of the validation toasts and that nothing gets stored.
 */
package com.brirotro.edu.announcements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.AddAnnouncementForSelectedUserActivity;
import com.brirotro.edu.activity.MultipleAnnouncementUserSelectionActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Staff write an announcement for chosen users (the list's "for user" button). */
@RunWith(RobolectricTestRunner.class)
public class AddAnnouncementTest {

    /** Riya with her parent, as the selection screen returns her. */
    static final String RIYA_AND_PARENT = "[{\"id\":\"201\",\"parentId\":\"301\",\"name\":\"Riya Sharma\","
            + "\"rollNo\":\"Roll no: 1\",\"stdDiv\":\"5-A\",\"selected\":3,\"contactNo\":\"\"}]";

    /**
     * Kept so tests can read the server's store after the screen's calls.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // This must run before signIn, so the base URL and seed data are fresh for this test.
        server = TestServer.start();
    }

    private AddAnnouncementForSelectedUserActivity open() {
        // setup() drives the activity through create, start and resume, so its views and options
        // menu exist before clicks.
        return Robolectric.buildActivity(AddAnnouncementForSelectedUserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddAnnouncementForSelectedUserActivity.class)).setup().get();
    }

    /** Taps "add" and hands back the selection screen's answer. */
    static void pickRecipients(AddAnnouncementForSelectedUserActivity add, String selected) {
        add.findViewById(R.id.tv_add_user).performClick();
        // Asserts that tapping "add" opened the selection screen, then hands its result back as
        // RESULT_OK under "selected_list", as a user's pick would.
        Intent selection = shadowOf(add).getNextStartedActivity();
        assertEquals(MultipleAnnouncementUserSelectionActivity.class.getName(), selection.getComponent().getClassName());
        shadowOf(add).receiveResult(selection, Activity.RESULT_OK, new Intent().putExtra("selected_list", selected));
    }

    @Test
    public void adminPublishesToAStudentAndHerParentAndSeesItInTheList() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        AddAnnouncementForSelectedUserActivity add = open();
        pickRecipients(add, RIYA_AND_PARENT);
        // One selected entry that carries a parent counts as two users.
        assertEquals("2 Users", ((TextView) add.findViewById(R.id.tv_user_counter)).getText().toString());
        ((EditText) add.findViewById(R.id.etTitle)).setText("Science fair");
        ((EditText) add.findViewById(R.id.etDescription)).setText("Riya's model goes to the district science fair.");
        shadowOf(add).clickMenuItem(R.id.send);

        // The screen finishes only after the server's reply is handled; await idles the main
        // looper until then.
        TestServer.await(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals(add.getString(R.string.announcement_publish), ShadowToast.getTextOfLatestToast());
        JsonObject stored = server.store.find("announcements", "title", "Science fair");
        // The test expects the stored sender to be "101" for this sign-in, with both the student's
        // and the parent's ids among the users.
        assertEquals("101", stored.get("sent_by").getAsString());
        assertTrue(stored.get("users").toString().contains("\"201\"") && stored.get("users").toString().contains("\"301\""));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 3);
        // The list is read back through AnnouncementListTest's helper, and its first row is
        // expected to be the new announcement.
        RecyclerView list = AnnouncementListTest.showList(Robolectric.buildActivity(SuperActivity.class, intent).setup().get());
        assertEquals("Science fair", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void titleDetailAndRecipientsAreRequired() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        AddAnnouncementForSelectedUserActivity add = open();
        // Each send stops at the first missing field, in order: title, then detail, then
        // recipients.
        shadowOf(add).clickMenuItem(R.id.send);
        assertEquals(add.getString(R.string.error_todo_add_title), ShadowToast.getTextOfLatestToast());

        ((EditText) add.findViewById(R.id.etTitle)).setText("Maths test");
        shadowOf(add).clickMenuItem(R.id.send);
        assertEquals(add.getString(R.string.error_suggestion_add_detail), ShadowToast.getTextOfLatestToast());

        ((EditText) add.findViewById(R.id.etDescription)).setText("Chapter 4 test on Thursday.");
        shadowOf(add).clickMenuItem(R.id.send);
        assertEquals(add.getString(R.string.error_announcement_select_users), ShadowToast.getTextOfLatestToast());
        // The store still holds the 4 announcements it held before the sends, so none of the
        // refused sends added one; the screen also stays open.
        assertEquals(4, server.store.list("announcements").size());
        assertTrue(!add.isFinishing());
    }
}
