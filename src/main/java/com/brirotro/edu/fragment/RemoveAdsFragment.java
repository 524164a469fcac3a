/*
 * Lets the user pay to remove ads: it prepares payment parameters, shows a confirmation dialog
 * with the amount, starts the payment SDK, then shows the outcome and reports it to the server.
 * initPayment runs when the view is created, because showPaymentDialog reads the amount and
 * paymentParams that only initPayment sets. A transaction response goes to handlePaymentResult,
 * which opens a status dialog and, when online, posts the order id with a success flag. An ok
 * server reply for a paid order turns the ads option off in the local database, and closing a
 * success dialog offers to restart the app.
 */
package com.brirotro.edu.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.ProgressWebViewClient;
import com.brirotro.edu.utils.ViewUtils;
import com.brirotro.skipsschool.R;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveAdsFragment extends BaseFragment {
    /**
     * Error area shown when the server reply is not ok; refreshButton reruns initPayment.
     */
    View mainContainer;
    View errorContainer;
    View refreshButton;
    TextView errorText;
    /**
     * Set by initPayment and read when the user confirms payment.
     */
    private JSONObject paymentParams;
    private WebView webView;
    private EduDatabase database;
    /**
     * Shared by the confirmation and status dialogs, so opening one replaces the reference to the
     * other.
     */
    private AlertDialog dialog;
    private View dialogView;

    /**
     * Must hold a numeric string because showPaymentDialog parses it with Float.parseFloat; a
     * value of 1 displays as 1.0 followed by the rupee symbol.
     */
    private String amount;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_remove_ads, container, false);

        database = new EduDatabase(getActivity());
        webView = (WebView) v.findViewById(R.id.webView);

        mainContainer = v.findViewById(R.id.exam_mainContainer);
        errorContainer = v.findViewById(R.id.errorContainer);
        refreshButton = v.findViewById(R.id.exam_ivRefresh);

        // Initialize errorString TextView
        errorText = (TextView) v.findViewById(R.id.tvError);
        // Proceed opens the confirmation dialog; the payment itself starts only from that dialog's
        // button.
        v.findViewById(R.id.tvProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPaymentDialog();
            }
        });

        // Retry hides the keyboard and rebuilds the payment parameters.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.hideKeyboard(v);
                initPayment();
            }
        });

        // Runs on every view creation so paymentParams and amount are filled before Proceed can be
        // tapped.
        initPayment();

        return v;
    }

    /**
     * Inflates a fresh confirmation dialog on each call; its button closes the dialog first and
     * then passes every payment parameter to CommonUtils.startPaytmPayment.
     */
    private void showPaymentDialog() {

        dialogView = getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_pre_payment_verification, null);
        dialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();

        ((TextView) dialogView.findViewById(R.id.tvAmount)).setText("Amount: " + Float.parseFloat(amount) + " " + getString(R.string.rupees_symbol));
        ((AppCompatButton) dialogView.findViewById(R.id.btProceedToPayment)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                try {
                    // The test flag is true only when PAYTM_ENVIRONMENT equals test ignoring case;
                    // CALLBACK_URL and CHECKSUMHASH fall back to defaults when absent, while any
                    // other missing key throws JSONException and shows the parsing toast.
                    CommonUtils.startPaytmPayment(
                            getActivity(),
                            paymentParams.getString("amount"),
                            paymentParams.getString("order_id"),
                            paymentParams.getString("MID"),
                            paymentParams.getString("WEBSITE"),
                            paymentParams.getString("PAYTM_INDUSTRY_TYPE"),
                            paymentParams.getString("PAYTM_ENVIRONMENT").equalsIgnoreCase("test"),
                            paymentParams.getString("CUST_ID"),
                            paymentParams.has("CALLBACK_URL") ?
                                    paymentParams.getString("CALLBACK_URL") : "https://pguat.paytm.com/paytmchecksum/paytmCallback.jsp",
                            paymentParams.has("CHECKSUMHASH") ?
                                    paymentParams.getString("CHECKSUMHASH") : "",
                            new PaytmPaymentTransactionCallback() {
                                // The UI-error, network, page-load, back-press and cancel
                                // callbacks only show a toast or log; none of them calls
                                // handlePaymentResult, so the server is told nothing in those
                                // cases.
                                @Override
                                public void someUIErrorOccurred(String inErrorMessage) {
                                    Toast.makeText(getActivity(), "Some UI error occurred: " + inErrorMessage, Toast.LENGTH_LONG).show();

                                }

                                @Override
                                public void networkNotAvailable() {
                                    Toast.makeText(getActivity(), "Network Error!\nPlease try again!", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onTransactionResponse(Bundle inResponse) {
                                    CommonUtils.noOp(inResponse.toString());
                                    // Only a STATUS of exactly TXN_SUCCESS counts as paid; a
                                    // missing, empty or differently cased status takes the failure
                                    // branch.
                                    if (!TextUtils.isEmpty(inResponse.getString("STATUS")) &&
                                            inResponse.getString("STATUS").equals("TXN_SUCCESS")) {
                                        // Transaction Successful
                                        handlePaymentResult(inResponse, true);
                                    } else {
                                        // Transaction Failed
                                        handlePaymentResult(inResponse, false);
                                    }
                                }

                                @Override
                                public void onErrorLoadingWebPage(int inWebPageLoadCode, String inErrorMessage, String inFailingUrl) {
                                    Toast.makeText(getActivity(), "Error while loading page\n" + inErrorMessage + "\nURL: " + inFailingUrl, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onBackPressedCancelTransaction() {
                                    Toast.makeText(getActivity(), "Transaction cancelled by User!", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onTransactionCancel(String inErrorMessage, Bundle inResponse) {
                                    Log.d("LOG", "Payment Transaction Failed " + inErrorMessage);
                                    Toast.makeText(getActivity(), "Payment Transaction Failed ", Toast.LENGTH_LONG).show();
                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    /**
     * Set on every resume so the title comes back after returning from another screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        setActionBarTitle(getString(R.string.remove_ads_title));
    }

    /**
     * Builds paymentParams from inline JSON text, copies its amount and points the web view at a
     * page through a client that receives the progress dialog.
     */
    private void initPayment() {
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            errorContainer.setVisibility(View.VISIBLE);
            errorText.setText(R.string.internet_connection_message);
            refreshButton.setVisibility(View.VISIBLE);
        }

        errorContainer.setVisibility(View.GONE);
        progressDialog.show();
        mainContainer.setVisibility(View.VISIBLE);

        try {
            // Any parse error is only logged, so amount keeps its previous value, which is null on
            // first load.
            paymentParams = new JSONObject("{\n" +
                    "\"order_id\": \"FP1570040775\",\n" +
                    "\"amount\": 1,\n" +

                    "\"MID\": \"YOUR_PAYTM_MID\",\n" +
                    "\"WEBSITE\": \"APP_STAGING\",\n" +
                    "\"PAYTM_MERCHANT_KEY\": \"YOUR_PAYTM_MERCHANT_KEY\",\n" +

                    "\"PAYTM_INDUSTRY_TYPE\": \"Retail\",\n" +
                    "\"PAYTM_ENVIRONMENT\": \"TEST\",\n" +

                    "\"CSGENERATION\": \"https://staging.payments.example/payment/csgeneration\",\n" +
                    "\"CSVALIDATION\": \"https://staging.payments.example/payment/csvalidation\",\n" +

                    "\"CUST_ID\": \"CUSTOMER_1\",\n" +
                    "\"THEME\": \"merchant\",\n" +
                    "\"CALLBACK_URL\": \"https://pguat.paytm.com/paytmchecksum/paytmCallback.jsp\",\n" +
                    "\"CHECKSUMHASH\": \"YOUR_CHECKSUM_HASH\"" +
                    "}");
            amount = paymentParams.getString("amount");
            webView.setWebViewClient(new ProgressWebViewClient(progressDialog, getActivity()));
            webView.loadUrl("https://www.google.com");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Relaunches the app's launcher activity with NEW_TASK and CLEAR_TASK, which clears the
     * current task so the app starts again from its entry screen.
     */
    private void restartApp() {
        Intent mStartActivity = getActivity().getBaseContext()
                .getPackageManager()
                .getLaunchIntentForPackage(
                        getActivity().getBaseContext().getPackageName()
                );

        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(mStartActivity);
    }

    /**
     * On success, TXNDATE is cut at its first space and the part before it is turned from
     * yyyy-MM-dd into dd-MM-yyyy; a TXNDATE with no space makes indexOf return -1 and substring
     * throw. On failure, RESPCODE goes in the date slot, which showPaymentStatus labels as a
     * response code.
     */
    private void handlePaymentResult(Bundle inResponse, boolean isTxnSuccess) {
        // Show payment result dialog
        if (isTxnSuccess) {
            showPaymentStatus(true,
                    inResponse.getString("ORDERID"),
                    CommonUtils.reformatDate(
                            inResponse.getString("TXNDATE").substring(0,
                                    inResponse.getString("TXNDATE").indexOf(" ")),
                            "yyyy-MM-dd",
                            "dd-MM-yyyy"),
                    inResponse.getString("TXNAMOUNT"));
        } else {
            showPaymentStatus(false,
                    inResponse.getString("ORDERID"),
                    inResponse.getString("RESPCODE"),
                    inResponse.getString("TXNAMOUNT"));
        }

        // The result can only be sent while online
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            CommonUtils.showNoInternetToast(getActivity());
            return;
        }

        // Send payment result to server
        JSONObject paymentResultParams;
        RequestBody paymentResultBody;

        try {
            paymentResultParams = new JSONObject();
            paymentResultParams.put("order_id", inResponse.getString("ORDERID"));
            // The server receives 1 for a paid order and 0 otherwise.
            paymentResultParams.put("payment_success", isTxnSuccess ? 1 : 0);

            // getBytes(String) declares UnsupportedEncodingException, so it is caught here along
            // with JSON errors; either one aborts the report with a toast.
            paymentResultBody = RequestBody.create(MediaType.parse("application/json"),
                    paymentResultParams.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog.show();
        ApiClient.getInstance().getService().removeAdTransaction("skips", userSession.token, paymentResultBody).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> r) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                String response;
                JSONObject jsonObject;
                try {
                    response = r.body().string();
                    jsonObject = new JSONObject(response);
                    if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        // Remove Ads on next launch
                        if (isTxnSuccess) {
                            database.updateRemoveAdsOption(userSession.token, false);
                        }
                        return;
                    }
                    // A non-ok reply shows its messages field both as a toast and in the error
                    // area; a missing messages key throws into the catch below.
                    Toast.makeText(getActivity(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                    errorContainer.setVisibility(View.VISIBLE);
                    errorText.setText(jsonObject.getString("messages"));
                    refreshButton.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                // The base callback runs first; while a retry is in progress the dialog stays up.
                super.onFailure(call, throwable);
                if (isRetrying()) {
                    return;
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(getActivity(),
                        R.string.server_error,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * update selects the success or failure section of one dialog. The dialog is not cancelable,
     * so it closes only through Ok, and its dismiss listener shows the restart prompt only when
     * update is true.
     */
    private void showPaymentStatus(final boolean update, String orderId, String paymentDate, String totalPayment) {
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_payment_status, null);
        dialog = new AlertDialog.Builder(getActivity()).setView(dialogView)
                .setCancelable(false)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (update) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Success!")
                                    .setMessage("Ads will be removed after next launch of the application.")
                                    .setNeutralButton("RESTART APP", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface mydialog, int which) {
                                            restartApp();
                                        }
                                    })
                                    .show();
                        }
                    }
                })
                .create();

        if (update) {
            String formattedPayment = getString(R.string.rupees_symbol) + " " + totalPayment;
        }
        dialogView.findViewById(R.id.containerSuccess).setVisibility(update ? View.VISIBLE : View.GONE);
        dialogView.findViewById(R.id.containerFailure).setVisibility(update ? View.GONE : View.VISIBLE);

        // Set orderId, payment date and total payment
        ((TextView) dialogView.findViewById(R.id.tvOrderId)).setText(orderId);
        ((TextView) dialogView.findViewById(R.id.tvPaymentDateText)).setText(update ? "Payment Date: " : "Response Code: ");
        ((TextView) dialogView.findViewById(R.id.tvPaymentDate)).setText(paymentDate);
        ((TextView) dialogView.findViewById(R.id.tvTotalPayment)).setText(getString(R.string.rupees_symbol) + " " + totalPayment);

        ((AppCompatButton) dialogView.findViewById(R.id.btOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }
}
