/*
 * Shows which staff members have seen one announcement, a page at a time, using the
 * "announcement_id" argument and the seen-report request with the type "staff". onCreateView wires
 * a scroll listener, one shared callback and the adapter, then loads page 1, and onLoadMore
 * increments the page field and loads the next page. isInitialLoad chooses between the progress
 * dialog and the inline bar, and isLoadingMore keeps a non-ok reply on a later page from replacing
 * the list. Each row is a name and phone pair appended to staffList, which the adapter reads.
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

import com.brirotro.edu.adapter.ViewStatusTeacherListAdapter;
import com.brirotro.edu.beans.StringPair;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.EndlessScrollListener2;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewAnnouncementStatusStaffFragment extends BaseFragment {
    private ArrayList<StringPair> staffList;
    private ViewStatusTeacherListAdapter adapter;
    private Context context;
    private String announcementId;
    private ProgressBar progressBar;
    private TextView noRecordText;
    private EndlessScrollListener2 scrollListener;
    private ListView listView;
    /**
     * This holds the next page to request, starting at 1. It is incremented in onLoadMore before
     * each later request.
     */
    private int page = 1;
    private boolean isLoadingMore = false;
    /**
     * This flag is true only for the first request, and it decides whether the progress dialog is
     * shown and dismissed.
     */
    private boolean isInitialLoad = true;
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

        this.staffList = new ArrayList<>();
        Bundle bundle = getArguments();
        context.getSharedPreferences("LoginPref", Context.MODE_PRIVATE);
        // The arguments must carry "announcement_id"; without a Bundle, bundle is null and this
        // line throws.
        announcementId = bundle.getString("announcement_id");
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar_loading);
        noRecordText = (TextView) rootView.findViewById(R.id.noRecordTextView);
        listView = (ListView) rootView.findViewById(R.id.mListView);

        scrollListener = new EndlessScrollListener2(listView, null) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (CommonUtils.isNetworkAvailable(context)) {
                    isInitialLoad = false;
                    ViewAnnouncementStatusStaffFragment.this.page++;
                    isLoadingMore = true;
                    progressBar.setVisibility(View.VISIBLE);
                    loadStatuses();
                }
            }
        };

        statusCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseStr = response.body().string();
                    JSONObject details = new JSONObject(responseStr);
                    if (details.getString("status").equalsIgnoreCase("ok")) {
                        JSONArray data = details.getJSONArray("data");
                        for (int i = 0; i < data.length(); ++i) {
                            JSONObject staff = data.getJSONObject(i);
                            // Each staff member becomes a name and phone pair; for example, "F"
                            // and "L" with their phone give ("F L", phone). Rows are appended, so
                            // pages add up.
                            staffList.add(new StringPair(staff.getString("first_name") + " " + staff.getString("last_name"), staff.getString("phone_no")));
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

                // A failure on any page replaces the list with the error view. The inline progress
                // bar is hidden on this path.
                progressBar.setVisibility(View.GONE);
                if (isInitialLoad && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                noRecordText.setText(context.getResources().getString(R.string.server_error));
                CommonUtils.setEmptyView(listView, noRecordText);
            }
        };

        adapter = new ViewStatusTeacherListAdapter(context, staffList);
        listView.setOnScrollListener(scrollListener);
        listView.setAdapter(adapter);
        loadStatuses();

        return rootView;
    }

    private void loadStatuses() {
        // The dialog is shown only for the first request; later pages use the inline bar set in
        // onLoadMore.
        if (isInitialLoad) {
            progressDialog.show();
        }
        ApiClient
                .getInstance()
                .getService()
                .fetchAnnouncementSeenReport(userSession.token, announcementId, "staff", String.valueOf(page))
                .enqueue(statusCallback);
    }
}
