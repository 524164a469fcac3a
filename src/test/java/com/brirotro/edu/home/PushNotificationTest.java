/*
 * Starts PushNotificationActivity with the extras a tapped notification carries, then checks the
 * intent it starts next: the target screen, the menu number and the extras passed on. tap builds
 * the intent for account 201 with at most one extra. The staff and account-switch tests build
 * their intents inline, because they need other accounts or several extras. Each test that needs a
 * session signs in first; the no-session test expects the login screen instead.
 */
package com.brirotro.edu.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.BirthdayGreetingsActivity;
import com.brirotro.edu.activity.LauncherActivity;
import com.brirotro.edu.activity.LoginActivity;
import com.brirotro.edu.activity.PushNotificationActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A tapped push notification opens the screen of its type for the addressed account, and always
 * closes itself; without a stored session it asks to sign in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Before
    public void setUp() throws Exception {
        // The server is started but not kept, because no test here reads its store.
        TestServer.start();
    }

    private static PushNotificationActivity tap(String type, String extraKey, String extraValue) {
        HomeTests.drain();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushNotificationActivity.class);
        intent.putExtra("pushNotificationType", type);
        // MASTER_ID names the account the notification is for. Account 201 is the one the student
        // sign-in stores, so for those tests no switch is involved.
        intent.putExtra("MASTER_ID", "201");
        // A null key means the notification carries no extra data.
        if (extraKey != null) {
            intent.putExtra(extraKey, extraValue);
        }
        return Robolectric.buildActivity(PushNotificationActivity.class, intent).setup().get();
    }

    @Test
    public void normalPushOpensTheNotificationListAndBackGoesHome() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        PushNotificationActivity push = tap("normal", null, null);
        // The push activity is already finishing once it has routed.
        assertTrue(push.isFinishing());
        Intent target = HomeTests.next(push);
        assertEquals(SuperActivity.class.getName(), target.getComponent().getClassName());
        // Menu 2 is the notification list, which is expected to load four stored notifications.
        assertEquals(2, target.getIntExtra("menu_name", 0));

        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, target).setup().get();
        RecyclerView list = screen.findViewById(R.id.notification_list);
        TestServer.await(() -> list.getAdapter().getItemCount() == 4);

        // Because the screen was opened from a push, back starts the launcher with fromPush set.
        screen.onBackPressed();
        Intent home = HomeTests.next(screen);
        assertEquals(LauncherActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("fromPush", false));
    }

    @Test
    public void birthdayPushShowsTheGreeting() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        // The payload is JSON under pushExtraData, and its m field holds HTML. The card shows it
        // rendered, so the bold tags are gone from the text.
        PushNotificationActivity push = tap("birthday", "pushExtraData", "{\"m\":\"Happy birthday, <b>Riya</b>!\"}");
        Intent target = HomeTests.next(push);
        assertTrue(target.getBooleanExtra("isStudentBirthday", false));
        BirthdayGreetingsActivity card = Robolectric.buildActivity(BirthdayGreetingsActivity.class, target).setup().get();
        assertEquals("Happy birthday, Riya!", ((TextView) card.findViewById(R.id.tvBirthdayText)).getText().toString());
    }

    @Test
    public void withoutSessionPushAsksToSignIn() throws Exception {
        // There is no signIn here, so no session is stored. The activity starts LoginActivity,
        // shows the try-to-login toast and still finishes.
        PushNotificationActivity push = tap("normal", null, null);
        Intent target = HomeTests.next(push);
        assertEquals(LoginActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(push.getString(R.string.toast_try_to_login), ShadowToast.getTextOfLatestToast());
        assertTrue(push.isFinishing());
    }

    @Test
    public void studentModulePushOpensTheModuleOnItsDay() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        // A student's assignment push opens menu 10 and passes the date through unchanged,
        // together with fromPush.
        PushNotificationActivity push = tap("assignment", "assignmentDate", "2026-12-14");
        Intent target = HomeTests.next(push);
        assertEquals(SuperActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(10, target.getIntExtra("menu_name", 0));
        assertEquals("2026-12-14", target.getStringExtra("assignmentDate"));
        assertTrue(target.getBooleanExtra("fromPush", false));
    }

    @Test
    public void staffPushCarriesItsExtras() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        HomeTests.drain();
        // routeID is sent as a string and isPickup as an int, and each is read back with the same
        // type. The -1 default makes a missing isPickup fail the check.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushNotificationActivity.class)
                .putExtra("pushNotificationType", "transport").putExtra("MASTER_ID", "102")
                .putExtra("routeID", "2").putExtra("isPickup", 1);
        PushNotificationActivity push = Robolectric.buildActivity(PushNotificationActivity.class, intent).setup().get();
        Intent target = HomeTests.next(push);
        assertEquals(11, target.getIntExtra("menu_name", 0));
        assertEquals("2", target.getStringExtra("routeID"));
        assertEquals(1, target.getIntExtra("isPickup", -1));
    }

    @Test
    public void pushForTheOtherOfTwoAccountsSwitchesToIt() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        // Signing in a second account through LoginHandler makes it the logged-in user, as the
        // assertion after the await shows. The await waits until both accounts are stored.
        new com.brirotro.edu.utils.LoginHandler(RuntimeEnvironment.getApplication(), "gvhs.vikram", "Teach@2024", true, false);
        com.brirotro.edu.database.EduDatabase database = new com.brirotro.edu.database.EduDatabase(RuntimeEnvironment.getApplication());
        TestServer.await(() -> database.getAllUsers().size() == 2);
        assertEquals("102", database.getLoggedInUser().userId);
        HomeTests.drain();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushNotificationActivity.class)
                .putExtra("pushNotificationType", "leave").putExtra("MASTER_ID", "101");
        PushNotificationActivity push = Robolectric.buildActivity(PushNotificationActivity.class, intent).setup().get();
        Intent target = HomeTests.next(push);
        assertEquals("101", database.getLoggedInUser().userId);
        assertEquals(27, target.getIntExtra("menu_name", 0));
    }

    @Test
    public void assignmentPushForStaffClosesWithoutOpeningAScreen() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        // For a staff account the same assignment push is only checked to finish; no next intent
        // is read.
        PushNotificationActivity push = tap("assignment", "assignmentDate", "2026-12-14");
        assertTrue(push.isFinishing());
    }
}
