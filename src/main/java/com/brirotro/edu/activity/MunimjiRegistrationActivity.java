/*
 * Collects a student's name, e-mail, phone and gender, validates them in a fixed order and posts
 * them as JSON to a prospects endpoint, whose "data" reply supplies the amount and the payment
 * gateway parameters. A confirmation dialog shows the amount and, on confirm, starts the gateway
 * payment with those parameters. The transaction callback goes to handlePaymentResult, which shows
 * a status dialog, keeps the order details on success and reports the outcome to a second
 * endpoint. That endpoint's reply carries the username and password, which showCredentials puts on
 * screen in place of the form. The print and login actions read the credentials back from those
 * text views.
 */
package com.brirotro.edu.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.HtmlPrinter;
import com.brirotro.edu.utils.LoginHandler;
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

public class MunimjiRegistrationActivity extends BaseAppCompatActivity {

    /**
     * Both dialog builders overwrite dialogView and dialog, and the button listeners dismiss
     * through the dialog field, so these always refer to the dialog built most recently.
     */
    View dialogView, registrationContainer, credentialsContainer;
    AlertDialog dialog;
    private EditText firstNameInput;
    private EditText middleNameInput;
    private EditText lastNameInput;
    private EditText emailInput;
    private EditText phoneInput;
    private RadioButton maleRadio;
    private RadioButton femaleRadio;
    TextView loginView, usernameView, passwordView;

    // Payment details
    private String orderId, paymentDate, amount;

    /**
     * orderId, paymentDate and amount are set only by a successful showPaymentStatusDialog, so
     * before that Java string concatenation prints them as "null". The credentials come from the
     * text views that showCredentials fills.
     */
    public void onClickPrint(View view) {
        new HtmlPrinter().printHtml(this, "<html><body>\n" +
                "<h1>Munimji Login Credentials</h1>\n" +
                "<b>Username: </b>" + usernameView.getText().toString()
                + "\n</br><b>Password: </b>" + passwordView.getText().toString() +
                "<h1>PayTm Transaction Details</h1>\n" +
                "<b>Order ID: </b>" + orderId
                + "\n</br><b>Date: </b>" + paymentDate
                + "</br><b>Amount: </b>" + amount +
                "</body></html>");
    }

    /**
     * Checks run top to bottom, and the first failing field gets focus and a toast before the
     * method returns. Values are trimmed for the check, so a first name of "   " has length 0 and
     * stops at the first test.
     */
    public void onClickProceedToPayment(View view) {
        if (firstNameInput.getText().toString().trim().length() == 0) {
            firstNameInput.requestFocus();
            Toast.makeText(this, "Please enter your First Name!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (middleNameInput.getText().toString().trim().length() == 0) {
            middleNameInput.requestFocus();
            Toast.makeText(this, "Please enter your Middle Name!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (lastNameInput.getText().toString().trim().length() == 0) {
            lastNameInput.requestFocus();
            Toast.makeText(this, "Please enter your Last Name!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (emailInput.getText().toString().trim().length() == 0) {
            emailInput.requestFocus();
            Toast.makeText(this, "Please enter your E-mail address!", Toast.LENGTH_SHORT).show();
            return;
        }
        // An e-mail that is present but fails CommonUtils.isValidEmail is rejected separately from
        // an empty one, so the user gets a different message for each case.
        if (!TextUtils.isEmpty(emailInput.getText().toString().trim()) &&
                !CommonUtils.isValidEmail(emailInput.getText().toString().trim())) {
            emailInput.requestFocus();
            Toast.makeText(this, "Please enter valid E-mail address!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (phoneInput.getText().toString().trim().length() == 0) {
            phoneInput.requestFocus();
            Toast.makeText(this, "Please enter your Phone Number!", Toast.LENGTH_SHORT).show();
            return;
        }
        hideKeyboard();
        // Gender has no text field to focus, so only a toast is shown. Later, the male radio maps
        // to "male" and any other accepted state maps to "female".
        if (!maleRadio.isChecked() && !femaleRadio.isChecked()) {
            Toast.makeText(this, "Did you forgot to select Gender?", Toast.LENGTH_SHORT).show();
            return;
        }

        // No internet connection
        if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
            CommonUtils.showNoInternetToast(this);
            return;
        }

        // The JSON sends the untrimmed field text, even though the checks above trimmed it. Any
        // failure while building or encoding the body shows a generic toast and aborts before the
        // loading dialog appears.
        RequestBody requestBody;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("student_fname", firstNameInput.getText().toString());
            jsonObject.put("student_mname", middleNameInput.getText().toString());
            jsonObject.put("student_lname", lastNameInput.getText().toString());
            jsonObject.put("student_email", emailInput.getText().toString());
            jsonObject.put("student_phone", phoneInput.getText().toString());
            jsonObject.put("student_gender", maleRadio.isChecked() ? "male" : "female");

            requestBody = RequestBody.create(MediaType.parse("application/json"),
                    jsonObject.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        // The loading dialog is shown only once the request body is ready. It is also handed to
        // ApiCallback so both callbacks work with the same instance.
        loadingDialog.show();
        ApiClient.getInstance().getService()
                .postStudentProspects("skips", false, requestBody)
                .enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
                    // A status other than "ok" (case-insensitive) shows the server's "messages"
                    // text. Otherwise the whole "data" object is kept for the payment step, and
                    // its "amount" is used for display. A null body or a missing key lands in the
                    // catch as a parsing-error toast.
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (loadingDialog.isShowing()) loadingDialog.dismiss();

                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            if (!jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                Toast.makeText(MunimjiRegistrationActivity.this,
                                        jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            jsonObject = jsonObject.getJSONObject("data");
                            showPaymentVerificationDialog(jsonObject.getString("amount"), jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(MunimjiRegistrationActivity.this,
                                    R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // The base class handles the failure first. While it reports a retry, the
                    // loading dialog stays up and no toast appears; only the final failure
                    // dismisses the dialog and shows the server error.
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                        super.onFailure(call, throwable);
                        if (isRetrying()) return;

                        if (loadingDialog.isShowing()) loadingDialog.dismiss();
                        Toast.makeText(MunimjiRegistrationActivity.this, R.string.server_error,
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * createService runs before any request from this screen, so the getService calls later in
     * this class have a service to return.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_munimji_registration);

        ApiClient.getInstance().createService();

        setToolbarTitle(getString(R.string.title_munimji_registration));
        // The action bar's own title is turned off, and the visible title is the one passed to
        // setToolbarTitle.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        firstNameInput = (EditText) findViewById(R.id.etFirstname);
        middleNameInput = (EditText) findViewById(R.id.etMiddlename);
        lastNameInput = (EditText) findViewById(R.id.etLastname);
        emailInput = (EditText) findViewById(R.id.etStudentEmail);
        phoneInput = (EditText) findViewById(R.id.etStudentPhone);
        maleRadio = (RadioButton) findViewById(R.id.rbMale);
        femaleRadio = (RadioButton) findViewById(R.id.rbFemale);
        registrationContainer = findViewById(R.id.containerRegistrationDetails);
        credentialsContainer = findViewById(R.id.containerCredentials);
        loginView = (TextView) findViewById(R.id.tvLogin);
        usernameView = (TextView) findViewById(R.id.tvStudentUsername);
        passwordView = (TextView) findViewById(R.id.tvStudentPassword);

        // The login link uses the trimmed username and password that showCredentials placed in the
        // text views. It checks the network before creating the LoginHandler.
        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No internet connection
                if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
                    CommonUtils.showNoInternetToast(getApplicationContext());
                    return;
                }

                new LoginHandler(MunimjiRegistrationActivity.this,
                        usernameView.getText().toString().trim(),
                        passwordView.getText().toString().trim(), false, true);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_munimji_registration, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The three-dot item opens a popup anchored on that item's view. Each entry starts
     * SimpleWebViewActivity with a "loadUrl" page and an "activityTitle" extra. The click listener
     * is attached right after show(), before any entry can be tapped.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuThreeDot) {
            PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.menuThreeDot));
            popupMenu.getMenuInflater().inflate(R.menu.popup_menu_munimji_registration,
                    popupMenu.getMenu());
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent intent;
                    switch (item.getItemId()) {
                        case R.id.menuPaymentFlow:
                            intent = new Intent(getApplicationContext(), SimpleWebViewActivity.class);
                            intent.putExtra("loadUrl",
                                    "https://portal.example/munimji_payment_flow.html");
                            intent.putExtra("activityTitle", "Payment Flow");
                            startActivity(intent);
                            break;
                        case R.id.menuPaymentPolicy:
                            intent = new Intent(getApplicationContext(), SimpleWebViewActivity.class);
                            intent.putExtra("loadUrl",
                                    "https://portal.example/munimji_payment_policy.html");
                            intent.putExtra("activityTitle", "Payment Policy");
                            startActivity(intent);
                            break;
                        case R.id.menuTnC:
                            intent = new Intent(getApplicationContext(), SimpleWebViewActivity.class);
                            intent.putExtra("loadUrl",
                                    "https://portal.example/munimji_t_c.html");
                            intent.putExtra("activityTitle", "T&C");
                            startActivity(intent);
                            break;
                    }

                    return false;
                }
            });
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The amount is shown through Float.parseFloat, so a server value of "500" appears as "Amount:
     * 500.0" followed by the rupee symbol string. The details object is kept final for the button
     * listener, which reads the gateway keys from it.
     */
    private void showPaymentVerificationDialog(String amount, final JSONObject details) {
        dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_pre_payment_verification, null);
        dialog = new AlertDialog.Builder(this).setView(dialogView).create();

        ((TextView)dialogView.findViewById(R.id.tvAmount)).setText("Amount: " +
                Float.parseFloat(amount) + " " + getString(R.string.rupees_symbol));

        ((AppCompatButton)dialogView.findViewById(R.id.btProceedToPayment)).setOnClickListener(new View.OnClickListener() {
            // The dialog is dismissed before the gateway starts. "PAYTM_ENVIRONMENT" equal to
            // "test" in any letter case sets the test flag. A missing CALLBACK_URL falls back to a
            // default address, and a missing CHECKSUMHASH becomes "". Any other missing key throws
            // JSONException, which ends in a parsing-error toast after the dialog has already
            // closed.
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();

                try {
                    CommonUtils.startPaytmPayment(MunimjiRegistrationActivity.this,
                            details.getString("amount"),
                            details.getString("order_id"),
                            details.getString("MID"), details.getString("WEBSITE"),
                            details.getString("PAYTM_INDUSTRY_TYPE"),
                            details.getString("PAYTM_ENVIRONMENT").equalsIgnoreCase("test"),
                            details.getString("CUST_ID"),
                            details.has("CALLBACK_URL") ? details.getString("CALLBACK_URL") :
                                    "https://pguat.paytm.com/paytmchecksum/paytmCallback.jsp",
                            details.has("CHECKSUMHASH") ? details.getString("CHECKSUMHASH") : "",
                            new PaytmPaymentTransactionCallback() {
                        @Override
                        public void someUIErrorOccurred(String inErrorMessage) {
                            Toast.makeText(getApplicationContext(), "Some UI error occurred: "
                                    + inErrorMessage, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void networkNotAvailable() {
                            Toast.makeText(getApplicationContext(), "Network Error!\nPlease try again!",
                                    Toast.LENGTH_LONG).show();
                        }

                        // Only a STATUS of exactly "TXN_SUCCESS" (case-sensitive) counts as
                        // success; a null, empty or other status takes the failure path. Both
                        // paths go through handlePaymentResult, so the server is told the outcome
                        // either way.
                        @Override
                        public void onTransactionResponse(Bundle inResponse) {
                            CommonUtils.noOp(inResponse.toString());
                            if(!TextUtils.isEmpty(inResponse.getString("STATUS")) &&
                                    inResponse.getString("STATUS").equals("TXN_SUCCESS")) {
                                handlePaymentResult(inResponse, true);
                            } else {
                                handlePaymentResult(inResponse, false);
                            }
                        }

                        @Override
                        public void onErrorLoadingWebPage(int inWebViewError, String inDescription,
                                                  String inFailingUrl) {
                            Toast.makeText(getApplicationContext(), "Error while loading page\n" +
                                    inDescription + "\nURL: " + inFailingUrl, Toast.LENGTH_LONG).show();
                        }

                        // Cancelling here, like onTransactionCancel below, only shows a toast. No
                        // status dialog appears and nothing is reported, so the form stays on
                        // screen.
                        @Override
                        public void onBackPressedCancelTransaction() { // Payment transaction has been cancelled
                            Toast.makeText(getApplicationContext(), "Transaction cancelled by User!",
                                    Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onTransactionCancel(String inErrorMessage, Bundle inResponse) {
                            Log.d("LOG", "Payment Transaction Failed " + inErrorMessage);
                            Toast.makeText(getApplicationContext(), "Payment Transaction Failed ",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MunimjiRegistrationActivity.this, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }

    /**
     * On success, the date is the TXNDATE text before its first space, read as yyyy-MM-dd and
     * rewritten as dd-MM-yyyy. On failure, RESPCODE goes into the same slot, and the dialog
     * relabels it as the response code. The status dialog appears before the network check, so
     * without a connection the user sees the result but never receives credentials.
     */
    private void handlePaymentResult(Bundle inResponse, final boolean paymentSuccess) {
        if (paymentSuccess) {
            showPaymentStatusDialog(true, inResponse.getString("ORDERID"),
                    CommonUtils.reformatDate(inResponse.getString("TXNDATE").substring(0,
                        inResponse.getString("TXNDATE").indexOf(" ")), "yyyy-MM-dd", "dd-MM-yyyy"),
                    inResponse.getString("TXNAMOUNT"));
        } else {
            showPaymentStatusDialog(false, inResponse.getString("ORDERID"),
                    inResponse.getString("RESPCODE"), inResponse.getString("TXNAMOUNT"));
        }

        // No internet connection
        if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            return;
        }

        // The report carries the gateway's ORDERID and payment_success as 1 or 0. This lets the
        // server match the result to the order created by the prospects request.
        RequestBody requestBody;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("order_id", inResponse.getString("ORDERID"));
            jsonObject.put("payment_success", paymentSuccess ? 1 : 0);

            requestBody = RequestBody.create(MediaType.parse("application/json"),
                    jsonObject.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        // No loading dialog is shown for this request, so ApiCallback receives null in its place.
        ApiClient.getInstance().getService()
                .postStudentProspectsPayment("skips", requestBody)
                .enqueue(new ApiCallback<ResponseBody>(null) {
                    // Whenever the server answers "ok", the credentials are taken from
                    // "student_username" and "student_pass" in "data" and shown. This happens
                    // whatever payment_success was sent.
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            if (!jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                Toast.makeText(getApplicationContext(),
                                        jsonObject.getString("messages"),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }

                            jsonObject = jsonObject.getJSONObject("data");
                            showCredentials(jsonObject.getString("student_username"),
                                    jsonObject.getString("student_pass"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(MunimjiRegistrationActivity.this,
                                    R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // As with the first request, nothing is shown while the base class is
                    // retrying. Only the final failure produces the server-error toast.
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                        super.onFailure(call, throwable);
                        if (isRetrying()) return;

                        Toast.makeText(MunimjiRegistrationActivity.this, R.string.server_error,
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Only a successful call stores the order details for printing, with the rupee symbol placed
     * before the amount, so a later failure leaves earlier values in place. On failure, the date
     * parameter holds the response code. The success and failure containers are toggled as a pair,
     * so exactly one is visible.
     */
    private void showPaymentStatusDialog(boolean paymentSuccess, String orderId, String date, String amount) {
        dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_payment_status, null);
        dialog = new AlertDialog.Builder(this).setView(dialogView).create();

        if (paymentSuccess) {
            this.orderId = orderId;
            this.paymentDate = date;
            this.amount = getString(R.string.rupees_symbol) + " " + amount;
        }

        dialogView.findViewById(R.id.containerSuccess).setVisibility(paymentSuccess ? View.VISIBLE : View.GONE);
        dialogView.findViewById(R.id.containerFailure).setVisibility(paymentSuccess ? View.GONE : View.VISIBLE);
        ((TextView)dialogView.findViewById(R.id.tvOrderId)).setText(orderId);
        ((TextView)dialogView.findViewById(R.id.tvPaymentDateText)).setText(paymentSuccess ? "Payment Date: " : "Response Code: ");
        ((TextView)dialogView.findViewById(R.id.tvPaymentDate)).setText(date);
        ((TextView)dialogView.findViewById(R.id.tvTotalPayment)).setText(getString(R.string.rupees_symbol) + " " + amount);

        ((AppCompatButton)dialogView.findViewById(R.id.btOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The registration form is hidden and the credentials, login link and print option are shown.
     * The print container is revealed only on API level 19 or higher.
     */
    private void showCredentials(String username, String password) {
        registrationContainer.setVisibility(View.GONE);
        credentialsContainer.setVisibility(View.VISIBLE);
        loginView.setVisibility(View.VISIBLE);
        usernameView.setText(username);
        passwordView.setText(password);
        if (Build.VERSION.SDK_INT >= 19) findViewById(R.id.containerPrint).setVisibility(View.VISIBLE);
    }
}
