/*
 * Lets a signed-in user change their password. Three masked fields are checked in order when the
 * send action is tapped, and a JSON request is posted with the session token and user id. A shared
 * callback handles the reply: on an "ok" status it closes the screen, otherwise it shows the
 * server's message. The menu item must exist before the request, because its progress indicator is
 * toggled around the call. Fields, pattern and callback are all created in onCreate.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * This class represents the Change Password Activity
 */
public class ChangePasswordActivity extends BaseAppCompatActivity {

    /**
     * Set in onCreateOptionsMenu. sendPasswordChange shows its progress indicator and the
     * callback hides it, so it must be inflated before a send can start.
     */
    private MenuItem sendMenuItem;

    private Context context;

    /**
     * Bound in onCreate. Each field gets a watcher that clears its error once it has text, plus a
     * masking transformation.
     */
    private EditText oldPasswordEditText, newPasswordEditText, confirmPasswordEditText;

    private InputMethodManager inputMethodManager;

    /**
     * Built once in onCreate and passed to enqueue in sendPasswordChange, so every send attempt
     * shares the same handlers.
     */
    private ApiCallback<ResponseBody> responseCallback;

    /**
     * Compiled once in onCreate and read only by isValidPassword.
     */
    private Pattern passwordPattern;

    /**
     * Sets the title through setToolbarTitle and hides the action bar's own title. The up arrow
     * becomes a close icon, whose tap arrives as android.R.id.home in onOptionsItemSelected.
     */
    private void setupToolbar() {
        setToolbarTitle(getResources().getString(R.string.change_password_title));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        //Navigation Icon
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
    }

    /**
     * Sends the change-password request; it is called only after every check in
     * onOptionsItemSelected passes. The reply goes to responseCallback. Any exception thrown
     * while building the body is printed and not rethrown.
     */
    public void sendPasswordChange() {
        try {
            CommonUtils.showActionProgress(sendMenuItem);

            JSONObject jsonRequest = new JSONObject();

            // The values are trimmed here, while the checks in onOptionsItemSelected compare the
            // untrimmed text.
            jsonRequest.put("oldpassword", oldPasswordEditText.getText().toString().trim());
            jsonRequest.put("password", newPasswordEditText.getText().toString().trim());
            jsonRequest.put("retypepassword", confirmPasswordEditText.getText().toString().trim());
            // The flag is sent as the string "true", not as a JSON boolean.
            jsonRequest.put("isFromApp", "true");

            // The JSON text is encoded as UTF-8 bytes, and the body is labelled application/json.
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), String.valueOf(jsonRequest).getBytes("UTF-8"));
            ApiClient.getInstance().getService().changePassword(userData.token, userData.userId, body).enqueue(responseCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen directly, without hiding the keyboard as the close icon does.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        this.context = this;

        setupToolbar();

        // Banner ad
        showBanner(findViewById(R.id.adView), 50);

        // Used by the home case to hide the keyboard for each of the three fields before
        // finishing.
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Prepares the service that sendPasswordChange later gets with getService().
        ApiClient.getInstance().createService();

        // Requires at least one digit, one lowercase letter, one uppercase letter and one of @#$%,
        // with 8 to 128 characters in total. For example, "Abcdef1@" matches, but "abcdef1@" fails
        // because it has no uppercase letter.
        passwordPattern = Pattern.compile("((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%]).{8,128})");

        oldPasswordEditText = findViewById(R.id.old_password_editText);
        newPasswordEditText = findViewById(R.id.new_password_edittext);
        confirmPasswordEditText = findViewById(R.id.confirm_password_edittext);

        oldPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clears an error marker as soon as the field is non-empty. An empty field keeps
                // whatever error it has.
                if (oldPasswordEditText.getText().length() > 0) {
                    oldPasswordEditText.setError(null);
                }
            }
        });

        newPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (newPasswordEditText.getText().length() > 0) {
                    newPasswordEditText.setError(null);
                }
            }
        });
        confirmPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (confirmPasswordEditText.getText().length() > 0){
                    confirmPasswordEditText.setError(null);
                }
            }
        });

        // Set up the callback
        responseCallback = new ApiCallback<ResponseBody>(this.loadingDialog) {
            // Reads the whole body as a string and parses it as JSON. A status of "ok" (any letter
            // case) hides the keyboard of the focused view, finishes the activity and toasts
            // success. Any other status toasts the server's "messages" text. A null body or
            // malformed JSON reaches the catch block and shows the parsing-error toast.
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String jsonResponse = response.body().string();

                    JSONObject json = new JSONObject(jsonResponse);
                    if (json.getString("status").equalsIgnoreCase("ok")) {
                        View view = ChangePasswordActivity.this.getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm =
                                    (InputMethodManager) ChangePasswordActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        ChangePasswordActivity.this.finish();
                        Toast.makeText(context, R.string.successful_password_change, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, json.getString("messages"), Toast.LENGTH_SHORT).show();
                    }

                    CommonUtils.hideActionProgress(sendMenuItem);

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    CommonUtils.hideActionProgress(sendMenuItem);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // super.onFailure runs first because it decides whether a retry is under way.
                // While retrying, the method returns early and the progress indicator stays shown.
                super.onFailure(call, t);
                if (this.isRetrying()) {
                    return;
                }
                CommonUtils.hideActionProgress(sendMenuItem);
                CommonUtils.showMessage(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
            }
        };

        // A default typeface is set before masking, so the masked fields keep the same font as
        // ordinary text.
        oldPasswordEditText.setTypeface(Typeface.DEFAULT);
        confirmPasswordEditText.setTypeface(Typeface.DEFAULT);
        newPasswordEditText.setTypeface(Typeface.DEFAULT);

        oldPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        confirmPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        newPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        // Keeps the send item so progress can be shown on it during the request.
        sendMenuItem = menu.findItem(R.id.send);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The close icon hides the keyboard for all three fields and then finishes. The send case
        // always returns true, whether a check failed or not.
        switch (item.getItemId()) {
            case android.R.id.home:
                CommonUtils.hideKeyboard(inputMethodManager, oldPasswordEditText);
                CommonUtils.hideKeyboard(inputMethodManager, newPasswordEditText);
                CommonUtils.hideKeyboard(inputMethodManager, confirmPasswordEditText);
                this.finish();
                return true;
            case R.id.send:
                // Checks run in a fixed order: old, new and confirm fields are filled; new differs
                // from old; confirm equals new; length; pattern; network. Only the first failing
                // check's message is shown, and the request goes out only when all of them pass.
                if (oldPasswordEditText.getText().toString().length() == 0){
                    CommonUtils.showMessage(context, context.getResources().getString(R.string.error_required_old_password), Toast.LENGTH_LONG);
                } else if (newPasswordEditText.getText().toString().length() == 0) {
                    CommonUtils.showMessage(context, context.getResources().getString(R.string.error_required_new_password), Toast.LENGTH_LONG);
                } else if (confirmPasswordEditText.getText().toString().length() == 0) {
                    CommonUtils.showMessage(context, context.getResources().getString(R.string.error_required_confirm_password), Toast.LENGTH_LONG);
                } else if (oldPasswordEditText.getText().toString().equals(newPasswordEditText.getText().toString())) {
                    CommonUtils.showMessage(context, context.getResources().getString(R.string.error_different_password), Toast.LENGTH_LONG);
                } else if (!newPasswordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString())) {
                    CommonUtils.showMessage(context, context.getResources().getString(R.string.error_same_password), Toast.LENGTH_LONG);
                } else if (newPasswordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString())) {
                    // The length check comes before the pattern, so a short value such as "Ab1@"
                    // (4 characters) gets the size message rather than the format message.
                    if (newPasswordEditText.getText().toString().length() < 8) {
                        CommonUtils.showMessage(context, context.getResources().getString(R.string.error_size_of_password), Toast.LENGTH_LONG);
                    } else {
                        if (!isValidPassword(newPasswordEditText.getText().toString())) {
                            CommonUtils.showMessage(context, context.getResources().getString(R.string.error_format_password), Toast.LENGTH_LONG);
                        } else {
                            // With no network, only a toast is shown and no request is sent.
                            if (CommonUtils.isNetworkAvailable(context)) {
                                sendPasswordChange();
                            } else {
                                CommonUtils.showNoInternetToast(context);
                            }
                        }
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Uses matches(), so the whole string must fit the pattern. A 129-character password fails
     * even if it contains every required character class.
     */
    public boolean isValidPassword(String password) {

        return passwordPattern.matcher(password).matches();
    }
}
