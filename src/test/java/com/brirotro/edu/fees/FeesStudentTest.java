/*
 * Tests the other entries into the fee screens against the test backend. Small helpers build
 * SuperActivity for a menu number, wait for and take the next started intent, and build the fee
 * detail screen once its data shows. Each test signs in as the role it needs. Some first change
 * the backend store, such as an account's rights or children, so the screen meets that state.
 * Started intents are taken off the shadow of the activity that started them, so each one can be
 * taken only once.
 */
package com.brirotro.edu.fees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.FeesDetailActivity;
import com.brirotro.edu.activity.FeesListActivity;
import com.brirotro.edu.activity.PushNotificationActivity;
import com.brirotro.edu.activity.RealtimeBusMapActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The fee screens' other ways in: the summary's reload, a student's own fee list, a parent of one
 * child, the fee push and the fee notification row.
 */
@RunWith(RobolectricTestRunner.class)
public class FeesStudentTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    /**
     * setup runs the activity through to resumed, which is where it decides what the menu number
     * opens.
     */
    private static SuperActivity menu(int menuName) {
        Intent menu = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", menuName);
        return Robolectric.buildActivity(SuperActivity.class, menu).setup().get();
    }

    /** The next screen the activity starts, once it starts one. */
    private static Intent next(android.app.Activity from) throws InterruptedException {
        // The peek waits without consuming, and only the get after it removes the intent from the
        // shadow's queue.
        TestServer.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private static FeesDetailActivity fees(Intent intent) throws InterruptedException {
        FeesDetailActivity fees = Robolectric.buildActivity(FeesDetailActivity.class, intent).setup().get();
        // Callers read the student name or open the list only after this container turns visible.
        TestServer.await(() -> fees.findViewById(R.id.exam_mainContainer).getVisibility() == View.VISIBLE);
        return fees;
    }

    /** The reload asks again; a refusal shows the server's words. */
    @Test
    public void feeSummaryReloadShowsTheServersRefusal() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity home = menu(21);
        View statistics = Screens.view(home, R.id.containerStatisticsData);
        TestServer.await(() -> statistics.getVisibility() == View.VISIBLE);

        // Removing the Fees right from account 101 in the store changes the server's next answer
        // without a new sign-in, so the reload meets the refusal.
        server.store.account("101").getAsJsonObject("rights").remove("Fees");
        home.findViewById(R.id.tvReload).performClick();
        TextView refused = home.findViewById(R.id.tvNoStatisticsData);
        TestServer.await(() -> refused.getVisibility() == View.VISIBLE);
        assertEquals("You have no rights to see the fee collection.", refused.getText().toString());
        assertEquals(View.GONE, statistics.getVisibility());
    }

    @Test
    public void studentOpensTheirFeeList() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        Intent detail = next(menu(21));
        assertEquals("201", detail.getStringExtra("Student_id"));
        FeesDetailActivity fees = fees(detail);
        // Called directly, with null for the view, in place of a button tap.
        fees.onSeeMoreClick(null);
        Intent intent = next(fees);
        assertEquals(FeesListActivity.class.getName(), intent.getComponent().getClassName());
        FeesListActivity list = Robolectric.buildActivity(FeesListActivity.class, intent).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv_fees_list);
        // The adapter exists only after the load, hence the null check before counting the two fee
        // rows.
        TestServer.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
    }

    /** With one child, the fee and transport menus open that child's screens without the child list. */
    @Test
    public void parentOfOneChildGoesStraightToTheChild() throws Exception {
        JsonArray one = new JsonArray();
        one.add("201");
        // With a single child 201, parent account 301 skips the child list in both menus.
        server.store.account("301").add("children", one);
        TestServer.signIn("gvhs.meera", "Parent@2024");
        // the sign-in's own start screen (the agreement) is not this test's
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // Idling the main looper between takes lets anything the sign-in queued be started and
            // drained before the test's own screens.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        Intent detail = next(menu(21));
        assertEquals("201", detail.getStringExtra("Student_id"));
        assertEquals("Riya Sharma", ((TextView) fees(detail).findViewById(R.id.tvStudentName)).getText().toString());

        SuperActivity transport = menu(11);
        // The transport fragment appears only after the children have loaded, so the card is
        // fetched through Screens.view.
        Screens.view(transport, R.id.cvPickup).performClick();
        Intent map = next(transport);
        assertEquals(RealtimeBusMapActivity.class.getName(), map.getComponent().getClassName());
        // The map screen receives the child's id as userID, not as Student_id.
        assertEquals("201", map.getStringExtra("userID"));
    }

    @Test
    public void feeDuePushOpensTheStudentsFees() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        Intent push = new Intent(RuntimeEnvironment.getApplication(), PushNotificationActivity.class)
                .putExtra("pushNotificationType", "fees").putExtra("MASTER_ID", "201").putExtra("Student_id", "201");
        // The push screen only forwards the tap; the detail intent it starts carries fromPush.
        Intent intent = next(Robolectric.buildActivity(PushNotificationActivity.class, push).setup().get());
        assertTrue(intent.getBooleanExtra("fromPush", false));
        assertEquals("Riya Sharma", ((TextView) fees(intent).findViewById(R.id.tvStudentName)).getText().toString());
    }

    @Test
    public void feeNotificationRowOpensTheStudentsFees() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        SuperActivity inbox = menu(2);
        RecyclerView list = Screens.view(inbox, R.id.notification_list);
        // Four notifications load; the fee one is then found by its text, not its position.
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        com.brirotro.edu.feedback.Screens.layout(list);
        com.brirotro.edu.feedback.Screens.row(list, "Fees of the second term are due").performClick();
        Intent intent = next(inbox);
        assertEquals(FeesDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("201", intent.getStringExtra("Student_id"));
        fees(intent);
    }

    /** A student picks a due installment in the list: the action bar offers to pay it. */
    @Test
    public void pickingADueInstallmentOffersThePayment() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        FeesDetailActivity fees = fees(next(menu(21)));
        fees.onSeeMoreClick(null);
        FeesListActivity list = Robolectric.buildActivity(FeesListActivity.class, next(fees)).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv_fees_list);
        TestServer.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        // The layout pass binds the rows so that getChildAt(0) has a view to click.
        Screens.layout(list);
        rows.getChildAt(0).performClick();
        // The action mode is held in the AppCompat delegate's private mActionMode field and is
        // read by reflection.
        java.lang.reflect.Field field = list.getDelegate().getClass().getDeclaredField("mActionMode");
        field.setAccessible(true);
        android.support.v7.view.ActionMode mode = (android.support.v7.view.ActionMode) field.get(list.getDelegate());
        assertTrue(mode.getMenu().findItem(R.id.item_make_payment).isVisible());
    }

    /** Pulling the fee summary down again still shows the class once. */
    @Test
    public void reloadShowsTheClassOnce() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        FeesDetailActivity fees = fees(next(menu(21)));
        com.brirotro.edu.utils.StdDivTokenView classes = fees.findViewById(R.id.tokenViewStdDiv);
        TestServer.await(() -> classes.getObjects().size() == 1);
        android.support.v4.widget.SwipeRefreshLayout swipe = fees.findViewById(R.id.swipeLayout);
        // onRefresh is called as a swipe would call it. Waiting for refreshing to clear and then
        // idling the looper lets the reload's posted updates land before the tokens are counted.
        fees.onRefresh();
        TestServer.await(() -> !swipe.isRefreshing());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Still one token, so the reload replaced the class instead of adding it a second time.
        assertEquals(1, classes.getObjects().size());
    }
}
