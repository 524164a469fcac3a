/*
 * The test resolves the package's launch intent and follows the first-run path by building each
 * screen from the intent the screen before it started: the launcher, then the welcome pages, then
 * login. Each started intent is read right after setup() or the click with no polling, so the test
 * expects both starts to happen synchronously.
 */
package com.brirotro.edu.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.LauncherActivity;
import com.brirotro.edu.activity.LoginActivity;
import com.brirotro.edu.activity.WelcomeActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** First start with no stored user: the launcher opens the welcome pages, "Sign in" the login. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Before
    public void setUp() throws Exception {
        // The returned server is not kept, because nothing here reads its store.
        TestServer.start();
    }

    @Test
    public void firstStartShowsWelcomePagesAndSignInOpensLogin() {
        Context app = RuntimeEnvironment.getApplication();
        // the manifest's MAIN/LAUNCHER entry is the launcher
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent resolves to the launcher, so the test starts where a real first start
        // does.
        assertEquals(LauncherActivity.class.getName(), start.getComponent().getClassName());

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, start).setup().get();
        // Read at once after setup(), so the launcher must decide on the welcome screen
        // synchronously.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // The launcher finishes itself, so it is not left under the welcome pages.
        assertTrue(launcher.isFinishing());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        ViewPager pager = welcome.findViewById(R.id.viewPager);
        // The adapter provides nine pages.
        assertEquals(9, pager.getAdapter().getCount());
        // Child 0 of the pager is the first page the adapter built.
        TextView title = pager.getChildAt(0).findViewById(R.id.title);
        assertEquals(welcome.getString(R.string.intro_title_1), title.getText().toString());

        // The click starts login immediately and finishes the welcome screen, as the next three
        // lines check.
        welcome.findViewById(R.id.btnSignIn).performClick();
        next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
