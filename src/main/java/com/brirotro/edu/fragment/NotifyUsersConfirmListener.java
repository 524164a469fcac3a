/*
 * Runs when the user confirms the notify dialog for one quiz. With a connection, it builds a JSON
 * body naming the quiz and setting notify to 1, then shows the fragment's progress dialog. It then
 * posts the body with the session token and leaves the reply to NotifyUsersCallback.
 */
package com.brirotro.edu.fragment;

import android.content.DialogInterface;
import android.widget.Toast;

import api.ApiClient;

import com.brirotro.edu.beans.Quiz;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import org.json.JSONObject;

class NotifyUsersConfirmListener implements DialogInterface.OnClickListener {

    final QuizListActionHandler actionHandler;
    final Quiz quiz;

    NotifyUsersConfirmListener(QuizListActionHandler actionHandler, Quiz quiz) {
        this.actionHandler = actionHandler;
        this.quiz = quiz;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!CommonUtils.isNetworkAvailable(actionHandler.fragment.getActivity())) {
            CommonUtils.showNoInternetToast(actionHandler.fragment.getActivity());
            return;
        }

        // Prepare params
        RequestBody requestBody;
        JSONObject rootObject = new JSONObject();
        try {
            // For a quizId of 12 the body carries quiz_id 12 and notify 1, sent as UTF-8 bytes
            // with an application/json media type.
            rootObject.put("quiz_id", quiz.quizId);
            rootObject.put("notify", 1);

            String requestJson = rootObject.toString();

            // Create request body from raw JSON
            requestBody = RequestBody.create(
                    MediaType.parse("application/json"),
                    requestJson.getBytes("UTF-8"));

        } catch (Exception e) {
            // A JSONException or an encoding failure ends here with a toast. No request is sent,
            // and the progress dialog has not been shown yet.
            Toast.makeText(actionHandler.fragment.getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }

        // The dialog is shown only once the body exists, so the early returns above never leave it
        // open.
        actionHandler.fragment.progressDialog.show();

        ApiClient.getInstance().getService()
                .postNotification(actionHandler.fragment.userSession.token, requestBody)
                .enqueue(new NotifyUsersCallback(this, actionHandler.fragment.progressDialog));
    }

}
