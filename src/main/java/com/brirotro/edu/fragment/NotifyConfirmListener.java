/*
 * Handles the Yes button of the notify-users dialog by posting a JSON body such as {"quiz_id": 12,
 * "notify": 1} for the chosen quiz along with the session token. NotifyResponseCallback then
 * closes the progress dialog and shows the server's reply. Without a network connection only the
 * no-internet toast appears.
 */
package com.brirotro.edu.fragment;

import android.content.DialogInterface;
import android.widget.Toast;

import api.ApiClient;
import api.SchoolApiService;

import com.brirotro.edu.beans.Quiz;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import org.json.JSONObject;

class NotifyConfirmListener implements DialogInterface.OnClickListener {

    final QuizItemActions actions;
    final Quiz quiz;

    NotifyConfirmListener(QuizItemActions actions, Quiz quiz) {
        this.actions = actions;
        this.quiz = quiz;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (CommonUtils.isNetworkAvailable(actions.fragment.getActivity())) {

            JSONObject jsonObject = new JSONObject();
            RequestBody requestBody;
            try {
                jsonObject.put("quiz_id", quiz.quizId);
                jsonObject.put("notify", 1);

                // Building the body can throw from the JSON puts or the UTF-8 encoding; the catch
                // then shows a toast and returns before the progress dialog is shown, so no dialog
                // is left open.
                requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));
            } catch (Exception re) {
                Toast.makeText(actions.fragment.getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                re.printStackTrace();
                return;
            }

            actions.fragment.progressDialog.show();

            SchoolApiService api = ApiClient.getInstance().getService();
            api.postNotificationQuery(actions.fragment.userSession.token, requestBody)
                    .enqueue(new NotifyResponseCallback(this, actions.fragment.progressDialog));
        } else
            CommonUtils.showNoInternetToast(actions.fragment.getActivity());
    }
}
