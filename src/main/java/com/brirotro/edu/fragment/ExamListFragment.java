/*
 * Lists the user's exams page by page from the server and caches each one in the local database so
 * the list can be shown offline. onCreate builds the database, the row-click handler and one
 * callback that every page request shares. onCreateView either starts the first request or reads
 * the cached exams, then wires up pull-to-refresh and endless scrolling. The fields page,
 * isLoadingMore and showLoader hold the paging state: a scroll load increments page and appends
 * the results, while a refresh goes back to page 1 and replaces the list.
 */
package com.brirotro.edu.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.activity.ExamDetailsActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.ExamListAdapter;
import com.brirotro.edu.beans.DueDateStatus;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.EndlessScrollListener2;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private Context context;
    private ProgressBar progressBar;
    private ListView listView;
    private ExamListAdapter examAdapter;
    private AdapterView.OnItemClickListener itemClickListener;
    private ArrayList<DueDateStatus> exams;
    private EduDatabase database;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Whether loadExams shows the blocking dialog. It starts true for the first load, scrolling
     * and refreshing both set it to false, and it is never set back to true.
     */
    private boolean showLoader = true;
    /**
     * When true the callback appends the page; when false it clears the list first.
     */
    private boolean isLoadingMore = false;
    /**
     * Page number sent with each request, starting at 1.
     */
    private int page = 1;
    private TextView emptyTextView;
    /**
     * One callback is reused for every request, so it reads the paging fields when the response
     * arrives, not when the request was made.
     */
    private ApiCallback<ResponseBody> examCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = getActivity();

        ApiClient.getInstance().createService();

        database = new EduDatabase(context);

        // The extras are read from the tapped row's TextViews and trimmed, so they carry whatever
        // text the adapter rendered, including the exam id as a string.
        itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, ExamDetailsActivity.class);
                intent.putExtra("Exam_id", ((TextView) view.findViewById(R.id.examination_id)).getText().toString().trim());
                intent.putExtra("Exam_name", ((TextView) view.findViewById(R.id.exam_name)).getText().toString().trim());
                intent.putExtra("Exam_details", ((TextView) view.findViewById(R.id.examination_details)).getText().toString().trim());
                startActivity(intent);
            }
        };

        examCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {
                    String responseString = response.body().string();

                    JSONObject jsonObject = new JSONObject(responseString);

                    // An "ok" status, in any case, means "data" holds an array of exams; otherwise
                    // "messages" holds text to show.
                    if (jsonObject.getString("status").equalsIgnoreCase("ok")) {

                        // Sends the local broadcast "on_app_foreground" with dashboard_item 13.
                        LocalBroadcastManager.getInstance(getActivity()).
                                sendBroadcast(new Intent("on_app_foreground").
                                        putExtra("dashboard_item", 13));

                        if (!isLoadingMore)
                            exams.clear();

                        JSONArray jsonArray = jsonObject.getJSONArray("data");

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject obj = jsonArray.getJSONObject(i);

                            // replace any cached copy of this exam
                            if (database.hasRowWithValue("exams", "exam_id", obj.getString("exam_id")))
                                database.deleteExamById(Integer.parseInt(obj.getString("exam_id")));

                            // The class is stored as "[standard-division]"; for example, standard
                            // 5 and division B give "[5-B]". A non-numeric exam_id makes parseInt
                            // throw, and that case goes to the catch.
                            database.insertExam(userSession.userId, Integer.parseInt(obj.getString("exam_id")), obj.getString("title"), "[" + obj.getString("standard") + "-" + obj.getString("division") + "]", obj.getString("exam_details"));

                            // The row in memory mirrors the row just stored, so the list looks the
                            // same online and offline.
                            exams.add(new DueDateStatus(obj.getString("title"), "[" + obj.getString("standard") + "-" + obj.getString("division") + "]", Integer.parseInt(obj.getString("exam_id")), obj.getString("exam_details")));
                        }

                        examAdapter.notifyDataSetChanged();
                    } else {
                        // A non-ok status on a later page is ignored, so the rows already shown
                        // stay; on the first page or a refresh, the server message becomes the
                        // empty view.
                        if (!isLoadingMore) {
                            emptyTextView.setText(jsonObject.getString("messages"));
                            CommonUtils.setEmptyView(listView, emptyTextView);
                        }
                    }

                    // The indicators are reset after a successful parse. If parsing throws,
                    // the catch below resets the dialog, progress bar and swipe spinner.
                    if (showLoader && progressDialog.isShowing())
                        progressDialog.dismiss();

                    progressBar.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);

                } catch (Exception e) {
                    if (showLoader && progressDialog.isShowing())
                        progressDialog.dismiss();

                    progressBar.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                super.onFailure(call, t);

                // While the base callback reports a retry in progress, the indicators stay up for
                // the retried call.
                if (isRetrying()) {
                    return;
                }

                if (showLoader && progressDialog.isShowing())
                    progressDialog.dismiss();

                // On network failure the bar shown while paging, and any swipe spinner, are
                // hidden as well.
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                emptyTextView.setText(context.getResources().getString(R.string.server_error));
                CommonUtils.setEmptyView(listView, emptyTextView);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_exam_list, container, false);

        loadAd(view.findViewById(R.id.adView), 26);

        progressBar = (ProgressBar) view.findViewById(R.id.progressbar_loading);
        emptyTextView = (TextView) view.findViewById(R.id.noRecordTextView);
        listView = (ListView) view.findViewById(R.id.main_exams_list);

        if (CommonUtils.isNetworkAvailable(context)) {
            exams = new ArrayList<>();
            // The request starts before the adapter exists. This relies on the response arriving
            // after examAdapter is assigned below; otherwise notifyDataSetChanged would see null.
            loadExams();
            examAdapter = new ExamListAdapter(context, exams);
            listView.setAdapter(examAdapter);
        } else {
            // offline: show the exams cached in the local database
            exams = database.getExams(userSession.userId);
            examAdapter = new ExamListAdapter(context, exams);
            listView.setAdapter(examAdapter);

            // With no network and nothing cached, the empty view gets the no-connection image
            // above its text.
            if (exams.isEmpty()) {
                emptyTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                CommonUtils.setEmptyView(listView, emptyTextView);
            }
        }

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeResources(R.color.purple);
        swipeRefresh.setOnRefreshListener(this);

        EndlessScrollListener2 scrollListener = new EndlessScrollListener2(listView, swipeRefresh) {
            @Override
            public void onLoadMore(int pageNumber, int totalItem) {

                // When scrolling nears the end, the next page is requested; offline nothing
                // happens.
                if (CommonUtils.isNetworkAvailable(context)) {
                    // Later loads show the footer progress bar instead of the blocking dialog.
                    showLoader = false;
                    page++;
                    isLoadingMore = true;
                    progressBar.setVisibility(View.VISIBLE);
                    loadExams();
                }
            }
        };

        listView.setOnScrollListener(scrollListener);

        listView.setOnItemClickListener(itemClickListener);

        return view;
    }

    @Override
    public void onDestroy() {
        // The shared progress dialog is dismissed so it does not outlive the fragment.
        CommonUtils.dismissDialog(progressDialog);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // The title is set on each resume; the context must be a SuperActivity or the cast throws.
        super.onResume();

        ((SuperActivity) context).setToolbarTitle(getString(R.string.exam_title));
    }

    /**
     * Shows the dialog only while showLoader is true, then queues the current page with
     * examCallback, which clears the indicators when it finishes.
     */
    private void loadExams() {

        if (showLoader)
            progressDialog.show();

        ApiClient.getInstance().getService().fetchExaminations(userSession.token, page).enqueue(examCallback);
    }

    @Override
    public void onRefresh() {

        // A refresh restarts from page 1, and the callback clears the list when the response
        // arrives; offline it stops the spinner and shows a toast.
        if (CommonUtils.isNetworkAvailable(context)) {
            showLoader = false;
            page = 1;
            isLoadingMore = false;
            loadExams();
        } else {
            swipeRefresh.setRefreshing(false);
            CommonUtils.showNoInternetToast(context);
        }
    }
}
