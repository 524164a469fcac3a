/*
 * Drives the results screens against the test backend under Robolectric, one signed-in role per
 * test: a student reaching the exam list through menu 15, parents and teachers opening it with a
 * Student_id extra, and staff finding students by name or by standard and division in menu 14.
 * Each test builds the next activity from the intent the previous screen recorded, so the extras
 * the app puts on that intent are exactly what the next screen receives. Server data arrives
 * asynchronously, so every count or text check that depends on a response sits behind
 * TestServer.await with the condition it needs.
 */
package com.brirotro.edu.exams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.ResultDetailActivity;
import com.brirotro.edu.activity.ResultDetailStaffActivity;
import com.brirotro.edu.activity.ResultExamListActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.feedback.Screens;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Results (menu 15): a student's result list and one result's marks sheet. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

    /**
     * Runs before each test, so every test has a started backend before it signs in.
     */
    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    /**
     * Reads a row's text by view id; the cast fails if the id is not a TextView, and a missing id
     * gives a null view, so a wrong id fails the test at once.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps row pos of the result list and opens the marks sheet it starts. */
    private static ListAdapter openResult(ResultExamListActivity results, ListView list, int pos) {
        // The row view is built from the adapter with a null convert view because the list is not
        // laid out, then passed to performItemClick with its position and id 0 so the item click
        // listener runs as a tap would.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
        // Robolectric records started activities instead of starting them; the marks sheet is
        // built from that recorded intent, so it gets the extras the list put on it.
        Intent intent = shadowOf(results).getNextStartedActivity();
        assertEquals(ResultDetailActivity.class.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume; no await follows, so the
        // marks must already be in the adapter once setup returns.
        ResultDetailActivity detail = Robolectric.buildActivity(ResultDetailActivity.class, intent).setup().get();
        return ((ListView) detail.findViewById(R.id.student_marks_list)).getAdapter();
    }

    @Test
    public void studentSeesResultsAndMarksWithTotalOnlyWhereShown() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        // For a signed-in student, menu 15 starts the exam list straight away, which the next
        // started activity records.
        SuperActivity menu = Robolectric.buildActivity(SuperActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 15)).setup().get();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(ResultExamListActivity.class.getName(), intent.getComponent().getClassName());

        ResultExamListActivity results = Robolectric.buildActivity(ResultExamListActivity.class, intent).setup().get();
        ListView list = results.findViewById(R.id.result_exam_list);
        // Two exams are expected for this student, and the rows are read only after both have
        // arrived.
        TestServer.await(() -> list.getAdapter().getCount() == 2);
        assertEquals("Mid Term", text(list.getAdapter().getView(0, null, list), R.id.result_exam_name));
        assertEquals("Unit Test 2", text(list.getAdapter().getView(1, null, list), R.id.result_exam_name));

        ListAdapter marks = openResult(results, list, 0);
        assertEquals(5, marks.getCount());
        View maths = marks.getView(1, null, null);
        assertEquals("Mathematics", text(maths, R.id.subject_name));
        assertEquals("88", text(maths, R.id.subject_score));
        // After the subjects come the total and the percentage: 167 of 200 is 0.835, shown with
        // two decimals as 83.50%.
        assertEquals("167/200", text(marks.getView(3, null, null), R.id.subject_score));
        assertEquals("83.50%", text(marks.getView(4, null, null), R.id.subject_score));

        // this result's total and percentage are not to be shown: the header and the subject only
        marks = openResult(results, list, 1);
        // Two rows prove the total and percentage rows are left out for this exam rather than
        // shown empty.
        assertEquals(2, marks.getCount());
        assertEquals("41", text(marks.getView(1, null, null), R.id.subject_score));
    }

    @Test
    public void parentCannotListResultsOfAStudentNotTheirChild() throws Exception {
        TestServer.signIn("gvhs.meera", "Parent@2024");
        // Student 203 is not among this parent's children; the child this parent picks in another
        // test is 202.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultExamListActivity.class)
                .putExtra("Student_id", "203").putExtra("Student_name", "Kabir Khan");
        ResultExamListActivity results = Robolectric.buildActivity(ResultExamListActivity.class, intent).setup().get();
        TextView empty = results.findViewById(R.id.noRecordTextView);
        // The refusal arrives as the empty-list text, so the wait is on that text rather than on
        // the list count.
        TestServer.await(() -> empty.getText().toString().contains("may not see"));
        // Once the refusal has come, the list still holds no rows.
        assertEquals(0, ((ListView) results.findViewById(R.id.result_exam_list)).getAdapter().getCount());
    }

    @Test
    public void teacherSeesAStudentsResultAsTheFinderOpensIt() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        // as StaffResultStudentListFragment (menu 14) opens a found student
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultExamListActivity.class)
                .putExtra("Student_id", "202").putExtra("Student_name", "Arjun Sharma");
        ResultExamListActivity results = Robolectric.buildActivity(ResultExamListActivity.class, intent).setup().get();
        ListView list = results.findViewById(R.id.result_exam_list);
        TestServer.await(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        // Standard and division are shown together in brackets, here standard 7 and division B.
        assertEquals("[7-B]", text(row, R.id.std_div));

        list.performItemClick(row, 0, 0);
        Intent detail = shadowOf(results).getNextStartedActivity();
        // Staff get the staff marks sheet for the same kind of tap where a student gets
        // ResultDetailActivity.
        assertEquals(ResultDetailStaffActivity.class.getName(), detail.getComponent().getClassName());
        ResultDetailStaffActivity sheet = Robolectric.buildActivity(ResultDetailStaffActivity.class, detail).setup().get();
        ListAdapter marks = ((ListView) sheet.findViewById(R.id.student_marks_list)).getAdapter();
        // Four rows here, with the first subject at position 1 and the percentage, 67.00% with two
        // decimals, at position 3.
        assertEquals(4, marks.getCount());
        assertEquals("History", text(marks.getView(1, null, null), R.id.subject_name));
        assertEquals("67.00%", text(marks.getView(3, null, null), R.id.subject_score));
    }

    @Test
    public void parentPicksAChildAndSeesTheResults() throws Exception {
        TestServer.signIn("gvhs.meera", "Parent@2024");
        // For a parent, menu 15 first lists the children instead of going straight to results.
        SuperActivity screen = Screens.menu(15);
        ListView children = screen.findViewById(R.id.child_listview);
        TestServer.await(() -> children.getCount() == 2);
        // Position 1 is the second child, whose id 202 the next intent must carry.
        shadowOf(children).performItemClick(1);
        Intent intent = Screens.next(screen);
        assertEquals("202", intent.getStringExtra("Student_id"));

        ResultExamListActivity results = Robolectric.buildActivity(ResultExamListActivity.class, intent).setup().get();
        ListView list = results.findViewById(R.id.result_exam_list);
        TestServer.await(() -> list.getAdapter().getCount() == 1);
        assertEquals("[7-B]", text(list.getAdapter().getView(0, null, list), R.id.std_div));
    }

    @Test
    public void staffFindAStudentByNameAndOpenTheResults() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity screen = Screens.menu(14);
        ((EditText) screen.findViewById(R.id.search_edittext)).setText("arj");
        // Advances the main looper's clock by a second, so work the typed text posted with a delay
        // runs before the list is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ListView list = screen.findViewById(R.id.result_student_list);
        // The adapter may still be unset until the search has run, hence the null check before the
        // count.
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Arjun Sharma", text(row, R.id.result_student_name));

        list.performItemClick(row, 0, 0);
        Intent intent = Screens.next(screen);
        assertEquals(ResultExamListActivity.class.getName(), intent.getComponent().getClassName());
        // The found student's row opens the same exam list the parent and teacher tests build,
        // keyed by Student_id.
        assertEquals("202", intent.getStringExtra("Student_id"));
    }
    /** Staff pick 5-A, then standard 7: the list is standard 7's students, not a class "7-A". */
    @Test
    public void staffSwitchingTheStandardListThatStandardsStudents() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity screen = Screens.menu(14);
        android.widget.Spinner standard = screen.findViewById(R.id.standard_select_spinner);
        android.widget.Spinner division = screen.findViewById(R.id.division_select_spinner);
        ListView list = screen.findViewById(R.id.result_student_list);
        // Three entries must load before a pick; the picks below are by position.
        TestServer.await(() -> standard.getAdapter() != null && standard.getAdapter().getCount() == 3);
        // Passing false for animate changes the selection at once; the test then waits for that
        // standard's divisions.
        standard.setSelection(1, false);
        TestServer.await(() -> division.getAdapter() != null && division.getAdapter().getCount() == 3);
        division.setSelection(1, false);
        TestServer.await(() -> list.getAdapter().getCount() == 1);
        assertEquals("Riya Sharma", text(list.getAdapter().getView(0, null, list), R.id.result_student_name));

        // Only the standard changes while a division is still picked. The wait checks the name as
        // well as the count, because a count of 1 is what the old list already had.
        standard.setSelection(2, false);
        TestServer.await(() -> list.getAdapter().getCount() == 1
                && text(list.getAdapter().getView(0, null, list), R.id.result_student_name).equals("Arjun Sharma"));
    }
}
