/*
 * Completes the notify request sent by NotifyConfirmListener. It closes the progress dialog,
 * reports a non-success status or an empty body as a failure with the HTTP code, and otherwise
 * shows the "messages" text from the JSON reply. Transport failures go to ApiCallback first, and
 * the dialog is closed only when no retry is under way.
 */
package com.brirotro.edu.fragment;

import android.app.ProgressDialog;
import android.widget.Toast;

import api.ApiCallback;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONObject;

class NotifyResponseCallback extends ApiCallback<ResponseBody> {

    final NotifyConfirmListener notifyConfirm;

    NotifyResponseCallback(NotifyConfirmListener notifyConfirm, ProgressDialog progressDialog) {
        super(progressDialog);
        this.notifyConfirm = notifyConfirm;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        try {


            if (notifyConfirm.actions.fragment.progressDialog.isShowing())
                notifyConfirm.actions.fragment.progressDialog.dismiss();

            if (!response.isSuccessful() || response.body() == null) {
                // For example, an HTTP 500 reply shows "Notify failed (500)" and skips parsing.
                Toast.makeText(notifyConfirm.actions.fragment.getActivity(), "Notify failed (" + response.code() + ")", Toast.LENGTH_SHORT).show();
                return;
            }

            JSONObject jsonObject = new JSONObject(response.body().string());
            Toast.makeText(notifyConfirm.actions.fragment.getActivity(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();

        } catch (Exception ee) {
            // Parse errors, such as a reply without "messages", are only logged and show the user
            // no toast.
            ee.printStackTrace();
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        super.onFailure(call, t);

        if (isRetrying())
            return;

        if (notifyConfirm.actions.fragment.progressDialog.isShowing())
            notifyConfirm.actions.fragment.progressDialog.dismiss();
    }
}
