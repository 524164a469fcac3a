/*
 * The sign-in screen: a user name of the form "<school code>.<user name>" and a password, checked
 * as the add-account dialogs check them, then handed to LoginHandler, which stores the account and
 * moves on (closing this screen). Links open ForgotPasswordActivity with the typed user name and
 * the self-registration screen; a third link plays the free quiz trial without signing in.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.LoginHandler;
import com.brirotro.skipsschool.R;

public class LoginActivity extends AppCompatActivity {

    private Context context;
    private EditText usernameEdit;
    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;

        usernameEdit = (EditText) findViewById(R.id.username_edittext);
        passwordEdit = (EditText) findViewById(R.id.password_edittext);
        passwordEdit.setTypeface(Typeface.DEFAULT);

        findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard using the tapped button's window token before any message is
                // shown.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Both fields are trimmed, so input of only spaces counts as empty, and a
                // password's leading or trailing spaces are not sent.
                String username = usernameEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString().trim();

                // Checks run in this order: both fields empty, then user name, then password, then
                // network; only input that passes all four reaches LoginHandler.
                if (username.length() == 0 && password.length() == 0) {
                    CommonUtils.showMessage(context, getString(R.string.error_login_username_and_password), Toast.LENGTH_SHORT);
                } else if (username.length() == 0) {
                    CommonUtils.showMessage(context, getString(R.string.error_login_username), Toast.LENGTH_SHORT);
                } else if (password.length() == 0) {
                    CommonUtils.showMessage(context, getString(R.string.error_login_password), Toast.LENGTH_SHORT);
                } else if (!CommonUtils.isNetworkAvailable(context)) {
                    CommonUtils.showNoInternetToast(context);
                } else {
                    // The instance is not kept; constructing it is the only call made, so sign-in
                    // starts from its constructor.
                    new LoginHandler(context, username, password, false, false);
                }
            }
        });

        findViewById(R.id.tvForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ForgotPasswordActivity.class);
                // The trimmed user name, which may be empty, is passed so the reset screen can
                // start from what was typed.
                intent.putExtra("username", usernameEdit.getText().toString().trim());
                startActivity(intent);
            }
        });

        findViewById(R.id.tvRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, MunimjiRegistrationActivity.class));
            }
        });

        findViewById(R.id.tvFreeTrial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quiz opens with freeTrial set and needs no signed-in account.
                startActivity(new Intent(context, QuizPlayActivity.class).putExtra("freeTrial", true));
            }
        });
    }
}
