/*
 * Robolectric tests of the examination screens, run against a test backend started before each
 * test. Each test signs in as a student, parent or administrator and opens the exam list menu (13
 * for the student and parent, 12 for staff). It waits for the list adapter to fill, builds rows
 * straight from the adapter and clicks one. The started intent then builds the details screen,
 * whose schedule rows are read the same way. An exam opened by its id alone is loaded by that id,
 * and an exam set for another class shows the no-record message.
 */
package com.brirotro.edu.exams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.ListView;
import android.widget.TextView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.ExamDetailsActivity;
import com.brirotro.edu.activity.ExamDetailsStaffActivity;
import com.brirotro.edu.feedback.Screens;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Examinations: a student (menu 13) sees the class's exams and opens one's schedule; a parent sees
 * the children's; staff (menu 12) pick a class and open an exam's schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamScheduleTest {

    @Before
    public void setUp() throws Exception {
        // The returned server is not kept, since these tests only read the seeded exams.
        TestServer.start();
    }

    @Test
    public void studentSeesOwnClassExamsAndTheSchedule() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        // Menu 13 is chosen through the menu_name extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 13);
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.main_exams_list);
        // The list loads after setup: the wait ends at the first row, and the count is then
        // checked to be exactly one.
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        assertEquals(1, list.getAdapter().getCount());
        // Rows are built through getView with no view to reuse, so the list needs no layout pass.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Final Term", ((TextView) row.findViewById(R.id.exam_name)).getText().toString());
        assertEquals("[5-A]", ((TextView) row.findViewById(R.id.std_div)).getText().toString());

        list.performItemClick(row, 0, 0);
        // The click's started activity is read back from the shadow's queue of started intents.
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(ExamDetailsActivity.class.getName(), details.getComponent().getClassName());
        ExamDetailsActivity detail = Robolectric.buildActivity(ExamDetailsActivity.class, details).setup().get();
        ListView schedule = detail.findViewById(R.id.exam_detail_list);
        // There is no wait here: both schedule rows of the clicked exam must be present once setup
        // returns, unlike the id-only case below.
        assertEquals(2, schedule.getAdapter().getCount());
        android.view.View first = schedule.getAdapter().getView(0, null, schedule);
        assertEquals("Mathematics", ((TextView) first.findViewById(R.id.detail_exam_subject)).getText().toString());
        assertEquals("10:00 AM - 12:00 PM", ((TextView) first.findViewById(R.id.detail_exam_time)).getText().toString());
    }

    @Test
    public void examOpenedByIdAloneIsFetchedOnlyForTheStudentsClass() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        // as the notification list opens it: the exam's id only
        ExamDetailsActivity detail = Robolectric.buildActivity(ExamDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExamDetailsActivity.class).putExtra("Exam_id", "1")).setup().get();
        ListView schedule = detail.findViewById(R.id.exam_detail_list);
        // With only the exam id given, the schedule is awaited until two rows arrive; the second
        // is Science.
        TestServer.await(() -> schedule.getAdapter().getCount() == 2);
        android.view.View second = schedule.getAdapter().getView(1, null, schedule);
        assertEquals("Science", ((TextView) second.findViewById(R.id.detail_exam_subject)).getText().toString());

        // exam 2 is set for 7-B
        ExamDetailsActivity other = Robolectric.buildActivity(ExamDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExamDetailsActivity.class).putExtra("Exam_id", "2")).setup().get();
        // Exam 2 is set for 7-B while Riya is in 5-A, so the screen shows the no-record text and
        // leaves the list empty.
        TextView empty = other.findViewById(R.id.noRecordTextView);
        TestServer.await(() -> empty.getText().toString().equals("No examinations found."));
        assertEquals(0, ((ListView) other.findViewById(R.id.exam_detail_list)).getAdapter().getCount());
    }

    @Test
    public void parentSeesTheChildrensExams() throws Exception {
        TestServer.signIn("gvhs.meera", "Parent@2024");
        SuperActivity screen = Screens.menu(13);
        ListView list = screen.findViewById(R.id.main_exams_list);
        // The parent's list holds one exam for each child's class, 5-A first and 7-B second.
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("[5-A]", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.std_div)).getText().toString());
        assertEquals("[7-B]", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.std_div)).getText().toString());
    }

    @Test
    public void staffPickAStandardAndOpenAnExamsSchedule() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity screen = Screens.menu(12);
        Spinner standard = screen.findViewById(R.id.standard_select_spinner);
        // The spinner loads with three standards; selecting index 2 without animation reloads the
        // list for that standard.
        TestServer.await(() -> standard.getAdapter() != null && standard.getAdapter().getCount() == 3);
        standard.setSelection(2, false);
        ListView list = screen.findViewById(R.id.main_exams_list);
        // That standard has a single exam, Unit Test 3.
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Unit Test 3", ((TextView) row.findViewById(R.id.exam_name)).getText().toString());

        list.performItemClick(row, 0, 0);
        Intent details = shadowOf(screen).getNextStartedActivity();
        // Staff get ExamDetailsStaffActivity rather than the student's details screen.
        assertEquals(ExamDetailsStaffActivity.class.getName(), details.getComponent().getClassName());
        ExamDetailsStaffActivity detail = Robolectric.buildActivity(ExamDetailsStaffActivity.class, details).setup().get();
        ListView schedule = detail.findViewById(R.id.exam_detail_list);
        assertEquals(1, schedule.getAdapter().getCount());
        android.view.View first = schedule.getAdapter().getView(0, null, schedule);
        assertEquals("History", ((TextView) first.findViewById(R.id.detail_exam_subject)).getText().toString());
        // Both schedules give times in 12-hour form with AM or PM.
        assertEquals("09:00 AM - 10:00 AM", ((TextView) first.findViewById(R.id.detail_exam_time)).getText().toString());
    }
}
