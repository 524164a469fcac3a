/*
 * Checks the people screens against a freshly started backend, using the Screens helpers from the
 * feedback package and the spinner picker from the fees package. Each test signs in with a given
 * role, opens a menu entry by its number, and waits for the data to load. It then either reads
 * texts from the views or follows the fired intent into a profile activity built from that intent.
 * All checks are made on shown text and intent extras; the backend store is not read here.
 */
package com.brirotro.edu.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.StaffProfileActivity;
import com.brirotro.edu.activity.StudentProfileActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.feedback.Screens;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** People: the admin's staff list, the staff's student search, a parent's view of a child's profile. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    @Test
    public void adminOpensStaffProfileFromTheList() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        // Menu 34 shows the staff list in a RecyclerView.
        SuperActivity screen = Screens.menu(34);
        RecyclerView list = screen.findViewById(R.id.rv);
        // Three staff records are seeded. Laying out the list before searching makes its rows
        // exist so one can be found and clicked.
        TestServer.await(() -> list.getAdapter().getItemCount() == 3);
        Screens.layout(list);
        Screens.row(list, "Vikram Iyer").performClick();

        // The click only records an intent; the profile activity is then built from it.
        Intent intent = Screens.next(screen);
        assertEquals(StaffProfileActivity.class.getName(), intent.getComponent().getClassName());
        StaffProfileActivity profile = Robolectric.buildActivity(StaffProfileActivity.class, intent).setup().get();
        List<String> texts = Screens.texts(profile.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Vikram Iyer"));
        assertTrue(texts.toString(), texts.contains("M.Sc. B.Ed."));
        assertTrue(texts.toString(), texts.contains("Mathematics, Science"));
    }

    @Test
    public void staffSearchesStudentByNameAndOpensProfile() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        // Menu 18 is the student search screen.
        SuperActivity screen = Screens.menu(18);
        ((EditText) screen.findViewById(R.id.search_edittext)).setText("riya");
        // Idling the main looper for a second runs the tasks that the typed text posted within
        // that time, before the results are awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = screen.findViewById(R.id.result_student_list);
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The row is built straight from the adapter rather than taken from a laid-out list, then
        // passed to performItemClick as the clicked view.
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(Screens.texts(row).toString(), Screens.texts(row).contains("Riya Sharma"));
        list.performItemClick(row, 0, 0);

        Intent intent = Screens.next(screen);
        // The student's user id travels as a string extra.
        assertEquals("201", intent.getStringExtra("userID"));
        StudentProfileActivity profile = Robolectric.buildActivity(StudentProfileActivity.class, intent).setup().get();
        View main = profile.findViewById(R.id.mainLayout);
        // The main layout turns visible only once the profile has loaded.
        TestServer.await(() -> main.getVisibility() == View.VISIBLE);
        List<String> texts = Screens.texts(main);
        assertTrue(texts.toString(), texts.contains("Riya Sharma"));
        assertTrue(texts.toString(), texts.contains("GR-1001"));
        assertTrue(texts.toString(), texts.contains("Meera Sharma"));
    }

    @Test
    public void parentSeesChildProfile() throws Exception {
        TestServer.signIn("gvhs.meera", "Parent@2024");
        SuperActivity screen = Screens.menu(22);
        ListView children = screen.findViewById(R.id.childern_profile_list);
        // Two children are listed and position 1 is picked. Its profile then fills the same
        // screen's fragment container; no new activity is built.
        TestServer.await(() -> children.getAdapter() != null && children.getAdapter().getCount() == 2);
        View row = children.getAdapter().getView(1, null, children);
        children.performItemClick(row, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        View main = screen.findViewById(R.id.mainLayout);
        TestServer.await(() -> main != null && screen.findViewById(R.id.profile_name) != null
                && "Arjun Sharma".equals(((android.widget.TextView) screen.findViewById(R.id.profile_name)).getText().toString()));
        List<String> texts = Screens.texts(screen.findViewById(R.id.fragment_container));
        assertTrue(texts.toString(), texts.contains("arjun.sharma@mail.example"));
        assertTrue(texts.toString(), texts.contains("4 Hill View, Pune"));
    }

    @Test
    public void switchingTheStandardListsThatStandardsStudents() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        SuperActivity screen = Screens.menu(18);
        ListView list = screen.findViewById(R.id.result_student_list);
        // Standard 5 with division A lists one student. Changing only the standard to 7 lists a
        // different single student, so the list follows the spinner.
        com.brirotro.edu.fees.Screens.pick(screen, R.id.standard_select_spinner, "5");
        com.brirotro.edu.fees.Screens.pick(screen, R.id.division_select_spinner, "A");
        TestServer.await(() -> list.getAdapter().getCount() == 1
                && Screens.texts(list.getAdapter().getView(0, null, list)).contains("Riya Sharma"));
        com.brirotro.edu.fees.Screens.pick(screen, R.id.standard_select_spinner, "7");
        TestServer.await(() -> list.getAdapter().getCount() == 1
                && Screens.texts(list.getAdapter().getView(0, null, list)).contains("Arjun Sharma"));
    }
}
