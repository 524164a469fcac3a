package com.brirotro.edu.fragment;

import android.app.ProgressDialog;
import android.widget.Toast;

import api.ApiCallback;

import e.c0;

import g.b_2;
import g.l;

import org.json.JSONObject;

/**
 * Handles the notify reply. It only closes the progress dialog and shows the server's "messages"
 * text. The list is not changed.
 */
class NotifyResponseCallback extends ApiCallback<c0> {

    final NotifyConfirmListener notifyConfirm;

    NotifyResponseCallback(NotifyConfirmListener notifyConfirm, ProgressDialog progressDialog) {
        super(progressDialog);
        this.notifyConfirm = notifyConfirm;
    }

    @Override
    public void a(b_2<c0> call, l<c0> response) {
        // Any parse error, or a missing "messages" key, is caught and only logged, after the
        // dialog has already been closed.
        try {


            if (notifyConfirm.actions.fragment.progressDialog.isShowing())
                notifyConfirm.actions.fragment.progressDialog.dismiss();

            JSONObject jsonObject = new JSONObject(response.a().s());
            Toast.makeText(notifyConfirm.actions.fragment.getActivity(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();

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

        if (notifyConfirm.actions.fragment.progressDialog.isShowing())
            notifyConfirm.actions.fragment.progressDialog.dismiss();
    }
}
