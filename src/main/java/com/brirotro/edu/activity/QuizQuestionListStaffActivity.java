/*
 * Shows a staff member the paged list of questions for one quiz difficulty and lets them open a
 * question for editing or add a new one. onCreate reads the quiz from the launching intent, wires
 * the list, the endless scroll listener and the add button, then asks loadQuestions for the first
 * page. loadQuestions posts the quiz and difficulty ids with the current page number, and its
 * callback either replaces the shared questions list (page 1) or appends to it (later pages). The
 * page field is the shared cursor between scroll loads, reloads and responses. Returning from the
 * editor with RESULT_OK reloads from page 1.
 */
package com.brirotro.edu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.adapter.QuizQuestionAdapter;
import com.brirotro.edu.beans.Question;
import com.brirotro.edu.beans.Quiz;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.EndlessScrollListener;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class QuizQuestionListStaffActivity extends BaseAppCompatActivity {

    private RecyclerView recyclerView;
    private QuizQuestionAdapter adapter;

    private TextView noRecordTextView;
    private ProgressBar paginationProgressBar;
    /**
     * Number of the next page to request. It is reset to 1 by a clearing load and advanced only
     * after a non-empty page arrives, so an empty page stops further growth.
     */
    private int page = 1;

    /**
     * Backing list handed to the adapter. It is changed in place so that the adapter's notify
     * calls match what it holds.
     */
    private List<Question> questions = new ArrayList<>();
    private Quiz quizCategory;
    /**
     * Position in quizCategory.difficulty whose id is sent as difficulty_id. It is also passed on
     * to the editor.
     */
    private int selectedSubCategoryIndex;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 465 is the request code used by both the row click and the add button. A successful
        // return restarts the list from page 1, so added or edited questions show up.
        if (requestCode == 465) {
            if (resultCode == RESULT_OK) {
                loadQuestions(true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_question_list_staff);

        final Bundle extras = getIntent().getExtras();
        // Without a non-empty quizCategoryBean extra, only a toast is shown. No views, adapter or
        // request are set up.
        if (getIntent().hasExtra("quizCategoryBean") && !TextUtils.isEmpty(extras.getString("quizCategoryBean"))) {

            quizCategory = new Gson().fromJson(extras.getString("quizCategoryBean"), Quiz.class);
            selectedSubCategoryIndex = extras.getInt("selectedSubCategoryIndex");

            setToolbarTitle(quizCategory.title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            ApiClient.getInstance().createService();

            showBanner(findViewById(R.id.adView), 84);

            noRecordTextView = (TextView) findViewById(R.id.noRecordTextView);
            paginationProgressBar = (ProgressBar) findViewById(R.id.paginationLoading);
            recyclerView = (RecyclerView) findViewById(R.id.rv);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
            recyclerView.setLayoutManager(linearLayoutManager);
            // The page argument from the listener is not used. loadQuestions(false) reads the page
            // field instead. Scroll loads are skipped quietly when offline, so no message is
            // shown.
            recyclerView.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {

                    if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
                        return;
                    }

                    loadQuestions(false);
                }
            });
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation()));
            adapter = new QuizQuestionAdapter(getApplicationContext(), questions, new QuizQuestionAdapter.OnQuestionClickListener() {
                @Override
                public void onQuestionClick(Question questionsBean, int position) {
                    // Tapping a row opens the editor only for a stored user with quiz edit rights equal
                    // to 1. The question, the quiz and the difficulty index go along as extras.
                    if (getModulePermissions() != null) {
                        if (getModulePermissions().quiz.canEdit == 1) {
                            Intent intent = new Intent(getApplicationContext(), AddQuizQuestionsActivity.class);
                            intent.putExtra("quizQuestionsBean", new Gson().toJson(questionsBean));
                            intent.putExtra("quizCategoryBean", new Gson().toJson(quizCategory));
                            intent.putExtra("selectedSubCategoryIndex", selectedSubCategoryIndex);
                            startActivityForResult(intent, 465);
                        }
                    }
                }
            });
            recyclerView.setAdapter(adapter);

            // The empty view starts out visible until the first response decides between list and
            // message.
            noRecordTextView.setText(R.string.no_record);
            noRecordTextView.setVisibility(View.VISIBLE);

            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabAdd);

            // The add button is hidden for guests, parents, a missing stored user, or quiz view rights
            // other than 1. Otherwise it gets the shared scroll listener from CommonUtils and
            // opens the editor with no question, using the same request code.
            if (userData.isStudent() || userData.isParent() || getModulePermissions() == null || getModulePermissions().quiz.canView != 1) {
                fab.setVisibility(View.GONE);
            } else {
                CommonUtils.attachScrollListener(recyclerView, fab);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getApplicationContext(), AddQuizQuestionsActivity.class);
                        intent.putExtra("quizCategoryBean", new Gson().toJson(quizCategory));
                        intent.putExtra("selectedSubCategoryIndex", selectedSubCategoryIndex);
                        startActivityForResult(intent, 465);
                    }
                });
            }
            loadQuestions(true);
        } else {
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The keyboard is hidden before going back. The event still falls through to
                // super.
                hideKeyboard();
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With nothing loaded, the message replaces the empty-view text. Once rows exist, the list
     * stays visible and the message is only toasted. Nothing happens while the activity is
     * finishing.
     */
    private void showMessage(String message) {
        if (!isFinishing()) {
            if (questions.isEmpty()) {
                noRecordTextView.setText(message);
                recyclerView.setVisibility(View.GONE);
                noRecordTextView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                noRecordTextView.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void updateEmptyView() {
        if (questions.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            noRecordTextView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noRecordTextView.setVisibility(View.GONE);
        }
    }

    private void loadQuestions(boolean clear) {
        // The page is reset before the network check. An offline reload therefore still leaves the
        // next successful load starting at page 1.
        if (clear) {
            page = 1;
        }
        if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
            showMessage(getString(R.string.internet_connection_message));
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            return;
        }

        RequestBody requestBody;
        try {
            JSONObject postJson = new JSONObject();
            postJson.put("quiz_id", quizCategory.quizId);
            postJson.put("difficulty_id", quizCategory.difficulty.get(selectedSubCategoryIndex).id);
            postJson.put("action", "list");
            // Body is the JSON object with quiz_id, difficulty_id and action "list", sent as
            // UTF-8. A difficulty index outside the list throws here and ends in the generic
            // toast.
            requestBody = RequestBody.create(MediaType.parse("application/json"), postJson.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            return;
        }

        // Page 1 uses the blocking loading dialog. Later pages show only the small pagination bar
        // under the list.
        if (page != 1) {
            paginationProgressBar.setVisibility(View.VISIBLE);
        } else {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }

        final int requestedPage = page;
        ApiClient.getInstance().getService().postQuestionPage(userData.token, requestBody, page).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (requestedPage != page) {
                    paginationProgressBar.setVisibility(View.GONE);
                    return;
                }
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                paginationProgressBar.setVisibility(View.GONE);

                try {
                    // The list is cleared before the body is parsed. A page-1 response that fails
                    // to parse leaves an empty list, and the parsing error text goes into the
                    // empty view.
                    if (page == 1) {
                        questions.clear();
                    }
                    JSONObject responseObject = new JSONObject(response.body().string());
                    if (responseObject.getString("status").equalsIgnoreCase("ok")) {
                        List<Question> data = new Gson().fromJson(responseObject.getString("data"), new TypeToken<List<Question>>() {
                        }.getType());
                        if (!data.isEmpty()) {
                            if (page == 1) {
                                questions.addAll(data);
                                adapter.notifyDataSetChanged();
                            } else {
                                int currentSize = questions.size();
                                questions.addAll(data);
                                int newSize = questions.size();
                                adapter.notifyItemRangeInserted(currentSize, newSize - currentSize);
                            }
                            page++;
                        }
                        updateEmptyView();
                    } else {
                        // When status is not "ok", the server's messages text is shown through
                        // showMessage.
                        showMessage(responseObject.getString("messages"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage(getString(R.string.toast_parsing_error));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
                // While isRetrying() is true, the callback returns early. The dialog is left up
                // and no error is shown.
                if (isRetrying()) {
                    return;
                }
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                paginationProgressBar.setVisibility(View.GONE);
                showMessage(getString(R.string.server_error));
            }
        });
    }

}
