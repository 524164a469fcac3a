/*
 * Lists a student's fee installments, split into due and paid, in a pull-to-refresh list, and lets
 * the user select installments and pay them through the payment gateway. onCreate reads the user
 * and student IDs from the intent extras, sets up the list and a contextual action mode, then
 * calls onRefresh, which checks connectivity before loadFees fetches the installments and rebuilds
 * the adapter. The action mode's pay item passes the selected structure IDs and their summed total
 * to showPrePaymentDialog, which asks the server for the payable amount and order data and then
 * starts the gateway. The gateway result goes to verifyPayment or reportPaymentFailure, which each
 * show a status dialog and post the outcome to the server.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.adapter.FeesListAdapter;
import com.brirotro.edu.beans.FeePayment;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the refresh listener, so the swipe gesture and the explicit call at the end of
 * onCreate both load data through onRefresh.
 */
public class FeesListActivity extends BaseAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the activity itself, so the anonymous callbacks below can build toasts and dialogs
     * without qualifying the outer class.
     */
    private Context context;
    /**
     * userId is sent with the installment fetch; studentId goes into the payable-amount request
     * body; both come from the intent extras and are null when a key is absent.
     */
    private String userId;
    private String studentId;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView noRecordTextView;
    private RecyclerView feesRecyclerView;
    private FeesListAdapter feesAdapter;
    /**
     * Built once in onCreate and handed to every FeesListAdapter that loadFees creates, so each
     * rebuilt adapter drives the same selection menu.
     */
    private ActionMode.Callback contextualActionCallback;
    /**
     * Both the pre-payment dialog and the status dialog assign this field and dialogView; the
     * button listeners read the field when clicked, so they act on whichever dialog was created
     * most recently.
     */
    private AlertDialog dialog;
    private View dialogView;

    /**
     * allFees holds the last list parsed from the server; dueFees and paidFees split it by isPaid
     * 0 and 1, and any other isPaid value lands in neither. onRefresh uses the size of allFees to
     * choose between a toast and the empty view when offline.
     */
    private List<FeePayment> allFees = new ArrayList<>();
    private List<FeePayment> dueFees = new ArrayList<>();
    private List<FeePayment> paidFees = new ArrayList<>();

    /**
     * Set to true once the payable-amount request returns status ok; onBackPressed is the only
     * reader.
     */
    private boolean resultChanged = false;
    /**
     * showingDue picks which list the adapter shows; filterIndex is the row checked in the filter
     * dialog, 0 for due and 1 for paid. loadFees may flip showingDue without touching filterIndex.
     */
    private boolean showingDue = true;
    private int filterIndex = 0;
    /**
     * Order matters: index 0 must stay the due option because the filter handler sets showingDue
     * from which == 0.
     */
    private CharSequence[] filterOptions = new CharSequence[]{"Show Due installments", "Show Paid installments"};

    @Override
    public void onBackPressed() {
        // The caller gets RESULT_OK only when a payable-amount request succeeded during this
        // visit; otherwise the default result is left in place.
        if(resultChanged)
            setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fees_list);

        context = this;

        // Builds the service before loadFees and the payment calls reach it through getService.
        ApiClient.getInstance().createService();

        View adView = findViewById(R.id.adView);
        showBanner(adView, 58);

        setToolbarTitle(getString(R.string.activity_title_fees_list));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without extras, none of the views, the action callback or the initial load are set up
        // and the activity closes right away.
        if (getIntent().getExtras() != null) {
            userId = getIntent().getExtras().getString("userId");
            studentId = getIntent().getExtras().getString("studentId");

            noRecordTextView = (TextView) findViewById(R.id.noRecordTextView);

            swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
            swipeRefreshLayout.setColorSchemeResources(R.color.purple);
            swipeRefreshLayout.setOnRefreshListener(this);

            feesRecyclerView = (RecyclerView) findViewById(R.id.rv_fees_list);

            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            feesRecyclerView.setLayoutManager(layoutManager);
            feesRecyclerView.addItemDecoration(new DividerItemDecoration(feesRecyclerView.getContext(),
                    layoutManager.getOrientation()));
            feesRecyclerView.setHasFixedSize(true);

            // The callback keeps the current selection count and amount as its own fields and
            // refreshes them from the adapter each time the mode is prepared.
            contextualActionCallback = new ActionMode.Callback() {

                int count = 0;
                float amount = 0;

                MenuItem paymentItem;

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.contextual_menu_fees, menu);
                    paymentItem = menu.findItem(R.id.item_make_payment);
                    paymentItem.setVisible(false);
                    return true;
                }

                // Called each time the action mode is shown.
                // Always called after onCreateActionMode, but
                // may be called multiple times if the mode is invalidated.
                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    count = feesAdapter.getSelectedCount();
                    amount = feesAdapter.getSelectedAmount();
                    // The amount is a float, so its text keeps a decimal: selecting installments
                    // of 1500 and 2500 gives a title of "Total : ", the rupee symbol, then
                    // "4000.0".
                    mode.setTitle("Total : " + getString(R.string.rupees_symbol) + " " + amount);
                    // Returning true tells the framework the menu was updated.
                    // paymentItem is shown only while at least one installment is selected.
                    paymentItem.setVisible(count > 0);
                    return true; // Return false if nothing is done
                }

                // Called when the user selects a contextual menu item.
                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    // Only the pay item does work; any other item skips to finishing the mode.
                    if (item.getItemId() == R.id.item_make_payment) {
                        List<FeePayment> lstAdapterItems = feesAdapter.getSelectedItems();

                        List<String> feesStructureId = new ArrayList<>();
                        float totalAmount = 0;

                        for (FeePayment feePayment : lstAdapterItems) {
                            feesStructureId.add(feePayment.feesStructureId);

                            // Each feesTotal is parsed as a float and summed; a value that is not
                            // a number throws NumberFormatException out of this handler.
                            totalAmount += Float.parseFloat(feePayment.feesTotal);
                        }

                        // An empty selection leaves the ID list empty; returning true before
                        // mode.finish keeps the action mode and its selection open.
                        if (feesStructureId.size() == 0) {
                            Toast.makeText(FeesListActivity.this, "Sorry! Structure ID is not available!",
                                    Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        // Going offline also returns early without finishing the mode, so the user
                        // can retry with the same selection once connected.
                        if (!CommonUtils.isNetworkAvailable(FeesListActivity.this)) {
                            CommonUtils.showNoInternetToast(getApplicationContext());
                            return true;
                        }

                        showPrePaymentDialog(feesStructureId, totalAmount);

                    }
                    // Reached after the pre-payment dialog opens or for any other item; finishing
                    // the mode runs onDestroyActionMode, which clears the selection.
                    mode.finish(); // Action picked, so close the CAB
                    return false;
                }

                // Called when the user exits the action mode
                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // The guard covers a mode being destroyed before any adapter has been built.
                    if (feesAdapter != null)
                        feesAdapter.clearSelection();
                }
            };

            // Starts the spinner for the first load; loadFees checks isRefreshing and only sets it
            // when it is not already on.
            swipeRefreshLayout.setRefreshing(true);
            onRefresh();

        } else {
            Toast.makeText(context, "Sorry! No student ID found!", Toast.LENGTH_SHORT)
                    .show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_transaction_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home case falls through; because the item is not the filter, only the super call
        // runs after onBackPressed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        if (item.getItemId() == R.id.filter) {
            // A single-choice dialog whose tap applies the filter and dismisses, with no separate
            // confirm button.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Select filter")
                    .setSingleChoiceItems(filterOptions, filterIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            filterIndex = which;
                            showingDue = which == 0;
                            // Before the first successful load there is no adapter, so the choice
                            // only updates showingDue and filterIndex for the next load to use.
                            if (feesAdapter != null) {
                                if (showingDue) {
                                    // Inside this branch showingDue is true, so the ternary always
                                    // yields the due message; the paid branch below likewise
                                    // always yields the paid message.
                                    if (dueFees.size() == 0) {
                                        feesRecyclerView.setVisibility(View.GONE);
                                        noRecordTextView.setText(showingDue ? "Great! You are having no Due installments!"
                                                : "Oops! There is no Paid installments!");
                                        noRecordTextView.setVisibility(View.VISIBLE);
                                    } else {
                                        feesRecyclerView.setVisibility(View.VISIBLE);
                                        noRecordTextView.setVisibility(View.GONE);
                                    }
                                } else {
                                    if (paidFees.size() == 0) {
                                        feesRecyclerView.setVisibility(View.GONE);
                                        noRecordTextView.setText(showingDue ? "Great! You are having no Due installments!"
                                                : "Oops! There is no Paid installments!");
                                        noRecordTextView.setVisibility(View.VISIBLE);
                                    } else {
                                        feesRecyclerView.setVisibility(View.VISIBLE);
                                        noRecordTextView.setVisibility(View.GONE);
                                    }
                                }
                                // Swaps the shown list on the existing adapter rather than
                                // building a new one, so the action callback and decorations stay
                                // as they are.
                                feesAdapter.updateItems(showingDue ? dueFees: paidFees);
                            }
                            dialog.dismiss();
                        }
                    })
                    .create();

            dialog.show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches all installments for userId, splits them into due and paid lists, chooses which list
     * to show and replaces the adapter. Errors and non-ok replies hide the list and show a message
     * in noRecordTextView instead.
     */
    private void loadFees() {
        if (!swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(true);

        ApiClient.getInstance().getService().fetchStudentFeeInstallments(userData.token, userId)
                .enqueue(new ApiCallback<ResponseBody>(null) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // Stopped before parsing so the spinner also stops when parsing throws
                            // into the catch below.
                            swipeRefreshLayout.setRefreshing(false);

                            // Retrofit gives a null body for an error response, so that case
                            // throws here and ends in the catch, which shows the server error
                            // text.
                            JSONObject jsonResponse = new JSONObject(response.body().string());

                            if (jsonResponse.getString("status").equalsIgnoreCase("ok")) {
                                // dueFees and paidFees are emptied and refilled in place, while
                                // allFees is replaced by the new list Gson returns.
                                allFees.clear();
                                dueFees.clear();
                                paidFees.clear();

                                Gson gson = new Gson();
                                allFees = gson.fromJson(jsonResponse.getString("data"),
                                        new TypeToken<List<FeePayment>>() {
                                        }.getType());

                                for (FeePayment feePayment : allFees) {
                                    switch (feePayment.isPaid) {
                                        case 0: {
                                            dueFees.add(feePayment);
                                            break;
                                        }

                                        case 1: {
                                            paidFees.add(feePayment);
                                            break;
                                        }
                                    }
                                }
                                // The list is made visible first; the branches below hide it again
                                // only when both lists are empty.
                                feesRecyclerView.setVisibility(View.VISIBLE);
                                noRecordTextView.setVisibility(View.GONE);

                                // If the current group is empty but the other has items,
                                // showingDue flips to show the other group. Example: showingDue
                                // true, no due and three paid installments sets showingDue to
                                // false, and the adapter below gets paidFees.
                                if (showingDue) {
                                    if (dueFees.size() == 0) {
                                        // With both lists empty, the empty message is picked by
                                        // the current showingDue, and an adapter is still built on
                                        // the empty list.
                                        if (paidFees.size() == 0) {
                                            feesRecyclerView.setVisibility(View.GONE);
                                            noRecordTextView.setText(showingDue ? "Great! You are having no Due installments!"
                                                    : "Oops! There is no Paid installments!");
                                            noRecordTextView.setVisibility(View.VISIBLE);
                                        } else
                                            showingDue = false;
                                    }
                                } else {
                                    if (paidFees.size() == 0) {
                                        if (dueFees.size() == 0) {
                                            feesRecyclerView.setVisibility(View.GONE);
                                            noRecordTextView.setText(showingDue ? "Great! You are having no Due installments!"
                                                    : "Oops! There is no Paid installments!");
                                            noRecordTextView.setVisibility(View.VISIBLE);
                                        } else
                                            showingDue = true;
                                    }
                                }

                                // Asks the old adapter to end its action mode before it is
                                // replaced, so a selection made on the old items does not stay
                                // open.
                                if (feesAdapter != null)
                                    feesAdapter.finishActionMode();

                                // The last argument passes whether the user is staff or a parent.
                                feesAdapter = new FeesListAdapter(FeesListActivity.this, showingDue ? dueFees : paidFees,
                                        contextualActionCallback, userData.isStaff() || userData.isParent());
                                feesRecyclerView.setAdapter(feesAdapter);
                            } else {
                                feesRecyclerView.setVisibility(View.GONE);
                                // A non-ok status shows the server's messages text in place of the
                                // list.
                                noRecordTextView.setText(jsonResponse.getString("messages"));
                                noRecordTextView.setVisibility(View.VISIBLE);
                            }

                        } catch (Exception e) {
                            // Any parse failure, including a missing status or data key, lands
                            // here and shows the generic server error text.
                            e.printStackTrace();

                            feesRecyclerView.setVisibility(View.GONE);
                            noRecordTextView.setText(getApplicationContext().getResources().getString(
                                    R.string.server_error));
                            noRecordTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable error) {
                        // super.onFailure runs first because isRetrying reports what it decided.
                        super.onFailure(call, error);

                        // A call being resent leaves the UI untouched. The spinner is not stopped in
                        // that case.
                        if (isRetrying())
                            return;

                        // Reached only when no retry is pending: stops the spinner and shows the
                        // server error in place of the list.
                        swipeRefreshLayout.setRefreshing(false);

                        feesRecyclerView.setVisibility(View.GONE);
                        noRecordTextView.setText(getApplicationContext().getResources().getString(
                                R.string.server_error));
                        noRecordTextView.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Shows the selected total and, when the user proceeds, posts the structure IDs, amount and
     * studentId to get the payable amount and order data, then starts the gateway. A payable
     * amount of zero or less reloads the list instead of paying.
     */
    private void showPrePaymentDialog(final List<String> feesStructureId, final float amount) {
        dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_pre_payment_verification, null);

        dialog = new AlertDialog.Builder(this)
                .setView(dialogView).create();

        ((TextView) dialogView.findViewById(R.id.tvAmount))
                .setText("Amount: " + amount + " " + getString(R.string.rupees_symbol));

        AppCompatButton btGenerateOrderId = (AppCompatButton) dialogView.findViewById(R.id.btProceedToPayment);

        btGenerateOrderId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation dialog closes before the request, and loadingDialog takes its
                // place while the call runs.
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                RequestBody rawBody;
                try {
                    JSONObject jsonBody = new JSONObject();
                    // For two selected IDs "12" and "15" totalling 4000, the body is
                    // {"fees_structure_id":["12","15"],"fees_amount":4000.0,"student_id":studentId};
                    // the float is stored as a double.
                    jsonBody.put("fees_structure_id", new JSONArray(feesStructureId));
                    jsonBody.put("fees_amount", amount);
                    jsonBody.put("student_id", studentId);

                    rawBody = RequestBody.create(MediaType.parse("application/json"),
                            jsonBody.toString().getBytes("UTF-8"));
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();

                    Toast.makeText(FeesListActivity.this, "Something went wrong while getting Order ID!",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // loadingDialog is also given to ApiCallback, and onResponse below dismisses it
                // before parsing.
                loadingDialog.show();
                ApiClient.getInstance().getService().fetchPayableAmount(userData.token, rawBody)
                        .enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                try {
                                    if (loadingDialog.isShowing())
                                        loadingDialog.dismiss();

                                    JSONObject jsonResponse = new JSONObject(response.body().string());

                                    if (jsonResponse.getString("status").equalsIgnoreCase("ok")) {
                                        JSONObject jsonData = jsonResponse.getJSONObject("data");

                                        // Set before the amount check, so the caller is told of a
                                        // change even when nothing is left to pay.
                                        resultChanged = true;

                                        // A payable amount of zero or less means nothing is owed;
                                        // the list is reloaded instead of opening the gateway.
                                        if (Float.parseFloat(jsonData.getString("amount")) <= 0) {
                                            onRefresh();
                                            return;
                                        }

                                        // Every gateway parameter comes from the server data; the
                                        // environment string "test" in any case selects test mode,
                                        // and a missing callback URL or checksum falls back to a
                                        // fixed URL or an empty string.
                                        CommonUtils.startPaytmPayment(
                                                FeesListActivity.this,
                                                jsonData.getString("amount"),
                                                jsonData.getString("order_id"),
                                                jsonData.getString("MID"),
                                                jsonData.getString("WEBSITE"),
                                                jsonData.getString("PAYTM_INDUSTRY_TYPE"),
                                                jsonData.getString("PAYTM_ENVIRONMENT").equalsIgnoreCase("test"),
                                                jsonData.getString("CUST_ID"),
                                                jsonData.has("CALLBACK_URL") ? jsonData.getString("CALLBACK_URL")
                                                        : "https://pguat.paytm.com/paytmchecksum/paytmCallback.jsp",
                                                jsonData.has("CHECKSUMHASH") ? jsonData.getString("CHECKSUMHASH") : "",
                                                new PaytmPaymentTransactionCallback() {
                                                    // Transaction response
                                                    @Override
                                                    public void onTransactionResponse(Bundle bundle) {
                                                        CommonUtils.noOp(bundle.toString());
                                                        // Only a STATUS of exactly TXN_SUCCESS,
                                                        // case-sensitive, counts as success; a missing,
                                                        // empty or other status goes to
                                                        // reportPaymentFailure.
                                                        if (!TextUtils.isEmpty(bundle.getString("STATUS"))
                                                                && bundle.getString("STATUS").equals("TXN_SUCCESS")) {
                                                            verifyPayment(bundle);
                                                        } else {
                                                            reportPaymentFailure(bundle);
                                                        }
                                                    }

                                                    @Override
                                                    public void networkNotAvailable() {
                                                        // This callback and the ones below only show a
                                                        // toast; they post nothing to the server and do not
                                                        // reload the list.
                                                        Toast.makeText(getApplicationContext(), "Network Error!\nPlease try again!",
                                                                Toast.LENGTH_LONG).show();
                                                    }

                                                    @Override
                                                    public void someUIErrorOccurred(String inErrorMessage) {
                                                        Toast.makeText(getApplicationContext(), "Some UI error occurred: " + inErrorMessage,
                                                                Toast.LENGTH_LONG).show();
                                                    }

                                                    @Override
                                                    public void onErrorLoadingWebPage(int iniErrorCode, String inErrorMessage, String inFailingUrl) {
                                                        Toast.makeText(getApplicationContext(), "Error while loading page\n" + inErrorMessage
                                                                        + "\nURL: " + inFailingUrl,
                                                                Toast.LENGTH_LONG).show();
                                                    }

                                                    @Override
                                                    public void onBackPressedCancelTransaction() {
                                                        Toast.makeText(getApplicationContext(), "Transaction cancelled by User!",
                                                                Toast.LENGTH_LONG).show();
                                                    }

                                                    @Override
                                                    public void onTransactionCancel(String s, Bundle bundle) {
                                                        // Logs the cancel reason passed by the gateway
                                                        // before the toast.
                                                        Log.d("LOG", "Payment Transaction Failed " + s);
                                                        Toast.makeText(getApplicationContext(), "Payment Transaction Failed ",
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                });

                                    } else {
                                        // A non-ok reply shows the server's messages text, and no
                                        // payment starts.
                                        Toast.makeText(FeesListActivity.this, jsonResponse.getString("messages"),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();

                                    // Covers a null body, missing keys or a non-numeric amount;
                                    // the user sees a generic toast and no payment starts.
                                    Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable error) {
                                super.onFailure(call, error);

                                // While a retry is pending, loadingDialog stays up and no toast
                                // shows.
                                if (isRetrying())
                                    return;

                                if (loadingDialog.isShowing())
                                    loadingDialog.dismiss();

                                Toast.makeText(FeesListActivity.this, R.string.server_error, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
            }
        });

        dialog.show();
    }

    /**
     * Loads fees when online. Offline, a toast is shown if data was already loaded, so the old
     * list stays; otherwise the list is hidden and the empty view shows a no-connection image.
     */
    @Override
    public void onRefresh() {
        if (!CommonUtils.isNetworkAvailable(context)) {
            // The spinner must be stopped here because loadFees, which normally stops it, is
            // skipped.
            swipeRefreshLayout.setRefreshing(false);

            if (allFees.size() > 0) {
                Toast.makeText(context, R.string.internet_connection_message, Toast.LENGTH_SHORT)
                        .show();
            } else {
                feesRecyclerView.setVisibility(View.GONE);
                noRecordTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image,
                        0, 0);
                noRecordTextView.setVisibility(View.VISIBLE);
            }

            return;
        }

        loadFees();
    }

    /**
     * Shows the success dialog right away, then posts the gateway's response fields to the server
     * and reloads the list whatever status the server returns. Offline, only the dialog appears.
     */
    private void verifyPayment(Bundle bundle) {

        showPaymentStatusDialog(true,
                bundle.getString("ORDERID"),
                bundle.getString("TXNDATE"),
                bundle.getString("TXNAMOUNT"));

        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            return;
        }

        final RequestBody rawBody;

        try {
            JSONObject jsonBody = new JSONObject();
            // Each field is copied from the gateway bundle by the same key name; org.json drops a
            // key whose value is null, so fields the gateway did not send are left out of the
            // body.
            jsonBody.put("MID", bundle.getString("MID"));
            jsonBody.put("ORDERID", bundle.getString("ORDERID"));
            jsonBody.put("TXNAMOUNT", bundle.getString("TXNAMOUNT"));
            jsonBody.put("CURRENCY", bundle.getString("CURRENCY"));
            jsonBody.put("TXNID", bundle.getString("TXNID"));
            jsonBody.put("BANKTXNID", bundle.getString("BANKTXNID"));
            jsonBody.put("STATUS", bundle.getString("STATUS"));
            jsonBody.put("RESPCODE", bundle.getString("RESPCODE"));
            jsonBody.put("RESPMSG", bundle.getString("RESPMSG"));
            jsonBody.put("TXNDATE", bundle.getString("TXNDATE"));
            jsonBody.put("GATEWAYNAME", bundle.getString("GATEWAYNAME"));
            jsonBody.put("BANKNAME", bundle.getString("BANKNAME"));
            jsonBody.put("PAYMENTMODE", bundle.getString("PAYMENTMODE"));
            jsonBody.put("CHECKSUMHASH", bundle.getString("CHECKSUMHASH"));

            rawBody = RequestBody.create(MediaType.parse("application/json"),
                    jsonBody.toString().getBytes("UTF-8"));

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();

            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        ApiClient.getInstance().getService().updateTransactionStatus(userData.token, rawBody)
                .enqueue(new ApiCallback<ResponseBody>(null) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response.body().string());

                            if (!jsonResponse.getString("status").equalsIgnoreCase("ok"))
                                Toast.makeText(context, jsonResponse.getString("messages"),
                                        Toast.LENGTH_SHORT).show();

                            // The list is reloaded whether or not the server accepted the update,
                            // so it shows the server's current state.
                            loadFees();

                        } catch (Exception e) {
                            e.printStackTrace();

                            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT)
                                    .show();
                            // The parse error path also reloads, so a paid installment can still
                            // move to the paid list.
                            loadFees();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable error) {
                        super.onFailure(call, error);

                        // No UI change on failure: the list is not reloaded and no message is
                        // shown.
                        if (isRetrying())
                            return;
                    }
                });
    }

    /**
     * Shows the failure dialog with the response code, then posts only the response code and order
     * ID to the server. Nothing reloads the list afterward.
     */
    private void reportPaymentFailure(Bundle bundle) {

        showPaymentStatusDialog(false,
                bundle.getString("ORDERID"),
                bundle.getString("RESPCODE"),
                bundle.getString("TXNAMOUNT"));

        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            return;
        }

        final RequestBody rawBody;

        try {
            JSONObject jsonBody = new JSONObject();
            // This body uses lowercase keys, unlike the uppercase gateway keys sent by
            // verifyPayment.
            jsonBody.put("respcode", bundle.getString("RESPCODE"));
            jsonBody.put("orderid", bundle.getString("ORDERID"));

            rawBody = RequestBody.create(MediaType.parse("application/json"),
                    jsonBody.toString().getBytes("UTF-8"));

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();

            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        ApiClient.getInstance().getService().updatePaidData(userData.token, rawBody)
                .enqueue(new ApiCallback<ResponseBody>(null) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response.body().string());

                            if (!jsonResponse.getString("status").equalsIgnoreCase("ok"))
                                Toast.makeText(context, jsonResponse.getString("messages"),
                                        Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {
                            // Parse errors are only logged; the user has already seen the failure
                            // dialog.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable error) {
                        super.onFailure(call, error);

                        if (isRetrying())
                            return;
                    }
                });
    }

    /**
     * Builds and shows one dialog for both outcomes: dateOrCode is the transaction date on success
     * and the response code on failure, and the label in front of it changes to match.
     */
    private void showPaymentStatusDialog(boolean paymentSuccess, String orderId, String dateOrCode, String totalPayment) {

        dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_payment_status, null);

        dialog = new AlertDialog.Builder(context)
                .setView(dialogView).create();

        // Exactly one of the two containers is visible, chosen by paymentSuccess.
        dialogView.findViewById(R.id.containerSuccess).setVisibility(
                paymentSuccess ? View.VISIBLE : View.GONE);
        dialogView.findViewById(R.id.containerFailure).setVisibility(
                paymentSuccess ? View.GONE : View.VISIBLE);

        ((TextView) dialogView.findViewById(R.id.tvOrderId)).setText(orderId);

        ((TextView) dialogView.findViewById(R.id.tvPaymentDateText)).setText(
                paymentSuccess ? "Payment Date: " : "Response Code: ");
        ((TextView) dialogView.findViewById(R.id.tvPaymentDate)).setText(dateOrCode);

        ((TextView) dialogView.findViewById(R.id.tvTotalPayment)).setText(
                getString(R.string.rupees_symbol) + " " + totalPayment);

        AppCompatButton btOk = (AppCompatButton) dialogView.findViewById(R.id.btOk);

        // The OK button only closes the dialog; it starts no reload or other request.
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        });

        dialog.show();
    }
}
