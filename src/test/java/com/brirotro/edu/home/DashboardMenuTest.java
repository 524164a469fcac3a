/*
 * Drives the dashboard's account menu with the admin signed in. pick calls onClickMenu directly
 * and chooses a popup item through HomeTests. Each test builds its Dashboard only after the
 * account setup it needs. The logout test checks both sides: the local EduDatabase user list and
 * the per-account tokens in the server store. The add-account test steps through empty, duplicate,
 * wrong and then correct credentials in one dialog. The switch test picks the one listed account
 * and waits 250 ms of main-looper time. After logout or a switch, the dashboard must start
 * LauncherActivity.
 */
package com.brirotro.edu.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.Dashboard;
import com.brirotro.edu.activity.LauncherActivity;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.LoginHandler;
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

/** The dashboard's account menu (the three dots): log out, add an account, switch account. */
@RunWith(RobolectricTestRunner.class)
public class DashboardMenuTest {

    /**
     * Used to check which accounts still hold a token after logout.
     */
    private BackendServer server;
    /**
     * Local account store, read to count stored users and find the logged-in one.
     */
    private EduDatabase database;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        database = new EduDatabase(RuntimeEnvironment.getApplication());
        TestServer.signIn("gvhs.admin", "Admin@2024");
    }

    private Dashboard dashboard() {
        // Drains pending work first, so the dashboard is built after everything the test set up.
        HomeTests.drain();
        return Robolectric.buildActivity(Dashboard.class, new Intent(RuntimeEnvironment.getApplication(), Dashboard.class)).setup().get();
    }

    /** Opens the menu and picks the item. */
    private static void pick(Dashboard dashboard, int itemId) {
        // Calls the handler directly instead of clicking a view; the grid is the view passed in.
        dashboard.onClickMenu(dashboard.findViewById(R.id.rv));
        HomeTests.pickPopupItem(itemId);
    }

    @Test
    public void logoutWithTwoAccountsKeepsTheOther() throws Exception {
        new LoginHandler(RuntimeEnvironment.getApplication(), "gvhs.vikram", "Teach@2024", true, false);
        TestServer.await(() -> database.getAllUsers().size() == 2);
        Dashboard dashboard = dashboard();
        // The last account signed in, 102, is the logged-in one, so logout acts on it.
        pick(dashboard, R.id.logout);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Logout runs in the background, so the test waits for the local store to drop to one
        // user.
        TestServer.await(() -> database.getAllUsers().size() == 1);
        assertEquals("101", database.getAllUsers().get(0).userId);
        // The logged-out account loses its server token while 101 keeps its own, so logout ends
        // only the current session.
        assertFalse(server.store.account("102").has("token"));
        assertTrue(server.store.account("101").has("token"));
        assertEquals(LauncherActivity.class.getName(), HomeTests.next(dashboard).getComponent().getClassName());
    }

    @Test
    public void addAccountRefusesEmptyDuplicateAndWrongThenSignsIn() throws Exception {
        Dashboard dashboard = dashboard();
        pick(dashboard, R.id.addAccount);
        Dialog login = ShadowDialog.getLatestDialog();
        EditText username = login.findViewById(R.id.username_edittext);
        EditText password = login.findViewById(R.id.password_edittext);
        // Both fields are empty; the refusal toast is checked at once, with no wait.
        login.findViewById(R.id.submit_button).performClick();
        assertEquals(dashboard.getString(R.string.error_login_username_and_password), ShadowToast.getTextOfLatestToast());

        username.setText("gvhs.admin");
        password.setText("Admin@2024");
        login.findViewById(R.id.submit_button).performClick();
        assertEquals(dashboard.getString(R.string.error_already_logged), ShadowToast.getTextOfLatestToast());

        username.setText("gvhs.vikram");
        password.setText("wrong");
        login.findViewById(R.id.submit_button).performClick();
        // A wrong password is refused only by the server, so the test waits for its message. No
        // account is added, so the count stays at 1.
        TestServer.await(() -> "Invalid user name or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, database.getAllUsers().size());

        password.setText("Teach@2024");
        login.findViewById(R.id.submit_button).performClick();
        TestServer.await(() -> database.getAllUsers().size() == 2);
        // The newly added account becomes the logged-in user.
        assertEquals("102", database.getLoggedInUser().userId);
    }

    @Test
    public void switchAccountSignsInTheOther() throws Exception {
        new LoginHandler(RuntimeEnvironment.getApplication(), "gvhs.vikram", "Teach@2024", true, false);
        TestServer.await(() -> database.getAllUsers().size() == 2);
        Dashboard dashboard = dashboard();
        pick(dashboard, R.id.switchUser);
        ListView users = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Two accounts are stored but the list holds one, the account not logged in; picking
        // position 0 must log in 101.
        assertEquals(1, users.getAdapter().getCount());
        // A fresh row view is built for position 0 and passed with position 0 and id 0 to the
        // list's item-click listener.
        users.performItemClick(users.getAdapter().getView(0, null, users), 0, 0);
        // Gives the switch 250 ms of main-looper time before its result is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));

        assertEquals("101", database.getLoggedInUser().userId);
        assertEquals(LauncherActivity.class.getName(), HomeTests.next(dashboard).getComponent().getClassName());
    }
}
