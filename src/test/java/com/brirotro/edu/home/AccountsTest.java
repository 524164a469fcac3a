/*
 * Covers two drawer flows with the admin account already signed in. The first adds a second
 * account through the login dialog. The second switches from the current account to another stored
 * one by tapping its avatar. setUp opens EduDatabase on the application context, so each test
 * checks the accounts actually stored on the device, not only what the screen shows. Both flows
 * end with the screen starting LauncherActivity.
 */
package com.brirotro.edu.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.LauncherActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.LoginHandler;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * Several accounts on one device, from the drawer: "Add account" signs another account in beside
 * the current one (an account already stored is refused); tapping another account's avatar
 * switches to it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * The local account store; it is read after each action to see which users are saved and which
     * one is logged in.
     */
    private EduDatabase database;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        TestServer.signIn("gvhs.admin", "Admin@2024");
        database = new EduDatabase(RuntimeEnvironment.getApplication());
    }

    @Test
    public void addAccountFromTheDrawer() throws Exception {
        SuperActivity screen = HomeTests.openMenu(1);
        RecyclerView drawer = screen.findViewById(R.id.rvDrawerMenu);
        // The drawer's adapter is attached later, so the test waits for it before touching any
        // row.
        TestServer.await(() -> drawer.getAdapter() != null);
        ((View) screen.findViewById(R.id.ivDropDown).getParent()).performClick();
        List<String> rows = HomeTests.texts(drawer, R.id.tvTitle);
        assertEquals(screen.getString(R.string.text_drawer_label_add_account), rows.get(rows.size() - 1));
        drawer.getChildAt(rows.size() - 1).performClick();

        Dialog login = ShadowDialog.getLatestDialog();
        EditText username = login.findViewById(R.id.username_edittext);
        EditText password = login.findViewById(R.id.password_edittext);
        username.setText("gvhs.admin");
        password.setText("Admin@2024");
        login.findViewById(R.id.submit_button).performClick();
        // Asserted with no wait, so a stored account has to be refused synchronously on the click.
        assertEquals(screen.getString(R.string.error_already_logged), ShadowToast.getTextOfLatestToast());

        // The same dialog stays open after the refusal, so its fields are simply overwritten.
        username.setText("gvhs.vikram");
        password.setText("Teach@2024");
        login.findViewById(R.id.submit_button).performClick();
        // Two users means the current account plus the new one. The newly signed-in account (102)
        // then becomes the logged-in user.
        TestServer.await(() -> database.getAllUsers().size() == 2);
        assertEquals("102", database.getLoggedInUser().userId);
        assertEquals(LauncherActivity.class.getName(), HomeTests.next(screen).getComponent().getClassName());
    }

    @Test
    public void tappingAnotherAccountsAvatarSwitchesToIt() throws Exception {
        // Signs a second account in outside the UI, so two accounts are stored before the drawer
        // is built.
        new LoginHandler(RuntimeEnvironment.getApplication(), "gvhs.vikram", "Teach@2024", true, false);
        TestServer.await(() -> database.getAllUsers().size() == 2);
        SuperActivity screen = HomeTests.openMenu(1);
        View otherAvatar = screen.findViewById(R.id.ivUser1);
        // The avatar's tag holds the other account's user id; 101 is the id that must be logged in
        // after the tap.
        assertEquals("101", otherAvatar.getTag());

        otherAvatar.performClick();
        // Moves the main looper clock forward 250 ms; the switch and the launcher start are
        // expected within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Intent restart = HomeTests.next(screen);
        assertEquals(LauncherActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("101", database.getLoggedInUser().userId);
    }
}
