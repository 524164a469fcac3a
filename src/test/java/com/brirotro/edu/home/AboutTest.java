/*
 * Signs in, opens SuperActivity through HomeTests.openMenu, clicks the drawer row whose title
 * matches the About label, and then checks the About screen. It checks the shown version text,
 * that the payment-policy view is hidden, and what tapping the image link starts. A fake browser
 * is registered with the shadow package manager before anything opens, so the VIEW intent for the
 * link's address has an activity to resolve to.
 */
package com.brirotro.edu.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * About (drawer row, menu 24): the app's version and the school's links; a link opens in the
 * browser.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test so the backend is up before the test signs in.
        TestServer.start();
    }

    @Test
    public void drawerOpensAboutWithVersionAndLinks() throws Exception {
        String facebook = "https://www.facebook.com/sampleschool/";
        // This registration matches only the VIEW intent for this exact address, so the intent
        // read after the click must carry the same address.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(facebook)), browser);

        TestServer.signIn("gvhs.riya", "Riya@2024");
        SuperActivity screen = HomeTests.openMenu(2);
        RecyclerView drawer = screen.findViewById(R.id.rvDrawerMenu);
        // The About row is found by its string resource rather than a fixed position. If the label
        // were missing, indexOf gives -1, getChildAt(-1) returns null, and the click throws.
        List<String> rows = HomeTests.texts(drawer, R.id.tvTitle);
        drawer.getChildAt(rows.indexOf(screen.getString(R.string.text_drawer_label_about_edu))).performClick();
        // Called again only for what it does to the drawer after the click. Its returned list is
        // not used.
        HomeTests.texts(drawer, R.id.tvTitle);

        assertEquals("2.16.4", ((TextView) screen.findViewById(R.id.application_version)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.tvPaymentPolicy).getVisibility());
        screen.findViewById(R.id.ivFacebook).performClick();
        // Action and data are both compared, so any other intent started after the click fails the
        // test.
        Intent link = HomeTests.next(screen);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(facebook, link.getDataString());
    }
}
