/*
 * Shows staff the paged list of student scores for one quiz. The layout is the same as the
 * question list, but rows are read-only and there is no add button. onCreate reads the quiz from
 * the intent, wires the list and an endless scroll listener, then calls loadScores for page 1.
 * loadScores requests scores by quiz id and page. Its callback fills the shared scores list,
 * replacing it on page 1 and appending afterwards, and advances the page field that later scroll
 * loads reuse.
 */
package com.brirotro.edu.activity;

import android.os.Bundle;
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

import com.brirotro.edu.adapter.StudentScoreAdapter;
import com.brirotro.edu.beans.Quiz;
import com.brirotro.edu.beans.StudentResult;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.EndlessScrollListener;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class QuizScoreListStaffActivity extends BaseAppCompatActivity {

    private RecyclerView recyclerView;
    private StudentScoreAdapter adapter;

    private TextView noRecordTextView;
    private ProgressBar paginationProgressBar;
    /**
     * Next page to request. It starts at 1 and moves forward only when a response carries at least
     * one score.
     */
    private int page = 1;

    /**
     * Rows shown by the adapter. The callback clears it on page 1 and appends on later pages.
     */
    private List<StudentResult> scores = new ArrayList<>();
    private Quiz quizCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_score_list_staff);

        final Bundle extras = getIntent().getExtras();
        // A missing or empty quizCategoryBean extra leaves the screen with only a toast. No views
        // are bound and no request is made.
        if (getIntent().hasExtra("quizCategoryBean") && !TextUtils.isEmpty(extras.getString("quizCategoryBean"))) {

            quizCategory = new Gson().fromJson(extras.getString("quizCategoryBean"), Quiz.class);

            setToolbarTitle(quizCategory.title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            ApiClient.getInstance().createService();

            showBanner(findViewById(R.id.adView), 85);

            noRecordTextView = (TextView) findViewById(R.id.noRecordTextView);
            paginationProgressBar = (ProgressBar) findViewById(R.id.paginationLoading);
            recyclerView = (RecyclerView) findViewById(R.id.rv);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {

                    // Scroll loads are dropped quietly when offline and always continue from the
                    // page field, not from the listener's page argument.
                    if (!CommonUtils.isNetworkAvailable(QuizScoreListStaffActivity.this)) {
                        return;
                    }

                    loadScores(false);
                }
            });
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation()));
            adapter = new StudentScoreAdapter(getApplicationContext(), scores, new StudentScoreAdapter.OnStudentScoreClickListener() {
                @Override
                public void onStudentScoreClick(StudentResult scoreBean, int position) {

                }
            });
            recyclerView.setAdapter(adapter);

            // Starts with the no-record text visible. The first response then shows either the
            // list or a message.
            noRecordTextView.setText(R.string.no_record);
            noRecordTextView.setVisibility(View.VISIBLE);

            loadScores(true);
        } else {
            Toast.makeText(getApplicationContext(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                hideKeyboard();
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Messages appear in the empty view when there are no scores. Otherwise they are toasted and
     * the existing rows stay on screen. Nothing is shown while finishing.
     */
    private void showMessage(String message) {
        if (!isFinishing()) {
            if (scores.isEmpty()) {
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
        if (scores.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            noRecordTextView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noRecordTextView.setVisibility(View.GONE);
        }
    }

    private void loadScores(boolean clear) {
        // A clearing load starts again from page 1. Only onCreate calls it that way here.
        if (clear) {
            page = 1;
        }
        if (!CommonUtils.isNetworkAvailable(this)) {
            showMessage(getString(R.string.internet_connection_message));
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            return;
        }

        // Page 1 blocks with the loading dialog. Later pages show the pagination bar instead.
        if (page != 1) {
            paginationProgressBar.setVisibility(View.VISIBLE);
        } else {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }

        // The quiz id and page go as separate call arguments rather than a JSON body.
        ApiClient.getInstance().getService().fetchQuizScore(userData.token, quizCategory.quizId, page).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                paginationProgressBar.setVisibility(View.GONE);

                try {
                    // Scores are cleared before parsing, so a bad page-1 body leaves an empty list
                    // with the parsing error in the empty view.
                    if (page == 1) {
                        scores.clear();
                    }
                    JSONObject responseObject = new JSONObject(response.body().string());
                    if (responseObject.getString("status").equalsIgnoreCase("ok")) {
                        // Scores are read from the details field nested inside the data object,
                        // not from data itself.
                        List<StudentResult> data = new Gson().fromJson(responseObject.getJSONObject("data").getString("details"), new TypeToken<List<StudentResult>>() {
                        }.getType());
                        if (!data.isEmpty()) {
                            if (page == 1) {
                                scores.addAll(data);
                                adapter.notifyDataSetChanged();
                            } else {
                                int currentSize = scores.size();
                                scores.addAll(data);
                                int newSize = scores.size();
                                adapter.notifyItemRangeInserted(currentSize, newSize - currentSize);
                            }
                            page++;
                        }
                        updateEmptyView();
                    } else {
                        // A status other than "ok" shows the server's messages text.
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
                // During a retry, the callback stops early and keeps the dialog shown.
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
