/*
 * Drives the two paid flows through the app's screens against the test backend, then reads the
 * backend's store to confirm that the failed payment changed nothing. setUp starts a server for
 * each test. payAndSeeFailure is the shared step, and RegistrationTest reuses it: it waits for the
 * amount dialog, presses proceed and returns the status dialog once its failure container shows.
 * Each test then waits for the failure toast before reading the store, so the assertions run after
 * the app has handled the gateway's answer.
 */
package com.brirotro.edu.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.LauncherActivity;
import com.brirotro.edu.activity.MunimjiAppExpiredActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Payments through the gateway stand-in, which always answers unpaid: the server makes the order,
 * hears the failed payment and changes nothing it guards.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The field keeps the server started for this test, so the tests can read its store
        // directly.
        server = TestServer.start();
    }

    /** The amount dialog's "proceed": the gateway answers, the status dialog shows the failure. */
    static Dialog payAndSeeFailure(String amount) throws Exception {
        // A tvAmount view tells the amount dialog apart from any other latest dialog, such as a
        // loading one.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvAmount) != null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The label is "Amount: ", the amount, a space and the rupee symbol resource. Passing
        // "499.0" expects "Amount: 499.0 " plus the symbol, so callers pass the amount the way the
        // app prints it.
        assertEquals("Amount: " + amount + " " + RuntimeEnvironment.getApplication().getString(R.string.rupees_symbol),
                ((TextView) confirm.findViewById(R.id.tvAmount)).getText().toString());
        confirm.findViewById(R.id.btProceedToPayment).performClick();
        // The status dialog is found by its content rather than with getLatestDialog, because
        // another dialog may be shown after it.
        TestServer.await(() -> statusDialog() != null);
        Dialog status = statusDialog();
        assertEquals(View.VISIBLE, status.findViewById(R.id.containerFailure).getVisibility());
        assertEquals(View.GONE, status.findViewById(R.id.containerSuccess).getVisibility());
        return status;
    }

    /** The payment status dialog, once shown (a loading dialog may be shown after it). */
    static Dialog statusDialog() {
        // The dialogs are scanned in the order Robolectric recorded them, and the first one
        // holding a failure container is returned. The method returns null until the status dialog
        // has been shown, which is the condition the await above polls.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.containerFailure) != null) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void expiredSubscriptionRenewalStaysUnpaid() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        HomeTests.drain();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)).setup().get();
        // The launcher routes the signed-in account to the expired screen, and the test builds
        // that screen from the intent the launcher started.
        Intent intent = HomeTests.next(launcher);
        MunimjiAppExpiredActivity screen = Robolectric.buildActivity(MunimjiAppExpiredActivity.class, intent).setup().get();

        screen.findViewById(R.id.renew).performClick();
        payAndSeeFailure("499.0");
        TestServer.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("The payment did not go through."));

        // This is the order the app created for the renewal. Its purpose, payer id and failed
        // status are checked, and the account's subscription end stays at its stored value.
        JsonObject order = server.store.list("payment_orders").get(0).getAsJsonObject();
        assertEquals("renewal", order.get("purpose").getAsString());
        assertEquals("201", order.get("payer").getAsString());
        assertEquals("failed", order.get("status").getAsString());
        assertEquals("2025-03-31", server.store.account("201").get("subscription_end").getAsString());
        // After the failure the skip button stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.btnSkip).getVisibility());
    }

    @Test
    public void paidAdRemovalStaysUnpaidAndAdsStay() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        // Menu 31 opens the ad-removal screen, whose proceed view starts a payment of 1.0.
        SuperActivity screen = HomeTests.openMenu(31);
        screen.findViewById(R.id.tvProceed).performClick();
        payAndSeeFailure("1.0");
        TestServer.await(() -> "The payment did not go through. The ads stay.".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(View.VISIBLE, screen.findViewById(R.id.errorContainer).getVisibility());
        JsonObject payment = server.store.list("ad_removal_payments").get(0).getAsJsonObject();
        assertEquals("201", payment.get("user_id").getAsString());
        // A reported_success of 0 records that the payment was not successful. The remove-ads
        // option stays set both on the server account and on the locally stored user.
        assertEquals("0", payment.get("reported_success").getAsString());
        assertEquals(1, server.store.account("201").get("show_remove_ads_option").getAsInt());
        assertTrue(new EduDatabase(screen).getLoggedInUser().showRemoveAdsOption);
    }
}
