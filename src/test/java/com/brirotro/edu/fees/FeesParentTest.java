/*
 * Checks a parent's view of a child's fees against a test backend, with a parent account signed in
 * before every test. The first test goes from the Fees menu through the child picker to the detail
 * screen. The second opens the detail directly with the child's extras, follows its see-all link
 * to the full list, and switches the list's filter to bring up rows with payment details.
 */
package com.brirotro.edu.fees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.FeesDetailActivity;
import com.brirotro.edu.activity.FeesListActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A parent opens Fees (menu 21), picks a child and sees the child's fees: payable, paid, discount,
 * remaining and the next installment due.
 */
@RunWith(RobolectricTestRunner.class)
public class FeesParentTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        TestServer.signIn("gvhs.meera", "Parent@2024");
    }

    /**
     * Overloads of one lookup, one searching an activity and one a single row; both throw if the
     * id is missing or is not a TextView.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void parentSeesChildsFeesDueAndPaid() throws Exception {
        Intent menu = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 21);
        SuperActivity home = Robolectric.buildActivity(SuperActivity.class, menu).setup().get();
        ListView children = Screens.view(home, R.id.child_listview);
        // The null check keeps getCount from throwing while no adapter is set yet.
        TestServer.await(() -> children.getAdapter() != null && children.getAdapter().getCount() == 2);
        // A ListView only creates child views once it is measured and laid out, so this pass gives
        // getChildAt real rows.
        children.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        children.layout(0, 0, 1080, 1920);
        // The two children may come in either order: index 0 is chosen when its student_id reads
        // 202, otherwise 1.
        int arjun = ((TextView) children.getChildAt(0).findViewById(R.id.student_id)).getText().toString().trim().equals("202") ? 0 : 1;
        // The row index is passed as both the position and the id.
        children.performItemClick(children.getChildAt(arjun), arjun, arjun);

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FeesDetailActivity.class.getName(), next.getComponent().getClassName());
        FeesDetailActivity fees = Robolectric.buildActivity(FeesDetailActivity.class, next).setup().get();
        TestServer.await(() -> fees.findViewById(R.id.exam_mainContainer).getVisibility() == View.VISIBLE);

        assertEquals("Arjun Sharma", text(fees, R.id.tvStudentName));
        // endsWith leaves the currency symbol out of the check. The figures agree: 17000 payable,
        // less 1000 discount, less 15000 paid, leaves the 1000.00 remaining asserted below.
        assertTrue(text(fees, R.id.tvPayable).endsWith(" 17000"));
        assertTrue(text(fees, R.id.tvDiscount).endsWith(" 1000"));
        assertTrue(text(fees, R.id.tvPaid).endsWith(" 15000"));
        assertTrue(text(fees, R.id.tvRemaining).endsWith(" 1000.00"));
        assertEquals("Laboratory fee", text(fees, R.id.tvTitle));
        // The next installment due is the Laboratory fee on 10-01-2027, which is also the only row
        // the full list shows before filtering.
        assertEquals("Due: 10-01-2027", text(fees, R.id.tvDueDate));
    }

    /** The first view under root showing the text. */
    private static View withText(View root, String text) {
        // Searches depth-first in child order: the first TextView whose whole text equals the
        // target wins, and null comes back when none does.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View row(android.app.Activity a, int index) {
        // Lays out the whole window on each call so the RecyclerView has bound its rows; index is
        // a child index among the laid-out rows, not an adapter position.
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return ((RecyclerView) a.findViewById(R.id.rv_fees_list)).getChildAt(index);
    }

    @Test
    public void parentSeesAllInstallmentsDueThenPaid() throws Exception {
        Intent child = new Intent(RuntimeEnvironment.getApplication(), FeesDetailActivity.class)
                .putExtra("Student_id", "202").putExtra("Student_name", "Arjun Sharma");
        FeesDetailActivity fees = Robolectric.buildActivity(FeesDetailActivity.class, child).setup().get();
        TestServer.await(() -> fees.findViewById(R.id.exam_mainContainer).getVisibility() == View.VISIBLE);
        // The see-all link is found by its string resource, not by id; if no view shows that text,
        // withText returns null and the click throws.
        withText(fees.getWindow().getDecorView(), fees.getString(R.string.fees_see_all)).performClick();
        Intent next = shadowOf(fees).getNextStartedActivity();
        // The list screen reads the student under studentId, a different key from the Student_id
        // the detail screen received.
        assertEquals("202", next.getStringExtra("studentId"));

        FeesListActivity list = Robolectric.buildActivity(FeesListActivity.class, next).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv_fees_list);
        // Only the adapter's presence is awaited; the count is asserted right away, so the rows
        // must already be in it when it is set.
        TestServer.await(() -> rows.getAdapter() != null);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Laboratory fee", text(row(list, 0), R.id.tvTitle));
        assertEquals("PENDING", text(row(list, 0), R.id.tvFeeStatus));
        assertEquals("Due date: 10-01-2027", text(row(list, 0), R.id.tvDueDate));

        shadowOf(list).clickMenuItem(R.id.filter);
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the filter's second entry, position 1, with a null view; afterwards both rows
        // carry payment details, a paid date on the first and an order id on the second.
        filter.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Tuition fee - Term 2", text(row(list, 1), R.id.tvTitle));
        assertEquals("ORDER ID: GVHS-FEE-T-77", text(row(list, 1), R.id.tvTransactionId));
        // On a paid row, tvDueDate holds the paid date under a Paid date label instead of Due
        // date.
        assertEquals("Paid date: 12-06-2026", text(row(list, 0), R.id.tvDueDate));
    }
}
