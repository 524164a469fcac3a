/*
 * Checks screens that mostly start other screens or show fixed pages. Rate app is reached through
 * menu 25 and starts an ACTION_VIEW intent with a market URI. SimpleWebViewActivity takes the
 * loadUrl and activityTitle extras, and findWebView walks the window's view tree to reach its
 * WebView. The help overlay takes a position, a size and a screen number. The registration
 * screen's three-dot menu opens each policy page in SimpleWebViewActivity.
 */
package com.brirotro.edu.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.LoginActivity;
import com.brirotro.edu.activity.MunimjiRegistrationActivity;
import com.brirotro.edu.activity.MyHelpActivity;
import com.brirotro.edu.activity.SimpleWebViewActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rate app, the plain web page screen, the help overlay and the registration screen's pages. */
@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {

    @Before
    public void setUp() throws Exception {
        // No field is kept: only the first test signs in, and none reads the store.
        TestServer.start();
    }

    @Test
    public void rateAppOpensTheStorePage() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        // Menu 25 is the one whose screen starts the store view, as the assertions show.
        SuperActivity screen = HomeTests.openMenu(25);
        Intent store = HomeTests.next(screen);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + screen.getPackageName(), store.getDataString());
    }

    @Test
    public void webPageScreenLoadsTheAddressUnderItsTitle() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleWebViewActivity.class)
                .putExtra("loadUrl", "https://portal.example/munimji_t_c.html").putExtra("activityTitle", "T&C");
        SimpleWebViewActivity screen = Robolectric.buildActivity(SimpleWebViewActivity.class, intent).setup().get();
        // The WebView is reached by searching from the decor view, since the test uses no view id
        // for it.
        WebView page = findWebView(screen.getWindow().getDecorView());
        assertEquals("https://portal.example/munimji_t_c.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        // The title extra appears as text somewhere in the window.
        assertTrue(com.brirotro.edu.feedback.Screens.texts(screen.getWindow().getDecorView()).contains("T&C"));
    }

    /**
     * Depth-first search in child order: it returns the first WebView it finds, or null when the
     * tree has none. A leaf view that is not a ViewGroup fails the loop condition, so it is
     * checked only by the instanceof test.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void helpOverlayShowsTheStaffLeaveDatesHelpAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyHelpActivity.class)
                .putExtra("x", 100).putExtra("y", 200).putExtra("width", 300).putExtra("height", 80).putExtra("screen", 1);
        MyHelpActivity help = Robolectric.buildActivity(MyHelpActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, help.findViewById(R.id.containerStaffIndividualLeaveDates).getVisibility());
        help.onClickClose(null);
        assertTrue(help.isFinishing());
    }

    @Test
    public void registrationMenuOpensItsPages() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        login.findViewById(R.id.tvRegister).performClick();
        MunimjiRegistrationActivity screen = Robolectric.buildActivity(MunimjiRegistrationActivity.class, HomeTests.next(login)).setup().get();
        // items and pages are matched by index: menuPaymentFlow opens munimji_payment_flow.html,
        // and so on.
        int[] items = {R.id.menuPaymentFlow, R.id.menuPaymentPolicy, R.id.menuTnC};
        String[] pages = {"munimji_payment_flow.html", "munimji_payment_policy.html", "munimji_t_c.html"};
        for (int i = 0; i < items.length; i++) {
            // The popup is opened anew for each item before picking it.
            shadowOf(screen).clickMenuItem(R.id.menuThreeDot);
            HomeTests.pickPopupItem(items[i]);
            // next removes the started intent, so each pass sees the page started by its own pick.
            Intent page = HomeTests.next(screen);
            assertEquals(SimpleWebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals("https://portal.example/" + pages[i], page.getStringExtra("loadUrl"));
        }
    }
}
