/*
 * Shows a pull-to-refresh list of placement entries that depends on the signed-in user's role:
 * students see job openings, while staff and admins see companies. onCreateView picks the list,
 * adapter and click handlers by role and reads an optional "id" argument, then calls
 * loadCompanies. onRefresh calls loadCompanies as well. loadCompanies fetches the role's list with
 * the session token, refills the backing list in place, and once marks and scrolls to the entry
 * whose id was requested. Errors go to a toast when rows are already shown, or to the empty-state
 * text when the list is empty.
 */
package com.brirotro.edu.fragment;

import android.content.Intent;
import android.os.Bundle;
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

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.activity.CompanyDetailStaffActivity;
import com.brirotro.edu.activity.CompanyDetailStudentActivity;
import com.brirotro.edu.activity.FollowUpPlacementActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.CompanyStaffAdapter;
import com.brirotro.edu.adapter.JobPostingAdapter;
import com.brirotro.edu.beans.Company;
import com.brirotro.edu.beans.JobOpening;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CompanyListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private TextView emptyTextView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Backing list for the student adapter; it is created only for students, so for other roles it
     * stays null.
     */
    private ArrayList<JobOpening> jobOpenings;
    /**
     * Backing list for the staff/admin adapter, created only for those roles. Both lists are
     * refilled in place with clear and addAll, so each adapter keeps the same list reference.
     */
    private ArrayList<Company> companies;
    private JobPostingAdapter jobAdapter;
    private CompanyStaffAdapter companyAdapter;
    /**
     * Id of the entry to select after the next load that returns rows; 0 means none.
     */
    private int selectedId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_company_list, container, false);

        // The client is initialised before any request is made, so loadCompanies below can call
        // getService.
        ApiClient.getInstance().createService();

        loadAd(view.findViewById(R.id.adView), 71);

        emptyTextView = (TextView) view.findViewById(R.id.noRecordTextView);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        RecyclerView.ItemDecoration itemDecoration = new
                DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation());
        recyclerView.addItemDecoration(itemDecoration);

        // id of an entry to highlight once the list has loaded
        if (getArguments() != null && getArguments().getInt("id") != 0)
            selectedId = getArguments().getInt("id");

        // The role decides which list and adapter exist. A user who is neither student, staff nor
        // admin gets no adapter, and loadCompanies then only clears the loading indicators.
        if (userSession.isStudent()) {
            jobOpenings = new ArrayList<>();
            jobAdapter = new JobPostingAdapter(getActivity(), jobOpenings, new JobPostingAdapter.OnJobPostingClickListener() {
                @Override
                public void onItemClick(JobOpening jobOpening, int pos) {

                    // Tapping an opening needs a network: offline it shows a toast and stays here,
                    // otherwise it opens the detail screen with the job id as "id" and the name as
                    // "title".
                    if (!CommonUtils.isNetworkAvailable(getActivity())) {
                        CommonUtils.showNoInternetToast(getActivity());
                        return;
                    }

                    Intent intent = new Intent(getActivity(), CompanyDetailStudentActivity.class);
                    intent.putExtra("id", jobOpening.jobId);
                    intent.putExtra("title", jobOpening.name);
                    startActivity(intent);
                }
            });
            recyclerView.setAdapter(jobAdapter);
        } else if (userSession.isStaff() || userSession.isAdmin()) {
            companies = new ArrayList<>();
            companyAdapter = new CompanyStaffAdapter(getActivity(), companies, new CompanyStaffAdapter.OnCompanyStaffClickListener() {
                @Override
                public void onItemClick(Company company, int pos) {

                    // Same network check as the student list before the company detail screen
                    // opens with the company id and name.
                    if (!CommonUtils.isNetworkAvailable(getActivity())) {
                        CommonUtils.showNoInternetToast(getActivity());
                        return;
                    }

                    Intent intent = new Intent(getActivity(), CompanyDetailStaffActivity.class);
                    intent.putExtra("id", company.companyId);
                    intent.putExtra("title", company.name);
                    startActivity(intent);
                }

                // Follow-up opens its screen with the same extras but without the network check
                // used for item taps.
                @Override
                public void onFollowUpClick(Company company, int pos) {

                    Intent intent = new Intent(getActivity(), FollowUpPlacementActivity.class);
                    intent.putExtra("id", company.companyId);
                    intent.putExtra("title", company.name);
                    startActivity(intent);
                }
            });
            recyclerView.setAdapter(companyAdapter);
        }

        // The fragment itself is the refresh listener, so a pull calls onRefresh and thus
        // loadCompanies.
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeResources(R.color.purple);
        swipeRefresh.setOnRefreshListener(this);

        // The first load runs only after swipeRefresh is assigned, because loadCompanies reads its
        // refreshing state.
        loadCompanies();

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
        // The title is set on each resume, so it comes back after returning from a detail screen;
        // the host activity must be a SuperActivity or the cast throws.
        super.onResume();
        ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.placement_title));
    }

    /**
     * Loads the current role's list and updates the rows, the empty text and both loading
     * indicators; each request path clears the indicators itself.
     */
    private void loadCompanies() {

        if (!CommonUtils.isNetworkAvailable(getActivity())) {

            // Offline, a running pull spinner is stopped; with rows already shown, a toast keeps
            // them visible, and with an empty list the empty text shows the connection message.
            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);

            // Picks the list that backs the adapter set up for this role.
            boolean isListEmpty = userSession.isStudent() ? jobOpenings.isEmpty() : companies.isEmpty();

            if (!isListEmpty)
                CommonUtils.showNoInternetToast(getActivity());
            else {
                emptyTextView.setVisibility(View.VISIBLE);
                emptyTextView.setText(R.string.internet_connection_message);
            }

            return;
        }

        // The dialog is shown only for loads not started by a pull, so the dialog and the swipe
        // spinner never show together.
        if (!swipeRefresh.isRefreshing())
            progressDialog.show();

        // Any earlier message is hidden before the request; each result path shows it again when
        // needed.
        emptyTextView.setVisibility(View.GONE);

        if (userSession.isStudent()) {
            ApiClient.getInstance().getService().fetchCompanyStudents(userSession.token).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    // The indicators are cleared before the activity check, so they stop even when
                    // the fragment has been detached.
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();

                    swipeRefresh.setRefreshing(false);

                    // Without an activity the fragment is detached, so the result is dropped; the
                    // broadcast and toasts below need the activity as context.
                    if (getActivity() == null)
                        return;

                    try {

                        String responseString = response.body().string();

                        JSONObject jsonObject = new JSONObject(responseString);

                        // An "ok" status, in any case, means "data" holds a JSON array of
                        // openings; any other status means "messages" holds text to show.
                        if (jsonObject.getString("status").equalsIgnoreCase("ok")) {

                            // Sends the local broadcast "on_app_foreground" with dashboard_item 32
                            // to receivers inside the app.
                            LocalBroadcastManager.getInstance(getActivity()).
                                    sendBroadcast(new Intent("on_app_foreground").
                                            putExtra("dashboard_item", 32));

                            // The TypeToken keeps the generic element type, so Gson builds
                            // JobOpening objects instead of generic maps.
                            Type listType = new
                                    TypeToken<List<JobOpening>>() {
                                    }.getType();
                            ArrayList<JobOpening> temp = new Gson().fromJson(jsonObject.getString("data"), listType);

                            if (!temp.isEmpty()) {

                                recyclerView.setVisibility(View.VISIBLE);

                                // The rows are replaced inside the same list object the adapter
                                // holds, so notifyDataSetChanged sees them.
                                jobOpenings.clear();
                                jobOpenings.addAll(temp);
                                emptyTextView.setVisibility(View.GONE);
                                jobAdapter.notifyDataSetChanged();

                                if (selectedId != 0) {

                                    // Linear search for the requested jobId; the first match is
                                    // flagged, scrolled to and redrawn alone. For example, with
                                    // selectedId 7 found at row 3, row 3 is marked selected and
                                    // the list scrolls to position 3.
                                    for (int i = 0; i < jobOpenings.size(); i++) {
                                        if (jobOpenings.get(i).jobId == selectedId) {
                                            jobOpenings.get(i).selected = true;
                                            recyclerView.smoothScrollToPosition(i);
                                            jobAdapter.notifyItemChanged(i);
                                            break;
                                        }
                                    }

                                    // Reset whether or not a match was found, so the selection is
                                    // applied at most once and later refreshes do not repeat it.
                                    selectedId = 0;
                                }
                            } else {
                                // An empty "data" array hides the list and shows the no-record
                                // text.
                                recyclerView.setVisibility(View.GONE);
                                emptyTextView.setVisibility(View.VISIBLE);
                                emptyTextView.setText(R.string.no_record);
                            }
                        } else {
                            // A status other than "ok" hides the list and shows the server's
                            // "messages" text.
                            recyclerView.setVisibility(View.GONE);
                            emptyTextView.setText(jsonObject.getString("messages"));
                            emptyTextView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        // A missing body, malformed JSON or a missing key ends here; shown rows
                        // stay and a toast reports it, otherwise the error text fills the empty
                        // view.
                        e.printStackTrace();

                        if(!jobOpenings.isEmpty()) {
                            Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            emptyTextView.setText(R.string.toast_parsing_error);
                            emptyTextView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                    // The base callback handles the failure first; while it reports a retry in
                    // progress, the indicators keep running for the retried call.
                    super.onFailure(call, t);

                    if (isRetrying()) {
                        return;
                    }

                    if (progressDialog.isShowing())
                        progressDialog.dismiss();

                    swipeRefresh.setRefreshing(false);

                    if (getActivity() == null)
                        return;

                    // After a network failure, shown rows stay and a toast reports it; with no
                    // rows, the empty view shows the server error.
                    if(!jobOpenings.isEmpty()) {
                        Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        emptyTextView.setText(R.string.server_error);
                        emptyTextView.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else if (userSession.isStaff() || userSession.isAdmin()) {

            // Staff and admin path: the same flow as the student branch, using companies, the
            // company adapter and companyId.
            ApiClient.getInstance().getService().fetchStaffCompany(userSession.token).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    if (progressDialog.isShowing())
                        progressDialog.dismiss();

                    swipeRefresh.setRefreshing(false);

                    if (getActivity() == null)
                        return;

                    try {

                        String responseString = response.body().string();

                        JSONObject jsonObject = new JSONObject(responseString);

                        if (jsonObject.getString("status").equalsIgnoreCase("ok")) {

                            LocalBroadcastManager.getInstance(getActivity()).
                                    sendBroadcast(new Intent("on_app_foreground").
                                            putExtra("dashboard_item", 32));

                            Type listType = new
                                    TypeToken<List<Company>>() {
                                    }.getType();
                            ArrayList<Company> temp = new Gson().fromJson(jsonObject.getString("data"), listType);

                            if (!temp.isEmpty()) {

                                recyclerView.setVisibility(View.VISIBLE);

                                companies.clear();
                                companies.addAll(temp);
                                emptyTextView.setVisibility(View.GONE);
                                companyAdapter.notifyDataSetChanged();

                                if (selectedId != 0) {

                                    // Matches on companyId; as with openings, only the first match
                                    // is flagged and the list scrolls to it.
                                    for (int i = 0; i < companies.size(); i++) {
                                        if (companies.get(i).companyId == selectedId) {
                                            companies.get(i).selected = true;
                                            recyclerView.smoothScrollToPosition(i);
                                            companyAdapter.notifyItemChanged(i);
                                            break;
                                        }
                                    }

                                    selectedId = 0;
                                }
                            } else {
                                recyclerView.setVisibility(View.GONE);
                                emptyTextView.setVisibility(View.VISIBLE);
                                emptyTextView.setText(R.string.no_record);
                            }
                        } else {
                            recyclerView.setVisibility(View.GONE);
                            emptyTextView.setText(jsonObject.getString("messages"));
                            emptyTextView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        if(!companies.isEmpty()) {
                            Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            emptyTextView.setText(R.string.toast_parsing_error);
                            emptyTextView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                    // A retry in progress leaves the indicators running, as in the student branch.
                    super.onFailure(call, t);

                    if (isRetrying()) {
                        return;
                    }

                    if (progressDialog.isShowing())
                        progressDialog.dismiss();

                    swipeRefresh.setRefreshing(false);

                    if (getActivity() == null)
                        return;

                    if(!companies.isEmpty()) {
                        Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        emptyTextView.setText(R.string.server_error);
                        emptyTextView.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            // No recognised role: nothing is fetched, and only the dialog and spinner are cleared.
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        // A pull reruns the whole load; the spinner is already running, so loadCompanies opens no
        // dialog.
        loadCompanies();
    }
}
