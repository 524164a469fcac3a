/*
 * Signs in a parent account directly through LoginHandler, with no activity, then follows the
 * intents recorded on the application to the terms screen. Declining there with the home button
 * must clear the backend token and the local user table, then return to the launcher. The backend
 * store and EduDatabase are read after these steps to confirm the state on both sides.
 */
package com.brirotro.edu.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.AgreementActivity;
import com.brirotro.edu.activity.LauncherActivity;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.LoginHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The terms shown after a first sign-in: declining them removes the account again. */
@RunWith(RobolectricTestRunner.class)
public class AgreementTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @Test
    public void decliningDeletesTheAccountAndSignsItOut() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        new LoginHandler(app, "gvhs.meera", "Parent@2024", false, false);
        // The handler starts the next activity from the application context, so its intent is
        // recorded on the application's shadow. Peek leaves the intent in place for the get below.
        TestServer.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent terms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), terms.getComponent().getClassName());
        // The sign-in has already set a token before the terms are answered.
        assertFalse(server.store.account("301").get("token").isJsonNull());

        AgreementActivity screen = Robolectric.buildActivity(AgreementActivity.class, terms).setup().get();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Declining removes the token field entirely rather than setting it to null.
        TestServer.await(() -> !server.store.account("301").has("token"));
        // The local user table is read through a new database object each time, until it is empty.
        TestServer.await(() -> new EduDatabase(app).getAllUsers().isEmpty());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new EduDatabase(app).getLoggedInUser() == null);
    }
}
