/*
 * Handles the reply to the notify-users request from NotifyUsersConfirmListener, reaching the
 * fragment through confirmListener.actionHandler. It dismisses the fragment's progress dialog and
 * toasts the server's "messages" text. Unlike the delete reply it reads no status and changes no
 * list.
 */
package com.brirotro.edu.fragment;

import android.app.ProgressDialog;
import android.widget.Toast;

import api.ApiCallback;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONObject;

class NotifyUsersCallback extends ApiCallback<ResponseBody> {

    final NotifyUsersConfirmListener confirmListener;

    NotifyUsersCallback(NotifyUsersConfirmListener confirmListener, ProgressDialog dialog) {
        super(dialog);
        this.confirmListener = confirmListener;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // A null body, JSON that cannot be parsed, or a missing "messages" key all fall to the
        // generic toast below.
        try {
            if (confirmListener.actionHandler.fragment.progressDialog.isShowing()) {
                confirmListener.actionHandler.fragment.progressDialog.dismiss();
            }

            JSONObject jsonObject = new JSONObject(response.body().string());
            Toast.makeText(confirmListener.actionHandler.fragment.getActivity(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(confirmListener.actionHandler.fragment.getActivity(), "Could not notify users", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        super.onFailure(call, t);
        // Returning here keeps the progress dialog up while the base callback retries the call.
        if (isRetrying()) {
            return;
        }

        if (confirmListener.actionHandler.fragment.progressDialog.isShowing()) {
            confirmListener.actionHandler.fragment.progressDialog.dismiss();
        }
    }

}
