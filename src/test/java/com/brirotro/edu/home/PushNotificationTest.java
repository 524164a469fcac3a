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
        TestServer.start();
    }

    private static PushNotificationActivity tap(String type, String extraKey, String extraValue) {
        HomeTests.drain();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushNotificationActivity.class);
        intent.putExtra("pushNotificationType", type);
        intent.putExtra("MASTER_ID", "201");
        if (extraKey != null) {
            intent.putExtra(extraKey, extraValue);
        }
        return Robolectric.buildActivity(PushNotificationActivity.class, intent).setup().get();
    }

    @Test
    public void normalPushOpensTheNotificationListAndBackGoesHome() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        PushNotificationActivity push = tap("normal", null, null);
        assertTrue(push.isFinishing());
        Intent target = HomeTests.next(push);
        assertEquals(SuperActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(2, target.getIntExtra("menu_name", 0));

        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, target).setup().get();
        RecyclerView list = screen.findViewById(R.id.notification_list);
        TestServer.await(() -> list.getAdapter().getItemCount() == 4);

        screen.onBackPressed();
        Intent home = HomeTests.next(screen);
        assertEquals(LauncherActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("fromPush", false));
    }

    @Test
    public void birthdayPushShowsTheGreeting() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        PushNotificationActivity push = tap("birthday", "pushExtraData", "{\"m\":\"Happy birthday, <b>Riya</b>!\"}");
        Intent target = HomeTests.next(push);
        assertTrue(target.getBooleanExtra("isStudentBirthday", false));
        BirthdayGreetingsActivity card = Robolectric.buildActivity(BirthdayGreetingsActivity.class, target).setup().get();
        assertEquals("Happy birthday, Riya!", ((TextView) card.findViewById(R.id.tvBirthdayText)).getText().toString());
    }

    @Test
    public void withoutSessionPushAsksToSignIn() throws Exception {
        PushNotificationActivity push = tap("normal", null, null);
        Intent target = HomeTests.next(push);
        assertEquals(LoginActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(push.getString(R.string.toast_try_to_login), ShadowToast.getTextOfLatestToast());
        assertTrue(push.isFinishing());
    }
}
