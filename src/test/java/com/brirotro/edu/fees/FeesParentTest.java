package com.brirotro.edu.fees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.FeesDetailActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void parentSeesChildsFeesDueAndPaid() throws Exception {
        Intent menu = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 21);
        SuperActivity home = Robolectric.buildActivity(SuperActivity.class, menu).setup().get();
        ListView children = home.findViewById(R.id.child_listview);
        TestServer.await(() -> children.getAdapter() != null && children.getAdapter().getCount() == 2);
        children.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        children.layout(0, 0, 1080, 1920);
        int arjun = ((TextView) children.getChildAt(0).findViewById(R.id.student_id)).getText().toString().trim().equals("202") ? 0 : 1;
        children.performItemClick(children.getChildAt(arjun), arjun, arjun);

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FeesDetailActivity.class.getName(), next.getComponent().getClassName());
        FeesDetailActivity fees = Robolectric.buildActivity(FeesDetailActivity.class, next).setup().get();
        TestServer.await(() -> fees.findViewById(R.id.exam_mainContainer).getVisibility() == View.VISIBLE);

        assertEquals("Arjun Sharma", text(fees, R.id.tvStudentName));
        assertTrue(text(fees, R.id.tvPayable).endsWith(" 17000"));
        assertTrue(text(fees, R.id.tvDiscount).endsWith(" 1000"));
        assertTrue(text(fees, R.id.tvPaid).endsWith(" 15000"));
        assertTrue(text(fees, R.id.tvRemaining).endsWith(" 1000.00"));
        assertEquals("Laboratory fee", text(fees, R.id.tvTitle));
        assertEquals("Due: 10-01-2027", text(fees, R.id.tvDueDate));
    }
}
