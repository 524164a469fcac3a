/*
 * Checks the dashboard's popup ad. showPopupAd signs in, edits the stored ads and the AdManager
 * singleton so that an ad is due, builds the dashboard and finishes the ad page's load by hand.
 * One test calls the page's JavaScript bridge to open the inquiry form and walks through its
 * checks down to the stored inquiry. The other checks that destroying the dashboard dismisses the
 * ad dialog. tearDown clears the singleton so that the timing set here does not carry into the
 * next test.
 */
package com.brirotro.edu.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.Dashboard;
import com.brirotro.edu.utils.AdManager;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;

/** The popup ad on the dashboard and the inquiry form its page opens. */
@RunWith(RobolectricTestRunner.class)
public class PopupAdTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    /** The ad timing is the app's static state: back to a fresh start for the next test. */
    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(AdManager.class, "instance", null);
    }

    /** Riya's dashboard with the popup ad's page loaded and shown. */
    private ActivityController<Dashboard> showPopupAd() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        // Only the science camp (an inquiry ad) runs as a popup; the app has been running and the ad is due.
        server.store.find("ads", "id", "2").addProperty("interstitial", false);
        AdManager.getInstance().setAppStarted(true);
        // Both AdManager calls come before the dashboard is built, so its setup already sees the
        // app as started.
        AdManager.getInstance().setIdleDuration(-2);
        ActivityController<Dashboard> controller = Robolectric.buildActivity(Dashboard.class, new Intent(RuntimeEnvironment.getApplication(), Dashboard.class)).setup();
        // adPopupView is read by reflection and polled, because it is set after setup returns.
        TestServer.await(() -> ReflectionHelpers.getField(controller.get(), "adPopupView") != null);
        WebView page = ((View) ReflectionHelpers.getField(controller.get(), "adPopupView")).findViewById(R.id.adWebView);
        // The page URL uses the test server's own port, and the shadow only records the load.
        assertEquals("https://localhost:" + server.port() + "/files/ad_science_camp.html", shadowOf(page).getLastLoadedUrl());
        // Robolectric's WebView does not fire page callbacks, so onPageFinished is called by hand
        // with the recorded URL. The client's page-finished handling runs only through this call.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        return controller;
    }

    @Test
    public void inquiryFromThePopupAdIsCheckedAndStored() throws Exception {
        Dashboard dashboard = showPopupAd().get();
        WebView page = ((View) ReflectionHelpers.getField(dashboard, "adPopupView")).findViewById(R.id.adWebView);

        // The page's button calls Android.showToast, on the WebView's bridge thread; this ad
        // (redirect type 2) asks for an inquiry.
        Object bridge = shadowOf(page).getJavascriptInterface("Android");
        // The method is looked up by reflection on the bridge's runtime class, and setAccessible
        // allows the call even when that class is not public.
        Method showToast = bridge.getClass().getMethod("showToast", String.class);
        showToast.setAccessible(true);
        // The call runs on its own thread and is joined with get(), like a call arriving on the
        // bridge thread. Any exception from invoke is rethrown by get().
        FutureTask<Object> call = new FutureTask<>(() -> showToast.invoke(bridge, ""));
        new Thread(call).start();
        call.get();
        // Idling the main looper runs whatever the bridge call posted to the UI thread, so the
        // form dialog exists before getLatestDialog is called.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog form = ShadowDialog.getLatestDialog();
        EditText name = form.findViewById(R.id.etUserName);
        EditText email = form.findViewById(R.id.etUserEmail);
        // The name field starts filled from the signed-in user.
        assertEquals("Riya Sharma", name.getText().toString());

        // A name of one space counts as blank, and an email with nothing after the @ fails the
        // email check. Neither send reaches the server, as the empty inquiries list then shows.
        name.setText(" ");
        form.findViewById(R.id.btnSend).performClick();
        assertEquals("Please enter your name!", ShadowToast.getTextOfLatestToast());
        name.setText("Riya Sharma");
        email.setText("riya.sharma@");
        form.findViewById(R.id.btnSend).performClick();
        assertEquals("Please enter valid Email address!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.store.list("ad_inquiries").size());

        email.setText("riya.sharma@mail.example");
        form.findViewById(R.id.btnSend).performClick();
        // The form closes after a successful send, and only then is the stored inquiry read.
        TestServer.await(() -> !form.isShowing());
        JsonObject inquiry = server.store.list("ad_inquiries").get(0).getAsJsonObject();
        assertEquals("1", inquiry.get("ad_id").getAsString());
        assertEquals("201", inquiry.get("user_id").getAsString());
        assertEquals("riya.sharma@mail.example", inquiry.get("email").getAsString());
        // A successful send also closes the ad dialog itself.
        assertFalse(((Dialog) ReflectionHelpers.getField(dashboard, "adDialog")).isShowing());
    }

    @Test
    public void closingTheDashboardClosesThePopupAd() throws Exception {
        ActivityController<Dashboard> controller = showPopupAd();
        Dialog ad = ReflectionHelpers.getField(controller.get(), "adDialog");
        assertTrue(ad.isShowing());
        // Taking the lifecycle through to destroy dismisses the ad dialog, so the dialog does not
        // outlive its activity.
        controller.pause().stop().destroy();
        assertFalse(ad.isShowing());
    }
}
