/*
 * Shows staff leave records from the server in a list split into two tabs: other staff members'
 * leaves (tab 0) and the session user's own (tab 1). loadLeaves posts an "all_leave" request,
 * clears and refills allLeaves, and splits it into othersLeaves and ownLeaves by comparing each
 * bean's userId with the session's. showTab then builds a new adapter over the list for the
 * selected tab. tabIndex and statusFilter are shared state: showTab sets the first and resets the
 * second to -1, and the filter dialog reads both to fill filteredLeaves. Errors appear in the
 * inline error area while allLeaves is empty, and as toasts otherwise.
 */
package com.brirotro.edu.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.activity.ApplyLeaveStaffActivity;
import com.brirotro.edu.activity.IndividualStaffLeaveListActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.StaffLeaveAdapter;
import com.brirotro.edu.beans.StaffLeaveData.LeaveBean;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StaffLeaveFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the list from the last successful load. Its emptiness decides whether loadLeaves shows
     * an error in the inline message area or as a toast.
     */
    List<LeaveBean> allLeaves = new ArrayList<>();
    /**
     * Scratch list that the filter dialog refills from the current tab's list. It is the only list
     * passed to adapter.updateLeaves.
     */
    List<LeaveBean> filteredLeaves = new ArrayList<>();
    /**
     * Every leave not owned by the session user, whatever its status. It feeds tab 0.
     */
    List<LeaveBean> othersLeaves = new ArrayList<>();
    /**
     * Leaves whose userId equals the session user's. It feeds tab 1, which is the only tab for
     * users without full access.
     */
    List<LeaveBean> ownLeaves = new ArrayList<>();

    /**
     * Made visible by showMessage and hidden again only when showTab or the filter has rows to
     * show.
     */
    View errorContainer;
    TextView errorText;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    StaffLeaveAdapter adapter;
    private FloatingActionButton applyLeaveButton;

    /**
     * 0 selects othersLeaves and 1 selects ownLeaves. It is set to 1 in onCreateView when the tabs
     * are hidden.
     */
    private int tabIndex = 0;
    /**
     * -1 means no filter. Values 0 to 3 select pending, rejected, confirmed and cancelled,
     * matching the dialog's radio buttons and each bean's count fields.
     */
    private int statusFilter = -1;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_staff_leave, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_staff_leave_tabs, container, false);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);

        // The service is created here, before loadLeaves at the end of this method calls
        // getService.
        ApiClient.getInstance().createService();
        loadAd(view.findViewById(R.id.adView), 69);
        setHasOptionsMenu(true);

        // tabs are only shown to users allowed to see every staff member's leaves
        if (getLoggedUser().staffLeave.canAccessAll == 1) {
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.GONE);
            // Such users send permission_all 0 and see only their own leaves, so showTab must use
            // ownLeaves.
            tabIndex = 1;
        }

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        errorContainer = view.findViewById(R.id.errorContainer);
        errorText = (TextView) view.findViewById(R.id.tvError);
        view.findViewById(R.id.exam_ivRefresh).setVisibility(View.GONE);

        // pull to refresh
        swipeRefreshLayout.setColorSchemeResources(R.color.purple);
        swipeRefreshLayout.setOnRefreshListener(this);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation()));

        applyLeaveButton = (FloatingActionButton) view.findViewById(R.id.fabApplyLeave);
        applyLeaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked before opening the apply screen, so an offline user gets a toast instead
                // of a form that cannot be submitted.
                if (!CommonUtils.isNetworkAvailable(getActivity())) {
                    CommonUtils.showNoInternetToast(getActivity());
                    return;
                }
                Intent intent = new Intent(getActivity(), ApplyLeaveStaffActivity.class);
                // request code 8: apply leave
                startActivityForResult(intent, 8);
            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }
        });

        // The initial fetch. Its result is drawn on whichever tab tabIndex names when the response
        // arrives.
        loadLeaves();

        CommonUtils.attachScrollListener(recyclerView, applyLeaveButton);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled return does nothing, so the list reloads only when the opened screen reports
        // a change.
        if (resultCode != Activity.RESULT_OK) return;

        // 8: leave applied, 7: leave details changed
        if (requestCode == 8 || requestCode == 7) {
            loadLeaves();
        }
    }

    private void loadLeaves() {
        // Offline: both loading indicators are stopped. With nothing loaded yet, the message goes
        // to the inline area; otherwise a toast leaves the old list in view.
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
            if (progressDialog.isShowing()) progressDialog.dismiss();
            if (allLeaves.isEmpty()) {
                showMessage(getString(R.string.no_record_tv_no_connection));
            } else {
                CommonUtils.showNoInternetToast(getActivity());
            }
            return;
        }

        // For a user with full access the body becomes
        // {"action_type":"all_leave","permission_all":1}; for anyone else permission_all is 0.
        JSONObject object = new JSONObject();

        RequestBody body;
        try {
            object.put("action_type", "all_leave");
            object.put("permission_all", getLoggedUser().staffLeave.canAccessAll == 1 ? 1 : 0);
            body = RequestBody.create(MediaType.parse("application/json"), object.toString().getBytes("UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        // A pull to refresh already shows its own spinner, so the progress dialog is shown only
        // for other loads.
        if (!swipeRefreshLayout.isRefreshing()) {
            progressDialog.show();
        }
        ApiClient.getInstance().getService()
                .saveStaffLeave(userSession.token, body)
                .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Both indicators are stopped first, so no exit path below leaves one
                        // running.
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        if (swipeRefreshLayout.isRefreshing())
                            swipeRefreshLayout.setRefreshing(false);

                        try {
                            JSONObject object = new JSONObject(response.body().string());
                            if (!object.getString("status").equalsIgnoreCase("ok")) {
                                if (allLeaves.isEmpty()) {
                                    showMessage(object.getString("messages"));
                                } else {
                                    Toast.makeText(getActivity(), object.getString("messages"), Toast.LENGTH_SHORT).show();
                                }
                                return;
                            }
                            // Sent only after an ok status, and before the data is parsed.
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 30));

                            // The lists are cleared before parsing. If parsing then throws,
                            // others' and own lists stay empty while allLeaves keeps its old
                            // reference, so the catch shows a toast.
                            allLeaves.clear();
                            othersLeaves.clear();
                            ownLeaves.clear();
                            // The parsed list replaces the cleared one as a new instance. The
                            // adapters built by showTab hold othersLeaves or ownLeaves, never this
                            // list.
                            allLeaves = new com.google.gson.Gson().fromJson(object.getString("data"), new com.google.gson.reflect.TypeToken<List<LeaveBean>>() {
                            }.getType());
                            // A fresh load drops any active filter; showTab resets it again when
                            // it builds the adapter.
                            statusFilter = -1;

                            // An empty result shows the no-record text and returns without calling
                            // showTab, so the previous adapter stays attached beneath the message.
                            if (allLeaves.isEmpty()) {
                                showMessage(getString(R.string.no_record));
                                return;
                            } else {
                                for (LeaveBean leaveBean : allLeaves) {
                                    // Example: a bean whose userId equals the session's goes to
                                    // ownLeaves, and every other bean goes to othersLeaves, so
                                    // each bean lands in exactly one tab.
                                    if (leaveBean.userId.equals(userSession.userId)) {
                                        ownLeaves.add(leaveBean);
                                    } else {
                                        othersLeaves.add(leaveBean);
                                    }
                                }
                            }

                            // Redraws the tab the user was on, so a reload does not switch tabs.
                            showTab(tabIndex);
                        } catch (Exception e) {
                            // The fragment has left its activity, so there are no views or context
                            // left to report to.
                            if (getActivity() == null) return;
                            e.printStackTrace();
                            // If the exception came before the clear, the old list is still there
                            // and a toast is shown. If it came from the Gson parse, allLeaves is
                            // already cleared and the message is shown inline.
                            if (allLeaves.isEmpty()) {
                                showMessage(getString(R.string.toast_parsing_error));
                            } else {
                                Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);

                        // While the shared callback is retrying the call, no message is shown.
                        if (isRetrying()) return;
                        // Checked before touching views, because the dialog, spinner and toast all
                        // need an attached fragment.
                        if (getActivity() == null) return;
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);

                        if (allLeaves.isEmpty()) {
                            showMessage(getString(R.string.server_error));
                        } else {
                            Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // Only the filter item is handled here; every item, this one included, still goes on to
        // super.
        if (id == R.id.filter) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.custom_dialog_staffleavae_filter, null);

            final AlertDialog filterDialog = new AlertDialog.Builder(getActivity())
                    .setView(dialogLayout)
                    .create();


            RadioGroup radioGroup = (RadioGroup) dialogLayout.findViewById(R.id.radioGroup);

            // Preselects the radio button for the current statusFilter, so the dialog opens on the
            // active choice.
            switch (statusFilter) {
                case -1: {
                    final RadioButton button = (RadioButton) dialogLayout.findViewById(R.id.radioButtonShowAll);
                    button.setChecked(true);
                    break;
                }
                case 0: {
                    final RadioButton button = (RadioButton) dialogLayout.findViewById(R.id.radioButtonShowPending);
                    button.setChecked(true);
                    break;
                }
                case 1: {
                    final RadioButton button = (RadioButton) dialogLayout.findViewById(R.id.radioButtonShowRejected);
                    button.setChecked(true);
                    break;
                }
                case 2: {
                    final RadioButton button = (RadioButton) dialogLayout.findViewById(R.id.radioButtonShowConfirmed);
                    button.setChecked(true);
                    break;
                }
                case 3: {
                    final RadioButton button = (RadioButton) dialogLayout.findViewById(R.id.radioButtonShowCancelled);
                    button.setChecked(true);
                    break;
                }
            }

            // Each selection sets statusFilter at once and applies it after a delay.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    switch (checkedId) {
                        case R.id.radioButtonShowAll: {
                            statusFilter = -1;
                            break;
                        }
                        case R.id.radioButtonShowPending: {
                            statusFilter = 0;
                            break;
                        }
                        case R.id.radioButtonShowRejected: {
                            statusFilter = 1;
                            break;
                        }
                        case R.id.radioButtonShowConfirmed: {
                            statusFilter = 2;
                            break;
                        }
                        case R.id.radioButtonShowCancelled: {
                            statusFilter = 3;
                            break;
                        }
                    }

                    // The Handler is bound to the main thread that calls this listener. Dismissal
                    // and refiltering run 200 ms after the tap.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (filterDialog != null)
                                filterDialog.dismiss();
                            // With no adapter yet (nothing shown), a selection only updates
                            // statusFilter.
                            if (adapter != null) {
                                filteredLeaves.clear();
                                if (statusFilter == -1) {
                                    filteredLeaves.addAll(tabIndex == 1 ? ownLeaves : othersLeaves);
                                } else {
                                    // Example: with filter 1 (rejected), a bean with rejectedCount
                                    // 2 and pendingCount 0 is kept, and one with rejectedCount 0
                                    // is dropped. A bean with several non-zero counts matches
                                    // several filters.
                                    for (LeaveBean leaveBean : tabIndex == 1 ? ownLeaves : othersLeaves) {
                                        switch (statusFilter) {
                                            case 0: {
                                                if (leaveBean.pendingCount > 0) {
                                                    filteredLeaves.add(leaveBean);
                                                }
                                                break;
                                            }
                                            case 1: {
                                                if (leaveBean.rejectedCount > 0) {
                                                    filteredLeaves.add(leaveBean);
                                                }
                                                break;
                                            }
                                            case 2: {
                                                if (leaveBean.confirmedCount > 0) {
                                                    filteredLeaves.add(leaveBean);
                                                }
                                                break;
                                            }
                                            case 3: {
                                                if (leaveBean.cancelledCount > 0) {
                                                    filteredLeaves.add(leaveBean);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                // An empty result shows only the message; the adapter keeps its
                                // previous rows.
                                if (filteredLeaves.isEmpty()) {
                                    showMessage("No record found.");
                                } else {
                                    errorContainer.setVisibility(View.GONE);
                                    adapter.updateLeaves(filteredLeaves);
                                }
                            }
                        }
                    }, 200);
                }
            });
            filterDialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.fragment_staff_leave_title));

    }

    @Override
    public void onRefresh() {
        // The spinner is already running, so loadLeaves skips the progress dialog and stops the
        // spinner when the call ends.
        loadLeaves();
    }

    /**
     * Only reveals the message area; the RecyclerView is not hidden or cleared.
     */
    private void showMessage(String message) {
        errorContainer.setVisibility(View.VISIBLE);
        errorText.setText(message);
    }

    /**
     * Stores the tab and shows a no-record message, or the offline text, when that tab's list is
     * empty. Otherwise it hides the message and attaches a new adapter over the tab's own list.
     */
    private void showTab(int position) {
        tabIndex = position;

        String noRecordMsg = "No record found.";

        if (tabIndex == 0 && othersLeaves.isEmpty()) {
            noRecordMsg = CommonUtils.isNetworkAvailable(getActivity()) ? noRecordMsg : getString(R.string.no_record_tv_no_connection);
            showMessage(noRecordMsg);
            return;
        }
        if (tabIndex == 1 && ownLeaves.isEmpty()) {
            noRecordMsg = CommonUtils.isNetworkAvailable(getActivity()) ? noRecordMsg : getString(R.string.no_record_tv_no_connection);
            showMessage(noRecordMsg);
            return;
        }

        errorContainer.setVisibility(View.GONE);
        // A new adapter shows the unfiltered list, so statusFilter is reset to match what is on
        // screen.
        statusFilter = -1;
        adapter = new StaffLeaveAdapter(getActivity(), tabIndex == 0 ? othersLeaves : ownLeaves, new StaffLeaveAdapter.OnLeaveClickListener() {
            @Override
            public void onItemClick(LeaveBean item, int position) {
                Intent i = new Intent(getActivity(), IndividualStaffLeaveListActivity.class);
                i.putExtra("title", item.title);
                // Tells the detail screen which tab opened it; a RESULT_OK return under code 7
                // triggers a reload.
                i.putExtra("isShowingOwnLeaves", tabIndex == 1);
                i.putExtra("mainLeaveID", item.id);
                // request code 7: leave details
                startActivityForResult(i, 7);
            }
        });
        recyclerView.setAdapter(adapter);

    }

}
