/*
 * Covers viewing and changing profiles while signed in as staff, admin or parent, against a
 * backend restarted before each test whose store is read to confirm writes. Profile and edit
 * screens are reached either through menus and clicks or by building the activity from an intent
 * that carries a userID extra. An edit goes from StudentProfileActivity to EditProfileActivity
 * through the fired intent. RESULT_OK is then fed back with receiveResult so that the profile
 * reloads. Dialog and toast contents are read through Robolectric shadows, and
 * getNextStartedActivity is drained or read once per click so each check sees only the intent that
 * the click itself fired.
 */
package com.brirotro.edu.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.EditProfileActivity;
import com.brirotro.edu.activity.StudentProfileActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.feedback.Screens;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Own profiles of staff, and staff editing, activating and deactivating a student. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Backend for the current test; its store holds the accounts, profiles and status changes
     * checked here.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @Test
    public void teacherOpensHerOwnProfileFromTheDrawer() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        SuperActivity screen = Screens.menu(2);
        // Tapping the user image on menu 2's screen loads the user's own profile into the fragment
        // container; idling runs that transaction.
        screen.findViewById(R.id.ivUser).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestServer.await(() -> screen.findViewById(R.id.mainLayout) != null
                && screen.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE);
        List<String> texts = Screens.texts(screen.findViewById(R.id.fragment_container));
        assertTrue(texts.toString(), texts.contains("Vikram Iyer"));
        assertTrue(texts.toString(), texts.contains("vikram.iyer@greenvalley.example"));
        assertTrue(texts.toString(), texts.contains("Teacher"));
        assertTrue(texts.toString(), texts.contains("22 Park Street, Pune"));
    }

    @Test
    public void staffEditAStudentsProfileAndTheChangeShows() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        StudentProfileActivity profile = Robolectric.buildActivity(StudentProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StudentProfileActivity.class).putExtra("userID", "201")).setup().get();
        TextView phone = profile.findViewById(R.id.tvPhone);
        // Waiting for the phone text shows the profile loaded before the edit button is tapped.
        TestServer.await(() -> "9820000201".equals(phone.getText().toString()));
        assertEquals("9820000399", ((TextView) profile.findViewById(R.id.tvParentPhoneEmergency)).getText().toString());
        profile.findViewById(R.id.ivEdit).performClick();

        Intent edit = Screens.next(profile);
        assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());
        EditProfileActivity form = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
        ((EditText) form.findViewById(R.id.etPhoneNo)).setText("9820000555");
        form.findViewById(R.id.btnUpdate).performClick();
        TestServer.await(form::isFinishing);
        assertEquals("9820000555", server.store.account("201").get("phone_no").getAsString());
        assertEquals("riya.sharma@mail.example", server.store.account("201").get("email").getAsString());

        // Feeding RESULT_OK back makes the profile reload and show the new number.
        shadowOf(profile).receiveResult(edit, Activity.RESULT_OK, null);
        TestServer.await(() -> "9820000555".equals(phone.getText().toString()));
    }

    @Test
    public void staffDeactivateAStudentWithAComment() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity screen = Screens.menu(18);
        ((EditText) screen.findViewById(R.id.search_edittext)).setText("riya");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = screen.findViewById(R.id.result_student_list);
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.ivProfileImage).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first press has no comment, so it is refused with a toast and the dialog stays open.
        dialog.findViewById(R.id.btInactive).performClick();
        assertEquals("Comments can't be empty!", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.etComment)).setText("Left the school in December.");
        dialog.findViewById(R.id.btInactive).performClick();
        TestServer.await(() -> !dialog.isShowing());
        // Deactivation stores is_active as the string 0, and the comment is kept as the first
        // status-change entry.
        assertEquals("0", server.store.find("student_profiles", "user_id", "201").get("is_active").getAsString());
        assertEquals("Left the school in December.", server.store.list("status_changes").get(0).getAsJsonObject().get("comment").getAsString());
    }

    @Test
    public void everyStaffAccountIsAnAdminForTheStaffList() throws Exception {
        TestServer.signIn("gvhs.kavita", "Staff@2024");
        SuperActivity screen = Screens.menu(34);
        android.support.v7.widget.RecyclerView list = screen.findViewById(R.id.rv);
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
    }

    @Test
    public void staffCallTheStudentTheParentAndItsEmergencyNumber() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        StudentProfileActivity profile = Robolectric.buildActivity(StudentProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StudentProfileActivity.class).putExtra("userID", "201")).setup().get();
        TestServer.await(() -> profile.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE);
        // The arrays pair up by index: each call button must fire a dial intent with the tel:
        // number at the same index.
        int[] buttons = {R.id.ivCall, R.id.ivParentPhone, R.id.ivParentPhoneEmergency};
        String[] numbers = {"tel:9820000201", "tel:9820000301", "tel:9820000399"};
        for (int i = 0; i < buttons.length; i++) {
            profile.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass reads only the
            // intent its own click fired.
            Intent dial = shadowOf(profile).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals(numbers[i], dial.getDataString());
        }
    }

    @Test
    public void parentEditsHerOwnProfile() throws Exception {
        TestServer.signIn("gvhs.meera", "Parent@2024");
        // The intent carries the extras the edit form reads. With an empty userID and the parent
        // signed in, the update must land on her own account, 301.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditProfileActivity.class).putExtra("phone", "9820000301")
                .putExtra("email", "meera.sharma@mail.example").putExtra("address", "").putExtra("imageUrl", com.brirotro.edu.utils.CommonUtils.getProfileImageUrl("meera")).putExtra("userID", "");
        EditProfileActivity form = Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
        ((EditText) form.findViewById(R.id.etPhoneNo)).setText("9820000333");
        form.findViewById(R.id.btnUpdate).performClick();
        TestServer.await(form::isFinishing);
        assertEquals("9820000333", server.store.account("301").get("phone_no").getAsString());
    }

    @Test
    public void teacherOpensMyProfileFromItsMenu() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        // For staff, menu 22 opens their own profile in the fragment container.
        SuperActivity screen = Screens.menu(22);
        TestServer.await(() -> screen.findViewById(R.id.mainLayout) != null
                && screen.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE);
        List<String> texts = Screens.texts(screen.findViewById(R.id.fragment_container));
        assertTrue(texts.toString(), texts.contains("Vikram Iyer"));
    }

    @Test
    public void editOnAProfileThatDidNotLoadOpensNothing() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        StudentProfileActivity profile = Robolectric.buildActivity(StudentProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StudentProfileActivity.class).putExtra("userID", "102")).setup().get();
        TextView message = profile.findViewById(R.id.noRecordTextView);
        TestServer.await(() -> message.getVisibility() == View.VISIBLE);
        // Drains the intents queued while loading, so the check below sees only what the edit tap
        // fires.
        while (shadowOf(profile).getNextStartedActivity() != null) { }
        profile.findViewById(R.id.ivEdit).performClick();
        assertEquals(null, shadowOf(profile).getNextStartedActivity());
    }
}
