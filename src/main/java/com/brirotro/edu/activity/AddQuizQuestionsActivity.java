/*
 * Reads the quiz, the difficulty index and any question to edit from JSON extras, and prefills the
 * form when editing. When the send item is tapped, saveQuestion runs its checks in a fixed order:
 * network, question text, at least two options, then a chosen correct option. It stops at the
 * first failure with a toast. The request body is built inside one try block, so any failure while
 * building it, including a bad difficulty index, ends in a generic error toast and nothing is
 * sent.
 */
package com.brirotro.edu.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.gson.Gson;
import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.beans.Question;
import com.brirotro.edu.beans.Quiz;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds a question to one difficulty of a quiz, or edits one. The quiz comes as the
 * "quizCategoryBean" extra and the difficulty as its index "selectedSubCategoryIndex"; an edit
 * also brings the question as "quizQuestionsBean". Saving posts to the question API with action
 * "add" or "edit", and the screen closes with RESULT_OK only when the server answers "ok", so the
 * question list reloads.
 */
public class AddQuizQuestionsActivity extends BaseAppCompatActivity {

    private EditText questionInput;
    /**
     * The four option fields and the four radio buttons share indices 0 to 3, so optionInputs[i]
     * and correctOptionButtons[i] describe the same option.
     */
    private EditText[] optionInputs;
    private RadioButton[] correctOptionButtons;
    /**
     * Parsed once in onCreate; saveQuestion reads its quizId and its difficulty list.
     */
    private Quiz quizCategory;
    /**
     * Index into quizCategory.difficulty. It defaults to 0 when the extra is absent and is not
     * range-checked here, so a bad value only fails when saving.
     */
    private int selectedSubCategoryIndex;
    /**
     * Null when adding a new question.
     */
    private Question question;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_quiz_questions);

        // Without the quiz there is nothing to add the question to, so the screen closes.
        if (!getIntent().hasExtra("quizCategoryBean") || TextUtils.isEmpty(getIntent().getStringExtra("quizCategoryBean"))) {
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        quizCategory = new Gson().fromJson(getIntent().getStringExtra("quizCategoryBean"), Quiz.class);
        selectedSubCategoryIndex = getIntent().getIntExtra("selectedSubCategoryIndex", 0);
        // This extra is optional; if it is missing or empty, question stays null, and null selects
        // add mode in the title, in the prefill and in the action sent.
        if (getIntent().hasExtra("quizQuestionsBean") && !TextUtils.isEmpty(getIntent().getStringExtra("quizQuestionsBean"))) {
            question = new Gson().fromJson(getIntent().getStringExtra("quizQuestionsBean"), Question.class);
        }

        setToolbarTitle(getString(question == null ? R.string.add_question : R.string.edit_question));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ApiClient.getInstance().createService();

        questionInput = findViewById(R.id.etQuestion);
        optionInputs = new EditText[]{findViewById(R.id.etOption1), findViewById(R.id.etOption2),
                findViewById(R.id.etOption3), findViewById(R.id.etOption4)};
        correctOptionButtons = new RadioButton[]{findViewById(R.id.rbOption1), findViewById(R.id.rbOption2),
                findViewById(R.id.rbOption3), findViewById(R.id.rbOption4)};

        if (question != null) {
            questionInput.setText(question.question);
            // Copies as many options as the shorter of the server list and the four fields; a null
            // options list copies none.
            for (int i = 0; question.options != null && i < question.options.size() && i < optionInputs.length; i++) {
                optionInputs[i].setText(question.options.get(i));
            }
            // An out-of-range correctOption, such as -1, leaves every button unchecked instead of
            // throwing.
            if (question.correctOption >= 0 && question.correctOption < correctOptionButtons.length) {
                correctOptionButtons[question.correctOption].setChecked(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_quiz, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                hideKeyboard();
                finish();
                return true;

            case R.id.send:
                saveQuestion();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveQuestion() {
        if (!CommonUtils.isNetworkAvailable(AddQuizQuestionsActivity.this)) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            return;
        }
        if (TextUtils.isEmpty(questionInput.getText().toString().trim())) {
            Toast.makeText(getApplicationContext(), "Please enter the Question!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Empty option fields are left out; the correct option is sent as its index among the
        // options that are sent.
        JSONArray options = new JSONArray();
        int correctOption = -1;
        for (int i = 0; i < optionInputs.length; i++) {
            String option = optionInputs[i].getText().toString().trim();
            if (option.isEmpty()) {
                continue;
            }
            // A checked button beside an empty field is skipped along with it. If several kept
            // buttons are checked, the last one wins.
            if (correctOptionButtons[i].isChecked()) {
                // options.length() is read before the put, so it is the index this option
                // receives. Example: fields "A", "", "C", "D" with the third button checked give
                // options ["A","C","D"] and correctOption 1.
                correctOption = options.length();
            }
            options.put(option);
        }
        // Fewer than two non-empty options stop the save before the correct-option check runs.
        if (options.length() < 2) {
            Toast.makeText(getApplicationContext(), "Please enter at least two Options!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (correctOption == -1) {
            Toast.makeText(getApplicationContext(), "Please select the correct Option!", Toast.LENGTH_SHORT).show();
            return;
        }

        RequestBody body;
        try {
            JSONObject params = new JSONObject();
            // Edit requests also carry the question id; add requests leave it out.
            params.put("action", question == null ? "add" : "edit");
            if (question != null) {
                params.put("id", question.id);
            }
            params.put("quiz_id", quizCategory.quizId);
            // get throws for an index outside the difficulty list, and the catch turns that into
            // the generic error toast.
            params.put("difficulty_id", quizCategory.difficulty.get(selectedSubCategoryIndex).id);
            params.put("question", questionInput.getText().toString().trim());
            params.put("options", options);
            params.put("correct_option", correctOption);
            body = RequestBody.create(MediaType.parse("application/json"), params.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        hideKeyboard();
        // The dialog stays up until a reply or the final failure; each callback dismisses it only
        // if it is still showing.
        loadingDialog.show();
        ApiClient.getInstance().getService().postQuestions(userData.token, body).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                try {
                    // For a non-2xx reply Retrofit's body() is null, so parsing fails and the
                    // parsing-error toast is shown.
                    JSONObject responseObject = new JSONObject(response.body().string());
                    // The server's messages text is shown for every parsed reply; only status ok
                    // sets RESULT_OK and closes the screen, otherwise the form stays open for
                    // another try.
                    Toast.makeText(getApplicationContext(), responseObject.getString("messages"), Toast.LENGTH_SHORT).show();
                    if (responseObject.getString("status").equalsIgnoreCase("ok")) {
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // Returns while isRetrying() reports true and leaves the dialog up; only the final
                // failure dismisses it and shows the server error.
                if (isRetrying()) {
                    return;
                }
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                CommonUtils.showMessage(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG);
            }
        });
    }
}
