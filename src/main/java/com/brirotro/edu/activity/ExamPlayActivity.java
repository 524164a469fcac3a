/*
 * Runs a timed exam screen. It fetches batches of questions from the server, shows them one at a
 * time with animated options and attachment thumbnails, scores each answer, and posts the answered
 * questions back to get either the next batch or the final result. Control runs from onCreate to
 * fetchQuestions, then to submitCallback, which starts the countdown and calls showNextQuestion;
 * option taps and onClickNext record scores until the batch runs out, and retryFetch then fetches
 * again. Two timers run side by side: an arc progress animation and a pausable minute countdown,
 * which onPause pauses and onResume resumes. When the countdown expires, or the user confirms the
 * back-press dialog, every question of the batch is submitted.
 */
package com.brirotro.edu.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.adapter.ImageGalleryAdapter;
import com.brirotro.edu.adapter.QuizOptionAdapter2;
import com.brirotro.edu.beans.QuizData;
import com.brirotro.edu.beans.QuizData.QuizAttachment;
import com.brirotro.edu.beans.QuizData.QuizQuestion;
import com.brirotro.edu.beans.Session;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamPlayActivity extends BaseAppCompatActivity {

    /**
     * Working score for the current question: set to the question's weight when it is shown,
     * changed by onClickNext, then copied into the question by recordAnswer.
     */
    double score;
    QuizData quizData;
    RecyclerView optionsList;
    RecyclerView imagesList;
    QuizOptionAdapter2 optionAdapter;
    ImageGalleryAdapter imageAdapter;
    ObjectAnimator progressAnimator;
    ArcProgressBar countDownProgressBar;
    /**
     * Play position of progressAnimator, saved by pauseCountdown and restored by resumeCountdown.
     */
    long pausedPlayTime;

    private ObjectAnimator optionAnimator;
    private String userId; // to send id and calculate the score in the serve
    private View timerContainer;
    /**
     * warningColor comes from a resource in onCreate and normalColor from the countdown text's
     * layout color in bindViews; the tick callback switches between them.
     */
    private int warningColor;
    private int normalColor;
    private TextView categoryNameView;
    private TextView questionView;
    private TextView countDownView;
    private Button nextButton;
    private ImageView refreshImage;
    private RelativeLayout contentContainer;
    private ArrayList<Session> optionItems;
    private List<QuizAttachment> questionImages;
    private QuizCountdown questionTimer;
    /**
     * Flag of the option tapped most recently, read by onClickNext to pick the score.
     */
    private boolean lastAnswerCorrect;
    private boolean unanswered;
    int categoryId;
    int subCategoryId;
    String categoryTitle;
    String subCategoryTitle;
    QuizQuestion currentQuestion;
    /**
     * The current batch, replaced on each successful response and handed to quizData, so
     * fetchQuestions reports on the same objects that showNextQuestion marks as answered. It
     * starts empty, so the first request sends an empty attempted_question array.
     */
    List<QuizQuestion> questions = new ArrayList<>();
    /**
     * Sum of the scores recorded since the last response. Each response resets it to 0, so a
     * request carries only the current batch's total: scores of 3 and 0 send 3.
     */
    private double totalScore = 0;
    /**
     * Set when the arc animation runs to its end, so that resumeCountdown does not restart a
     * finished animation.
     */
    private boolean timeUp = false;


    /**
     * Runs after each non-empty batch arrives and restarts both the arc and the minute countdown
     * from the batch's time, which is given in minutes.
     */
    private void startCountdown() {
        timerContainer.setVisibility(View.VISIBLE);


        // Set the animator for the circle progress
        quizData.setTime(quizData.getTime());
        // The bar's range is 60000 whatever the exam length; the animator takes it from full to 0
        // over the whole duration.
        countDownProgressBar.setMax(60000);
        countDownProgressBar.setProgress(60000);

        // Listeners are removed before cancelling because cancel also delivers onAnimationEnd,
        // which would set timeUp for an animator that is being replaced.
        if (progressAnimator != null) {
            progressAnimator.removeAllListeners();
            progressAnimator.cancel();
        }
        progressAnimator = ObjectAnimator.ofInt(countDownProgressBar, "progress", 0);
        // A time of 30 minutes gives 30 * 60000 = 1,800,000 ms.
        progressAnimator.setDuration(quizData.getTime()*60000);
        progressAnimator.setInterpolator(new LinearInterpolator());
        // Mark the time as up when the progress animation ends
        progressAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                timeUp = true;

            }

        });
        progressAnimator.start();

        if (questionTimer != null) {
            // Reset the timer
            questionTimer.cancel();
        }

        // The real countdown which ticks every minute
        questionTimer = new QuizCountdown(quizData.getTime()*60000, 60000) {

            // Holds only the latest pulse; each warning tick starts a new one, and the finish
            // handler rewinds only this one.
            ObjectAnimator pulseAnimator;

            @Override
            public void onCountdownTick(long millisUntilFinished) {

               // CountDownTimer calls onTick at start and then once every 60000 ms. At or below
               // 660000 ms left, the text turns the warning color and a pulse starts on every
               // tick. Integer division truncates, so 659,000 ms shows "10m" and 59,999 ms shows
               // "0m".
               if (millisUntilFinished <= 660000) {      /////// HERE COMPARING THE MILISECONDS WITH LAST 11 MINUTES OF QUIZ TIME
                    countDownView.setTextColor(warningColor);
                    pulseAnimator = ViewUtils.startPulse(countDownView);
                } else {
                    countDownView.setTextColor(normalColor);
                }

                // Change the time number
                countDownView.setText(String.format(Locale.ENGLISH, "%dm", millisUntilFinished / 60000));

            }

            // On expiry fetchQuestions(true) submits every question of the batch, answered or not.
            @Override
            public void onCountdownFinish() {
                // Reset the pulse animation when done
                if (pulseAnimator != null && pulseAnimator.isRunning()) {
                    pulseAnimator.setCurrentPlayTime(0);
                }
                countDownView.setText("0s");
                fetchQuestions(true);
            }

        };
        // Start the countdown
        questionTimer.start();
    }

    // Must be called each time user make an answer
    private void recordAnswer() {
        // Record the score
        if (currentQuestion == null) {
            // This if handles the case where user's answer is not being recoded
            retryFetch();
            return;
        }
        Log.e("updateQuestion: ",String.valueOf(score));
        // Copies the score set by onClickNext into the question and adds it to totalScore, which
        // fetchQuestions sends as total_score.
        currentQuestion.score = score;
        totalScore += currentQuestion.score;
        nextButton.setEnabled(true);
    }



    /**
     * Back does not leave the screen directly; it opens the exit dialog, whose OK submits the
     * exam.
     */
    @Override
    public void onBackPressed() {

        showExitDialog(getString(R.string.leave_exam), getString(R.string.leave_exam_message), getString(R.string.cancel), getString(R.string.ok));
    }


















    /**
     * The one callback given to every fetchQuestions request; it is built in the constructor.
     */
    private ApiCallback<ResponseBody> submitCallback;
    public ExamPlayActivity() {
        new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    loadingDialog.dismiss();
                    if (jsonObject.getString("status").equalsIgnoreCase("ok") && jsonObject.getBoolean("iscomplete")) {
                        if (loadingDialog.isShowing())
                            loadingDialog.dismiss();
                        JSONObject data = jsonObject.getJSONObject("data");
                        String scoreText = data.getString("total_score");
                        String totalQuestion = data.getString("total_question");
                        View view = ExamPlayActivity.this.getLayoutInflater().inflate(R.layout.test_completed_result, null);
                        final AlertDialog dialog = new AlertDialog.Builder(ExamPlayActivity.this).setView(view).setCancelable(false).create();
                        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                ExamPlayActivity.this.setResult(RESULT_OK);
                                ExamPlayActivity.this.finish();
                            }
                        });
                        ((TextView) view.findViewById(R.id.test_score_answer)).setText(scoreText);
                        ((TextView) view.findViewById(R.id.total_question_answer)).setText(totalQuestion);
                        dialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    loadingDialog.dismiss();
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        if (loadingDialog.isShowing())
                            loadingDialog.dismiss();
                        showResultDialog(jsonObject);
                    } else {
                        Toast.makeText(ExamPlayActivity.this, jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable e) {
                super.onFailure(call, e);
            }
        };
        // Handles a response in three ways: a finished exam shows the result dialog, a new batch
        // starts the timers and the first question, and any other status shows the server's
        // message in the empty state.
        submitCallback = new ApiCallback<ResponseBody>(loadingDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {
                    // Reset before parsing, so even an error response drops the batch total.
                    totalScore = 0;
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // Status ok together with iscomplete true means the exam is over, so the
                    // timers stop before the result dialog appears.
                    if (jsonObject.getString("status").equalsIgnoreCase("ok") && jsonObject.getBoolean("iscomplete")) {
                        if (loadingDialog.isShowing())
                            loadingDialog.dismiss();
                        pauseCountdown();
                        showResultDialog(jsonObject);
                    } else if(jsonObject.getString("status").equalsIgnoreCase("ok")){
                        refreshImage.setVisibility(View.GONE);
                        questions = new ArrayList<>();
                        questions = new Gson().fromJson(jsonObject.getString("data"), new TypeToken<List<QuizQuestion>>() {
                        }.getType());
                        // quizData gets the same list, so showNextQuestion and fetchQuestions work
                        // on the same question objects.
                        quizData.setData(questions);
                        // An empty batch stops the timers and shows the server's "messages" text.
                        if (questions.isEmpty()) {
                            pauseCountdown();
                            showEmptyState(jsonObject.getString("messages"));
                        } else {
                            // "time" must parse as an int; otherwise the NumberFormatException
                            // reaches the generic catch and the parse-error state is shown. The
                            // shuffle changes question order before the first question is picked.
                            quizData.setTime(Integer.parseInt(jsonObject.getString("time")));
                            Collections.shuffle(questions);
                            startCountdown();
                            showNextQuestion();
                        }

                    }else {
                        if (loadingDialog.isShowing())
                            loadingDialog.dismiss();
                        pauseCountdown();
                        showEmptyState(jsonObject.getString("messages"));
                    }
                } catch (Exception e) {
                    // Any failure here, such as a missing key or a bad number, ends in the
                    // parse-error empty state.
                    e.printStackTrace();
                    showEmptyState(getString(R.string.toast_parsing_error));
                }
                // The new-batch and exception paths do not dismiss the dialog themselves, so it is
                // dismissed here for every path.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }



            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable e) {
                super.onFailure(call, e);
                // While the base callback is retrying, the error state is held back; only a final
                // failure shows the server error.
                if (isRetrying()) {
                    return;
                }
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                showEmptyState(getString(R.string.server_error));
            }
        };
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_play);

        quizData = new QuizData();
        ApiClient.getInstance().createService();


        bindViews();
        warningColor = getResources().getColor(R.color.quiz_half_passed_countdown_seconds_normal_color);

        userId = getIntent().getStringExtra("userID");

        categoryTitle = getIntent().hasExtra("categoryTitle") ? getIntent().getStringExtra("categoryTitle") : "";
        subCategoryTitle = getIntent().hasExtra("subCategoryTitle") ? getIntent().getStringExtra("subCategoryTitle") : "";

        // Missing titles become empty strings; with both present the label reads "A(B)" for titles
        // A and B.
        if (!TextUtils.isEmpty(categoryTitle))
            categoryNameView.setText(categoryTitle + (!TextUtils.isEmpty(subCategoryTitle) ? "(" + subCategoryTitle + ")" : ""));
        // getExtras() returns null when the intent has no extras, which would throw here; both ids
        // are needed for the request body.
        categoryId = getIntent().getExtras().getInt("categoryID");
        subCategoryId = getIntent().getExtras().getInt("subCategoryID");

        // Nothing is answered yet, so this first request only asks for a batch.
        fetchQuestions(false);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both timers stop while the activity is hidden, so that time is not counted.
        pauseCountdown();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Before the first batch arrives both timers are null, so this does nothing.
        resumeCountdown();
    }

    private void bindViews() {
        findViewById(R.id.exam_mainContainer);

        timerContainer = findViewById(R.id.containerTimer);

        countDownView = (TextView) findViewById(R.id.tvCountDown);
        // Captured before any tick changes the color, so ticks above the warning range can restore
        // it.
        normalColor = countDownView.getTextColors().getDefaultColor();

        countDownProgressBar = (ArcProgressBar) findViewById(R.id.arcCountDownProgressBar);
        categoryNameView = (TextView) findViewById(R.id.exam_tvCategoryName);
        questionView = (TextView) findViewById(R.id.exam_tvQuestion);
        // Lets long question text scroll inside its view.
        questionView.setMovementMethod(new ScrollingMovementMethod());
        nextButton = (Button) findViewById(R.id.exam_btnNext);
        optionsList = (RecyclerView) findViewById(R.id.exam_rvOptions);
        optionsList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        imagesList = (RecyclerView) findViewById(R.id.exam_rv_question_images);
        imagesList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        refreshImage = (ImageView) findViewById(R.id.exam_ivRefresh);
        contentContainer = (RelativeLayout) findViewById(R.id.exam_contentContainer);
    }

    /**
     * Shows the first question in quizData whose answered flag is false; that flag is set when an
     * option is tapped, not when Next is pressed.
     */
    private void showNextQuestion() {
        nextButton.setEnabled(false);
        if (optionAnimator != null && optionAnimator.isRunning()) {
            optionAnimator.setCurrentPlayTime(0);
        }

        // Getting a new question from local array
        currentQuestion = null;
        for (QuizQuestion question : quizData.getData()) {
            if (!question.answered) {
                currentQuestion = question;
                break;
            }
        }
        // Once every question is answered, retryFetch submits the batch; the server replies with a
        // new batch or with iscomplete.
        if (currentQuestion == null) {
            retryFetch();
            return;
        }
        List<String> options = currentQuestion.getOptions();
        // Generate optionItems from question data
        optionItems = new ArrayList<>();

        // Each option gets a flag that is true only where its index equals getCorrectOption();
        // with correct option 2 of 4, only the third item is true.
        for (int i = 0; i < options.size(); i++) {
            optionItems.add(new Session(options.get(i),i==currentQuestion.getCorrectOption()));
        }
        questionImages = currentQuestion.getAttachments();
        //  To set the image in the recyclerview
        imageAdapter = new ImageGalleryAdapter(this, currentQuestion.getAttachments(), new ImageGalleryAdapter.ImageClickListener() {
            @Override
            public void onImageClick(QuizAttachment attachment, int position) {
                // Opens the full-screen viewer with the tapped attachment's path as "url".
                Intent imageIntent = new Intent(ExamPlayActivity.this, ExamQuestionImageActivity.class);
                imageIntent.putExtra("url", questionImages.get(position).getPath());
                startActivity(imageIntent);
            }
        });
        imagesList.setAdapter(imageAdapter);
        imagesList.setVisibility(View.VISIBLE);


        score = currentQuestion.weight;
        optionAdapter = new QuizOptionAdapter2(this, optionItems, new QuizOptionAdapter2.OptionClickListener() {
                    @Override
                    public void onOptionClick(Session option, int position, View itemView) {

                        // A tap on the option already selected (attempts 1) is ignored; a tap on
                        // any other option moves the selection.
                        if (option.attempts!=0)
                            return;



                        CardView cardView = (CardView)itemView;
                        cardView.setCardBackgroundColor(getResources().getColor(R.color.purple));

                        unanswered = false;


                            // All attempts are cleared before the tapped one is set to 1, so after
                            // any tap exactly one option holds attempts 1.
                            for (Session item : optionItems) {
                                item.attempts=0;
                            }
                            option.attempts=1;
                            nextButton.setEnabled(true);


                        lastAnswerCorrect = option.remember;

                        // The question counts as answered at tap time, so a timeout or exit before
                        // Next submits it with the score it holds then.
                        currentQuestion.answered = true;
                        Log.d("ExamPlayActivity","SCORE is::: "+score);
                        optionAdapter.notifyDataSetChanged();

                    }
                }
        );
        optionsList.setAdapter(optionAdapter);

        // Animate the options list - Initial state of the animator is being set here
        // So that the card view should be hidden
        optionsList.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself on the first pre-draw, so the entrance animation
                // runs once per new adapter. Rows start transparent and shifted right by their own
                // width, then slide in over 300 ms with a 70 ms stagger: row i=2 starts after 140
                // ms. Returning true lets the frame draw.
                optionsList.getViewTreeObserver().removeOnPreDrawListener(this);
                for (int i = 0; i < optionsList.getChildCount(); i++) {
                    View v = optionsList.getChildAt(i);
                    v.setAlpha(0.0f);
                    v.setTranslationX(v.getWidth());

                    v.animate().alpha(1.0f)
                            .setDuration(300)
                            .translationX(0)
                            .setStartDelay(i * 70)
                            .start();
                }
                return true;
            }
        });

        // Set question text and animation
        questionView.setText(currentQuestion.getQuestion());
        ViewUtils.slideIn(questionView);
    }

    /**
     * Offline, this shows the default empty-state text rather than the no-internet toast from
     * fetchQuestions.
     */
    private void retryFetch() {
        if (CommonUtils.isNetworkAvailable(getApplicationContext())) {
            fetchQuestions(false);
        } else {
            showEmptyState(null);
        }
    }

    /**
     * The countdown keeps its own remaining time; only the arc's play position has to be saved
     * here.
     */
    private void pauseCountdown() {
        if (questionTimer != null && !questionTimer.idle) {
            questionTimer.pause();
        }
        if (progressAnimator != null && progressAnimator.isRunning()) {
            pausedPlayTime = progressAnimator.getCurrentPlayTime();
            progressAnimator.cancel();
            // cancel() has just fired onAnimationEnd, which set timeUp; clearing it afterwards
            // keeps resumeCountdown able to restart the arc, so this order matters.
            timeUp = false;
        }
    }

    /**
     * The countdown restarts only if it is idle after a pause; the arc continues from the saved
     * position unless it ran to its end.
     */
    private void resumeCountdown() {
        if (questionTimer != null && questionTimer.idle) {
            questionTimer.start();
        }
        if (progressAnimator != null && !progressAnimator.isRunning() && !timeUp) {
            progressAnimator.setCurrentPlayTime(pausedPlayTime);
            progressAnimator.start();
        }
    }

    private void showEmptyState(String message) {

        // A null or empty message falls back to the built-in text; the options and images are
        // cleared so no stale question stays on screen.
        questionView.setText(TextUtils.isEmpty(message) ? "Oops!\nYou're running out of new Questions, please try to connect to internet to fetch some" : message);
        ViewUtils.fadeIn(questionView);
        refreshImage.setVisibility(View.VISIBLE);
        ViewUtils.bounce(refreshImage);
        imagesList.setVisibility(View.GONE);
        optionsList.setAdapter(null);

    }

    public void onClickRefresh(View view) {
        ViewUtils.bounce(view);
        // isTimeUp false means only answered questions are reported.
        fetchQuestions(false);
    }

    /**
     * Next is enabled only after an option is tapped. A correct answer records weight + 1 and a
     * wrong one records 0: with weight 2, a correct answer records 3.
     */
    public void onClickNext(View v) {


        if (lastAnswerCorrect)
            score = score + 1;
        else
            score = 0;
        recordAnswer();
        showNextQuestion();
    }
    private void fetchQuestions(boolean isTimeUp) {
        // Offline, this returns before the loading dialog is shown, and the countdown keeps
        // running.
        if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
            CommonUtils.showNoInternetToast(getApplicationContext());
            return;
        }


        JSONObject jsonBody = new JSONObject();
        RequestBody requestBody;

        try {
            JSONArray attemptQuestions = new JSONArray();
            // Each answered question, or every question when isTimeUp is true, becomes a one-key
            // object from id to score, for example [{"17":3.0}].
            for (QuizQuestion question : questions) {
                if (question.answered) {

                    JSONObject q = new JSONObject();
                    q.put(String.valueOf(question.getId()), question.score);
                    attemptQuestions.put(q);
                } else if (isTimeUp) {
                    JSONObject q = new JSONObject();
                    q.put(String.valueOf(question.getId()), question.score);
                    attemptQuestions.put(q);
                }
            }
            jsonBody.put("module_id", categoryId);
            jsonBody.put("difficulty_id", subCategoryId);
            jsonBody.put("attempted_question", attemptQuestions);
            jsonBody.put("user_id", userId);
            jsonBody.put("total_score", totalScore);
            requestBody = RequestBody.create(MediaType.parse("application/json"), jsonBody.toString().getBytes(StandardCharsets.UTF_8));


        } catch (JSONException e) {
            Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }


        // Shown before the call is queued; submitCallback dismisses it on every path.
        loadingDialog.show();

        ApiClient.getInstance().getService().postQuestionsForApp(userData.token, requestBody)
                .enqueue(submitCallback);

    }

    /**
     * The completion dialog hides the exam content. Its score button opens a second dialog that
     * reads data.total_score and data.total_question, and if the JSON lacks them both fields stay
     * blank.
     */
    private void showResultDialog(JSONObject result) {
        contentContainer.setVisibility(View.GONE);
        View view = getLayoutInflater().inflate(R.layout.test_completed, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).setCancelable(false).create();
        TextView description = (TextView) view.findViewById(R.id.test_complete_message);
        description.setText(R.string.test_complete);
        view.findViewById(R.id.view_score_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String total_score = null;
                String totalQuestion = null;
                try {

                    JSONObject jsonObject = result.getJSONObject("data");
                    total_score = jsonObject.getString("total_score");
                    totalQuestion = jsonObject.getString("total_question");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                View view = getLayoutInflater().inflate(R.layout.test_completed_result, null);
                final AlertDialog dialog = new AlertDialog.Builder(ExamPlayActivity.this).setView(view).setCancelable(false).create();
                // Close dismisses only the score dialog; the completion dialog stays up.
                view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (dialog.isShowing() && dialog != null) {
                            dialog.dismiss();

                        }

                    }
                });

                TextView testScoreAnswer = (TextView) view.findViewById(R.id.test_score_answer);
                testScoreAnswer.setText(total_score);
                TextView totalQuestionAnwer = (TextView) view.findViewById(R.id.total_question_answer);
                totalQuestionAnwer.setText(totalQuestion);
                dialog.show();
            }
        });
        view.findViewById(R.id.goto_dashboard_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (dialog.isShowing() && dialog != null) {
                    dialog.dismiss();

                }
                // RESULT_OK is set before the Dashboard opens and this activity finishes.
                setResult(RESULT_OK);
                Intent intent = new Intent(ExamPlayActivity.this, Dashboard.class);
                startActivity(intent);
                ExamPlayActivity.this.finish();
            }
        });
        // A transparent window background leaves only the inflated layout visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }

    /**
     * A full-width custom dialog; OK submits the exam and Cancel only closes the dialog.
     */
    public void showExitDialog(String title, String message, String cancelString, String okString) {

        final Dialog dialog = new Dialog(ExamPlayActivity.this);
        dialog.setContentView(R.layout.dialog_exit_exam_view);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();

        if (window != null) {
            lp.copyFrom(window.getAttributes());
            //This makes the dialog take up the full width
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);


        }
        TextView textViewDiaLogTitle = (TextView) dialog.findViewById(R.id.tvDialogTitle);
        TextView textViewDialogDescription = (TextView) dialog.findViewById(R.id.tvDialogDescription);
        Button buttonCancel = (Button) dialog.findViewById(R.id.btnCancel);
        Button buttonOk = (Button) dialog.findViewById(R.id.btnOk);

        textViewDiaLogTitle.setText(title);
        textViewDialogDescription.setText(message);
        buttonCancel.setText(cancelString);
        buttonOk.setText(okString);

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();


              // isTimeUp true includes unanswered questions; the activity is not finished here,
              // and the server's reply decides what shows next.
              fetchQuestions(true);




            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Adds pause and resume to CountDownTimer, which cannot pause itself: each start builds a new
     * CountDownTimer from remainingMillis. idle is true before the first start and after each
     * pause; subclasses supply the tick and finish handlers.
     */
    public abstract class QuizCountdown {

        long totalMillis = 0;
        long tickMillis = 0;
        long remainingMillis = 0;
        CountDownTimer timer = null;
        boolean idle = true;
        /**
         * Elapsed realtime of the last start or tick; pause subtracts only the time since then.
         */
        long startedAt = 0;


        /**
         * Cancel the countdown.
         */
        public final void cancel() {
            if (timer != null) {
                timer.cancel();
            }
            // Zeroes the remaining time but leaves idle unchanged.
            remainingMillis = 0;
        }

        void pause() throws IllegalStateException {
            if (!idle) {
                timer.cancel();
                // onTick has already stored the remaining time, so only the time since the last
                // tick is subtracted: a tick at 600000 followed by a pause 25000 ms later leaves
                // 575000, never below 0.
                remainingMillis = Math.max(0, remainingMillis - (SystemClock.elapsedRealtime() - startedAt));
            }
            idle = true;
        }


        /**
         * Start the countdown.
         */
        public final synchronized QuizCountdown start() {
            // Does nothing while already running; it returns this so calls can be chained.
            if (idle) {
                createTimer();
                startedAt = SystemClock.elapsedRealtime();
                timer.start();
                idle = false;
            }
            return this;
        }

        private void createTimer() {
            // Built from remainingMillis rather than totalMillis, so a resumed timer continues
            // from where it was paused.
            timer = new CountDownTimer(remainingMillis, tickMillis) {
                @Override
                public void onFinish() {
                    onCountdownFinish();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Each tick refreshes both values so that a later pause measures from this
                    // tick.
                    remainingMillis = millisUntilFinished;
                    startedAt = SystemClock.elapsedRealtime();
                    onCountdownTick(millisUntilFinished);
                }
            };
        }

        public QuizCountdown(long totalMillis, long tickMillis) {
            this.totalMillis = totalMillis;
            this.tickMillis = tickMillis;
            this.remainingMillis = totalMillis;
        }

        public abstract void onCountdownTick(long millisUntilFinished);

        public abstract void onCountdownFinish();
    }




}
