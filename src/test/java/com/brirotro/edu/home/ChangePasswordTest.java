/*
 * Runs against a fresh ChangePasswordActivity built after the student signs in. send fills the
 * old, new and confirm fields and fires the send menu item. password reads the student's stored
 * password back from the server, so each test checks the server's state, not the screen's. The
 * tests cover three outcomes. A valid change finishes the screen and stores the new password. A
 * wrong old password gets the server's message back while the screen stays open. Each bad-input
 * case shows its own error toast and leaves the stored password as it was.
 */
package com.brirotro.edu.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.ChangePasswordActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Change password (from the profile's menu): the server then holds the new password; the screen's
 * checks stop bad input before any call, and the server refuses a wrong old password.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    private BackendServer server;
    /**
     * Built anew in setUp for each test, after sign-in.
     */
    private ChangePasswordActivity screen;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        TestServer.signIn("gvhs.riya", "Riya@2024");
        screen = Robolectric.buildActivity(ChangePasswordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class)).setup().get();
    }

    private void send(String oldPassword, String newPassword, String confirm) {
        ((EditText) screen.findViewById(R.id.old_password_editText)).setText(oldPassword);
        ((EditText) screen.findViewById(R.id.new_password_edittext)).setText(newPassword);
        ((EditText) screen.findViewById(R.id.confirm_password_edittext)).setText(confirm);
        // clickMenuItem returns whether the activity handled the item, so a send item that is
        // missing or ignored fails the test here.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.send));
    }

    private String password() {
        // Reads account 201, the signed-in student, straight from the server's store.
        return server.store.account("201").get("password").getAsString();
    }

    @Test
    public void changesThePasswordOnTheServer() throws Exception {
        send("Riya@2024", "Riya#2025x", "Riya#2025x");
        // Success is seen only as the screen finishing after the server replies, so the test waits
        // for it.
        TestServer.await(() -> screen.isFinishing());
        assertEquals("Riya#2025x", password());
        assertEquals(screen.getString(R.string.successful_password_change), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongOldPasswordIsRefusedByTheServer() throws Exception {
        send("Wrong@2024", "Riya#2025x", "Riya#2025x");
        // Only the server can tell the old password is wrong, so the test waits for its message
        // text to arrive as a toast.
        TestServer.await(() -> "The old password is not correct.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertEquals("Riya@2024", password());
    }

    @Test
    public void badInputIsStoppedBeforeAnyCall() {
        // Each row holds old, new and confirm plus the expected error. A new password equal to the
        // old one expects error_different_password. A confirm that differs from the new one
        // expects error_same_password. The 6-character Ri#25x expects the size error, and letters
        // and digits only expect the format error.
        Object[][] cases = {
                {"", "Riya#2025x", "Riya#2025x", R.string.error_required_old_password},
                {"Riya@2024", "", "", R.string.error_required_new_password},
                {"Riya@2024", "Riya#2025x", "", R.string.error_required_confirm_password},
                {"Riya@2024", "Riya@2024", "Riya@2024", R.string.error_different_password},
                {"Riya@2024", "Riya#2025x", "Riya#2025y", R.string.error_same_password},
                {"Riya@2024", "Ri#25x", "Ri#25x", R.string.error_size_of_password},
                {"Riya@2024", "riyariya2025", "riyariya2025", R.string.error_format_password},
        };
        // All rows run on one screen. Every expected message differs from the row before, so a row
        // that showed no toast would fail on the previous row's text.
        for (Object[] c : cases) {
            send((String) c[0], (String) c[1], (String) c[2]);
            assertEquals(screen.getString((Integer) c[3]), ShadowToast.getTextOfLatestToast());
        }
        // An unchanged server password shows that no row got through to a change.
        assertEquals("Riya@2024", password());
        assertFalse(screen.isFinishing());
    }
}
