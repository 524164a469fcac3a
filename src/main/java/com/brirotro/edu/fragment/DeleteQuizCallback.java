package com.brirotro.edu.fragment;

import android.app.ProgressDialog;
import android.widget.Toast;

import api.ApiCallback;

import e.c0;

import g.b_2;
import g.l;

import org.json.JSONObject;

/**
 * Handles the delete-quiz response, reaching the fragment through the confirm and menu listeners.
 */
class DeleteQuizCallback extends ApiCallback<c0> {

    final DeleteQuizConfirmListener confirmListener;

    DeleteQuizCallback(DeleteQuizConfirmListener confirmListener, ProgressDialog progressDialog) {
        super(progressDialog);
        this.confirmListener = confirmListener;
    }

    @Override
    public void a(b_2<c0> call, l<c0> response) {
        try {
            // Dismisses only when the dialog is showing, so a dialog already closed elsewhere is
            // not dismissed twice.
            if (confirmListener.moreMenuListener.actionHandler.fragment.progressDialog.isShowing()) {
                confirmListener.moreMenuListener.actionHandler.fragment.progressDialog.dismiss();
            }

            JSONObject jsonObject = new JSONObject(response.a().s());
            // The server's "messages" text is always shown. The row is removed only when "status"
            // is "ok", compared case-insensitively.
            Toast.makeText(confirmListener.moreMenuListener.actionHandler.fragment.getActivity(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
            if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                confirmListener.moreMenuListener.actionHandler.fragment.quizAdapter.notifyItemRemoved(confirmListener.moreMenuListener.position);
                confirmListener.moreMenuListener.actionHandler.fragment.quizList.remove(confirmListener.moreMenuListener.quiz);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void a(b_2<c0> call, Throwable t) {
        super.a(call, t);
        // A cancelled call returns early so a fragment that has gone away is not touched.
        if (isCancelled()) {
            return;
        }

        if (confirmListener.moreMenuListener.actionHandler.fragment.progressDialog.isShowing()) {
            confirmListener.moreMenuListener.actionHandler.fragment.progressDialog.dismiss();
        }
    }

}
