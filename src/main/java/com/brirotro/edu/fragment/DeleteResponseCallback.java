/*
 * Completes a quiz delete request started by DeleteConfirmListener, reaching the fragment, quiz
 * and row position through the listener chain it holds. On a response it closes the progress
 * dialog and shows the server's "messages" text. When "status" is ok it also drops the quiz from
 * the list and its row from the adapter. On a transport failure ApiCallback handles it first, and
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

class DeleteResponseCallback extends ApiCallback<ResponseBody> {

    final DeleteConfirmListener confirm;

    DeleteResponseCallback(DeleteConfirmListener confirm, ProgressDialog progressDialog) {
        super(progressDialog);
        this.confirm = confirm;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        try {


            if (confirm.moreOptions.actions.fragment.progressDialog.isShowing())
                confirm.moreOptions.actions.fragment.progressDialog.dismiss();

            // The HTTP status is not checked here, so a missing body or a reply without "messages"
            // or "status" throws and ends in the catch below.
            JSONObject jsonObject = new JSONObject(response.body().string());
            Toast.makeText(confirm.moreOptions.actions.fragment.getActivity(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
            // The match ignores case, so "OK" and "ok" both remove the row.
            if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                confirm.moreOptions.actions.fragment.adapter.notifyItemRemoved(confirm.moreOptions.position);
                confirm.moreOptions.actions.fragment.quizList.remove(confirm.moreOptions.quiz);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            // By the time the reply arrives the fragment may no longer have an activity, so the
            // toast needs a non-null one.
            if (confirm.moreOptions.actions.fragment.getActivity() != null)
                Toast.makeText(confirm.moreOptions.actions.fragment.getActivity(), "Could not delete the quiz", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        super.onFailure(call, t);

        if (isRetrying())
            return;

        if (confirm.moreOptions.actions.fragment.progressDialog.isShowing())
            confirm.moreOptions.actions.fragment.progressDialog.dismiss();
    }
}
