/*
 * Lets a user ask for a password reset by username. onCreate fills the field from the "username"
 * extra and builds one callback that every request reuses. The send menu item checks that the
 * field is not empty and that a network is available, then sendForgotPassword posts the username
 * as JSON and enqueues that callback. A status of "ok" reveals a notice and clears the field; any
 * other status shows an error message.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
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

import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseAppCompatActivity {

    private Context context;
    private EditText usernameInput;
    private InputMethodManager inputMethodManager;
    private TextView noticeText;

    /**
     * Built once in onCreate around loadingDialog and reused for every send, so each request's
     * outcome is handled the same way.
     */
    private ApiCallback<ResponseBody> responseCallback;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		context = this;

        setContentView(R.layout.activity_forgot_password);

        ApiClient.getInstance().createService();

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        usernameInput = (EditText) findViewById(R.id.username_edittext);

        // The field is filled in only when the extra exists and is non-empty.
        if (getIntent().hasExtra("username") && !TextUtils.isEmpty(getIntent().getStringExtra("username"))){
            usernameInput.setText(getIntent().getStringExtra("username"));
        }
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clears the "required" error set by the send action as soon as any text is
                // entered.
                if (usernameInput.getText().length() > 0) {
                    usernameInput.setError(null);
                }
            }
        });

        responseCallback = new ApiCallback<ResponseBody>(loadingDialog){

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        // The notice view is looked up and shown only after a successful request;
                        // it stays visible for later sends.
                        noticeText = (TextView) findViewById(R.id.forget_notice);
                        noticeText.setVisibility(View.VISIBLE);
                        usernameInput.setText("");
                    } else {
                        CommonUtils.showMessage(context, context.getResources().getString(R.string.error_forgot_password), Toast.LENGTH_SHORT);
                    }
                    // On a parse error this dismiss is skipped and the catch below dismisses the dialog.
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // Calls that are being resent return here, leaving the dialog as the base callback
                // left it.
                if (isRetrying()) {
                    return;
                }

                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                CommonUtils.showMessage(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
            }
        };

        setToolbarTitle(getString(R.string.forgot_password_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id){
            case R.id.send:
                boolean hasErrors = false;
                CommonUtils.hideKeyboard(inputMethodManager, usernameInput);
                // Only an empty field counts as missing, so a username made only of spaces passes
                // and is sent as typed.
                if (usernameInput.getText().toString().length() == 0){
                    hasErrors = true;
                    usernameInput.setError("User name is required.");
                }
                if (!hasErrors){
                    if (CommonUtils.isNetworkAvailable(context)) {
                        sendForgotPassword();
                    } else {
                        CommonUtils.showNoInternetToast(context);
                    }
                }
                return true;
            case android.R.id.home:
                // Closes the screen directly instead of going through onBackPressed.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard and finishes without calling super.
        CommonUtils.hideKeyboard(inputMethodManager, usernameInput);
        finish();
    }

    private void sendForgotPassword() {
        try {
            // The loading dialog is shown before the body is built; the shared callback dismisses
            // it on every response and on every failure that is not being resent.
            loadingDialog.show();
            JSONObject params = new JSONObject();
            params.put("username", usernameInput.getText().toString());
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json"),
                    params.toString().getBytes("UTF-8"));
            ApiClient
                    .getInstance()
                    .getService()
                    .forgotPassword("", requestBody)
                    .enqueue(responseCallback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
