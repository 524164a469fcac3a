/*
 * Shows one feedback form's questions and submits the user's answers. onCreate sets up the list
 * and adapter over the shared questions list, reads any form passed as JSON in the intent, then
 * calls loadQuestions. That method posts a question_list request and, on success, fills questions,
 * the form (if none was passed in) and the send item's visibility. The adapter works on the
 * QuizAnswer objects in place, so the send handler reads answers straight from questions, flags
 * unanswered ones and, after confirmation, posts an add request. Parents use student-specific
 * endpoints keyed by the student in the intent's selectedbundle.
 */
package com.brirotro.edu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.adapter.FeedbackFormDetailAdapter;
import com.brirotro.edu.beans.Announcement2;
import com.brirotro.edu.beans.QuizAnswer;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedFormDetailActivity extends BaseAppCompatActivity {
    /**
     * Form being shown. It comes from the intent's feedbackFormBean JSON or, when that is absent,
     * from the first successful question list response. Its id, submitted and active fields drive
     * the requests, editability and the send item.
     */
    Announcement2 feedbackForm;
    RecyclerView questionsRecyclerView;
    TextView emptyTextView;
    /**
     * Shared with the adapter: the same list instance is passed to it, so this list is cleared and
     * refilled in place rather than replaced, and the adapter's answers end up in its elements.
     */
    List<QuizAnswer> questions = new ArrayList<>();
    FeedbackFormDetailAdapter questionAdapter;
    /**
     * Null until onCreateOptionsMenu runs; updateSendMenuVisibility does nothing while it is null.
     */
    private MenuItem sendMenuItem;

    /**
     * Reports a message without hiding loaded questions. With an empty list the text goes into the
     * empty view in place of the list; otherwise it goes to a toast. Nothing happens once the
     * activity is finishing, since network callbacks can arrive after finish.
     */
    private void showMessage(String message) {
        if (isFinishing()) {
            return;
        }
        if (questions.isEmpty()) {
            emptyTextView.setText(message);
            questionsRecyclerView.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            questionsRecyclerView.setVisibility(View.VISIBLE);
            emptyTextView.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the form's questions. With no network it hides the keyboard and closes the activity,
     * so the screen is never left empty offline.
     */
    private void loadQuestions() {
        if (!CommonUtils.isNetworkAvailable(this)) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            hideKeyboard();
            finish();
            return;
        }
        RequestBody requestBody;
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("action", "question_list");
            // Uses the form's id when a form is known; otherwise it uses the intent's integer id
            // extra turned into a string, which is 0 when the extra is absent.
            parameters.put("id", feedbackForm != null ? feedbackForm.id : getIntent().getIntExtra("id", 0) + "");
            requestBody = RequestBody.create(MediaType.parse("application/json"), parameters.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        Log.i("Logggs",requestBody.toString());
        // The same dialog is handed to ApiCallback, and both callbacks below dismiss it.
        loadingDialog.show();
        // Parents call the student variant with the student taken from the intent. Both branches
        // build the same request and handle the response the same way.
        if (userData.isParent()) {
            // Precondition for parents: the intent must carry a selectedbundle extra holding a
            // selected string, or this line throws.
            Bundle bundle = getIntent().getExtras().getBundle("selectedbundle");
            String selectedStudent = bundle.getString("selected");
            ApiClient.getInstance().getService().postFeedbackForStudent(userData.token, requestBody,selectedStudent)
                    .enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
                        @Override
                        public void onResponse(Call<ResponseBody> apiCall, Response<ResponseBody> apiResponse) {
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            try {
                                // The body is read once as a string and then parsed. A null body,
                                // malformed JSON or a missing key all end in the catch below.
                                String jsonString = apiResponse.body().string();
                                JSONObject responseJson = new JSONObject(jsonString);
                                // Any status other than ok, compared ignoring case, shows the
                                // server's messages text and leaves the current list as it is.
                                if (!responseJson.getString("status").equalsIgnoreCase("ok")) {
                                    showMessage(responseJson.getString("messages"));
                                    return;
                                }
                                JSONObject jsonObject = responseJson.getJSONObject("data");
                                // The form is filled only when none was passed in, so a form from
                                // the intent is kept. The title and send item are updated here
                                // because the menu may already exist.
                                if (feedbackForm == null) {
                                    feedbackForm = new Gson().fromJson(jsonObject.getString("feedback_form"), Announcement2.class);
                                    setToolbarTitle(feedbackForm.title);
                                    updateSendMenuVisibility();
                                }

                                // Cleared and refilled in place so the adapter keeps pointing at
                                // the same list.
                                questions.clear();
                                List<QuizAnswer> newQuestions = new Gson().fromJson(jsonObject.getString("questions"), new TypeToken<List<QuizAnswer>>() {
                                }.getType());
                                questions.addAll(newQuestions);
                                if (!questions.isEmpty()) {
                                    // Answers stay editable only while the form has not been
                                    // submitted.
                                    questionAdapter.setEditable(!feedbackForm.submitted);
                                    questionAdapter.notifyDataSetChanged();
                                }

                                // Switches between the list and the empty view depending on
                                // whether any question arrived.
                                updateEmptyView();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                showMessage(getString(R.string.toast_parsing_error));
                                hideKeyboard();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> apiCall, Throwable t) {
                            // The base callback runs first. When it reports a retry the request is
                            // still in progress, so the dialog stays up and no error is shown.
                            super.onFailure(apiCall, t);
                            if (isRetrying()) {
                                return;
                            }
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            Toast.makeText(FeedFormDetailActivity.this.getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();

                        }
                    });
        } else {
            // Non-parent path: the same request and handling, without the student argument.
            ApiClient.getInstance().getService().postStudentFeedbackDraft(userData.token, requestBody)
                    .enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
                        @Override
                        public void onResponse(Call<ResponseBody> apiCall, Response<ResponseBody> apiResponse) {
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            try {
                                String jsonString = apiResponse.body().string();
                                JSONObject responseJson = new JSONObject(jsonString);
                                if (!responseJson.getString("status").equalsIgnoreCase("ok")) {
                                    showMessage(responseJson.getString("messages"));
                                    return;
                                }
                                JSONObject jsonObject = responseJson.getJSONObject("data");
                                if (feedbackForm == null) {
                                    feedbackForm = new Gson().fromJson(jsonObject.getString("feedback_form"), Announcement2.class);
                                    setToolbarTitle(feedbackForm.title);
                                    updateSendMenuVisibility();
                                }

                                questions.clear();
                                List<QuizAnswer> newQuestions = new Gson().fromJson(jsonObject.getString("questions"), new TypeToken<List<QuizAnswer>>() {
                                }.getType());
                                questions.addAll(newQuestions);
                                if (!questions.isEmpty()) {
                                    questionAdapter.setEditable(!feedbackForm.submitted);
                                    questionAdapter.notifyDataSetChanged();
                                }

                                updateEmptyView();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                showMessage(getString(R.string.toast_parsing_error));
                                hideKeyboard();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> apiCall, Throwable t) {
                            // Same retry rule as the parent branch; only a final failure dismisses
                            // the dialog and shows the server error toast.
                            super.onFailure(apiCall, t);
                            if (isRetrying()) {
                                return;
                            }
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            Toast.makeText(FeedFormDetailActivity.this.getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();

                        }
                    });
        }
    }

    /**
     * Shows the list when questions exist and the empty view otherwise. Unlike showMessage, it
     * leaves the empty view's text unchanged.
     */
    private void updateEmptyView() {
        if (questions.isEmpty()) {
            questionsRecyclerView.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            questionsRecyclerView.setVisibility(View.VISIBLE);
            emptyTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Send is visible only for an active form that has not been submitted. This is called both
     * after the menu is built and after the form is fetched, because either may happen first. It
     * does nothing until both exist.
     */
    private void updateSendMenuVisibility() {
        if (sendMenuItem != null && feedbackForm != null) {
            sendMenuItem.setVisible(feedbackForm.active && !feedbackForm.submitted);
        }
    }

    /**
     * When the intent has a fromPush extra, back starts SuperActivity with fixed menu_name and
     * showDashboard extras and finishes this activity, instead of the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (getIntent() != null && getIntent().hasExtra("fromPush")) {
            Intent intent = new Intent(getApplicationContext(), SuperActivity.class);
            intent.putExtra("menu_name", 36);
            intent.putExtra("showDashboard", true);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters: the views and the adapter must exist before loadQuestions, whose callbacks
     * write into questions, the adapter and the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_form_detail);

        // Runs before loadQuestions obtains the service through getService.
        ApiClient.getInstance().createService();
        View adView = findViewById(R.id.adView);
        showBanner(adView, 91);

        setToolbarTitleRes(R.string.digital_feedback_form_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        emptyTextView = (TextView) findViewById(R.id.noRecordTextView);
        questionsRecyclerView = (RecyclerView) findViewById(R.id.rv);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        questionsRecyclerView.setLayoutManager(layoutManager);
        questionsRecyclerView.addItemDecoration(new DividerItemDecoration(questionsRecyclerView.getContext(), layoutManager.getOrientation()));
        // The adapter receives the questions list itself, so later in-place changes appear after
        // notifyDataSetChanged.
        questionAdapter = new FeedbackFormDetailAdapter(this, questions, new FeedbackFormDetailAdapter.OnQuestionClickListener() {
            @Override
            public void onItemClick(QuizAnswer question, int position) {

            }
        });
        questionsRecyclerView.setHasFixedSize(false);
        questionsRecyclerView.setAdapter(questionAdapter);

        // When the feedbackFormBean extra is missing, Gson gives null. The form is then filled
        // from the first response, and the request uses the id extra.
        feedbackForm = new Gson().fromJson(getIntent().getStringExtra("feedbackFormBean"), Announcement2.class);
        if (feedbackForm != null) {
            setToolbarTitle(feedbackForm.title);
        }

        loadQuestions();
    }

    /**
     * Keeps a reference to the send item and sets its visibility right away, in case the form is
     * already known from the intent or an earlier response.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_feedback_form_detail, menu);
        sendMenuItem = menu.findItem(R.id.menuSend);
        updateSendMenuVisibility();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home hides the keyboard and goes through onBackPressed, so the push case is handled too.
     * Send validates the answers, asks for confirmation, then submits.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                hideKeyboard();
                onBackPressed();
                break;
            case R.id.menuSend:
                // Mark every unanswered question so the adapter can highlight it
                boolean isAllQuestionAnswered = true;
                for (QuizAnswer qusetion : questions) {
                    // Only objective and text types are checked; any other type counts as
                    // answered. Example: an objective question at selectedOption 2, a text
                    // question with an empty answer and an objective question at -1. The last two
                    // are marked, and the flag ends false.
                    switch (qusetion.type) {
                        case "objective":
                            if (qusetion.selectedOption == -1) {
                                qusetion.answered = true;
                                isAllQuestionAnswered = false;
                            }
                            break;
                        case "text":
                            if (TextUtils.isEmpty(qusetion.textAnswer)) {
                                qusetion.answered = true;
                                isAllQuestionAnswered = false;
                            }
                            break;
                    }
                }

                // The redraw happens first so that flagged questions show their error behind the
                // dialog.
                if (!isAllQuestionAnswered) {
                    questionAdapter.notifyDataSetChanged();
                    new AlertDialog.Builder(this)
                            .setTitle("Oops!!")
                            .setMessage("Seems like you have not given answer for every questions!\nPlease answer all questions and try again.")
                            .setPositiveButton("OK", null)
                            .show();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("Confirm")
                            .setMessage("Do you want to submit the form?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Network is checked again when the user confirms. With none,
                                    // this path only toasts and keeps the screen open, unlike the
                                    // load path, which finishes.
                                    if (!CommonUtils.isNetworkAvailable(FeedFormDetailActivity.this)) {
                                        CommonUtils.showNoInternetToast(getApplicationContext());
                                        return;
                                    }
                                    RequestBody requestBody;
                                    JSONObject parameters = new JSONObject();
                                    try {
                                        parameters.put("action", "add");
                                        // form_id comes from the loaded form, which must be set by
                                        // now.
                                        parameters.put("form_id", feedbackForm.id);

                                        JSONArray answersArray = new JSONArray();
                                        for (QuizAnswer question : questions) {
                                            JSONObject object = new JSONObject();
                                            object.put("id", question.id);

                                            // An objective answer is sent as the chosen option's
                                            // value, not its index: options ["Yes", "No"] with
                                            // selectedOption 1 sends "No". The validation above
                                            // has already rejected -1. Types other than objective
                                            // and text are sent with only their id.
                                            switch (question.type) {
                                                case "objective":
                                                    object.put("answer", question.options.get(question.selectedOption));
                                                    break;
                                                case "text":
                                                    object.put("answer", question.textAnswer);
                                                    break;
                                            }

                                            answersArray.put(object);
                                        }

                                        parameters.put("answers", answersArray);
                                        requestBody = RequestBody.create(MediaType.parse("application/json"), parameters.toString().getBytes(StandardCharsets.UTF_8));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    // The keyboard is hidden before the blocking dialog appears,
                                    // so a text answer being typed is closed out.
                                    hideKeyboard();
                                    loadingDialog.show();
                                    // Parents submit through the student variant, using the same
                                    // selectedbundle extra as the load request.
                                    if (userData.isParent()) {
                                        Bundle bundle = getIntent().getExtras().getBundle("selectedbundle");
                                        String selectedStudent = bundle.getString("selected");
                                        ApiClient.getInstance().getService().sendStudentFeedback(userData.token, requestBody,selectedStudent)
                                                .enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
                                                    @Override
                                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                        if (loadingDialog.isShowing()) {
                                                            loadingDialog.dismiss();
                                                        }
                                                        try {
                                                            // The server's messages text is toasted whatever the
                                                            // status is. Only an ok status sets RESULT_OK and
                                                            // finishes, so the caller can tell that a submission
                                                            // happened.
                                                            JSONObject responseJson = new JSONObject(response.body().string());
                                                            Toast.makeText(getApplicationContext(), responseJson.getString("messages"), Toast.LENGTH_SHORT).show();

                                                            if (!responseJson.getString("status").equalsIgnoreCase("ok")) {
                                                                return;
                                                            }

                                                            setResult(RESULT_OK);
                                                            finish();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<ResponseBody> apiCall, Throwable t) {
                                                        // On a final failure this method only dismisses the
                                                        // dialog; it shows no toast of its own.
                                                        super.onFailure(apiCall, t);
                                                        if (isRetrying()) {
                                                            return;
                                                        }
                                                        if (loadingDialog.isShowing()) {
                                                            loadingDialog.dismiss();
                                                        }
                                                    }
                                                });
                                    } else {
                                        // Non-parent submit: the same body and handling, without
                                        // the student argument.
                                        ApiClient.getInstance().getService().submitStudentFeedback(userData.token, requestBody)
                                                .enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
                                                    @Override
                                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                        if (loadingDialog.isShowing()) {
                                                            loadingDialog.dismiss();
                                                        }
                                                        try {
                                                            JSONObject responseJson = new JSONObject(response.body().string());
                                                            Toast.makeText(getApplicationContext(), responseJson.getString("messages"), Toast.LENGTH_SHORT).show();

                                                            if (!responseJson.getString("status").equalsIgnoreCase("ok")) {
                                                                return;
                                                            }

                                                            setResult(RESULT_OK);
                                                            finish();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<ResponseBody> apiCall, Throwable t) {
                                                        super.onFailure(apiCall, t);
                                                        if (isRetrying()) {
                                                            return;
                                                        }
                                                        if (loadingDialog.isShowing()) {
                                                            loadingDialog.dismiss();
                                                        }
                                                    }
                                                });
                                    }

                                }
                            }).setNegativeButton("No", null)
                            .show();
                }

                break;
        }
        // Every item, including the ones handled above, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
