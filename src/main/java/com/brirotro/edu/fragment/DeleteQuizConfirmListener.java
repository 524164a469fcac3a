/*
 * Runs when the user confirms the delete dialog. With a connection, it shows the fragment's
 * progress dialog and enqueues a delete call for the menu listener's quiz, authorised by the
 * session token. It passes itself to DeleteQuizCallback so the reply can reach the same quiz and
 * position.
 */
package com.brirotro.edu.fragment;

import android.content.DialogInterface;

import api.ApiClient;

import com.brirotro.edu.utils.CommonUtils;

class DeleteQuizConfirmListener implements DialogInterface.OnClickListener {

    final QuizMoreMenuListener moreMenuListener;

    DeleteQuizConfirmListener(QuizMoreMenuListener moreMenuListener) {
        this.moreMenuListener = moreMenuListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Without a connection only a toast appears; no dialog is shown and no request is made.
        if (!CommonUtils.isNetworkAvailable(moreMenuListener.actionHandler.fragment.getActivity())) {
            CommonUtils.showNoInternetToast(moreMenuListener.actionHandler.fragment.getActivity());
            return;
        }

        moreMenuListener.actionHandler.fragment.progressDialog.show();

        ApiClient
                .getInstance()
                .getService()
                .deleteQuiz(moreMenuListener.actionHandler.fragment.userSession.token, String.valueOf(moreMenuListener.quiz.quizId))
                .enqueue(new DeleteQuizCallback(this, moreMenuListener.actionHandler.fragment.progressDialog));
    }

}
