/*
 * Drives one fee payment through the app against the test backend. The signed-in student opens
 * fees from menu 21, taps pay, confirms the amount and proceeds. The test then reads the stored
 * order and the status dialog. The server handle from setUp is shared with the test, which
 * inspects its fee_orders and fee_payments lists directly. Sign-in must come before any screen is
 * built, because the screens read the signed-in account.
 */
package com.brirotro.edu.fees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.FeesDetailActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A student pays the next installment: the server makes an order, the payment gateway (its
 * stand-in) answers that the payment did not go through, the app reports that back and shows it;
 * the installment stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class FeesPaymentTest {

    /**
     * Set per test in setUp and kept so the test can read the backend's store after the payment.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // This account is the student whose id the menu later passes on as 201.
        TestServer.signIn("gvhs.riya", "Riya@2024");
    }

    /** Fees (menu 21) for a student opens the fee details of the student. */
    private FeesDetailActivity openFees() throws InterruptedException {
        Intent menu = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 21);
        // For a student account, menu 21 starts the detail screen itself, so the intent it started
        // is read instead of looking for a fragment.
        SuperActivity home = Robolectric.buildActivity(SuperActivity.class, menu).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals("201", next.getStringExtra("Student_id"));
        FeesDetailActivity fees = Robolectric.buildActivity(FeesDetailActivity.class, next).setup().get();
        // The detail container turns visible only once the fee data has loaded; reading the title
        // or pay button earlier would race that load.
        TestServer.await(() -> fees.findViewById(R.id.exam_mainContainer).getVisibility() == View.VISIBLE);
        return fees;
    }

    @Test
    public void paymentComesBackNotPaidAndIsReported() throws Exception {
        FeesDetailActivity fees = openFees();
        assertEquals("Tuition fee - Term 2", ((TextView) fees.findViewById(R.id.tvTitle)).getText().toString());

        assertEquals(View.VISIBLE, fees.findViewById(R.id.btnPay).getVisibility());
        fees.findViewById(R.id.btnPay).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The amount is shown in Java's double form, so 6000 appears as 6000.0, followed by the
        // currency symbol resource.
        assertEquals("Amount: 6000.0 " + fees.getString(R.string.rupees_symbol),
                ((TextView) confirm.findViewById(R.id.tvAmount)).getText().toString());
        confirm.findViewById(R.id.btProceedToPayment).performClick();

        // The wait needs both exactly one order and its TXN_FAILURE status. Checking only the
        // count could read the order before the gateway's answer has been written into it.
        TestServer.await(() -> server.store.list("fee_orders").size() == 1
                && "TXN_FAILURE".equals(server.store.list("fee_orders").get(0).getAsJsonObject().get("status").getAsString()));
        JsonObject order = server.store.list("fee_orders").get(0).getAsJsonObject();
        assertEquals("501", order.get("respcode").getAsString());
        // fees_structure_id is stored as a JSON array of string ids, so its serialized form is
        // compared.
        assertEquals("[\"2\"]", order.get("fees_structure_id").toString());

        Dialog status = ShadowDialog.getLatestDialog();
        assertTrue(status.isShowing());
        assertEquals(View.VISIBLE, status.findViewById(R.id.containerFailure).getVisibility());
        assertEquals(View.GONE, status.findViewById(R.id.containerSuccess).getVisibility());
        assertEquals(order.get("order_id").getAsString(), ((TextView) status.findViewById(R.id.tvOrderId)).getText().toString());
        assertEquals("501", ((TextView) status.findViewById(R.id.tvPaymentDate)).getText().toString());
        // The payment list still holding five entries is how the test shows that the failed order
        // added no payment.
        assertEquals(5, server.store.list("fee_payments").size());
    }
}
