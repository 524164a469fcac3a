package com.brirotro.edu.fragment;

import android.app.ProgressDialog;
import android.widget.Toast;

import api.ApiCallback;

import e.c0;

import g.b_2;
import g.l;

import org.json.JSONObject;

/**
 * Handles the delete-quiz reply. The progress dialog is closed before parsing so it never stays
 * open on a parse failure.
 */
class DeleteResponseCallback extends ApiCallback<c0> {

    final DeleteConfirmListener confirm;

    DeleteResponseCallback(DeleteConfirmListener confirm, ProgressDialog progressDialog) {
        super(progressDialog);
        this.confirm = confirm;
    }

    @Override
    public void a(b_2<c0> call, l<c0> response) {
        try {


            if (confirm.moreOptions.actions.fragment.progressDialog.isShowing())
                confirm.moreOptions.actions.fragment.progressDialog.dismiss();

            JSONObject jsonObject = new JSONObject(response.a().s());
            Toast.makeText(confirm.moreOptions.actions.fragment.getActivity(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
            // The row is removed only when status is "ok", ignoring case. The server's "messages"
            // text is shown either way.
            if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                confirm.moreOptions.actions.fragment.adapter.notifyItemRemoved(confirm.moreOptions.position);
                // This removes from fragment.quizList, which for staff is not the list the adapter
                // shows.
                confirm.moreOptions.actions.fragment.quizList.remove(confirm.moreOptions.quiz);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    @Override
    public void a(b_2<c0> call, Throwable t) {
        super.a(call, t);

        // If the base class has already dealt with the failure, the dialog is left alone.
        if (isHandled())
            return;

        if (confirm.moreOptions.actions.fragment.progressDialog.isShowing())
            confirm.moreOptions.actions.fragment.progressDialog.dismiss();
    }
}
