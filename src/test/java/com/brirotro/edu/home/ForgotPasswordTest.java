/*
 * Covers the forgot-password screen. openFromLogin builds LoginActivity, types a name, clicks
 * Forgot password, and builds ForgotPasswordActivity from the intent that click started, so the
 * typed name reaches the screen only through that intent. Sending goes through the screen's send
 * menu item. On success the screen shows forget_notice, clears the field and adds one entry to the
 * server's password_resets list. An empty name gives a field error, and an unknown name gives a
 * toast.
 */
package com.brirotro.edu.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.ForgotPasswordActivity;
import com.brirotro.edu.activity.LoginActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Forgot password, opened from the login screen with the typed user name: the server stores a
 * reset request for that account; an unknown or empty name gets the screen's errors.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    /**
     * Read to check which resets the server stored.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    private ForgotPasswordActivity openFromLogin(String typed) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.username_edittext)).setText(typed);
        login.findViewById(R.id.tvForgotPassword).performClick();
        // The started intent carries the typed name to the next screen.
        Intent intent = HomeTests.next(login);
        // Building from the captured intent, not a new one, is what brings the typed name to the
        // field.
        return Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
    }

    @Test
    public void requestsAResetForTheTypedUser() throws Exception {
        ForgotPasswordActivity screen = openFromLogin("gvhs.vikram");
        EditText username = screen.findViewById(R.id.username_edittext);
        assertEquals("gvhs.vikram", username.getText().toString());
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.send));
        // The request goes to the server asynchronously, so the test waits for the notice to
        // appear.
        TestServer.await(() -> screen.findViewById(R.id.forget_notice).getVisibility() == View.VISIBLE);
        // After a successful request the name field is cleared.
        assertEquals("", username.getText().toString());
        assertEquals(1, server.store.list("password_resets").size());
        // The stored request names account 102, the id of the user typed above.
        assertEquals("102", server.store.list("password_resets").get(0).getAsJsonObject().get("user_id").getAsString());
    }

    @Test
    public void unknownOrEmptyUserNameGetsAnError() throws Exception {
        ForgotPasswordActivity screen = openFromLogin("");
        EditText username = screen.findViewById(R.id.username_edittext);
        shadowOf(screen).clickMenuItem(R.id.send);
        // The empty name is caught on the screen itself: the error is set at once, with no wait
        // and no request.
        assertEquals("User name is required.", username.getError().toString());

        username.setText("gvhs.nobody");
        shadowOf(screen).clickMenuItem(R.id.send);
        // The server rejects an unknown name, and the screen shows its error toast.
        TestServer.await(() -> screen.getString(R.string.error_forgot_password).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, screen.findViewById(R.id.forget_notice).getVisibility());
        // A rejected name stores no reset and leaves the notice hidden.
        assertEquals(0, server.store.list("password_resets").size());
    }
}
