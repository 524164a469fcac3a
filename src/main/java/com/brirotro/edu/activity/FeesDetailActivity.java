/*
 * Shows one student's fee record and lets a parent or student pay the first pending fee. onCreate
 * reads the "Student_id" extra and calls onRefresh. onRefresh calls loadFeeDetails, which fetches
 * one JSON response and hands its parts to populateStudentInfo, populateFeeSummary,
 * populateFeeStructure and, for parent or student users only, populatePendingFee.
 * populatePendingFee stores the fee structure id and total that the pay button later sends.
 * showPrePaymentDialog asks the server for an order, starts the gateway payment, and routes the
 * transaction result to onPaymentSuccess or onPaymentFailure, which report it back to the server.
 */
package com.brirotro.edu.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.StdDivTokenView;
import com.brirotro.skipsschool.R;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.tokenautocomplete.TokenCompleteTextView;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeesDetailActivity extends BaseAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener  {

    /**
     * Holds this activity once onCreate runs; used to start LauncherActivity and for some toasts.
     */
    private Context context;
    /**
     * Shared by the pre-payment dialog and the payment status dialog; each builder overwrites
     * dialog and dialogView, so the OK handlers dismiss whichever dialog was stored last.
     */
    private AlertDialog dialog;
    private View dialogView;
    /**
     * Only bound for parent or student users; otherwise it stays null.
     */
    private CardView cardView;
    /**
     * Value of the "Student_id" intent extra; it is sent to fetchStudentFeeStructure and forwarded
     * to the fee list screen as "userId".
     */
    private String userId;
    private View mainContainer;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Request code for FeesListActivity; onActivityResult reloads only when a RESULT_OK result
     * comes back with this code.
     */
    private int feesRequestCode = 17;
    private View noRecordContainer;
    private TextView noRecordTextView;
    /**
     * Taken from the response's "student_id" key, separate from userId; it is null until the first
     * successful load and is sent with the order request and to the fee list screen.
     */
    private String studentId;
    /**
     * Holds at most one id, that of the first pending fee; the pay button refuses to continue
     * while it is empty.
     */
    private List<String> feeStructureIds = new ArrayList<>();
    /**
     * Read once from resources and prefixed to every amount shown on this screen and in its
     * dialogs.
     */
    private String rupeeSymbol;

    // Student Info
    private StdDivTokenView tokenView;
    /**
     * Shows first and last name joined by a space.
     */
    private TextView studentNameView;
    private TextView rollNoView;

    // Fee Details
    private View parentStudentContainer;
    /**
     * Shown only when the summary carries a non-zero "fees_discount".
     */
    private View discountContainer;
    private TextView payableView;
    private TextView discountValueView;
    private TextView paidView;
    private TextView remainingView;
    /**
     * Visible only when "payable_fees" has at least one entry; noPendingTransactionTextView takes
     * its place otherwise.
     */
    private View pendingTransactionContainer;

    private View feeStructureContainer;
    private TextView noPendingTransactionTextView;

    // Pending Fees
    private TextView titleView;
    /**
     * Like titleView and amountView, bound only for parent or student users, so only
     * populatePendingFee writes to them.
     */
    private TextView dueDateView;
    private TextView amountView;

    /**
     * Starts hidden and is shown once a pending fee exists.
     */
    private AppCompatButton payButton;
    /**
     * Raw "fees_total" string of the first pending fee; it is parsed as a float for display and
     * sent unchanged as "fees_amount" in the order request.
     */
    private String feeTotal;

    /**
     * Ignores every result except RESULT_OK from the fee list screen, which triggers a full reload
     * of the fee data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        } else if (requestCode == feesRequestCode) {
            loadFeeDetails();
        }
    }

    /**
     * When the launching intent carries a "showDashboard" extra, back opens LauncherActivity and
     * finishes this screen instead of popping back to the previous one.
     */
    @Override
    public void onBackPressed() {
        if(getIntent().hasExtra("showDashboard")){
            Intent intent = new Intent(context, LauncherActivity.class);
            context.startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Binds the views, sets up pull-to-refresh and the pay button, then starts the first load if
     * the student extra is present.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fees_detail);

        mainContainer = findViewById(R.id.exam_mainContainer);
        // Kept invisible until loadFeeDetails receives an "ok" status, so empty fields are never
        // shown.
        mainContainer.setVisibility(View.INVISIBLE);
        context = FeesDetailActivity.this;

        // Dismiss the notification.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(12345);

        studentNameView = (TextView) findViewById(R.id.tvStudentName);
        tokenView = (StdDivTokenView) findViewById(R.id.tokenViewStdDiv);
        // The class token is display-only: it cannot be edited or deleted, and clicking it does
        // nothing.
        tokenView.setEditable(false);
        tokenView.setDeletable(false);
        tokenView.setThreshold(0);
        tokenView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.None);
        rollNoView = (TextView) findViewById(R.id.tvStudentRollNo);
        payableView = (TextView) findViewById(R.id.tvPayable);
        discountValueView = (TextView) findViewById(R.id.tvDiscount);
        paidView = (TextView) findViewById(R.id.tvPaid);
        remainingView = (TextView) findViewById(R.id.tvRemaining);

        parentStudentContainer = findViewById(R.id.containerParentStudent);
        noRecordContainer = findViewById(R.id.noRecordTextViewContainer);
        discountContainer = findViewById(R.id.feeDetailsDiscountContainer);
        pendingTransactionContainer = findViewById(R.id.pendingTransactionContainer);
        noPendingTransactionTextView = (TextView) findViewById(R.id.tvNoPendingTransaction);
        noRecordTextView = (TextView) findViewById(R.id.noRecordTextView);
        feeStructureContainer = findViewById(R.id.containerFeeStructure);

        // The service is created here before any getService call made by this screen.
        ApiClient.getInstance().createService();
        showBanner(findViewById(R.id.adView), 57);

        rupeeSymbol = getString(R.string.rupees_symbol);
        setToolbarTitle(getString(R.string.activity_title_fees_details));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        swipeRefresh.setColorSchemeResources(R.color.purple);
        swipeRefresh.setOnRefreshListener(this);

        // Users who are neither parent nor student see the summary without the pending fee card;
        // their card and pay button fields stay null, which is why loadFeeDetails repeats this
        // check before populatePendingFee.
        if (!(userData.isParent() || userData.isStudent())) {
            parentStudentContainer.setVisibility(View.GONE);
        } else {
            cardView = (CardView) findViewById(R.id.cardViewFeesRow);
            // The card starts in the pending colour; populatePendingFee may switch it to orange
            // once the due date is known.
            cardView.setCardBackgroundColor(getResources().getColor(R.color.fees_status_pending));

            titleView = (TextView) findViewById(R.id.tvTitle);
            dueDateView = (TextView) findViewById(R.id.tvDueDate);
            amountView = (TextView) findViewById(R.id.tvAmount);

            payButton = (AppCompatButton) findViewById(R.id.btnPay);
            payButton.setVisibility(View.GONE);
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty list means no pending fee has been loaded, so there is nothing to
                    // build an order from.
                    if (feeStructureIds.size() == 0) {
                        Toast.makeText(getApplicationContext(), "Sorry! Fee Structure ID is not available!", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
                        CommonUtils.showNoInternetToast(getApplicationContext());
                        return;
                    }

                    showPrePaymentDialog();
                }
            });
        }

        Intent intent = getIntent();
        // Without the student extra there is nothing to load, so the screen toasts and closes.
        if (intent.getExtras() != null && intent.hasExtra("Student_id") ) {
            userId = intent.getExtras().getString("Student_id");
            if (CommonUtils.isNetworkAvailable(getApplicationContext())) {
                // The refresh indicator is turned on here so it shows during the first fetch, the
                // same as during a pull-to-refresh.
                swipeRefresh.setRefreshing(true);
                onRefresh();
            } else {
                // Offline at start, only the no-record message appears; the main container stays
                // invisible.
                noRecordContainer.setVisibility(View.VISIBLE);
                noRecordTextView.setVisibility(View.VISIBLE);
            }
        } else {
            Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow goes through onBackPressed so the "showDashboard" handling applies there
        // too; super's result is still returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the full fee list with both ids; studentId is still null if no load has succeeded yet.
     * The result comes back through onActivityResult.
     */
    public void onSeeMoreClick(View view) {
        Intent intent = new Intent(getApplicationContext(), FeesListActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("studentId", studentId);
        startActivityForResult(intent, feesRequestCode);
    }

    /**
     * Fetches the student's fee data and fills every section of the screen, keeping the refresh
     * indicator on while the call is in flight.
     */
    private void loadFeeDetails() {
        if (!swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(true);
        }

        // The offline check stops the indicator before returning, so it never keeps spinning
        // without a request.
        if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
            swipeRefresh.setRefreshing(false);
            CommonUtils.showNoInternetToast(getApplicationContext());
            return;
        }

        // A null loading dialog is passed because the pull-to-refresh indicator is the progress
        // display here.
        ApiClient.getInstance().getService().fetchStudentFeeStructure(userData.token, userId).enqueue(new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // The message is hidden and the indicator stopped before parsing, so both
                    // happen even when parsing later throws.
                    noRecordTextView.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                    // Retrofit's body() is null for a non-2xx reply; the resulting exception, like
                    // any missing JSON key or bad number, lands in the catch and shows the server
                    // error text.
                    JSONObject responseJson = new JSONObject(response.body().string());
                    if (responseJson.getString("status").equalsIgnoreCase("ok")) {
                        // A local broadcast with action "on_app_foreground" and a "dashboard_item"
                        // extra is sent only for an "ok" status.
                        android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext())
                                .sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 21));
                        // Student info goes first because it sets studentId. The pending fee goes
                        // last and only for parents or students, whose views are the only ones
                        // bound.
                        populateStudentInfo(responseJson.getJSONObject("data"));
                        populateFeeSummary(responseJson.getJSONObject("fees_details"));
                        populateFeeStructure(responseJson.getJSONObject("fees_structure"));
                        if (userData.isParent() || userData.isStudent())
                            populatePendingFee(responseJson.getJSONArray("payable_fees"));
                        mainContainer.setVisibility(View.VISIBLE);
                    } else {
                        // For a non-ok status the server's "messages" text replaces the no-record
                        // message.
                        noRecordTextView.setText(responseJson.getString("messages"));
                        noRecordContainer.setVisibility(View.VISIBLE);
                        noRecordTextView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    noRecordTextView.setText(getApplicationContext().getResources().getString(R.string.server_error));
                    noRecordContainer.setVisibility(View.VISIBLE);
                    noRecordTextView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                super.onFailure(call, throwable);
                // While the base callback resends the call the spinner and messages are left
                // alone.
                if (isRetrying()) {
                    return;
                }
                // Reached only once retrying has stopped; the indicator is cleared and the server
                // error is shown.
                swipeRefresh.setRefreshing(false);
                noRecordTextView.setText(getApplicationContext().getResources().getString(R.string.server_error));
                noRecordContainer.setVisibility(View.VISIBLE);
                noRecordTextView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Builds a confirmation dialog showing the pending amount; proceeding posts the order request
     * and, on a positive amount, hands the server's order data to the payment gateway.
     */
    private void showPrePaymentDialog() {
        dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_pre_payment_verification, null);
        dialog = new AlertDialog.Builder(this).setView(dialogView).create();

        TextView amountView = (TextView) dialogView.findViewById(R.id.tvAmount);
        // The string is parsed and printed as a float, so "1500" shows as "Amount: 1500.0"
        // followed by the rupee symbol.
        amountView.setText("Amount: " + Float.parseFloat(feeTotal) + " " + rupeeSymbol);

        AppCompatButton okButton = (AppCompatButton) dialogView.findViewById(R.id.btProceedToPayment);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation dialog is closed before the request is built, so it is gone
                // even if building fails.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                RequestBody createOrderIdRequest;
                try {
                    JSONObject requestObject = new JSONObject();
                    // The list becomes a JSON array, giving a body such as
                    // {"fees_structure_id":["42"],"fees_amount":"1500","student_id":"7"}.
                    requestObject.put("fees_structure_id", new JSONArray(feeStructureIds));
                    requestObject.put("fees_amount", feeTotal);
                    requestObject.put("student_id", studentId);

                    createOrderIdRequest = RequestBody.create(MediaType.parse("application/json"), requestObject.toString().getBytes("UTF-8"));
                } catch (JSONException | UnsupportedEncodingException exception) {
                    exception.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Something went wrong while getting Order ID!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // loadingDialog is shown here and also passed to ApiCallback, so the base callback
                // holds the same dialog.
                loadingDialog.show();
                ApiClient.getInstance().getService().fetchPayableAmount(userData.token, createOrderIdRequest).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // The loading dialog is dismissed before the body is read, so it
                            // never stays up after a server reply.
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            JSONObject responseJson = new JSONObject(response.body().string());

                            if (!responseJson.getString("status").equalsIgnoreCase("ok")) {
                                Toast.makeText(getApplicationContext(), responseJson.getString("messages"), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            JSONObject responseData = responseJson.getJSONObject("data");
                            // A zero or negative amount means nothing is left to pay, so the
                            // screen reloads instead of opening the gateway; for example "0.00"
                            // parses to 0.0 and triggers onRefresh.
                            if(Float.parseFloat(responseData.getString("amount")) <= 0.0){
                                onRefresh();
                                return;
                            }

                            // Any of the required data keys missing throws JSONException, caught
                            // below as a generic toast. The environment flag is true when
                            // "PAYTM_ENVIRONMENT" equals "test" in any case. The callback URL and
                            // checksum fall back to a fixed URL and an empty string when absent.
                            CommonUtils.startPaytmPayment(FeesDetailActivity.this,
                                    responseData.getString("amount"),
                                    responseData.getString("order_id"),
                                    responseData.getString("MID"),
                                    responseData.getString("WEBSITE"),
                                    responseData.getString("PAYTM_INDUSTRY_TYPE"),
                                    responseData.getString("PAYTM_ENVIRONMENT").equalsIgnoreCase("test"),
                                    responseData.getString("CUST_ID"),
                                    (responseData.has("CALLBACK_URL") ? responseData.getString("CALLBACK_URL") : "https://pguat.paytm.com/paytmchecksum/paytmCallback.jsp"),
                                    (responseData.has("CHECKSUMHASH") ? responseData.getString("CHECKSUMHASH") : ""),
                                    new PaytmPaymentTransactionCallback() {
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
                                            // Only an exact, case-sensitive "TXN_SUCCESS" counts
                                            // as success; a missing, empty or other status goes to
                                            // onPaymentFailure.
                                            if (!TextUtils.isEmpty(inResponse.getString("STATUS")) && inResponse.getString("STATUS").equals("TXN_SUCCESS")) {
                                                onPaymentSuccess(inResponse);
                                            } else {
                                                onPaymentFailure(inResponse);
                                            }
                                        }

                                        @Override
                                        public void onErrorLoadingWebPage(int inError, String inMessage, String inUrl) {
                                            Toast.makeText(getApplicationContext(), "Error while loading page\n" + inMessage + "\nURL: " + inUrl, Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void onBackPressedCancelTransaction() {
                                            // This path and the other cancel or error callbacks
                                            // only toast; no server call is made, unlike
                                            // onPaymentFailure.
                                            Toast.makeText(getApplicationContext(), "Transaction cancelled by User!", Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void onTransactionCancel(String inErrorMessage, Bundle inResponse) {
                                            Log.d("LOG", "Payment Transaction Failed " + inErrorMessage);
                                            Toast.makeText(getApplicationContext(), "Payment Transaction Failed ", Toast.LENGTH_LONG).show();
                                        }
                                    });
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                        super.onFailure(call, throwable);
                        // While the base callback resends the call no toast is shown
                        // here.
                        if (isRetrying()) {
                            return;
                        }
                        // Reached once retrying has stopped; the loading dialog is closed before
                        // the error toast.
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Sets studentId and fills the name, roll number and class token. The roll number label comes
     * from the "roll_no" preference, giving text such as "Roll No: 12".
     */
    public void populateStudentInfo(JSONObject studentData) throws JSONException {
        studentId = studentData.getString("student_id");
        studentNameView.setText(studentData.getString("first_name") + " " + studentData.getString("last_name"));
        rollNoView.setText(getPrefString("roll_no") + ": " + studentData.getString("rollNumber"));
        // The loop walks over a copy of the token list so removeObject can change the view's own
        // list without disturbing the iteration; tokens are cast to String on removal.
        for (Object token : new ArrayList<Object>(tokenView.getObjects())) {
            tokenView.removeObject((String) token);
        }
        // The single token joins standard and division with a hyphen, so "5" and "A" give "5-A".
        tokenView.addObject(studentData.getString("standard") + "-" + studentData.getString("division"));
    }

    /**
     * One layout serves both outcomes: success shows one container and failure the other. The
     * third argument is the payment date on success and the response code on failure, with its
     * label switched to match.
     */
    private void showPaymentStatusDialog(boolean success, String orderId, String paymentDate, String totalPayment) {
        dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_payment_status, null);
        dialog = new AlertDialog.Builder(this).setView(dialogView).create();

        dialogView.findViewById(R.id.containerSuccess).setVisibility(success ? View.VISIBLE : View.GONE);
        dialogView.findViewById(R.id.containerFailure).setVisibility(success ? View.GONE : View.VISIBLE);

        ((TextView) dialogView.findViewById(R.id.tvOrderId)).setText(orderId);
        ((TextView) dialogView.findViewById(R.id.tvPaymentDateText)).setText(success ? "Payment Date: " : "Response Code: ");
        ((TextView) dialogView.findViewById(R.id.tvPaymentDate)).setText(paymentDate);
        ((TextView) dialogView.findViewById(R.id.tvTotalPayment)).setText(rupeeSymbol + " " + totalPayment);

        AppCompatButton okButton = (AppCompatButton) dialogView.findViewById(R.id.btOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Hides the whole section only when both "payable" and "discount" are missing or empty. With
     * no payable rows but one discount, the section stays visible with an empty payable list and
     * one discount row.
     */
    public void populateFeeStructure(JSONObject feeStructureData) throws JSONException {
        if (!feeStructureData.has("payable") || feeStructureData.getJSONArray("payable").length() == 0) {
            if (!feeStructureData.has("discount") || feeStructureData.getJSONArray("discount").length() == 0) {
                feeStructureContainer.setVisibility(View.GONE);
                return;
            }
        }
        feeStructureContainer.setVisibility(View.VISIBLE);

        LinearLayout payableFeesContainer = (LinearLayout) findViewById(R.id.llFeeStructurePayable);
        TextView discountTitle = (TextView) findViewById(R.id.tvFeeStructureDiscount);
        LinearLayout discountFeesContainer = (LinearLayout) findViewById(R.id.llFeeStructureDiscount);
        // A missing "payable" array is treated as empty when only discounts exist.
        JSONArray feePayable = feeStructureData.has("payable") ? feeStructureData.getJSONArray("payable") : new JSONArray();

        // Old rows are removed before adding, so a refresh does not stack duplicates.
        payableFeesContainer.removeAllViews();
        for (int i = 0; i < feePayable.length(); i++) {
            JSONObject feeData = feePayable.getJSONObject(i);
            addFeeRow(payableFeesContainer, feeData.getString("fees_type_name"),
                    rupeeSymbol + " " + feeData.getString("fees_total"));
        }

        // With no discounts the discount title is hidden and old discount rows are removed.
        if (!feeStructureData.has("discount") || feeStructureData.getJSONArray("discount").length() == 0) {
            discountTitle.setVisibility(View.GONE);
            discountFeesContainer.removeAllViews();
            return;
        }
        discountTitle.setVisibility(View.VISIBLE);

        discountFeesContainer.removeAllViews();
        JSONArray feeDiscount = feeStructureData.getJSONArray("discount");
        for (int i = 0; i < feeDiscount.length(); i++) {
            JSONObject feeData = feeDiscount.getJSONObject(i);
            addFeeRow(discountFeesContainer, feeData.getString("fees_type_name"),
                    rupeeSymbol + " " + feeData.getString("fees_total"));
        }
    }

    /**
     * Fills the payable, discount and paid figures and computes the remaining amount as payable
     * minus discount minus paid. For example 10000 payable, 500 discount and 4000 paid give
     * 5500.00.
     */
    public void populateFeeSummary(JSONObject feeDetails) throws JSONException {
        payableView.setText(rupeeSymbol + " " + feeDetails.getString("fees_payable"));

        // The discount row appears only when the key exists and parses to a non-zero value; a
        // non-numeric string throws NumberFormatException, which loadFeeDetails turns into the
        // server error message.
        if (feeDetails.has("fees_discount") && Float.parseFloat(feeDetails.getString("fees_discount")) != 0) {
            discountValueView.setText(rupeeSymbol + " " + feeDetails.getString("fees_discount"));
            discountContainer.setVisibility(View.VISIBLE);
        } else {
            discountContainer.setVisibility(View.GONE);
        }

        paidView.setText(rupeeSymbol + " " + feeDetails.getString("fees_paid"));
        // The discount is optional in the response.
        float discount = feeDetails.has("fees_discount") ? Float.parseFloat(feeDetails.getString("fees_discount")) : 0;
        float remaining = Float.parseFloat(feeDetails.getString("fees_payable")) - discount
                - Float.parseFloat(feeDetails.getString("fees_paid"));
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale, with
        // exactly two decimals.
        remainingView.setText(rupeeSymbol + " " + String.format(Locale.ENGLISH, "%.2f", remaining));
    }

    /**
     * Shows the success dialog first, then posts the full gateway response to
     * updateTransactionStatus and reloads the fee data once the server replies.
     */
    private void onPaymentSuccess(Bundle paymentResponse) {
        showPaymentStatusDialog(true,
                paymentResponse.getString("ORDERID"),
                CommonUtils.reformatDate(paymentResponse.getString("TXNDATE")
                        .substring(0, paymentResponse.getString("TXNDATE").indexOf(" ")), "yyyy-MM-dd", "dd-MM-yyyy"),
                paymentResponse.getString("TXNAMOUNT"));

        // When offline, the dialog stays up but the server is not updated and no reload happens.
        if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            return;
        }

        RequestBody createOrderIdRequest;
        try {
            JSONObject requestObject = new JSONObject();
            // Each field is copied by its gateway key. Bundle.getString returns null for a missing
            // key, and org.json's put with a null value removes the mapping, so absent fields are
            // left out of the body.
            requestObject.put("MID", paymentResponse.getString("MID"));
            requestObject.put("ORDERID", paymentResponse.getString("ORDERID"));
            requestObject.put("TXNAMOUNT", paymentResponse.getString("TXNAMOUNT"));
            requestObject.put("CURRENCY", paymentResponse.getString("CURRENCY"));

            requestObject.put("TXNID", paymentResponse.getString("TXNID"));
            requestObject.put("BANKTXNID", paymentResponse.getString("BANKTXNID"));
            requestObject.put("STATUS", paymentResponse.getString("STATUS"));

            requestObject.put("RESPCODE", paymentResponse.getString("RESPCODE"));
            requestObject.put("RESPMSG", paymentResponse.getString("RESPMSG"));
            requestObject.put("TXNDATE", paymentResponse.getString("TXNDATE"));

            requestObject.put("GATEWAYNAME", paymentResponse.getString("GATEWAYNAME"));
            requestObject.put("BANKNAME", paymentResponse.getString("BANKNAME"));
            requestObject.put("PAYMENTMODE", paymentResponse.getString("PAYMENTMODE"));

            requestObject.put("CHECKSUMHASH", paymentResponse.getString("CHECKSUMHASH"));

            createOrderIdRequest = RequestBody.create(MediaType.parse("application/json"), requestObject.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException exception) {
            exception.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        // A null loading dialog is passed because the status dialog is already on screen while
        // this call runs.
        ApiClient.getInstance().getService().updateTransactionStatus(userData.token, createOrderIdRequest).enqueue(new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject responseJson = new JSONObject(response.body().string());
                    if (!responseJson.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(getApplicationContext(), responseJson.getString("messages"), Toast.LENGTH_SHORT).show();
                    }
                    // The reload runs even for a non-ok status, and also in the catch below, so
                    // the screen always reflects the server's current state after a reply.
                    loadFeeDetails();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                    loadFeeDetails();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                super.onFailure(call, throwable);
                if (isRetrying()) {
                    return;
                }
            }
        });
    }

    /**
     * Inflates one key and value row and appends it; callers clear the container first.
     */
    private void addFeeRow(LinearLayout container, String key, String value) {
        View row = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_fee_structure, null);
        TextView feeTypeView = (TextView) row.findViewById(R.id.tvFeeKey);
        TextView feeValueView = (TextView) row.findViewById(R.id.tvFeeValue);
        feeTypeView.setText(key);
        feeValueView.setText(value);
        container.addView(row);
    }

    /**
     * Only the first entry of "payable_fees" is shown and paid. An empty array shows the
     * no-pending message and returns before feeStructureIds and feeTotal are touched.
     */
    public void populatePendingFee(JSONArray payableFees) throws JSONException {
        if (payableFees.length() == 0) {
            noPendingTransactionTextView.setVisibility(View.VISIBLE);
            pendingTransactionContainer.setVisibility(View.GONE);
            return;
        } else {
            pendingTransactionContainer.setVisibility(View.VISIBLE);
            noPendingTransactionTextView.setVisibility(View.GONE);
            payButton.setVisibility(View.VISIBLE);
        }

        JSONObject feeData = payableFees.getJSONObject(0);
        // The list is reset so it holds only the current first pending fee's id.
        feeStructureIds.clear();
        feeStructureIds.add(feeData.getString("fees_structure_id"));
        titleView.setText(feeData.getString("fees_type_name"));
        dueDateView.setText("Due: " + feeData.getString("due_date"));

        // The due date is parsed as dd-MM-yyyy. The card keeps the pending colour while today is
        // before it and turns orange otherwise; an unparseable date leaves the colour unchanged.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        try {
            cardView.setCardBackgroundColor(getResources()
                    .getColor(CommonUtils.getTodayDate().before(dateFormat.parse(feeData.getString("due_date"))) ?
                            R.color.fees_status_pending : R.color.orange));
        } catch (ParseException exception) {
            exception.printStackTrace();
        }

        feeTotal = feeData.getString("fees_total");
        // The amount is shown as a parsed float, so "1500" appears as "1500.0".
        amountView.setText(rupeeSymbol + " " + Float.parseFloat(feeTotal));
    }

    /**
     * Shows the failure dialog with the gateway response code, then reports the order id and
     * response code to updatePaidData. Unlike onPaymentSuccess, the fee data is not reloaded
     * afterwards.
     */
    private void onPaymentFailure(Bundle paymentResponse) {
        showPaymentStatusDialog(false,
                paymentResponse.getString("ORDERID"),
                paymentResponse.getString("RESPCODE"),
                paymentResponse.getString("TXNAMOUNT"));

        if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            return;
        }

        RequestBody createOrderIdRequest;
        try {
            JSONObject requestObject = new JSONObject();
            // This body uses lowercase keys, unlike the uppercase gateway keys posted on success.
            requestObject.put("respcode", paymentResponse.getString("RESPCODE"));
            requestObject.put("orderid", paymentResponse.getString("ORDERID"));
            createOrderIdRequest = RequestBody.create(MediaType.parse("application/json"), requestObject.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException exception) {
            exception.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        ApiClient.getInstance().getService().updatePaidData(userData.token, createOrderIdRequest).enqueue(new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject responseJson = new JSONObject(response.body().string());
                    // A non-ok status only toasts the server's message; parse errors are only
                    // printed.
                    if (!responseJson.getString("status").equalsIgnoreCase("ok")) {
                        Toast.makeText(getApplicationContext(), responseJson.getString("messages"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                super.onFailure(call, throwable);
                if (isRetrying()) {
                    return;
                }
            }
        });
    }

    /**
     * Runs for the pull gesture and once from onCreate. When offline it hides the main content and
     * shows the no-record message, so stale figures are not left on screen.
     */
    @Override
    public void onRefresh() {
        if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
            swipeRefresh.setRefreshing(false);
            Toast.makeText(getApplicationContext(), R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
            mainContainer.setVisibility(View.INVISIBLE);
            noRecordContainer.setVisibility(View.VISIBLE);
            noRecordTextView.setVisibility(View.VISIBLE);
        } else {
            // loadFeeDetails checks the network again and turns the indicator on if it is not
            // already running.
            loadFeeDetails();
        }
    }
}
