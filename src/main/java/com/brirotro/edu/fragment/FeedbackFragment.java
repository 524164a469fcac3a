/*
 * Shows the user's submitted feedback entries and lets them add a new one or jump straight to one
 * entry's details. loadFeedbacks fetches the whole list in one call, converts each row's creation
 * time for display and replaces the adapter. It runs when the view is created and again when the
 * add screen returns RESULT_OK for request 17. Arguments carrying a feedback id open the detail
 * screen once, guarded by a flag stored back into the same arguments bundle.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.activity.AddFeedbackActivity;
import com.brirotro.edu.activity.FeedbackDetailActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.FeedbackAdapter;
import com.brirotro.edu.beans.Category;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private FeedbackAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Set to the host activity in onCreate and used for intents, resources and toasts;
     * onCreateView casts it to SuperActivity, so the host must be one.
     */
    private Context context;
    private FloatingActionButton addButton;
    private List<Category> feedbacks = new ArrayList<>();
    private TextView emptyView;
    /**
     * Both are set once in onCreate with the device locale. apiDateFormat reads the server's
     * 24-hour "created_date" text, and displayDateFormat writes it as 12-hour time with AM/PM on
     * one line and day, short month and year on the next.
     */
    private SimpleDateFormat displayDateFormat, apiDateFormat;

    /**
     * Only request 17, the add screen, triggers a reload, and only with RESULT_OK; any other code
     * or result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 17:
                loadFeedbacks();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        ApiClient.getInstance().createService();
        displayDateFormat = new SimpleDateFormat("hh:mm a\ndd MMM, yyyy", Locale.getDefault());
        apiDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.fragment_feedback, container, false);

        final View mAdView = view.findViewById(R.id.adView);
        loadAd(mAdView, 44);

        emptyView = view.findViewById(R.id.noRecordTextView);

        (((SuperActivity) context)).getSupportActionBar()
                .setDisplayShowTitleEnabled(false);
        (((SuperActivity) context)).setToolbarTitle(
                getString(R.string.feedback_title));
        // Arguments carrying a feedbackID open its detail screen once, straight away, and the list
        // still loads behind it. A missing key passes a null id to the detail screen.
        Bundle bundle = getArguments();
        // The flag is written into the arguments bundle itself, so a recreated view with the same
        // arguments does not open the detail screen again.
        if (bundle != null && !bundle.getBoolean("feedbackShown")) {
            bundle.putBoolean("feedbackShown", true);
            String feedbackID = bundle.getString("feedbackID");
            // Offline, the detail screen is skipped with a toast, but the flag is already set, so
            // it is not opened later either.
            if (!CommonUtils.isNetworkAvailable(context)) {
                CommonUtils.showNoInternetToast(context);
            } else {
                Intent detailIntent = new Intent(context, FeedbackDetailActivity.class);
                detailIntent.putExtra("feedback_id", feedbackID);
                context.startActivity(detailIntent);
            }
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.rvFeedbackList);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));

        addButton = (FloatingActionButton) view.findViewById(R.id.fabAddFeedback);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent addFeedbackIntent = new Intent(context, AddFeedbackActivity.class);
                startActivityForResult(addFeedbackIntent, 17);
            }
        });

        loadFeedbacks();

        return view;
    }

    /**
     * Fetches every entry in one request with no paging. While offline it only shows the empty
     * view with the no-connection image and leaves the current rows in place.
     */
    private void loadFeedbacks() {
        if (CommonUtils.isNetworkAvailable(context)) {
            progressDialog.show();
            ApiClient.getInstance().getService().fetchFeedback(
                    userSession.token).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // A non-2xx reply shows the server error text in the empty view and skips
                    // parsing.
                    if (!response.isSuccessful()) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        emptyView.setText(
                                context.getResources().getString(R.string.server_error));
                        emptyView.setVisibility(View.VISIBLE);
                        return;
                    }
                    try {
                        String responseString = response.body().string();
                        JSONObject responsObject = new JSONObject(responseString);

                        // On "ok" the list is cleared and rebuilt and a new adapter is set on each
                        // load; a non-ok status shows the server's "messages" text while the
                        // earlier rows stay in the list.
                        if (responsObject.getString("status")
                                .equalsIgnoreCase("ok")) {
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 23));
                            emptyView.setVisibility(View.GONE);
                            feedbacks.clear();

                            JSONArray responseArray = responsObject.getJSONArray("data");
                            for (int i = 0; i < responseArray.length(); i++) {
                                JSONObject obj = responseArray.getJSONObject(i);
                                // Each row keeps the id, the subject and the reformatted date, and
                                // uppercasing puts the AM/PM marker and month name in capitals. A
                                // date that does not match "yyyy-MM-dd HH:mm:ss" throws, which
                                // stops the loop and leaves the rows built so far in feedbacks
                                // without a new adapter being set.
                                feedbacks.add(new Category(obj.getString("feedback_id"),
                                        obj.getString("subject"),
                                        displayDateFormat.format(
                                                apiDateFormat.parse(
                                                        obj.getString("created_date")))
                                                .toUpperCase()));
                            }
                            adapter = new FeedbackAdapter(context, feedbacks);
                            recyclerView.setAdapter(adapter);
                        } else {
                            emptyView.setText(responsObject.getString("messages"));
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception excp) {
                        Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                        excp.printStackTrace();
                    }
                    // Reached after the ok path, the non-ok path and a parse error alike, so the
                    // dialog is closed in all three.
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    super.onFailure(call, t);
                    if (isRetrying()) {
                        return;
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    emptyView.setText(
                            context.getResources().getString(R.string.server_error));
                    emptyView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            emptyView.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.drawable.ic_no_connection_image,
                    0,
                    0);
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
