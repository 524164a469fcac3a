/*
 * Robolectric tests that sign an account in against the test backend, fill the announcement
 * screens by setting views and clicking menu items, then check the saved record in `server.store`
 * and what a second account finds in its own list. `switchTo` removes the stored user row for a
 * master uid and signs in another account. `listedTitles` opens `SuperActivity` on menu 4 and
 * reads the title of each attached row. `pickFromDialog` waits until the newest list dialog holds
 * the given text, clicks the matching row and drains the main looper. Together these take the flow
 * from the sender's screen through the store to the recipient's screen.
 */
package com.brirotro.edu.announcements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.ActivityOneToOneAnnouncement;
import com.brirotro.edu.activity.AddAnnouncementActivity;
import com.brirotro.edu.activity.AnnouncementDetailActivity;
import com.brirotro.edu.activity.DigitalDiaryStudentListActivity;
import com.brirotro.edu.activity.StudentProfileActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.feedback.Screens;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Announcements to groups (roles and classes, AddAnnouncementActivity), to one student (from the
 * student's profile), and the teacher's student picker of the diary.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupAnnouncementTest {

    /**
     * Set in `setUp` before every test, and read afterwards to inspect what the screens saved.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Counts asserted below, such as four announcements, assume the store as it stands right
        // after this start.
        server = TestServer.start();
    }

    /** Signs the current account out of the device and another one in. */
    private static void switchTo(String masterUid, String username, String password) throws InterruptedException {
        // The local database row for the given master uid is deleted before the next sign-in.
        new EduDatabase(RuntimeEnvironment.getApplication()).deleteUserByMasterUid(masterUid);
        TestServer.signIn(username, password);
    }

    /** The titles of the signed-in student's or parent's announcement list (menu 4). */
    private static List<String> listedTitles() throws InterruptedException {
        // Menu 4 is the list as a student or parent sees it; the admin test opens the same
        // activity on menu 3.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 4);
        // Only rows attached as children of the RecyclerView are read, so titles outside the
        // laid-out area are not returned.
        RecyclerView list = AnnouncementListTest.showList(Robolectric.buildActivity(SuperActivity.class, intent).setup().get());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    /** Waits for the picker's list dialog and taps the row that shows the text. */
    private static void pickFromDialog(String text) throws InterruptedException {
        // Requiring the text in the list, and not just any showing dialog, lets the call for "A"
        // wait past the standards dialog until the divisions dialog replaces it.
        TestServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0) != null
                && contains((AlertDialog) ShadowDialog.getLatestDialog(), text));
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Items are matched by exact, case-sensitive `toString`, and every matching row is
            // clicked.
            if (text.equals(rows.getAdapter().getItem(i).toString())) {
                // A fresh row view is built for the click, and position and id are both passed as
                // the index.
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            }
        }
        // Runs the work the click posted, such as dismissing this dialog and opening the next one.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A linear scan using the same exact `toString` comparison as `pickFromDialog`, so the wait
     * and the click agree on what matches.
     */
    private static boolean contains(AlertDialog dialog, String text) {
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            if (text.equals(dialog.getListView().getAdapter().getItem(i).toString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void adminSendsToTheStudentsOf5AWhichReachesRiyaButNotKabir() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        // as the list's add button starts it: no extras
        AddAnnouncementActivity add = Robolectric.buildActivity(AddAnnouncementActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddAnnouncementActivity.class)).setup().get();
        ((CheckBox) add.findViewById(R.id.cbRoleStudent)).setChecked(true);
        // Opens the class picker; standard and division are then chosen from two dialogs in turn.
        add.findViewById(R.id.ivAddClasses).performClick();
        pickFromDialog("5");
        pickFromDialog("A");
        ((EditText) add.findViewById(R.id.etTitle)).setText("Class photo");
        ((EditText) add.findViewById(R.id.etDescription)).setText("5-A's class photo is on Tuesday.");
        // Sends with only the student role and one class set.
        shadowOf(add).clickMenuItem(R.id.send);

        // The activity finishing marks the end of the save, and only then is the result code
        // checked.
        TestServer.await(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        JsonObject stored = server.store.find("announcements", "title", "Class photo");
        // Roles are stored as a JSON array, classes as an array of standard and division objects,
        // and `is_published` as the string "1".
        assertEquals("[\"student\"]", stored.get("roles").toString());
        assertEquals("[{\"standard\":\"5\",\"division\":\"A\"}]", stored.get("classes").toString());
        assertEquals("1", stored.get("is_published").getAsString());

        // A student account should see the new title among its announcements.
        switchTo("101", "gvhs.riya", "Riya@2024");
        assertTrue(listedTitles().contains("Class photo"));
        switchTo("201", "gvhs.kabir", "Kabir@2024");
        // This account's list is exactly one older title, so the 5-A announcement did not reach
        // it.
        assertEquals(List.of("Annual Sports Day"), listedTitles());
    }

    @Test
    public void rolesAreRequired() throws Exception {
        // A teacher fills in title and text but checks no role.
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        AddAnnouncementActivity add = Robolectric.buildActivity(AddAnnouncementActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddAnnouncementActivity.class)).setup().get();
        ((EditText) add.findViewById(R.id.etTitle)).setText("Maths test");
        ((EditText) add.findViewById(R.id.etDescription)).setText("Chapter 4 test on Thursday.");
        shadowOf(add).clickMenuItem(R.id.send);
        // The send is refused with the roles message.
        assertEquals(add.getString(R.string.error_announcement_select_roles), ShadowToast.getTextOfLatestToast());
        // The store still holds four announcements, so nothing was saved.
        assertEquals(4, server.store.list("announcements").size());
    }

    @Test
    public void adminEditsTheDraftWhichPublishesIt() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        // the list (which also stores the admin's rights), then the draft's detail
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 3)).setup().get();
        // Opens the draft from the admin's list; the detail activity is built from the intent that
        // click started.
        Screens.row(AnnouncementListTest.showList(screen), "Winter break timetable").performClick();
        AnnouncementDetailActivity detail = Robolectric.buildActivity(AnnouncementDetailActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        TextView title = detail.findViewById(R.id.tvTitle);
        // The menu is used only once the detail has loaded its title.
        TestServer.await(() -> title.getText().length() > 0);
        shadowOf(detail).clickMenuItem(R.id.editAnnouncement);
        // the draft's HTML is lost in the editor: the user confirms
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog must start the add screen as the editor.
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals(AddAnnouncementActivity.class.getName(), edit.getComponent().getClassName());

        AddAnnouncementActivity add = Robolectric.buildActivity(AddAnnouncementActivity.class, edit).setup().get();
        // Both role boxes come preloaded from the draft.
        assertTrue(((CheckBox) add.findViewById(R.id.cbRoleStudent)).isChecked());
        assertTrue(((CheckBox) add.findViewById(R.id.cbRoleParent)).isChecked());
        ((EditText) add.findViewById(R.id.etTitle)).setText("Winter break");
        shadowOf(add).clickMenuItem(R.id.send);

        TestServer.await(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Id 4 is the draft itself: it is updated in place, and the unchanged count of four below
        // shows no new record was made.
        JsonObject draft = server.store.find("announcements", "id", "4");
        assertEquals("Winter break", draft.get("title").getAsString());
        assertEquals("1", draft.get("is_published").getAsString());
        assertEquals("[\"student\",\"parent\"]", draft.get("roles").toString());
        assertEquals(4, server.store.list("announcements").size());

        // the detail screen closes so that the list reloads
        shadowOf(detail).receiveResult(edit, Activity.RESULT_OK, null);
        // Feeding the editor's OK back to the detail screen makes it finish with OK too.
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void teacherSendsAnAnnouncementToOneStudentFromHerProfile() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        // The profile is opened for user id 203.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StudentProfileActivity.class).putExtra("userID", "203");
        StudentProfileActivity profile = Robolectric.buildActivity(StudentProfileActivity.class, intent).setup().get();
        View main = profile.findViewById(R.id.mainLayout);
        // The profile's main layout turning visible marks the profile as loaded, and only then is
        // the announcement icon tapped.
        TestServer.await(() -> main.getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.ivAnnouncement).performClick();
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(ActivityOneToOneAnnouncement.class.getName(), next.getComponent().getClassName());

        ActivityOneToOneAnnouncement one = Robolectric.buildActivity(ActivityOneToOneAnnouncement.class, next).setup().get();
        ((EditText) one.findViewById(R.id.etTitle)).setText("Library book");
        ((EditText) one.findViewById(R.id.etDescription)).setText("Please return the atlas by Friday.");
        // This screen sends with a button rather than a menu item.
        one.findViewById(R.id.btnSend).performClick();
        TestServer.await(one::isFinishing);
        assertEquals(one.getString(R.string.one_to_one_announcement_sent), ShadowToast.getTextOfLatestToast());
        // The stored `users` array holds only the profile's id, 203.
        assertEquals("[\"203\"]", server.store.find("announcements", "title", "Library book").get("users").toString());

        switchTo("102", "gvhs.kabir", "Kabir@2024");
        // The account signed in next sees the note in its list.
        assertTrue(listedTitles().contains("Library book"));
    }

    @Test
    public void teachersDiaryStudentPickerListsTheStudents() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        // as the add-note screen starts it, with nobody picked yet
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DigitalDiaryStudentListActivity.class).putExtra("selectedStudents", "[]");
        DigitalDiaryStudentListActivity picker = Robolectric.buildActivity(DigitalDiaryStudentListActivity.class, intent).setup().get();
        RecyclerView list = picker.findViewById(R.id.rvStudentList);
        // Three students are expected for this teacher before the list is read.
        TestServer.await(() -> list.getAdapter().getItemCount() == 3);
        // Lays the list out so its rows exist as children; the texts are also the failure message.
        Screens.layout(list);
        assertTrue(Screens.texts(list).toString(), Screens.texts(list).contains("Riya Sharma"));
        // The division container stays hidden in this teacher's picker.
        assertEquals(View.GONE, picker.findViewById(R.id.containerDtdDiv).getVisibility());
    }
}
