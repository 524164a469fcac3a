/*
 * Exercises the admin's fee screens against a test backend, with the admin signed in before every
 * test. The totals test reads the statistics card and follows the due-search card to the next
 * activity. The search tests pick class 5-A, choose an installment or a due date, and check the
 * result header and rows. They then either open a student's fee detail or send reminders, which
 * are read back from the store. One test signs in as a student afterwards to find the reminder in
 * that inbox, and the last finds students by part of a name.
 */
package com.brirotro.edu.fees;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.FeeSearchByDueDateOrInstallmentActivity;
import com.brirotro.edu.activity.FeeSearchCommonActivity;
import com.brirotro.edu.activity.FeesDetailActivity;
import com.brirotro.edu.activity.SuperActivity;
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

/**
 * The admin's fee screens: the collection totals (menu 21), and the search for the students of a
 * class whose fees are due, by installment or by due date, with a reminder to them.
 */
@RunWith(RobolectricTestRunner.class)
public class FeesAdminTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // Every test starts on the admin account; the reminder test signs in again as a student
        // partway through.
        TestServer.signIn("gvhs.admin", "Admin@2024");
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // activity has no view with that id.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private FeeSearchByDueDateOrInstallmentActivity openSearch(Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the spinners are picked.
        FeeSearchByDueDateOrInstallmentActivity search = Robolectric.buildActivity(FeeSearchByDueDateOrInstallmentActivity.class, intent).setup().get();
        // Standard 5 and division A make up the class that the result header reads as Class: 5-A.
        Screens.pick(search, R.id.standardSpinner, "5");
        Screens.pick(search, R.id.divisionSpinner, "A");
        return search;
    }

    @Test
    public void adminSeesCollectionTotalsAndOpensDueSearch() throws Exception {
        Intent menu = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 21);
        SuperActivity home = Robolectric.buildActivity(SuperActivity.class, menu).setup().get();
        View statistics = Screens.view(home, R.id.containerStatisticsData);
        // The amounts are read only once the container is visible, which is the signal this test
        // uses that the totals have loaded.
        TestServer.await(() -> statistics.getVisibility() == View.VISIBLE);
        String rupee = home.getString(R.string.rupees_symbol);
        assertEquals(rupee + " 6000", text(home, R.id.tvChequePayment));
        assertEquals(rupee + " 13500", text(home, R.id.tvCashPayment));
        assertEquals(rupee + " 7500", text(home, R.id.tvOnlinePayment));
        assertEquals(rupee + " 6000", text(home, R.id.tvDdPayment));
        // The total is the sum of the four payment modes: 6000 + 13500 + 7500 + 6000 = 33000.
        assertEquals(rupee + " 33000", text(home, R.id.tvTotalPayment));

        home.findViewById(R.id.cvSearchByDue).performClick();
        // Robolectric only records the started intent; the next activity is not created, so only
        // its class name is checked.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FeeSearchByDueDateOrInstallmentActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void adminSearchesDuesByInstallment() throws Exception {
        FeeSearchByDueDateOrInstallmentActivity search = Robolectric.buildActivity(FeeSearchByDueDateOrInstallmentActivity.class, new Intent()).setup().get();
        // The installment radio is clicked before the spinners, since the installment spinner is
        // picked right afterwards.
        search.findViewById(R.id.radioButtonInstallment).performClick();
        Screens.pick(search, R.id.standardSpinner, "5");
        Screens.pick(search, R.id.divisionSpinner, "A");
        Screens.pick(search, R.id.installmentSpinner, "Tuition fee - Term 2");
        search.findViewById(R.id.btnSearch).performClick();

        TestServer.await(() -> text(search, R.id.tvCounterDisplay).equals("Showing 1 Results"));
        assertEquals("Class: 5-A", text(search, R.id.tvClasses));
        // The header gives the due date as day-month-year, 15-11-2026, while the reminder text
        // later in this class shows the same date as 2026-11-15.
        assertEquals("Installment: Tuition fee - Term 2 (15-11-2026)", text(search, R.id.tvDateOrInstallment));
        RecyclerView list = search.findViewById(R.id.rvStudentList);
        // Laying out the activity makes the RecyclerView create its child views, so getChildAt(0)
        // returns the first row rather than null.
        Screens.layout(search);
        View row = list.getChildAt(0);
        assertEquals("Riya Sharma", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals("Due: 15-11-2026", ((TextView) row.findViewById(R.id.tvDueDate)).getText().toString());

        // The row opens the student's fees; staff see the summary without the pending-fee card.
        row.performClick();
        // Read from the application's shadow, not the activity's, because the start from the row
        // click is recorded there.
        Intent fees = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("201", fees.getStringExtra("Student_id"));
        FeesDetailActivity detail = Robolectric.buildActivity(FeesDetailActivity.class, fees).setup().get();
        TestServer.await(() -> detail.findViewById(R.id.exam_mainContainer).getVisibility() == View.VISIBLE);
        assertEquals("Riya Sharma", text(detail, R.id.tvStudentName));
        // Remaining carries two decimals, 7500.00, unlike the whole-number totals on the
        // statistics card.
        assertEquals(detail.getString(R.string.rupees_symbol) + " 7500.00", text(detail, R.id.tvRemaining));
        assertEquals(View.GONE, detail.findViewById(R.id.containerParentStudent).getVisibility());
    }

    @Test
    public void adminSearchesDuesByDateAndSendsReminder() throws Exception {
        FeeSearchByDueDateOrInstallmentActivity search = openSearch(new Intent());
        search.findViewById(R.id.dueDateSearchContainer).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so (2027, 0, 31) is 31 January 2027, shown below
        // as 31-01-2027.
        picker.updateDate(2027, 0, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date from the dialog reach the screen before the search runs.
        shadowOf(Looper.getMainLooper()).idle();
        search.findViewById(R.id.btnSearch).performClick();

        // Any counter text starting with Showing ends the wait, so a wrong count fails on the
        // exact assertion below with a clear message instead of a timeout.
        TestServer.await(() -> text(search, R.id.tvCounterDisplay).startsWith("Showing"));
        assertEquals("Showing 2 Results", text(search, R.id.tvCounterDisplay));
        assertEquals("Due Date: 31-01-2027", text(search, R.id.tvDateOrInstallment));

        // The reminder menu item is clicked first, then the toggle. Two results and two stored
        // reminders show that the toggle selected every row before the send button was pressed.
        shadowOf(search).clickMenuItem(R.id.sendReminder);
        shadowOf(search).clickMenuItem(R.id.toggleSelection);
        search.findViewById(R.id.btnSendNotificationReminder).performClick();
        TestServer.await(() -> "Fee reminder sent to 2 student(s).".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, server.store.list("fee_reminders").size());
        // The first stored reminder is expected to be for student 201 and to record 101 as its
        // sender.
        JsonObject reminder = server.store.list("fee_reminders").get(0).getAsJsonObject();
        assertEquals("201", reminder.get("user_id").getAsString());
        assertEquals("101", reminder.get("sent_by").getAsString());
    }

    @Test
    public void reminderShowsInTheStudentsNotificationList() throws Exception {
        FeeSearchByDueDateOrInstallmentActivity search = Robolectric.buildActivity(FeeSearchByDueDateOrInstallmentActivity.class, new Intent()).setup().get();
        search.findViewById(R.id.radioButtonInstallment).performClick();
        Screens.pick(search, R.id.standardSpinner, "5");
        Screens.pick(search, R.id.divisionSpinner, "A");
        Screens.pick(search, R.id.installmentSpinner, "Tuition fee - Term 2");
        search.findViewById(R.id.btnSearch).performClick();
        TestServer.await(() -> text(search, R.id.tvCounterDisplay).equals("Showing 1 Results"));
        shadowOf(search).clickMenuItem(R.id.sendReminder);
        shadowOf(search).clickMenuItem(R.id.toggleSelection);
        search.findViewById(R.id.btnSendNotificationReminder).performClick();
        TestServer.await(() -> "Fee reminder sent to 1 student(s).".equals(ShadowToast.getTextOfLatestToast()));
        // Sending also adds a notification; index 9, the tenth stored entry, is expected to carry
        // user id 301.
        assertEquals("301", server.store.list("notifications").get(9).getAsJsonObject().get("user_id").getAsString());

        TestServer.signIn("gvhs.riya", "Riya@2024");
        // A new EduDatabase is opened on each check until it reports 201 as the logged-in user, so
        // the inbox below opens under the new account.
        TestServer.await(() -> "201".equals(new com.brirotro.edu.database.EduDatabase(RuntimeEnvironment.getApplication()).getLoggedInUser().userId));
        SuperActivity inbox = Robolectric.buildActivity(SuperActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 2)).setup().get();
        RecyclerView list = Screens.view(inbox, R.id.notification_list);
        // Five items, one more than the four this account's list holds at the start of TrashTest;
        // the extra one is the reminder read below.
        TestServer.await(() -> list.getAdapter().getItemCount() == 5);
        Screens.layout(inbox);
        // findViewById returns the first notification_name in the laid-out tree, so the reminder
        // must be the top row.
        assertEquals("Reminder: Tuition fee - Term 2 is due on 2026-11-15", text(inbox, R.id.notification_name));
    }

    @Test
    public void adminFindsAStudentByNameAndOpensTheFees() throws Exception {
        Intent menu = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 21);
        SuperActivity home = Robolectric.buildActivity(SuperActivity.class, menu).setup().get();
        Screens.view(home, R.id.cvSearchByStudent).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FeeSearchCommonActivity.class.getName(), next.getComponent().getClassName());

        FeeSearchCommonActivity search = Robolectric.buildActivity(FeeSearchCommonActivity.class, next).setup().get();
        ((EditText) search.findViewById(R.id.etSearch)).setText("shar");
        // Moves the main looper clock forward one second, so any search posted with a delay after
        // the text change gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        RecyclerView list = search.findViewById(R.id.rvStudentList);
        TestServer.await(() -> list.getAdapter().getItemCount() == 2);
        Screens.layout(search);
        // The two matches for shar may arrive in either order, so the row is found by name; if
        // neither reads Arjun Sharma, arjun stays null and the next use throws.
        View arjun = null;
        for (int i = 0; i < 2; i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText().toString().equals("Arjun Sharma")) {
                arjun = list.getChildAt(i);
            }
        }
        // The class label keeps its brackets and a trailing space after 7-B.
        assertEquals("[7-B] ", ((TextView) arjun.findViewById(R.id.tvClasses)).getText().toString());
        arjun.performClick();
        Intent fees = shadowOf(search).getNextStartedActivity();
        assertEquals(FeesDetailActivity.class.getName(), fees.getComponent().getClassName());
        // The student id travels as a string extra under Student_id: 202 for Arjun here, as 201
        // for Riya in the installment test.
        assertEquals("202", fees.getStringExtra("Student_id"));
    }
}
