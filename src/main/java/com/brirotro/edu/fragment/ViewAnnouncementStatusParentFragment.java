/*
 * Shows which parents have seen one announcement, a page at a time, using the "announcement_id"
 * argument and the seen-report request with the type "parent". onCreateView wires a scroll
 * listener, one shared response callback and the list adapter, then loads page 1. Each further
 * page comes from onLoadMore, which increments the page field and calls loadStatuses again.
 * isInitialLoad chooses between the full progress dialog and the inline progress bar, and
 * isLoadingMore decides whether a non-ok reply may replace the list with the server's message.
 * Parsed rows are appended to parents, which the adapter reads.
 */
package com.brirotro.edu.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.adapter.ViewStatusParentListAdapter;
import com.brirotro.edu.beans.ParentStatus;
import com.brirotro.edu.beans.StandardDivision;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.EndlessScrollListener2;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewAnnouncementStatusParentFragment extends BaseFragment {
    private ArrayList<ParentStatus> parents;
    private ViewStatusParentListAdapter adapter;
    private Context context;
    private String announcementId;
    private ProgressBar progressBar;
    private TextView noRecordText;
    private ListView listView;
    /**
     * This flag is true only for the first request, and it decides whether the progress dialog is
     * shown and dismissed.
     */
    private boolean isInitialLoad = true;
    private boolean isLoadingMore = false;
    /**
     * This holds the next page to request, starting at 1. onLoadMore increments it before each
     * later request.
     */
    private int page = 1;
    private ApiCallback<ResponseBody> statusCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        ApiClient.getInstance().createService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_status_view, container, false);

        this.parents = new ArrayList<>();
        // The arguments must carry "announcement_id"; without a Bundle, getArguments() returns
        // null and this line throws.
        announcementId = getArguments().getString("announcement_id");
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar_loading);
        noRecordText = (TextView) rootView.findViewById(R.id.noRecordTextView);
        listView = (ListView) rootView.findViewById(R.id.mListView);

        final EndlessScrollListener2 scrollListener = new EndlessScrollListener2(listView,
                null) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (CommonUtils.isNetworkAvailable(context)) {
                    isInitialLoad = false;
                    ViewAnnouncementStatusParentFragment.this.page++;
                    isLoadingMore = true;
                    progressBar.setVisibility(View.VISIBLE);
                    loadStatuses();
                }
            }
        };

        // The same dialog that loadStatuses shows for the first page is handed to ApiCallback.
        statusCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseStr = response.body().string();
                    JSONObject details = new JSONObject(responseStr);
                    if (details.getString("status").equalsIgnoreCase("ok")) {
                        JSONArray data = details.getJSONArray("data");
                        // Each page's parents are appended to the existing list, so pages add up
                        // in order.
                        for (int i = 0; i < data.length(); ++i) {
                            List<String> students = new ArrayList<>();
                            JSONObject parent = data.getJSONObject(i);
                            // The "student" key is optional, and without it the parent gets an
                            // empty student list.
                            if (parent.has("student")) {
                                JSONArray studentArray = parent.getJSONArray("student");
                                for (int j = 0; j < studentArray.length(); ++j) {
                                    JSONObject student = studentArray.getJSONObject(j);
                                    List<StandardDivision> selectedClasses = CommonUtils.parseSchoolItems(student.getJSONArray("classes").toString());
                                    String classes = "";
                                    for (StandardDivision selectedClass : selectedClasses) {
                                        // This builds one bracketed tag per class; for example,
                                        // classes 5-A and 6-B give "[5-A] [6-B] ".
                                        classes += "[" + selectedClass.standard + "-" + selectedClass.division + "] ";
                                    }
                                    // Each line joins the first name, the last name, the roll
                                    // number and the class tags. For example, "F", "L", roll "12"
                                    // and class 5-A give "F L [12][5-A] ".
                                    students.add(student.getString("first_name") + " " + student.getString("last_name") + " [" + student.getString("rollNumber") + "]" + classes);
                                }
                            }
                            parents.add(new ParentStatus(parent.getString("first_name") + " " + parent.getString("last_name"), parent.getString("phone_no"), students));
                        }
                        adapter.notifyDataSetChanged();
                    } else if (!isLoadingMore) {
                        noRecordText.setText(details.getString("messages"));
                        CommonUtils.setEmptyView(listView, noRecordText);
                    }
                    // The dialog was shown only for the first page, so later pages only hide the
                    // inline bar.
                    if (isInitialLoad && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                    if (isInitialLoad && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                if(isRetrying())
                    return;

                // Unlike a response, a failure here also replaces the list with the error view
                // during paging.
                progressBar.setVisibility(View.GONE);
                if (isInitialLoad && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                noRecordText.setText(context.getResources().getString(R.string.server_error));
                CommonUtils.setEmptyView(listView, noRecordText);
            }
        };

        adapter = new ViewStatusParentListAdapter(context, parents);
        listView.setOnScrollListener(scrollListener);
        listView.setAdapter(adapter);
        loadStatuses();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void loadStatuses() {
        if (isInitialLoad) {
            // The dialog is shown only for the first page; later pages rely on the inline bar that
            // onLoadMore makes visible.
            progressDialog.show();
        }
        ApiClient
                .getInstance()
                .getService()
                .fetchAnnouncementSeenReport(userSession.token, announcementId, "parent", String.valueOf(page))
                .enqueue(statusCallback);
    }
}
