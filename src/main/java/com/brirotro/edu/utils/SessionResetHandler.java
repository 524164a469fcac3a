package com.brirotro.edu.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.brirotro.edu.database.EduDatabase;
import com.brirotro.skipsschool.R;

import api.ApiCallback;
import api.ApiClient;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Signs one of several stored accounts out: the constructor tells the server, deletes that
 * account and its data, and another stored account becomes the logged-in one. The app restarts
 * at its start screen unless the push service asked for it.
 */
public class SessionResetHandler {
    private ProgressDialog progressDialog;

    /**
     * fromPush: called by the push service, which shows its own notification, so no screen is
     * opened. fromAgreement: the account was added just now and declined the terms, so it has no
     * stored data besides its account row.
     */
    public SessionResetHandler(final Context context, String token, final String userId, String role,
                               final boolean fromPush, final boolean fromAgreement) {
        RequestBody body = LogoutHandler.logoutBody(context, userId, role);
        if (body == null) {
            Toast.makeText(context, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!fromPush && context instanceof Activity) {
            progressDialog = CommonUtils.createProgressDialog(context);
            progressDialog.show();
        }

        ApiClient.getInstance().getService().logout(token, body).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                CommonUtils.dismissDialog(progressDialog);
                if (fromAgreement) {
                    new EduDatabase(context).deleteUserByMasterUid(userId);
                } else {
                    LogoutHandler.clearAccount(context, userId);
                }
                if (!fromPush) {
                    LogoutHandler.restartApp(context);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                if (isRetrying()) {
                    return;
                }
                CommonUtils.dismissDialog(progressDialog);
                if (!fromPush) {
                    Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
