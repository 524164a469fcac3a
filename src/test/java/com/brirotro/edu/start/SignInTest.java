/*
 * Each test builds a new LoginActivity with Robolectric, fills in the two fields and clicks
 * submit. The sign-in reply arrives asynchronously, so next() polls with TestServer.await until
 * the screen has started another activity. Robolectric only records startActivity calls, so the
 * tests take each recorded intent and build the following screen from it. The app's EduDatabase is
 * read for the stored user, and the backend's store is read for changes the app sent.
 */
package com.brirotro.edu.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.AgreementActivity;
import com.brirotro.edu.activity.LauncherActivity;
import com.brirotro.edu.activity.LoginActivity;
import com.brirotro.edu.activity.MunimjiAppExpiredActivity;
import com.brirotro.edu.beans.UserInfo;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-in from the login screen with seeded accounts: the account is stored and the app goes on
 * to the agreement (terms not accepted) or through the launcher to the subscription screen, whose
 * expiry check stops it; empty fields get the screen's own errors.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Kept so the agreement test can read account 301's is_agree flag on the server.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    /** Types into the login screen, taps "Sign in" and returns the screen. */
    private LoginActivity typeAndSubmit(String username, String password) {
        // setup() runs create, start and resume, so the fields and button exist before they are
        // used.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.username_edittext)).setText(username);
        ((EditText) login.findViewById(R.id.password_edittext)).setText(password);
        // The click runs the screen's own checks and, if they pass, the sign-in call.
        login.findViewById(R.id.submit_button).performClick();
        // The screen is returned so callers can wait on what it starts and check whether it is
        // finishing.
        return login;
    }

    /** Waits for the screen to start the next one and returns its intent, checking its class. */
    private static Intent next(Activity from, Class<?> expected) throws InterruptedException {
        // peek leaves the recorded intent in place while polling, and the getNext call below then
        // takes it.
        TestServer.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Only the target class is compared; the intent's extras are passed on as they are.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The launcher checks the version and loads the settings; the ended subscription stops it. */
    private void launcherStopsAtExpiredSubscription(Intent intent) throws InterruptedException {
        // Building from the intent the previous screen started keeps its extras.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        Intent expired = next(launcher, MunimjiAppExpiredActivity.class);
        MunimjiAppExpiredActivity screen = Robolectric.buildActivity(MunimjiAppExpiredActivity.class, expired).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.tvDescription)).getText().toString().contains("is expired"));
        // A hidden skip button means the expired screen offers no way past it.
        assertEquals(View.GONE, screen.findViewById(R.id.btnSkip).getVisibility());
    }

    @Test
    public void parentAcceptsTermsThenSubscriptionCheckStops() throws Exception {
        LoginActivity login = typeAndSubmit("gvhs.meera", "Parent@2024");
        // This account has not accepted the terms, so the next screen after login is the
        // agreement.
        Intent agreementIntent = next(login, AgreementActivity.class);
        // Login finishes, so going back does not return to it.
        assertTrue(login.isFinishing());

        // The signed-in account was written to the local database before the agreement was
        // started.
        UserInfo user = new EduDatabase(login).getLoggedInUser();
        assertEquals("301", user.userId);
        assertTrue(user.isParent());
        assertEquals("Green Valley High School", user.schoolName);

        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, agreementIntent).setup().get();
        // clickMenuItem returns false when the activity does not handle the menu item, so this
        // also checks that the send action exists.
        assertTrue(shadowOf(agreement).clickMenuItem(R.id.send));
        Intent launcherIntent = next(agreement, LauncherActivity.class);
        // The launcher intent can be recorded before the server has saved the agreement and before
        // the children are stored, so both conditions are polled: is_agree must read "1" and
        // account 301 must have two children stored locally.
        TestServer.await(() -> "1".equals(server.store.account("301").get("is_agree").getAsString())
                && new EduDatabase(agreement).getChildren("301").size() == 2);

        launcherStopsAtExpiredSubscription(launcherIntent);
    }

    @Test
    public void studentWhoAcceptedTermsGoesOnToSubscriptionCheck() throws Exception {
        LoginActivity login = typeAndSubmit("gvhs.riya", "Riya@2024");
        // This account has already accepted the terms, so login skips the agreement.
        Intent launcherIntent = next(login, LauncherActivity.class);
        assertEquals("201", new EduDatabase(login).getLoggedInUser().userId);

        launcherStopsAtExpiredSubscription(launcherIntent);
    }

    @Test
    public void emptyFieldsShowTheScreensErrors() {
        // Each call builds a new login screen, and the latest Toast comes from the most recent
        // one.
        LoginActivity login = typeAndSubmit("", "");
        assertEquals(login.getString(R.string.error_login_username_and_password), ShadowToast.getTextOfLatestToast());
        typeAndSubmit("", "Riya@2024");
        assertEquals(login.getString(R.string.error_login_username), ShadowToast.getTextOfLatestToast());
        // A password of one space gets the password error, so a blank password counts as empty.
        typeAndSubmit("gvhs.riya", " ");
        assertEquals(login.getString(R.string.error_login_password), ShadowToast.getTextOfLatestToast());
        // None of the three failed attempts stored a user.
        assertNull(new EduDatabase(login).getLoggedInUser());
        // Only the first screen is checked; a rejected sign-in leaves it open.
        assertFalse(login.isFinishing());
    }
}
