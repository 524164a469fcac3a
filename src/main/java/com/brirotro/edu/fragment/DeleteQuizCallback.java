/*
 * Handles the server's reply to a quiz delete request started by DeleteQuizConfirmListener. It
 * reaches the fragment through the chain confirmListener, moreMenuListener, actionHandler,
 * fragment. On a reply it dismisses the fragment's shared progress dialog and toasts the server's
 * "messages" text. When "status" is "ok", it also takes the quiz out of the fragment's list at the
 * position saved when the menu opened. A failure that the base callback does not retry only
 * dismisses the dialog.
 */
package com.brirotro.edu.fragment;

import android.app.ProgressDialog;
import android.widget.Toast;

import api.ApiCallback;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONObject;

class DeleteQuizCallback extends ApiCallback<ResponseBody> {

    /**
     * Gives access to the quiz and adapter position that were kept by the menu listener when the
     * delete was chosen.
     */
    final DeleteQuizConfirmListener confirmListener;

    DeleteQuizCallback(DeleteQuizConfirmListener confirmListener, ProgressDialog progressDialog) {
        super(progressDialog);
        this.confirmListener = confirmListener;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // A null body, JSON that cannot be parsed, or a missing "messages" or "status" key all end
        // in the catch below with the generic toast.
        try {
            if (confirmListener.moreMenuListener.actionHandler.fragment.progressDialog.isShowing()) {
                confirmListener.moreMenuListener.actionHandler.fragment.progressDialog.dismiss();
            }

            JSONObject jsonObject = new JSONObject(response.body().string());
            Toast.makeText(confirmListener.moreMenuListener.actionHandler.fragment.getActivity(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
            // The comparison ignores case, so "OK" also counts as success; any other status leaves
            // the list and adapter as they were.
            if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                confirmListener.moreMenuListener.actionHandler.fragment.quizAdapter.notifyItemRemoved(confirmListener.moreMenuListener.position);
                confirmListener.moreMenuListener.actionHandler.fragment.quizList.remove(confirmListener.moreMenuListener.quiz);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // getActivity() returns null once the fragment is detached, so the toast is skipped in
            // that case.
            if (confirmListener.moreMenuListener.actionHandler.fragment.getActivity() != null) {
                Toast.makeText(confirmListener.moreMenuListener.actionHandler.fragment.getActivity(), "Could not delete the quiz", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        super.onFailure(call, t);
        // Returning here leaves the progress dialog showing while the base callback retries the
        // call.
        if (isRetrying()) {
            return;
        }

        if (confirmListener.moreMenuListener.actionHandler.fragment.progressDialog.isShowing()) {
            confirmListener.moreMenuListener.actionHandler.fragment.progressDialog.dismiss();
        }
    }

}
