/*
 * Builds the Dashboard for a student, the admin and a staff account and checks the tiles in its
 * grid. titles forces a layout so the grid's child views exist and their texts can be read. The
 * student's tiles are checked after a single looper idle. For the admin and staff accounts the
 * test waits until the adapter is set and not empty. Clicking a tile must start SuperActivity with
 * its menu id, or, for the link tiles, a VIEW intent for the page. The last test checks that a
 * dialog declined with its "do not show again" box checked does not come back on the next
 * dashboard.
 */
package com.brirotro.edu.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.Dashboard;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The home grid: the account's tiles come from its rights' menu list (cached for a student,
 * fetched from the server for staff), and a tile opens SuperActivity with its menu id.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    /**
     * A RecyclerView creates child views only once it is laid out. Only tiles that fit in the
     * 1080x1920 layout are read, so the list can be shorter than the adapter's count.
     */
    static List<String> titles(RecyclerView rv) {
        // A measure spec of 0 is UNSPECIFIED mode with size 0.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        // The grid was just laid out without scrolling, so child i is tile i; later clicks rely on
        // this.
        for (int i = 0; i < rv.getChildCount(); i++) {
            titles.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv)).getText().toString());
        }
        return titles;
    }

    @Test
    public void studentSeesTilesAndOpensOne() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class,
                new Intent(RuntimeEnvironment.getApplication(), Dashboard.class)).setup().get();
        // The student's tiles need no server round-trip, so one main-looper idle is enough before
        // reading them.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = dashboard.findViewById(R.id.rv);
        assertEquals(20, rv.getAdapter().getItemCount());
        List<String> titles = titles(rv);
        assertEquals("Notifications", titles.get(0));
        assertEquals("Announcements", titles.get(1));

        // Child 1 is the Announcements tile, which must start SuperActivity with menu id 4.
        rv.getChildAt(1).performClick();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(SuperActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, next.getIntExtra("menu_name", 0));
    }

    @Test
    public void adminTilesComeFromTheServer() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class,
                new Intent(RuntimeEnvironment.getApplication(), Dashboard.class)).setup().get();
        RecyclerView rv = dashboard.findViewById(R.id.rv);
        // The adapter can still be null at first; && short-circuits, so the null case is never
        // asked for a count.
        TestServer.await(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        assertEquals(23, rv.getAdapter().getItemCount());
        assertTrue(titles(rv).contains("Staff"));

        // Tile 0 for the admin must carry menu id 1 and an access list that contains Placement.
        rv.getChildAt(0).performClick();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(1, next.getIntExtra("menu_name", 0));
        assertTrue(next.getStringExtra("accessListArray").contains("Placement"));
    }

    @Test
    public void websiteAndFacebookTilesOpenTheirPages() throws Exception {
        TestServer.signIn("gvhs.kavita", "Staff@2024");
        // The same ResolveInfo is registered for both page addresses, so either tile's VIEW intent
        // resolves.
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "org.example.browser";
        info.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://www.academy.example")), info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://www.facebook.com/ExampleAcademy/")), info);
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class,
                new Intent(RuntimeEnvironment.getApplication(), Dashboard.class)).setup().get();
        RecyclerView rv = dashboard.findViewById(R.id.rv);
        TestServer.await(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        List<String> titles = titles(rv);
        // The titles are read before the drain, and the tiles are then clicked by the positions in
        // that list.
        HomeTests.drain();

        // A missing title would give -1; getChildAt then returns null and the click throws.
        rv.getChildAt(titles.indexOf("Our Website")).performClick();
        Intent site = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.academy.example", site.getDataString());
        rv.getChildAt(titles.indexOf("Facebook")).performClick();
        assertEquals("https://www.facebook.com/ExampleAcademy/", shadowOf(dashboard).getNextStartedActivity().getDataString());
    }

    @Test
    public void playServicesNoticeStaysAwayOnceDeclined() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        Robolectric.buildActivity(Dashboard.class, new Intent(RuntimeEnvironment.getApplication(), Dashboard.class)).setup();
        // The dialog the first dashboard shows last must be the notice with the checkbox, or the
        // cast and lookup fail.
        android.support.v7.app.AlertDialog notice = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.CheckBox again = notice.findViewById(R.id.cbDoNotShowThisMessageAgain);
        // The box is checked before the positive button, so the choice is made when the notice is
        // confirmed.
        again.setChecked(true);
        notice.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the confirmation posted before the second dashboard is built.
        shadowOf(Looper.getMainLooper()).idle();

        // Clears the recorded dialogs, so only those shown by the second dashboard are inspected.
        org.robolectric.shadows.ShadowDialog.reset();
        Robolectric.buildActivity(Dashboard.class, new Intent(RuntimeEnvironment.getApplication(), Dashboard.class)).setup();
        // Passes when no dialog is shown at all; it fails only if a shown dialog still contains
        // the checkbox.
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            assertTrue(shown.findViewById(R.id.cbDoNotShowThisMessageAgain) == null);
        }
    }
}
