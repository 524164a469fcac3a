/*
 * Runs a timed multiple-choice quiz for one module and difficulty, or a trial quiz when the
 * freeTrial extra is set. Questions move through sortOrder states kept in the local EduDatabase: 0
 * is unplayed, -1 is finished but not yet sent, and 1 is sent to the server. When no unplayed
 * question is left, submitAndFetchQuestions posts the finished answers, and submitResultCallback
 * stores the next batch or shows the final result dialog. Each question runs two timers side by
 * side, the arc animation and the QuizCountDownTimer, which pauseTimers and resumeTimers stop and
 * restart together.
 */
package com.brirotro.edu.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.adapter.QuizOptionAdapter;
import com.brirotro.edu.beans.Selection;
import com.brirotro.edu.beans.Question;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.ArcProgressBar;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.ViewUtils;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizPlayActivity extends BaseAppCompatActivity {

    /**
     * Set by the arc animator's end listener; while true, resumeTimers will not restart the arc.
     */
    private boolean progressFinished;
    /**
     * True from finishQuestion until the next question is shown; it blocks further option clicks
     * and keeps resumeTimers from restarting the countdown.
     */
    private boolean answered;
    /**
     * Wrong options picked on the current question; reaching options.size() - 1 means only the
     * correct one is left.
     */
    private int wrongCount;
    /**
     * Arc animator play time saved by pauseTimers, so the arc can resume from that point.
     */
    long pausedPlayTime;
    private TextView questionView;
    private TextView countDownView;
    ArcProgressBar arcProgressBar;
    /**
     * questions is the working list scanned by showNextQuestion; attemptedQuestions is the
     * finished set last sent by submitAndFetchQuestions, which the callback marks as synced.
     */
    List<Question> questions, attemptedQuestions;
    Question currentQuestion;
    private EduDatabase quizDatabase;
    int moduleId, difficultyId, progressId, quizSetId;        //ids used in user progress api and local sqlite db
    String categoryTitle, subCategoryTitle;
    private String userId;
    private TextView categoryNameView;
    private TextView scoreBoardView;
    private View timerContainer;
    private ImageView refreshImageView;
    private int defaultCountDownColor, countDownWarningColor;
    private Button nextButton;
    RecyclerView optionsList;
    QuizOptionAdapter optionsAdapter;
    private List<Selection> options;
    /**
     * In trial mode no database is opened, nothing is saved, and questions come from the sample
     * quiz endpoint.
     */
    private boolean freeTrial = false;

    ObjectAnimator progressAnimator, shakeAnimator;
    private QuizCountDownTimer countDownTimer;


    private ApiCallback<ResponseBody> fetchQuestionsCallback = new ApiCallback<ResponseBody>(loadingDialog) {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            try {
                new JSONObject(response.body().string());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Handles both the answer submission and the trial fetch, because both requests enqueue this
     * callback.
     */
    private ApiCallback<ResponseBody> submitResultCallback = new ApiCallback<ResponseBody>(loadingDialog) {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            try {
                JSONObject responseBody = new JSONObject(response.body().string());
                // Both the status and the exact message must match, case-insensitively, for the
                // response to count as a finished test rather than a new batch.
                if (responseBody.getString("status").equalsIgnoreCase("ok") && responseBody.getString("messages").equalsIgnoreCase("Test Completed.")){
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // The submitted answers are synced, as in the branch below.
                    for (Question question : attemptedQuestions) {
                        question.sortOrder = 1;
                    }
                    if (!freeTrial)
                        quizDatabase.saveQuizQuestions(quizSetId, attemptedQuestions);
                    // The result dialog shows data.total_score and data.total_question as the
                    // server sent them.
                    JSONObject json = responseBody.getJSONObject("data");
                    String totalScore = json.getString("total_score");
                    String totalQuestion = json.getString("total_question");
                    /*Alert Dialog to Show test completed*/
                    View view = getLayoutInflater().inflate(R.layout.test_completed_result,null);
                    // The dialog is not cancelable, so the close button is the only way out; it
                    // returns RESULT_OK and finishes the activity.
                    final AlertDialog dialog = new AlertDialog.Builder(QuizPlayActivity.this)
                            .setView(view)
                            .setCancelable(false)
                            .create();
                    ImageButton btnClose = (ImageButton) view.findViewById(R.id.btn_close);
                    btnClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                    TextView getTotalScore = (TextView) view.findViewById(R.id.test_score_answer);
                    getTotalScore.setText(totalScore);
                    TextView getTotalQuestion = (TextView) view.findViewById(R.id.total_question_answer);
                    getTotalQuestion.setText(totalQuestion);

                    dialog.show();
                }
                else if (responseBody.getString("status").equalsIgnoreCase("ok")) {

                    // The answers just sent are marked as 1 and saved, so later reads for state -1
                    // no longer include them and they are not posted again.
                    for (Question question : attemptedQuestions) {
                        question.sortOrder = 1;
                    }
                    if (!freeTrial)
                         quizDatabase.saveQuizQuestions(quizSetId, attemptedQuestions);
                    refreshImageView.setVisibility(View.GONE);
                    questions = new ArrayList<>();
                      // The data field holds a JSON array of questions that Gson maps onto
                      // Question.
                      questions = new Gson().fromJson(responseBody.getString("data"),
                            new TypeToken< List<Question>>() {
                            }.getType());

                    // The batch is stored before the empty check; an empty batch shows the
                    // server's messages text in place of a question.
                    if (!freeTrial)
                        quizDatabase.saveQuizQuestions(quizSetId, questions);
                    if (questions.isEmpty()) {
                        showError(responseBody.getString("messages"));
                    } else {
                        // Outside trial mode the questions are read back from the database by
                        // loadQuestions, so only rows still in state 0 are played.
                        if (!freeTrial)
                            loadQuestions();
                        else {
                            Collections.shuffle(questions);
                            timerContainer.setVisibility(View.VISIBLE);
                            showNextQuestion();
                        }
                    }
                } else {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    showError(responseBody.getString("messages"));

                }
            } catch (Exception e) {
                // Any exception from the branches above, such as a missing key or a body that is
                // not JSON, ends here and shows the parsing error.
                e.printStackTrace();
                showError(getString(R.string.toast_parsing_error));
            }
            // Runs after every branch, so the loading dialog closes whether parsing succeeded or
            // failed.
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable e) {
            super.onFailure(call, e);
            // While the base callback reports that it is retrying, the loading dialog stays open
            // and no error is shown.
            if (isRetrying()) {
                return;
            }



            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            showError(getString(R.string.server_error));
        }
    };
    private ObjectAnimator nextButtonAnimator;
    View mainContainer;

    @Override
    public void onBackPressed() {
        // The result is set before the default back handling finishes the activity, so the caller
        // gets RESULT_OK even when the quiz is left early.
        setResult(RESULT_OK);
        super.onBackPressed();


    }
    /**
     * Takes a View so it fits the click-handler signature; nextButton is enabled only after
     * finishQuestion.
     */
    public void onClickNext(View view) {
        showNextQuestion();
    }

    /**
     * Lets the user retry submitting and fetching after showError has shown the refresh icon.
     */
    public void onClickRefresh(View view) {
        ViewUtils.bounce(view);
        submitAndFetchQuestions();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_play);

        // The trial flag decides whether the category, subcategory and user extras are required at
        // all.
        freeTrial = getIntent().getBooleanExtra("freeTrial", false);
        if (!freeTrial) {
            // Without these extras the database ids can't be derived, so the activity finishes at
            // once.
            if (!getIntent().hasExtra("categoryID") || !getIntent().hasExtra("subCategoryID") || !getIntent().hasExtra("userID")) {
                Toast.makeText(QuizPlayActivity.this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        // A fresh client and service are built for this play session.
        ApiClient.getInstance().createService();


        initViews();/*inner layout box and others are initialized*/
        // Color for the final 11 seconds of the countdown; defaultCountDownColor is captured in
        // initViews.
        countDownWarningColor = getResources().getColor(R.color.quiz_half_passed_countdown_seconds_normal_color);

        shakeAnimator = new ObjectAnimator();       //shake view on wrong option clicked
        shakeAnimator.setPropertyName("translationX");
        // The offsets swing in pixels on both sides and shrink toward 0 over 600 ms, so the view
        // ends where it started.
        shakeAnimator.setFloatValues(0, 25, -25, 25, -25, 15, -15, 6, -6, 0);
        shakeAnimator.setDuration(600);

        userId = getIntent().getStringExtra("userID");
        categoryTitle = getIntent().hasExtra("categoryTitle") ? getIntent().getStringExtra("categoryTitle") : "";
        subCategoryTitle = getIntent().hasExtra("subCategoryTitle") ? getIntent().getStringExtra("subCategoryTitle") : "";

        if (!TextUtils.isEmpty(categoryTitle)) {
            categoryNameView.setText(categoryTitle +
                    (!TextUtils.isEmpty(subCategoryTitle) ? ("(" + subCategoryTitle + ")") : ""));
        }
        if (!freeTrial) {
            quizDatabase = new EduDatabase(getApplicationContext());     //open db for storing/fetching quiz questions
            moduleId = this.getIntent().getExtras().getInt("categoryID");
            // userID must parse as an integer; the module id and user give progressId, and
            // progressId with the difficulty gives quizSetId, the key used for all later saves and
            // reads.
            progressId = quizDatabase.getQuizCategoryId(moduleId, Integer.parseInt(userId));
            difficultyId = this.getIntent().getExtras().getInt("subCategoryID");
            quizSetId = quizDatabase.getQuizSubCategoryId(progressId, difficultyId);

            loadQuestions();
        } else {
            // Trial mode hides the score views and fetches straight away, because it has no local
            // questions.
            categoryNameView.setText("Quiz Trial");
            findViewById(R.id.tvScoreText).setVisibility(View.GONE);
            scoreBoardView.setVisibility(View.GONE);
            submitAndFetchQuestions();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops both timers while the screen is hidden; onResume restarts them from where they
        // stopped.
        pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeTimers();
    }

    private void showError(String message) {
        // A null or empty message falls back to the text asking the user to go online for more
        // questions.
        questionView.setText(TextUtils.isEmpty(message) ? ("Oops!\nYou're running out of new Questions, please try to connect to internet to fetch some") : message);
        ViewUtils.fadeIn(questionView);
        refreshImageView.setVisibility(View.VISIBLE);
        ViewUtils.bounce(refreshImageView);

        // Removing the adapter clears any options still on screen.
        optionsList.setAdapter(null);


        // INVISIBLE keeps the timer's layout space, so the rest of the screen does not shift.
        timerContainer.setVisibility(View.INVISIBLE);

    }

    private void initViews() {
        mainContainer = findViewById(R.id.mainContainer);
        categoryNameView = (TextView) findViewById(R.id.tvCategoryName);
        scoreBoardView = (TextView) findViewById(R.id.tvScoreBoard);
        timerContainer = findViewById(R.id.containerTimer);
        questionView = (TextView) findViewById(R.id.tvQuestion);
        questionView.setMovementMethod(new ScrollingMovementMethod());
        nextButton = (Button) findViewById(R.id.btnNext);
        optionsList = (RecyclerView) findViewById(R.id.rvOptions);
        optionsList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        countDownView = (TextView) findViewById(R.id.tvCountDown);
        // Read from the view's initial colors, so onTick can restore the color above the warning
        // threshold.
        defaultCountDownColor = countDownView.getTextColors().getDefaultColor();
        arcProgressBar = (ArcProgressBar) findViewById(R.id.arcCountDownProgressBar);
        refreshImageView = (ImageView) findViewById(R.id.ivRefresh);
        // The container's background must be an AnimationDrawable, or this cast throws.
        AnimationDrawable animationDrawable = (AnimationDrawable) mainContainer.getBackground();
        animationDrawable.setEnterFadeDuration(2000);
        animationDrawable.setExitFadeDuration(4000);
        animationDrawable.start();
    }

    /**
     * Posts the answers saved in state -1 and fetches the next batch; with no network it only
     * shows a toast, and all results go to submitResultCallback.
     */
    private void submitAndFetchQuestions() {
        if (!CommonUtils.isNetworkAvailable(QuizPlayActivity.this)) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            return;
        }

        JSONObject postData = new JSONObject();
        RequestBody requestBody;
        try {
            // In trial mode the list stays empty, so the loop adds nothing.
            attemptedQuestions = new ArrayList<>();
            if (!freeTrial)
                attemptedQuestions = quizDatabase.getQuizQuestions(quizSetId, -1);
            double totalScore = 0;
            JSONArray attemptedQuestionArray = new JSONArray();
            JSONObject attemptedQuestion;
            for (Question question: attemptedQuestions) {
                attemptedQuestion = new JSONObject();
                // Each entry is a one-key object mapping question id to its earned score, for
                // example {"12":0.5}; the same values are summed into total_score.
                attemptedQuestion.put(String.valueOf(question.id), question.penalty);
                totalScore += question.penalty;
                attemptedQuestionArray.put(attemptedQuestion);
            }

            // In trial mode the body stays an empty object, and the trial request below does not
            // send it.
            if (!freeTrial) {
                postData.put("module_id", moduleId);
                postData.put("difficulty_id", difficultyId);
                postData.put("attempted_question", attemptedQuestionArray);
                postData.put("user_id", userId);
                postData.put("total_score", totalScore);
            }



            // The JSON is sent as UTF-8 bytes with an application/json media type.
            requestBody = RequestBody.create(MediaType.parse("application/json"),
                    postData.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            Toast.makeText(QuizPlayActivity.this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }
        loadingDialog.show();
        // Non-trial submissions carry the user's token; the trial uses the sample quiz call.
        if (!freeTrial)
            ApiClient.getInstance().getService().postQuestionsForApp(userData.token, requestBody).enqueue(submitResultCallback);
        else
            ApiClient.getInstance().getService().fetchSampleQuiz().enqueue(submitResultCallback);
    }

    /**
     * Non-trial only: it needs quizDatabase, which is opened only outside trial mode.
     */
    private void loadQuestions() {
        updateScoreBoard();
        // The argument 0 asks for unplayed questions; when none are left, a fetch is tried if
        // there is a network, otherwise the offline message is shown.
        questions = quizDatabase.getQuizQuestions(quizSetId, 0);

        if (questions.isEmpty()) {
            if (!CommonUtils.isNetworkAvailable(QuizPlayActivity.this)) {
                showError(null);
            } else {
                submitAndFetchQuestions();
            }
        } else {
            Collections.shuffle(questions);
            timerContainer.setVisibility(View.VISIBLE);
            showNextQuestion();
        }
    }

    /**
     * Shows the first unplayed question in the shuffled list, builds its options and starts both
     * timers; each question ends through finishQuestion.
     */
    private void showNextQuestion() {

        nextButton.setEnabled(false);
        // The pulse is rewound to its start but not cancelled.
        if (nextButtonAnimator != null && nextButtonAnimator.isRunning()) {
            nextButtonAnimator.setCurrentPlayTime(0);
        }
        currentQuestion = null;
        // Finished questions are in state -1, so the first entry still in state 0 is the next one;
        // list order is random because of the shuffle.
        for (Question q : questions) {
            if (q.sortOrder == 0) {
                currentQuestion = q;
                break;
            }
        }
        if (currentQuestion == null) {
            handleNoQuestions();
            return;
        }

        List<String> optionStrings = currentQuestion.options;

        if (optionStrings == null || optionStrings.isEmpty()) {
            // a question without options is marked as done and skipped
            currentQuestion.sortOrder = -1;
            if (!freeTrial)
                quizDatabase.saveQuizQuestions(quizSetId, Collections.singletonList(currentQuestion));
            // Recurses until a question with options is found or none is left.
            showNextQuestion();
            return;
        }
        options = new ArrayList<>();
        for (int i = 0; i < optionStrings.size(); i++) {
            // Selection.selected marks the correct option, where i equals correctOption, and not
            // what the user tapped.
            options.add(new Selection(optionStrings.get(i), i == currentQuestion.correctOption));
        }
        timerContainer.setVisibility(View.VISIBLE);
        startCountdown();

        // The question starts at its full marks; each wrong pick halves this value.
        currentScore = currentQuestion.marks;
        answered = false;
        wrongCount = 0;
        optionsAdapter = new QuizOptionAdapter(getApplicationContext(), options, new QuizOptionAdapter.QuizOptionListener() {
            @Override
            public void onOptionClick(Selection currentSelection, int index, View selectionView) {

                //option click handling
                if (currentSelection.index == 0 && !answered) {
                    // index 0 means the row has not been picked and 1 means it has, so tapping the
                    // same option again does nothing.
                    currentSelection.index = 1;
                    ((CardView) selectionView).setCardBackgroundColor(currentSelection.selected ?
                            getResources().getColor(R.color.quiz_selection_right_option) :
                            getResources().getColor(R.color.quiz_selection_wrong_option));
                    if (currentSelection.selected) {
                        pauseTimers();
                        finishQuestion();
                    } else {    //selected = false, wrong option has been clicked
                        wrongCount++;
                        currentScore = currentScore / 2;
                        // With marks 1 and four options the score goes 0.5, then 0.25, then 0.125,
                        // which equals 1/2^3 and is set to 0. The exact match happens only for
                        // some mark values.
                        if (currentScore == (1 / Math.pow(2, options.size() - 1))) {
                            currentScore = 0;
                        }
                        if (shakeAnimator.isRunning()) {
                            shakeAnimator.setCurrentPlayTime(0);
                        }
                        shakeAnimator.setTarget(selectionView);
                        shakeAnimator.start();

                        // Once every wrong option has been picked, the correct one is revealed and
                        // the question ends with zero score.
                        if (wrongCount == (options.size() - 1)) {
                            pauseTimers();
                            highlightCorrectOption();
                            finishQuestion();
                        }


                    }
                }
            }
        });
        optionsList.setAdapter(optionsAdapter);

        {
            //recycler view items animations
            final ViewTreeObserver observer = optionsList.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first, so the entry animation runs only once for
                    // this adapter.
                    optionsList.getViewTreeObserver().removeOnPreDrawListener(this);
                    View row;
                    for (int i = 0; i < optionsList.getChildCount(); i++) {
                        row = optionsList.getChildAt(i);
                        row.setAlpha(0);
                        row.setTranslationX(row.getWidth());
                        // Each row starts clear and shifted right by its own width, then slides in
                        // over 300 ms, staggered by 70 ms; the fourth row starts at 210 ms.
                        row.animate().alpha(1).setDuration(300).translationX(0).setStartDelay(i * 70).start();
                    }
                    return true;
                }
            });
        }

        questionView.setText(currentQuestion.question);
        ViewUtils.slideIn(questionView);
    }

    private void handleNoQuestions() {
        // Outside trial mode, running out triggers a submit and fetch when online. In trial mode
        // it ends the trial and records quizTrialCompleted in the default shared preferences.
        if (!freeTrial) {
            if (CommonUtils.isNetworkAvailable(QuizPlayActivity.this)) {
                submitAndFetchQuestions();
            } else {
                showError(null);
            }
        } else {
            showError("You have completed the Quiz Trial. Do you want to play again?");
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putBoolean("quizTrialCompleted", true).apply();

        }
    }

    /**
     * Each timer is stopped only if it is running, so calling this twice, after a correct answer
     * and then in onPause, does no harm.
     */
    private void pauseTimers() {
        if (countDownTimer != null && !countDownTimer.idle) {
            countDownTimer.pause();
        }
        if (progressAnimator != null && progressAnimator.isRunning()) {
            pausedPlayTime = progressAnimator.getCurrentPlayTime();
            progressAnimator.cancel();
            // cancel() also calls the end listener, which sets progressFinished to true; resetting
            // it after the cancel lets resumeTimers restart the arc.
            progressFinished = false;
        }
    }

    private void resumeTimers() {
        // The countdown restarts from its remaining time only while the question is still open.
        if (countDownTimer != null && countDownTimer.idle && !answered) {
            countDownTimer.start();
        }
        if (progressAnimator != null && !progressAnimator.isRunning() && !progressFinished) {
            progressAnimator.setCurrentPlayTime(pausedPlayTime);
            progressAnimator.start();
        }
    }

    /**
     * Marks the correct option's row as picked, scrolls to it and redraws it, then sets the
     * question's score to zero.
     */
    private void highlightCorrectOption() {
        Selection option;
        for (int i = 0; i < options.size(); i++) {
            option = options.get(i);
            if (option.selected) {
                option.index = 1;
                optionsList.smoothScrollToPosition(i);
                optionsAdapter.notifyItemChanged(i);
                break;
            }
        }
        currentScore = 0;
    }

    private void startCountdown() {

        timerContainer.setVisibility(View.VISIBLE);
        // This changes the question itself. For a 30-second limit the timer runs 31000 ms, so the
        // first tick, just under that, shows 30s after integer division.
        currentQuestion.timeLimit = currentQuestion.timeLimit + 1;

        // A range of 10000 steps lets the arc shrink smoothly instead of in whole seconds.
        arcProgressBar.setMax(10000);
        arcProgressBar.setProgress(10000);
        progressAnimator = ObjectAnimator.ofInt(arcProgressBar, "progress", 0);     //run the arc bar down from full to empty
        progressAnimator.setDuration(currentQuestion.timeLimit * 1000);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Cancelling the animator also ends up here; pauseTimers clears the flag again
                // right after.
                progressFinished = true;

            }
        });
        progressAnimator.start();

        if (countDownTimer != null) {
            // The previous question's timer has to be cancelled, or its onFinish would later end
            // the new question.
            countDownTimer.reset();
        }

        countDownTimer = new QuizCountDownTimer(currentQuestion.timeLimit * 1000, 1000) {
            ObjectAnimator countDownAnimator;


            @Override
            public void onTick(long millisUntilFinished) {
                // From 11000 ms down, every tick sets the warning color and starts a new pulse,
                // keeping the latest pulse so onFinish can rewind it.
                if (millisUntilFinished <= 11000) {
                    countDownView.setTextColor(countDownWarningColor);
                    countDownAnimator = ViewUtils.startPulse(countDownView);
                } else {
                    countDownView.setTextColor(defaultCountDownColor);
                }
                // Integer division truncates, so 10999 ms shows as 10s.
                countDownView.setText(String.format(Locale.ENGLISH, "%ds", millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                if (countDownAnimator != null && countDownAnimator.isRunning()) {
                    countDownAnimator.setCurrentPlayTime(0);
                }
                countDownView.setText("0s");
                // A timeout reveals the answer and scores the question as zero.
                highlightCorrectOption();
                finishQuestion();

            }


        };
        countDownTimer.start();
    }

    private void finishQuestion() {
        // Set before the null check, so taps are blocked even on the path that ends with no
        // question.
        answered = true;
        if (currentQuestion == null) {
            handleNoQuestions();
            return;
        }
        // penalty holds the score earned, which submitAndFetchQuestions sums into total_score;
        // state -1 queues the question for the next submit.
        currentQuestion.penalty = currentScore;
        currentQuestion.sortOrder = -1;    //current question finished
        if (!freeTrial) {
            quizDatabase.saveQuizQuestions(quizSetId, Collections.singletonList(currentQuestion));
            updateScoreBoard();
        }

        nextButton.setEnabled(true);
        // The pulse is kept so showNextQuestion can rewind it.
        nextButtonAnimator = ViewUtils.startPulse(nextButton);
    }

    private void updateScoreBoard() {
        // Shows the stored total for this quiz set with two decimals, for example 3.5 shows as
        // 3.50.
        scoreBoardView.setText(String.format(Locale.ENGLISH, "%.2f", quizDatabase.getQuizScoreTotal(quizSetId)));
    }

    /**
     * Score the current question will earn; finishQuestion copies it into penalty.
     */
    double currentScore;

    /**
     * A countdown that can pause: pause cancels the Android CountDownTimer, and start builds a new
     * one from the remaining time.
     */
    public abstract class QuizCountDownTimer {

        long totalMillis = 0;
        long intervalMillis = 0;
        long remainingMillis = 0;
        CountDownTimer countDownTimer = null;
        /**
         * True when no inner timer is running, either before the first start or after pause.
         */
        boolean idle = true;


        public QuizCountDownTimer(long millisInFuture, long countDownInterval) {
            this.totalMillis = millisInFuture;
            this.intervalMillis = countDownInterval;
            remainingMillis = millisInFuture;
        }

        /**
         * Each call replaces the inner timer and starts from remainingMillis. If paused between
         * ticks, the value from the last tick is used, so up to one interval is counted again.
         */
        private void createTimer() {
            countDownTimer = new CountDownTimer(remainingMillis, intervalMillis) {
                @Override
                public void onTick(long remainingMillis) {
                    // Keeping the latest remaining time lets pause() followed by start() continue
                    // from where it stopped instead of restarting the full limit.
                    QuizCountDownTimer.this.remainingMillis = remainingMillis;
                    QuizCountDownTimer.this.onTick(remainingMillis);
                }

                @Override
                public void onFinish() {
                    QuizCountDownTimer.this.onFinish();
                }


            };
        }


        /**
         * Cancel the countdown and clear the remaining time.
         */
        public final void reset() {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            remainingMillis = 0;

        }

        /**
         * Cancels the running timer; the remaining time is kept
         * so that start() can continue from it
         */
        void pause() throws IllegalStateException {
            // Only a running inner timer is cancelled; remainingMillis keeps its last tick value.
            if (!idle) {
                countDownTimer.cancel();
            }
            idle = true;
        }

        /**
         * Creates and starts a new timer from the remaining time.
         * Does nothing while a timer is already running
         */
        public final synchronized QuizCountDownTimer start() {
            // The idle check keeps two inner timers from ever running at once.
            if (idle) {
                createTimer();
                countDownTimer.start();
                idle = false;
                return this;
            }
            return this;
        }

        /**
         * Implementations receive the remaining time on each tick and onFinish when it reaches
         * zero.
         */
        public abstract void onTick(long millisUntilFinished);

        public abstract void onFinish();

    }
}
