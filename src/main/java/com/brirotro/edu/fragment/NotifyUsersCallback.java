package com.brirotro.edu.fragment;

import android.app.ProgressDialog;
import android.widget.Toast;

import api.ApiCallback;

import e.c0;

import g.b_2;
import g.l;

import org.json.JSONObject;

/**
 * Handles the notify-users response; it only reports the server message and changes no list state.
 */
class NotifyUsersCallback extends ApiCallback<c0> {

    final NotifyUsersConfirmListener confirmListener;

    NotifyUsersCallback(NotifyUsersConfirmListener confirmListenerListener, ProgressDialog dialog) {
        super(dialog);
        this.confirmListener = confirmListenerListener;
    }

    @Override
    public void a(b_2<c0> call, l<c0> response) {
        try {
            if (confirmListener.actionHandler.fragment.progressDialog.isShowing()) {
                confirmListener.actionHandler.fragment.progressDialog.dismiss();
            }

            JSONObject jsonObject = new JSONObject(response.a().s());
            Toast.makeText(confirmListener.actionHandler.fragment.getActivity(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void a(b_2<c0> call, Throwable t) {
        super.a(call, t);
        // Ignores cancelled calls so a detached fragment is not touched.
        if (isCancelled()) {
            return;
        }

        if (confirmListener.actionHandler.fragment.progressDialog.isShowing()) {
            confirmListener.actionHandler.fragment.progressDialog.dismiss();
        }
    }

}
