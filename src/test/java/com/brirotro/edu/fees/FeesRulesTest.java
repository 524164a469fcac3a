/*
 * Checks the guards of the fee screens with the test backend. Each test signs in as the role the
 * rule concerns, builds the activity with a bare or chosen intent, and reads its toast, finish
 * state, message or spinner counts.
 */
package com.brirotro.edu.fees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.FeeSearchByDueDateOrInstallmentActivity;
import com.brirotro.edu.activity.FeesDetailActivity;
import com.brirotro.edu.activity.FeesListActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the fee jobs rest on: the fee screens need the student, a parent sees only the own
 * children's fees, and the due search needs a class (and an installment in installment mode).
 */
@RunWith(RobolectricTestRunner.class)
public class FeesRulesTest {

    @Before
    public void setUp() throws Exception {
        // The returned server is not kept, since these tests read only what the screens show.
        TestServer.start();
    }

    @Test
    public void feeScreensWithoutAStudentClose() throws Exception {
        TestServer.signIn("gvhs.meera", "Parent@2024");
        // An empty intent carries no Student_id, so the screen finishes during setup and shows the
        // generic error string resource.
        FeesDetailActivity details = Robolectric.buildActivity(FeesDetailActivity.class, new Intent()).setup().get();
        assertTrue(details.isFinishing());
        assertEquals(details.getString(R.string.toast_something_went_wrong), ShadowToast.getTextOfLatestToast());

        FeesListActivity list = Robolectric.buildActivity(FeesListActivity.class, new Intent()).setup().get();
        assertTrue(list.isFinishing());
        // The list screen reports the missing id with its own literal message rather than the
        // shared resource.
        assertEquals("Sorry! No student ID found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void parentSeesNoOtherFamilysFees() throws Exception {
        TestServer.signIn("gvhs.meera", "Parent@2024");
        // 203 is a student outside this parent's children, so the server answers with the
        // no-record message instead of details.
        Intent other = new Intent(RuntimeEnvironment.getApplication(), FeesDetailActivity.class).putExtra("Student_id", "203");
        FeesDetailActivity fees = Robolectric.buildActivity(FeesDetailActivity.class, other).setup().get();
        TextView message = fees.findViewById(R.id.noRecordTextView);
        TestServer.await(() -> message.getText().toString().equals("No fee details found for this student."));
        assertEquals(View.VISIBLE, message.getVisibility());
        // When no record arrives, the details container stays INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, fees.findViewById(R.id.exam_mainContainer).getVisibility());
    }

    @Test
    public void dueSearchNeedsClassAndInstallment() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        FeeSearchByDueDateOrInstallmentActivity search = Robolectric.buildActivity(FeeSearchByDueDateOrInstallmentActivity.class, new Intent()).setup().get();
        Spinner standards = search.findViewById(R.id.standardSpinner);
        // Waits for the class list to load; searching before that would exercise an empty spinner
        // rather than the missing-standard rule.
        TestServer.await(() -> standards.getCount() == 3);
        search.findViewById(R.id.btnSearch).performClick();
        assertEquals("Please Select a Standard!", ShadowToast.getTextOfLatestToast());

        // setSelection with animate false is followed by a layout pass so that the spinner reports
        // the selection and the screen loads that class's divisions.
        standards.setSelection(1, false);
        Spinner divisions = search.findViewById(R.id.divisionSpinner);
        Screens.layout(search);
        TestServer.await(() -> divisions.getCount() == 3);
        search.findViewById(R.id.btnSearch).performClick();
        assertEquals("Please Select a Division!", ShadowToast.getTextOfLatestToast());

        // Screens.pick reselects the division if the reloaded list resets it.
        Screens.pick(search, R.id.divisionSpinner, "A");
        // Installment mode adds a third check, which is reached only once class and division are
        // both set.
        search.findViewById(R.id.radioButtonInstallment).performClick();
        search.findViewById(R.id.btnSearch).performClick();
        assertEquals("Please Select an Installment!", ShadowToast.getTextOfLatestToast());
    }
}
