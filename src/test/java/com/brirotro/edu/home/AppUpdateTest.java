/*
 * release writes a newer version into the server's app record. The first test starts
 * LauncherActivity, takes the intent it starts, and builds ApplicationUpdateActivity from that
 * same intent. It waits for the screen's content, checks the version, change log and days-left
 * texts, then skips. Skipping must start the launcher with fromAppSoftUpdate set and finish the
 * screen. The second test opens the update screen directly with app_lifetime 0 and expects no skip
 * control. setUp signs the student in and drains before any release call.
 */
package com.brirotro.edu.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.ApplicationUpdateActivity;
import com.brirotro.edu.activity.LauncherActivity;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * When the server offers a newer version the launcher opens the update screen: it shows the
 * version, the change log and the days left; skipping goes back to the launcher; a forced update
 * (app_lifetime 0) cannot be skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    /**
     * Gives access to the record store, which release edits.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        TestServer.signIn("gvhs.riya", "Riya@2024");
        // Drained after sign-in, so that work is done before a test changes the app record.
        HomeTests.drain();
    }

    /** The server now offers version 2.17.0 with the given app_lifetime. */
    private void release(int appLifetime) {
        // The fields are written into the object that record returns; the later checks read these
        // values from the screen, so the server answers from it.
        JsonObject app = server.store.record("app");
        // The first test sees the launcher open the update screen with these values, so
        // version_code 25 counts as newer than the running build.
        app.addProperty("version_code", 25);
        app.addProperty("version", "2.17.0");
        app.addProperty("update_details", "Quicker notifications.");
        app.addProperty("app_lifetime", appLifetime);
    }

    @Test
    public void launcherOpensUpdateWhichCanBeSkipped() throws Exception {
        release(5);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)).setup().get();
        // The first activity the launcher starts must be the update screen.
        Intent intent = HomeTests.next(launcher);
        assertEquals(ApplicationUpdateActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the launcher's own intent, so any extras the launcher put on it reach the
        // screen.
        ApplicationUpdateActivity screen = Robolectric.buildActivity(ApplicationUpdateActivity.class, intent).setup().get();
        // The content appears only after the server answers, so the test waits before reading any
        // text.
        TestServer.await(() -> screen.findViewById(R.id.containerContent).getVisibility() == View.VISIBLE);
        assertEquals("Version Available: 2.17.0", ((TextView) screen.findViewById(R.id.tvVersionAvailable)).getText().toString());
        assertEquals("Quicker notifications.", ((TextView) screen.findViewById(R.id.tvChangeLog)).getText().toString());
        // The days shown are app_lifetime from release(5): 5 gives "Remaining Days: 5".
        assertEquals("Remaining Days: 5", ((TextView) screen.findViewById(R.id.tvremainingDays)).getText().toString());

        screen.findViewById(R.id.containerSkip).performClick();
        Intent back = HomeTests.next(screen);
        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromAppSoftUpdate", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void forcedUpdateHasNoSkip() throws Exception {
        release(0);
        // A plain intent with no extras, unlike the one the launcher builds.
        ApplicationUpdateActivity screen = Robolectric.buildActivity(ApplicationUpdateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ApplicationUpdateActivity.class)).setup().get();
        TestServer.await(() -> screen.findViewById(R.id.containerContent).getVisibility() == View.VISIBLE);
        // With app_lifetime 0 the skip container is GONE, so the user has no way past the screen.
        assertEquals(View.GONE, screen.findViewById(R.id.containerSkip).getVisibility());
    }
}
