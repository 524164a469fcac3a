/*
 * Lets the user renew an expiring or expired subscription through Paytm and reports the outcome to
 * the server. The renew button fetches a renewal order, `startPaytmPayment` shows a confirmation
 * dialog and launches the payment, and the transaction callback stores the result in
 * `paymentResponse`. That result then drives `handlePaymentResult`, which shows a status dialog
 * and calls `sendPaymentVerification`. The `verificationPending` flag is shared by the
 * verification request and the status dialog's OK button and dismiss listener, so the report is
 * resent only while no request is running or after the last one failed.
 */
package com.brirotro.edu.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.utils.AppSettings;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class MunimjiAppExpiredActivity extends BaseAppCompatActivity {

    /**
     * Holds whichever dialog is current: first the pre-payment confirmation, then the payment
     * status dialog, which replaces the reference.
     */
    AlertDialog paymentDialog;
    /**
     * Set only in `onTransactionResponse`; `handlePaymentResult` and `sendPaymentVerification`
     * read it, so neither may run before a transaction response arrives.
     */
    private Bundle paymentResponse;
    /**
     * True from just before the verification request is queued until it fails or returns a non-ok
     * status; after an ok status it stays true, so no further reports are sent.
     */
    private boolean verificationPending = false;
    private Button skipButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_munimji_app_expired);

        ApiClient.getInstance().createService();

        TextView tvDescription = (TextView) findViewById(R.id.tvDescription);

        // A positive count, e.g. 3, gives the "within 3 day(s)" text and keeps the skip button; 0
        // or a negative count hides skip, so renewing is the only way forward.
        if (AppSettings.getInstance().getDaysUntilExpiry() > 0) {
            tvDescription.setText("It seems like your subscription for the app is going to expire within " + AppSettings.getInstance().getDaysUntilExpiry() + " day(s).\nHowever, you can continue using the app for remaining days or you can proceed to renew you subscription.");
        } else {
            findViewById(R.id.btnSkip).setVisibility(View.GONE);
            tvDescription.setText("It seems like your subscription for the app is expired. \nYou need to renew your subscription to continue using the application.");
        }

        // The listener is attached even when the button was hidden above; it simply cannot be
        // clicked then.
        skipButton = (Button) findViewById(R.id.btnSkip);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
                // `finish()` below removes this screen, so back from `LauncherActivity` does not
                // return here.
                intent.putExtra("skipSubscriptionRenewal", true);
                startActivity(intent);
                finish();
            }
        });

        Button renew = (Button) findViewById(R.id.renew);
        renew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked before the loading dialog is shown, so no spinner appears without a
                // connection.
                if (!CommonUtils.isNetworkAvailable(MunimjiAppExpiredActivity.this)) {
                    CommonUtils.showNoInternetToast(MunimjiAppExpiredActivity.this);
                    return;
                }

                loadingDialog.show();
                // `loadingDialog` is handed to `ApiCallback` so the base callback can use it while
                // retrying.
                ApiClient.getInstance().getService().fetchStudentRenewalDetails(userData.token, "skips", false).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (loadingDialog.isShowing())
                            loadingDialog.dismiss();

                        try {
                            // Parse errors, missing keys and a null body all land in the catch
                            // below, which only prints the stack trace.
                            JSONObject responseJson = new JSONObject(response.body().string());

                            // Status is compared ignoring case; any value other than "ok" shows
                            // the server's "messages" text instead of starting payment.
                            if (!responseJson.getString("status").equalsIgnoreCase("ok"))
                                Toast.makeText(getApplicationContext(), responseJson.getString("messages"), Toast.LENGTH_SHORT).show();
                            else {
                                final JSONObject order = responseJson.getJSONObject("data");
                                // The whole data object is passed along because the proceed button
                                // later reads the Paytm fields from it, not just the amount.
                                MunimjiAppExpiredActivity.this.startPaytmPayment(order.getString("amount"), order);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // The base class may schedule a retry; while it does, the loading dialog
                        // stays up and no error toast is shown.
                        super.onFailure(call, t);
                        if (isRetrying())
                            return;
                        if (loadingDialog.isShowing())
                            loadingDialog.dismiss();
                        Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * On success, the part of TXNDATE before its first space is taken as yyyy-MM-dd and
     * reformatted to dd-MM-yyyy. On failure, RESPCODE is shown in that slot instead.
     */
    private void handlePaymentResult(boolean success) {
        if (success)
            showPaymentStatusDialog(true, paymentResponse.getString("ORDERID"), CommonUtils.reformatDate(paymentResponse.getString("TXNDATE").substring(0, paymentResponse.getString("TXNDATE").indexOf(" ")), "yyyy-MM-dd", "dd-MM-yyyy"), paymentResponse.getString("TXNAMOUNT"));
        else
            showPaymentStatusDialog(false, paymentResponse.getString("ORDERID"), paymentResponse.getString("RESPCODE"), paymentResponse.getString("TXNAMOUNT"));

        // Sent after the status dialog is up, so the dialog's OK and dismiss handlers see
        // `verificationPending` already set when the request was queued.
        sendPaymentVerification(success);
    }

    private void startPaytmPayment(String amount, final JSONObject order) {
        // Reuses the inherited `adPopupView` field, which `showPaymentStatusDialog` later
        // overwrites.
        adPopupView = getLayoutInflater().inflate(R.layout.custom_dialog_pre_payment_verification, null);
        paymentDialog = new AlertDialog.Builder(this).setView(adPopupView).create();
        ((TextView) adPopupView.findViewById(R.id.tvAmount)).setText("Amount: " + Float.parseFloat(amount) + " " + getString(R.string.rupees_symbol));
        AppCompatButton btProceedToPayment = (AppCompatButton) adPopupView.findViewById(R.id.btProceedToPayment);
        btProceedToPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog is closed before the payment screen is launched.
                Dialog dialog = paymentDialog;
                if (dialog != null && dialog.isShowing())
                    paymentDialog.dismiss();
                try {
                    // An environment of "test" in any case selects test mode. A missing
                    // CALLBACK_URL falls back to the fixed URL, and a missing CHECKSUMHASH is sent
                    // as an empty string.
                    CommonUtils.startPaytmPayment(MunimjiAppExpiredActivity.this, order.getString("amount"), order.getString("order_id"), order.getString("MID"),
                            order.getString("WEBSITE"), order.getString("PAYTM_INDUSTRY_TYPE"),
                            order.getString("PAYTM_ENVIRONMENT").equalsIgnoreCase("test"), order.getString("CUST_ID"), order.has("CALLBACK_URL") ? order.getString("CALLBACK_URL") : "https://pguat.paytm.com/paytmchecksum/paytmCallback.jsp",
                            order.has("CHECKSUMHASH") ? order.getString("CHECKSUMHASH") : "", new PaytmPaymentTransactionCallback() {
                                @Override
                                public void someUIErrorOccurred(String inErrorMessage) {
                                    Toast.makeText(getApplicationContext(), "Some UI error occurred: " + inErrorMessage, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void networkNotAvailable() {
                                    Toast.makeText(getApplicationContext(), "Network Error!\nPlease try again!", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onTransactionResponse(Bundle inResponse) {
                                    CommonUtils.noOp(inResponse.toString());
                                    paymentResponse = inResponse;
                                    // Only an exact "TXN_SUCCESS" counts as success; a missing
                                    // STATUS or any other value, such as a failure code, goes down
                                    // the failure path with the same bundle.
                                    if (!TextUtils.isEmpty(inResponse.getString("STATUS")) && inResponse.getString("STATUS").equals("TXN_SUCCESS"))
                                        MunimjiAppExpiredActivity.this.handlePaymentResult(true);
                                    else
                                        MunimjiAppExpiredActivity.this.handlePaymentResult(false);
                                }

                                @Override
                                public void onErrorLoadingWebPage(int inCode, String inErrorMessage, String inFailingUrl) {
                                    Toast.makeText(getApplicationContext(), "Error while loading page\n" + inErrorMessage + "\nURL: " + inFailingUrl, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onBackPressedCancelTransaction() {
                                    Toast.makeText(getApplicationContext(), "Transaction cancelled by User!", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onTransactionCancel(String inErrorMessage, Bundle inResponse) {
                                    Log.d("LOG", "Payment Transaction Failed " + inErrorMessage);
                                    Toast.makeText(getApplicationContext(), "Payment Transaction Failed ", Toast.LENGTH_LONG).show();
                                }
                            }
                    );
                } catch (JSONException e) {
                    // Reached when any required key (amount, order_id, MID, WEBSITE and so on) is
                    // absent from the order; no payment is started.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        paymentDialog.show();
    }

    private void sendPaymentVerification(boolean success) {
        // Returns without setting `verificationPending`, so the next OK press or dismiss of the
        // status dialog tries again.
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            return;
        }

        RequestBody requestBody;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("order_id", paymentResponse.getString("ORDERID"));
            // The boolean outcome is sent as an integer flag: 1 for success, 0 for failure.
            jsonObject.put("payment_success", success ? 1 : 0);

            MediaType JSON = MediaType.parse("application/json");
            requestBody = RequestBody.create(JSON, jsonObject.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        // Set before queuing so that OK followed by dismiss, or a repeated press, does not send a
        // duplicate while this request is in flight.
        verificationPending = true;

        // Passes no loading dialog, so the request runs in the background behind the status
        // dialog.
        ApiClient.getInstance().getService().updateStudentRenewalDetails(userData.token, "skips", requestBody).enqueue(new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject responseJson = new JSONObject(response.body().string());
                    Toast.makeText(getApplicationContext(), responseJson.getString("messages"), Toast.LENGTH_SHORT).show();

                    // A non-ok status clears the flag to allow a retry. An ok status keeps it set
                    // and removes the skip listener, so skip does nothing after a confirmed
                    // renewal.
                    if (!responseJson.getString("status").equalsIgnoreCase("ok"))
                        verificationPending = false;
                    else
                        skipButton.setOnClickListener(null);
                } catch (Exception e) {
                    // Parse failures also clear the flag, treating the report as not delivered.
                    verificationPending = false;
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // During a retry the flag stays true, so the dialog handlers do not start a second
                // request.
                if (isRetrying())
                    return;
                verificationPending = false;
                Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showPaymentStatusDialog(final boolean success, String orderID, String dateOrRespCode, String amount) {
        adPopupView = getLayoutInflater().inflate(R.layout.custom_dialog_payment_status, null);
        // Replaces the confirmation dialog reference; the dismiss listener fires for both the OK
        // button and any other way the dialog closes.
        paymentDialog = new AlertDialog.Builder(this).setView(adPopupView).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Retry the verification if no request is running or the last one failed
                if (!verificationPending)
                    sendPaymentVerification(success);
            }
        }).create();

        // Exactly one of the success and failure containers is visible, chosen by the same flag
        // that is later reported.
        adPopupView.findViewById(R.id.containerSuccess).setVisibility(success ? View.VISIBLE : View.GONE);
        adPopupView.findViewById(R.id.containerFailure).setVisibility(success ? View.GONE : View.VISIBLE);

        ((TextView) adPopupView.findViewById(R.id.tvOrderId)).setText(orderID);
        ((TextView) adPopupView.findViewById(R.id.tvPaymentDateText)).setText(success ? "Payment Date: " : "Response Code: ");
        ((TextView) adPopupView.findViewById(R.id.tvPaymentDate)).setText(dateOrRespCode);
        ((TextView) adPopupView.findViewById(R.id.tvTotalPayment)).setText(getString(R.string.rupees_symbol) + " " + amount);

        AppCompatButton btOk = (AppCompatButton) adPopupView.findViewById(R.id.btOk);

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If this call queues a request, the flag becomes true, so the `onDismiss`
                // triggered just below skips a second send. Without a network it stays false, and
                // dismiss tries, and toasts, again.
                if (!verificationPending)
                    sendPaymentVerification(success);
                Dialog dialog = paymentDialog;
                if (dialog != null && dialog.isShowing())
                    paymentDialog.dismiss();
            }
        });

        // Shown at once; `handlePaymentResult` then starts verification right after this returns.
        paymentDialog.show();
    }
}
