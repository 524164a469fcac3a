/*
 * Lists holidays in a vertical list with dividers and lets staff with the right permissions add or
 * edit them. Both the add button and a tap on an item open AddHolidayActivity under request code
 * 9, with a tapped item sent as a JSON extra, and a RESULT_OK reply triggers loadHolidays again.
 * loadHolidays is also run on view creation and on swipe refresh; it checks connectivity, fetches,
 * and replaces the contents of the holidays list the adapter holds. showMessage and
 * updateEmptyState decide whether the list or the no-record text is visible.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.activity.AddHolidayActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.HolidayAdapter;
import com.brirotro.edu.beans.Holiday;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HolidayFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView recyclerView;
    private TextView noRecordText;
    private SwipeRefreshLayout swipeRefresh;
    private HolidayAdapter adapter;

    /**
     * holidays is the list instance handed to the adapter, so it is changed in place;
     * fetchedHolidays holds the last list parsed from the server.
     */
    private List<Holiday> holidays = new ArrayList<>();
    private List<Holiday> fetchedHolidays = new ArrayList<>();

    /**
     * Visibility only; it does not notify the adapter, so callers do that themselves.
     */
    private void updateEmptyState() {
        if (holidays.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            noRecordText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noRecordText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 9 is shared by add and edit, so a successful save from either path reloads
        // the list.
        if (requestCode == 9) {
            if (resultCode == Activity.RESULT_OK) {
                loadHolidays();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_holiday, container, false);
        // Runs before loadHolidays at the end of this method, which reaches the API through
        // getService().
        ApiClient.getInstance().createService();
        loadAd(view.findViewById(R.id.adView), 43);

        noRecordText = (TextView) view.findViewById(R.id.noRecordTextView);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        // The divider follows the layout manager's orientation, which is vertical by default.
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation()));
        adapter = new HolidayAdapter(getActivity(), holidays, new HolidayAdapter.OnHolidayClickListener() {
            @Override
            public void onItemClick(Holiday holiday, int position) {
                // Editing needs a user who is neither student nor parent, a non-null logged user
                // and holidays.canEdit equal to 1; for anyone else a tap does nothing.
                if (!userSession.isStudent() && !userSession.isParent()
                        && getLoggedUser() != null && getLoggedUser().holidays.canEdit == 1) {
                    Intent intent = new Intent(getActivity(), AddHolidayActivity.class);
                    // The tapped holiday is passed as a Gson JSON string under "holidayBean".
                    intent.putExtra("holidayBean", new Gson().toJson(holiday));
                    startActivityForResult(intent, 9);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        swipeRefresh.setColorSchemeResources(R.color.purple);
        swipeRefresh.setOnRefreshListener(this);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.add_work);
        // The same role checks as editing, but against holidays.canAdd; if any check fails the
        // button is hidden and has no click handler.
        if (userSession.isStudent() || userSession.isParent() || getLoggedUser() == null || getLoggedUser().holidays.canAdd != 1) {
            fab.setVisibility(View.GONE);
        } else {
            CommonUtils.attachScrollListener(recyclerView, fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), AddHolidayActivity.class);
                    startActivityForResult(intent, 9);
                }
            });
        }
        // Runs on every view creation, so returning to this fragment reloads holidays from the
        // server.
        loadHolidays();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.holiday_title));
    }

    /**
     * With no holidays the message replaces the list; otherwise the list stays and the message is
     * a toast. The early return covers callbacks that arrive after detachment.
     */
    private void showMessage(String message) {
        if (getActivity() == null) return;
        if (holidays.isEmpty()) {
            noRecordText.setText(message);
            recyclerView.setVisibility(View.GONE);
            noRecordText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noRecordText.setVisibility(View.GONE);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadHolidays() {
        // Offline, both the dialog and the swipe spinner are stopped, since this path can be
        // reached from a swipe refresh or after a save in AddHolidayActivity.
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            showMessage(getString(R.string.internet_connection_message));
            if (progressDialog.isShowing()) progressDialog.dismiss();
            swipeRefresh.setRefreshing(false);
            return;
        }
        // A swipe refresh already shows its own spinner, so the dialog appears only for the other
        // callers.
        if (!swipeRefresh.isRefreshing()) progressDialog.show();
        ApiClient.getInstance().getService().fetchHolidays(userSession.token).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                swipeRefresh.setRefreshing(false);
                try {
                    // A non-2xx status or a missing body shows the server-error message and leaves
                    // the current holidays untouched.
                    if (!response.isSuccessful() || response.body() == null) {
                        showMessage(getString(R.string.server_error));
                        return;
                    }
                    JSONObject root = new JSONObject(response.body().string());
                    // A status other than "ok" keeps the old list; if any holidays are showing,
                    // the server's message appears only as a toast.
                    if (!root.getString("status").equalsIgnoreCase("ok")) {
                        showMessage(root.getString("messages"));
                        return;
                    } else {
                        // Sent only on an "ok" status, with dashboard item 20 as the extra.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 20));
                    }
                    fetchedHolidays = new Gson().fromJson(root.getString("data"),
                            new TypeToken<List<Holiday>>() {
                            }.getType());
                    // The list is cleared only after Gson has parsed the data, so a parse failure
                    // keeps the previous holidays on screen.
                    holidays.clear();
                    holidays.addAll(fetchedHolidays);
                    // An empty result leaves holidays empty, so showMessage puts the no-record
                    // text in place of the list.
                    if (holidays.isEmpty()) {
                        showMessage(getString(R.string.no_record));
                    } else {
                        updateEmptyState();
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    // After detachment getActivity() is null and a toast could not be shown, so
                    // the failure is dropped silently.
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                super.onFailure(call, throwable);
                // While ApiCallback is retrying, the method returns before touching the dialog,
                // the spinner or the message.
                if (isRetrying()) return;
                if (getActivity() == null) return;
                if (progressDialog.isShowing()) progressDialog.dismiss();
                swipeRefresh.setRefreshing(false);
                showMessage(getString(R.string.server_error));
            }
        });
    }

    @Override
    public void onRefresh() {
        // Called from the swipe gesture, so the spinner is already showing and loadHolidays skips
        // the progress dialog.
        loadHolidays();
    }
}
