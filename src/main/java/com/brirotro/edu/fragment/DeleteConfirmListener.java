/*
 * Handles the Yes button of the delete-quiz dialog: with a network connection it shows the
 * fragment's progress dialog and sends a delete request for the chosen quiz, which
 * DeleteResponseCallback completes; without one it only shows the no-internet toast.
 */
package com.brirotro.edu.fragment;

import android.content.DialogInterface;

import api.ApiClient;
import api.SchoolApiService;

import com.brirotro.edu.utils.CommonUtils;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final MoreOptionsClickListener moreOptions;

    DeleteConfirmListener(MoreOptionsClickListener moreOptions) {
        this.moreOptions = moreOptions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (CommonUtils.isNetworkAvailable(moreOptions.actions.fragment.getActivity())) {

            moreOptions.actions.fragment.progressDialog.show();

            SchoolApiService api = ApiClient.getInstance().getService();
            // The quiz id is sent as a string along with the session token, and the callback keeps
            // this listener so it can reach the quiz, its row position and the fragment.
            api.deleteQuiz(moreOptions.actions.fragment.userSession.token, String.valueOf(moreOptions.quiz.quizId))
                    .enqueue(new DeleteResponseCallback(this, moreOptions.actions.fragment.progressDialog));
        } else
            CommonUtils.showNoInternetToast(moreOptions.actions.fragment.getActivity());
    }
}
