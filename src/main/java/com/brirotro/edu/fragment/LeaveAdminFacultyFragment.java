/*
 * Shows student leave requests in a swipeable set of tabs and lets staff approve or reject each
 * one. The outer fragment owns the loading: onRefresh picks an endpoint by role and filter, and
 * the shared leavesCallback parses the reply and hands pending, confirmed and rejected lists to
 * three nested LeaveListFragment pages through setItems or showEmptyMessage. Admins get a filter
 * menu that switches the static filterMode between a single all-pending tab and a by-class view,
 * which is driven by standard and division spinners loaded from the server. After a tab approves
 * or rejects an item it sets the static needsReload flag, and the pager checks that flag when the
 * second tab is selected.
 */
package com.brirotro.edu.fragment;

import android.animation.ArgbEvaluator;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.adapter.SpinnerListAdapter;
import com.brirotro.edu.adapter.FacultyLeaveListAdapter;
import com.brirotro.edu.beans.StudentLeaveRecord;
import com.brirotro.edu.utils.CustomSpinner;
import com.brirotro.edu.utils.PagerClickTitleStrip;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * onRefresh needs onCreateView to have run first, because leavesCallback, the three tab fragments
 * and swipeLayout are all created there; onViewCreated performs the first refresh once they exist.
 */
public class LeaveAdminFacultyFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the last parsed leave list. A successful response replaces the list rather than
     * refilling it, and onRefresh uses its size to decide whether a lost connection is shown in
     * the tabs or only as a toast.
     */
    private List<StudentLeaveRecord> leaves = new ArrayList<>();

    private SwipeRefreshLayout swipeLayout;

    private CustomSpinner standardSpinner;
    private CustomSpinner divisionSpinner;

    /**
     * Each spinner list keeps a placeholder label read from preferences at index 0. A size above
     * one means real entries were loaded, and a selected index of 0 means nothing has been chosen
     * yet.
     */
    private ArrayList<String> standards = new ArrayList<>();
    private ArrayList<String> divisions = new ArrayList<>();

    private SpinnerListAdapter standardAdapter;
    private SpinnerListAdapter divisionAdapter;

    private PagerClickTitleStrip titleStrip;
    private View filterContainer;

    /**
     * Created once per view and returned by the pager's getItem, so these same instances are the
     * ones that receive the parsed lists and messages.
     */
    private LeaveListFragment pendingFragment, confirmedFragment, rejectedFragment;

    /**
     * Built in onCreateView and reused by every leave-list request that onRefresh enqueues.
     */
    private ApiCallback<ResponseBody> leavesCallback;
    private FacultyLeavePagerAdapter pagerAdapter;

    /**
     * Static so the nested LeaveListFragment can read it. A value of 0 shows all pending leaves to
     * admins in one tab, and 1 filters by standard and division across three tabs. onDestroyView
     * resets it to 0, so the filter does not outlive the view.
     */
    private static int filterMode = 0;
    /**
     * A tab sets this after a successful approve or reject, and onRefresh clears it at its start.
     * While it is true, selecting the second tab triggers a reload.
     */
    static boolean needsReload;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only admins reach this, because setHasOptionsMenu(true) is called just for them. The
        // inflated menu holds the filter item that onOptionsItemSelected handles.
        inflater.inflate(R.menu.menu_faculty_student_leave, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_leave_tabs, container, false);

        setActionBarTitle(getString(R.string.fragment_leave_title));
        loadAd(view.findViewById(R.id.adView), 62);

        ApiClient.getInstance().createService();
        final View containerStdDiv = view.findViewById(R.id.containerStdDiv);
        filterContainer = containerStdDiv;

        pendingFragment = new LeaveListFragment();
        confirmedFragment = new LeaveListFragment();
        rejectedFragment = new LeaveListFragment();

        // Tab colours in pager order: pending, confirmed, rejected. onPageScrolled blends each
        // colour with its right-hand neighbour.
        final Integer[] colors = new Integer[]{
                getActivity().getResources().getColor(R.color.leave_status_pending),
                getActivity().getResources().getColor(R.color.leave_status_confirmed),
                getActivity().getResources().getColor(R.color.leave_status_rejected)
        };

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        swipeLayout.setColorSchemeResources(R.color.purple);
        swipeLayout.setOnRefreshListener(this);

        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        titleStrip = (PagerClickTitleStrip) view.findViewById(R.id.pagerTitleStrip);

        pagerAdapter = new FacultyLeavePagerAdapter();

        pager.setAdapter(pagerAdapter);
        // With three pages, a limit of 2 keeps every page alive beside the current one. This lets
        // the callback update each tab's views even while that tab is off screen.
        pager.setOffscreenPageLimit(2);

        // onPageSelected reloads, onPageScrollStateChanged is empty and onPageScrolled blends
        // colours while scrolling.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only the confirmed tab at position 1 reacts, fetching again after an item
                // elsewhere changed status.
                if (position == 1 && needsReload) {
                    swipeLayout.setRefreshing(true);
                    onRefresh();
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Colours are blended only in the by-class view or for teachers. In any other case
                // the method returns without recolouring, so in the admin all-pending view the
                // strip keeps the pending colour set by the filter dialog.
                if (filterMode != 1 && !userSession.isTeacher())
                    return;
                // Example: scrolling from position 0 with positionOffset 0.5 gives a colour
                // halfway between pending and confirmed. At position 2, the last page, the else
                // branch paints the rejected colour.
                if (position < pagerAdapter.getCount() - 1 && position < colors.length - 1) {
                    titleStrip.setBackgroundColor((Integer) new ArgbEvaluator().evaluate(positionOffset,
                            colors[position],
                            colors[position + 1]));
                    containerStdDiv.setBackgroundColor((Integer) new ArgbEvaluator().evaluate(positionOffset,
                            colors[position],
                            colors[position + 1]));
                } else {
                    titleStrip.setBackgroundColor(colors[colors.length - 1]);
                    containerStdDiv.setBackgroundColor(colors[colors.length - 1]);
                }
            }
        });

        // Only admins get the filter menu and the standard and division spinners. For other roles
        // the spinner fields stay null.
        if (userSession.isAdmin()) {
            setHasOptionsMenu(true);

            standardSpinner = (CustomSpinner) view.findViewById(R.id.standardSpinner);
            divisionSpinner = (CustomSpinner) view.findViewById(R.id.divisionSpinner);

            // Index 0 is the placeholder, whose text is the preference label for standard or
            // division.
            standards.add(getStringPref("standard"));
            divisions.add(getStringPref("division"));

            standardAdapter = new SpinnerListAdapter(getActivity(), standards);
            standardSpinner.setAdapter(standardAdapter);

            divisionAdapter = new SpinnerListAdapter(getActivity(), divisions);
            divisionSpinner.setAdapter(divisionAdapter);

            // Until standards are loaded, a touch calls loadStandards and is consumed by returning
            // true, so the dropdown holding only the placeholder does not open. Once more entries
            // exist, returning false lets the spinner handle the touch normally.
            standardSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (standards.size() > 1)
                        return false;
                    loadStandards();
                    return true;
                }
            });

            standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing the placeholder standard throws away any loaded divisions, so no
                    // division stays listed without a standard.
                    if (position == 0) {
                        divisions.clear();
                        divisions.add(getStringPref("division"));
                        // Setting the same adapter again is how the spinner is made to show the
                        // changed list; the success path below does the same.
                        divisionSpinner.setAdapter(divisionAdapter);
                        return;
                    }

                    if (!CommonUtils.isNetworkAvailable(getActivity())) {
                        Toast.makeText(getActivity(), R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    progressDialog.show();

                    // Requests the divisions for the selected standard label. The reply body is
                    // parsed as a bare JSON array of strings.
                    ApiClient.getInstance().getService().fetchAttendanceDivision(userSession.token, standardSpinner.getSelectedItem().toString())
                            .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                    // The fragment may have been detached while the request ran;
                                    // in that case the reply is dropped.
                                    if (getActivity() == null)
                                        return;

                                    try {
                                        String responseStr = response.body().string();

                                        Gson gson = new Gson();
                                        List<String> divisionList = gson.fromJson(responseStr, new TypeToken<List<String>>() {
                                        }.getType());

                                        // The list is rebuilt with the placeholder first, so index
                                        // 0 still means no division.
                                        divisions.clear();
                                        divisions.add(getStringPref("division"));
                                        divisions.addAll(divisionList);

                                        divisionSpinner.setAdapter(divisionAdapter);

                                        // An empty array still leaves the placeholder in the list,
                                        // and a toast tells the user that this standard has no
                                        // divisions.
                                        if (divisionList.size() == 0) {
                                            Toast.makeText(getActivity(), getStringPref("division") + " not available for this " + getStringPref("standard"), Toast.LENGTH_SHORT).show();
                                        }

                                    } catch (Exception e) {
                                        // This catch also covers a missing body and JSON that is
                                        // not a list of strings.
                                        Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }

                                    if (progressDialog.isShowing())
                                        progressDialog.dismiss();
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    if (getActivity() == null)
                                        return;

                                    // The base ApiCallback handles the failure first. When it
                                    // reports a retry in progress, the dialog stays up for that
                                    // attempt and no error is shown.
                                    super.onFailure(call, t);
                                    if (isRetrying())
                                        return;

                                    if (progressDialog.isShowing())
                                        progressDialog.dismiss();

                                    Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                                }
                            });
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Only a real division triggers a fetch. onRefresh still checks that a
                    // standard has been chosen as well.
                    if (position == 0)
                        return;
                    swipeLayout.setRefreshing(true);
                    onRefresh();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Standards are fetched at once. If this call leaves only the placeholder, the touch
            // listener tries again later.
            loadStandards();
        }

        // Takes no progress dialog; progress shows through swipeLayout instead, which every
        // outcome stops except a retry.
        leavesCallback = new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (getActivity() == null)
                    return;

                swipeLayout.setRefreshing(false);

                try {
                    JSONObject responseObject = new JSONObject(response.body().string());
                    // A status other than ok puts the server's messages text into all three tabs
                    // and keeps the previous leaves list.
                    if (!responseObject.getString("status").equalsIgnoreCase("ok")) {
                        pendingFragment.showEmptyMessage(responseObject.getString("messages"));
                        confirmedFragment.showEmptyMessage(responseObject.getString("messages"));
                        rejectedFragment.showEmptyMessage(responseObject.getString("messages"));
                        return;
                    }

                    // The clear only affects the old list; the field is then replaced by the newly
                    // parsed one.
                    leaves.clear();
                    Gson gson = new Gson();
                    // getString turns the data value into text, which Gson then parses as a list
                    // of StudentLeaveRecord.
                    leaves = gson.fromJson(responseObject.getString("data"), new TypeToken<List<StudentLeaveRecord>>() {
                    }.getType());

                    // An empty list puts the same no-record message in every tab.
                    if (leaves.size() == 0) {
                        pendingFragment.showEmptyMessage(getString(R.string.no_record));
                        confirmedFragment.showEmptyMessage(getString(R.string.no_record));
                        rejectedFragment.showEmptyMessage(getString(R.string.no_record));
                    } else {

                        // only the pending tab is shown, so all leaves go into it
                        if (filterMode == 0 && userSession.isAdmin()) {
                            List<StudentLeaveRecord> pending = new ArrayList<>();
                            pending.addAll(leaves);

                            // A fresh list is passed, so later removals in the tab do not change
                            // leaves.
                            pendingFragment.setItems(pending);
                            if (pending.size() == 0) {
                                pendingFragment.showEmptyMessage(getString(R.string.no_pending_leaves_admin));
                            }

                            return;
                        }

                        List<StudentLeaveRecord> pending = new ArrayList<>();
                        List<StudentLeaveRecord> confirmed = new ArrayList<>();
                        List<StudentLeaveRecord> rejected = new ArrayList<>();

                        // status: 0 pending, 1 confirmed, -1 rejected
                        for (StudentLeaveRecord record : leaves) {
                            // Records with any other status value are placed in no tab. Example:
                            // statuses 0, 1, 1, -1 give one pending, two confirmed and one
                            // rejected record.
                            switch (record.status) {
                                case 0:
                                    pending.add(record);
                                    break;
                                case 1:
                                    confirmed.add(record);
                                    break;
                                case -1:
                                    rejected.add(record);
                                    break;
                            }
                        }

                        // Each tab gets its own list, so removing an item in one tab leaves the
                        // other tabs untouched.
                        pendingFragment.setItems(pending);
                        confirmedFragment.setItems(confirmed);
                        rejectedFragment.setItems(rejected);

                        // After the split, a tab whose list is empty shows a per-status message
                        // instead of an empty list.
                        if (pending.isEmpty()) {
                            pendingFragment.showEmptyMessage(getString(R.string.no_pending_leaves_admin));
                        }

                        if (confirmed.isEmpty())
                            confirmedFragment.showEmptyMessage(getString(R.string.no_confirmed_leaves_admin));

                        if (rejected.isEmpty())
                            rejectedFragment.showEmptyMessage(getString(R.string.no_rejected_leaves_admin));
                    }
                } catch (Exception e) {
                    // Any parse or body failure replaces all three tabs with a generic error
                    // message.
                    e.printStackTrace();
                    pendingFragment.showEmptyMessage(getString(R.string.toast_something_went_wrong));
                    confirmedFragment.showEmptyMessage(getString(R.string.toast_something_went_wrong));
                    rejectedFragment.showEmptyMessage(getString(R.string.toast_something_went_wrong));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (getActivity() == null)
                    return;
                super.onFailure(call, t);
                // While the base class is retrying, the refresh indicator keeps running and the
                // tabs keep their content until the retry finishes.
                if (isRetrying())
                    return;
                swipeLayout.setRefreshing(false);
                pendingFragment.showEmptyMessage(getString(R.string.server_error));
                confirmedFragment.showEmptyMessage(getString(R.string.server_error));
                rejectedFragment.showEmptyMessage(getString(R.string.server_error));
            }
        };

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets the shared static filter, so the next view and its tabs start in the all-pending
        // mode.
        filterMode = 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.filter) {
            // Item indexes match filterMode values, 0 for all pending and 1 for by class, and the
            // current mode is preselected.
            final CharSequence[] items = new CharSequence[]{"Show ALL Pending", "By Class"};
            new AlertDialog.Builder(getActivity())
                    .setTitle("Select Filter")
                    .setSingleChoiceItems(items, filterMode, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            filterMode = which;
                            switch (which) {
                                case 1:
                                    // The by-class view shows the filter row and returns both
                                    // spinners to the placeholder. Data is not reloaded here;
                                    // onRefresh refuses until both spinners are set.
                                    filterContainer.setVisibility(View.VISIBLE);
                                    standardSpinner.setSelection(0);
                                    divisionSpinner.setSelection(0);
                                    break;
                                case 0:
                                    // Going back to one tab restores the pending colour, because
                                    // onPageScrolled no longer recolours in this mode. It then
                                    // reloads all pending leaves.
                                    titleStrip.setBackgroundColor(getResources().getColor(R.color.leave_status_pending));
                                    filterContainer.setBackgroundColor(getResources().getColor(R.color.leave_status_pending));
                                    filterContainer.setVisibility(View.GONE);
                                    swipeLayout.setRefreshing(true);
                                    onRefresh();
                                    break;
                            }
                            // Because getItemPosition returns POSITION_NONE, this makes the pager
                            // re-read the page count and titles for the new mode.
                            pagerAdapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    }).create().show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both paths start the same refresh; onRefresh itself chooses the endpoint from role and
        // filterMode.
        if (userSession.isAdmin() && filterMode == 0) {
            swipeLayout.setRefreshing(true);
            onRefresh();
            return;
        }

        swipeLayout.setRefreshing(true);
        onRefresh();
    }

    private void loadStandards() {
        // If the list holds more than the placeholder, standards are already loaded and nothing
        // happens.
        if (standards.size() > 1)
            return;

        // When offline, the tabs show the no-connection message and no request is sent; the next
        // touch on the spinner retries.
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            CommonUtils.showNoInternetToast(getActivity());
            pendingFragment.showEmptyMessage(getString(R.string.no_record_tv_no_connection));
            confirmedFragment.showEmptyMessage(getString(R.string.no_record_tv_no_connection));
            rejectedFragment.showEmptyMessage(getString(R.string.no_record_tv_no_connection));
            return;
        }

        // The first call comes from onCreateView, before the tab views exist. At that point
        // showEmptyMessage returns without effect, and the tabs set their own prompt in their
        // onCreateView.
        pendingFragment.showEmptyMessage("Please select " + getStringPref("standard") + " and " + getStringPref("division"));
        confirmedFragment.showEmptyMessage("Please select " + getStringPref("standard") + " and " + getStringPref("division"));
        rejectedFragment.showEmptyMessage("Please select " + getStringPref("standard") + " and " + getStringPref("division"));

        // The reply body is parsed as a bare JSON array of standard labels.
        ApiClient.getInstance().getService().fetchStandards(userSession.token).enqueue(new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (getActivity() == null)
                    return;

                try {
                    String responseStr = response.body().string();
                    Gson gson = new Gson();

                    List<String> standardList = gson.fromJson(responseStr, new TypeToken<List<String>>() {
                    }.getType());

                    // The list is rebuilt with the placeholder first. An empty reply leaves only
                    // the placeholder, so the touch listener will try loading again.
                    standards.clear();
                    standards.add(getStringPref("standard"));
                    standards.addAll(standardList);
                    standardSpinner.setAdapter(standardAdapter);

                    if (standardList.size() == 0) {
                        Toast.makeText(getActivity(), getStringPref("standard") + "s not available", Toast.LENGTH_SHORT).show();
                        pendingFragment.showEmptyMessage(getStringPref("standard") + "s not available");
                        confirmedFragment.showEmptyMessage(getStringPref("standard") + "s not available");
                        rejectedFragment.showEmptyMessage(getStringPref("standard") + "s not available");
                    }

                } catch (Exception e) {
                    // A failed parse keeps whatever list was there before and only shows a toast.
                    Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (getActivity() == null)
                    return;
                super.onFailure(call, t);
                // As with the other requests, a retry in progress leaves the tabs unchanged.
                if (isRetrying())
                    return;

                pendingFragment.showEmptyMessage(getActivity().getResources().getString(R.string.server_error));
                confirmedFragment.showEmptyMessage(getActivity().getResources().getString(R.string.server_error));
                rejectedFragment.showEmptyMessage(getActivity().getResources().getString(R.string.server_error));
            }
        });
    }

    @Override
    public void onRefresh() {
        // In the by-class view both spinners must be off their placeholder; otherwise the
        // indicator is stopped and the user is prompted. isAdmin is checked first, so the null
        // spinners of other roles are never read.
        if (userSession.isAdmin() && (filterMode == 1 && (standardSpinner.getSelectedItemPosition() == 0 || divisionSpinner.getSelectedItemPosition() == 0))) {
            swipeLayout.setRefreshing(false);
            Toast.makeText(getActivity(), "Please select " + getStringPref("standard") + " and " + getStringPref("division"), Toast.LENGTH_SHORT).show();
            return;
        }

        // Cleared before the network check, so a pending reload request is dropped even when
        // offline.
        needsReload = false;

        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            swipeLayout.setRefreshing(false);
            // With nothing loaded yet, the tabs explain the lost connection. Otherwise the data
            // already shown stays, and only a toast appears.
            if (leaves.size() == 0) {
                pendingFragment.showEmptyMessage(getString(R.string.no_record_tv_no_connection));
                confirmedFragment.showEmptyMessage(getString(R.string.no_record_tv_no_connection));
                rejectedFragment.showEmptyMessage(getString(R.string.no_record_tv_no_connection));
            } else
                CommonUtils.showNoInternetToast(getActivity());
            return;
        }

        // Admins use the by-standard endpoint, with null standard and division for all pending or
        // with the chosen labels for by class. Every other role gets the plain listing. All
        // requests share leavesCallback.
        if (userSession.isAdmin()) {
            if (filterMode == 0)
                ApiClient.getInstance().getService().fetchLeaveListingByStandard(userSession.token, null, null).enqueue(leavesCallback);
            else
                ApiClient.getInstance().getService().fetchLeaveListingByStandard(userSession.token, standardSpinner.getSelectedItem().toString(), divisionSpinner.getSelectedItem().toString()).enqueue(leavesCallback);
        } else
            ApiClient.getInstance().getService().fetchLeaveListing(userSession.token).enqueue(leavesCallback);
    }

    /**
     * One instance per status tab. It is static, reads the outer static filterMode and sets
     * needsReload. The parent fills it through setItems and showEmptyMessage.
     */
    public static class LeaveListFragment extends BaseFragment {

        RecyclerView recyclerView;
        List<StudentLeaveRecord> items = new ArrayList<>();
        TextView emptyText;
        private FacultyLeaveListAdapter adapter;
        private FacultyLeaveListAdapter.LeaveActionListener itemActionListener;

        /**
         * Index chosen in the approval dialog. It is held in a field because the choice listener
         * and the Done button run in separate callbacks.
         */
        private int selectedAction;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_leave_tab, container, false);
            emptyText = (TextView) rootView.findViewById(R.id.noRecordTextView);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.rvLeave);

            final LinearLayoutManager manager = new LinearLayoutManager(getActivity());

            recyclerView.setLayoutManager(manager);
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), manager.getOrientation()));

            // The last argument is true in the all-pending view or for teachers, and false for
            // admins filtering by class; setItems computes it the same way.
            adapter = new FacultyLeaveListAdapter(getActivity(), items, itemActionListener, getStringPref("roll_no"), filterMode == 0 || userSession.isTeacher());
            recyclerView.setAdapter(adapter);

            // Initial empty state: the offline message, or in the admin by-class view the
            // selection prompt. Otherwise the list as given is shown.
            if (!CommonUtils.isNetworkAvailable(getActivity()))
                showEmptyMessage(getString(R.string.no_record_tv_no_connection));
            else if (userSession.isAdmin() && filterMode == 1)
                showEmptyMessage("Please select " + getStringPref("standard") + " and " + getStringPref("division"));

            return rootView;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The listener is created in onCreate, which runs before onCreateView passes it to the
            // adapter; creating it later would hand the adapter null.
            itemActionListener = new FacultyLeaveListAdapter.LeaveActionListener() {

                @Override
                public void onAttachmentClick(StudentLeaveRecord record, int position) {
                    // Downloads require a non-empty user id; the download call itself receives the
                    // session token.
                    if (TextUtils.isEmpty(userSession.userId)) {
                        Toast.makeText(getActivity(), "Invalid User!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    CommonUtils.downloadAttachment(getActivity(), record.attachmentId, record.fileName, userSession.token);
                }

                @Override
                public void onConfirm(final StudentLeaveRecord record, final int position) {
                    if (!CommonUtils.isNetworkAvailable(getActivity())) {
                        CommonUtils.showNoInternetToast(getActivity());
                        return;
                    }
                    // Reset for each dialog, so it matches the preselected first option if the
                    // user presses Done without choosing.
                    selectedAction = 0;
                    CharSequence[] sequences = new CharSequence[]{"No Action", "Mark as Present", "Mark as Absent"};
                    new AlertDialog.Builder(getActivity()).setTitle("Approval Leave")
                            .setSingleChoiceItems(sequences, 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    selectedAction = which;
                                }
                            })
                            .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    progressDialog.show();
                                    // Sends the chosen dialog index as the action: 0 no action, 1
                                    // present, 2 absent, in the order the options are listed.
                                    ApiClient.getInstance().getService().approveLeave(userSession.token, record.leaveId, selectedAction).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                            if (getActivity() == null)
                                                return;

                                            if (progressDialog.isShowing())
                                                progressDialog.dismiss();

                                            try {
                                                JSONObject responseObject = new JSONObject(response.body().string());
                                                Toast.makeText(getActivity(), responseObject.getString("messages"), Toast.LENGTH_SHORT).show();
                                                // Only an ok status removes the record from this tab
                                                // and marks the other tabs for reload; the server
                                                // message is shown either way.
                                                if (responseObject.getString("status").equalsIgnoreCase("ok")) {
                                                    items.remove(record);
                                                    adapter.notifyItemRemoved(position);
                                                    needsReload = true;
                                                }

                                                // This check also runs after a non-ok status, so a
                                                // tab that is already empty shows the no-pending
                                                // message.
                                                if (items.size() == 0)
                                                    showEmptyMessage(getActivity().getString(R.string.no_pending_leaves_admin));

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                            if (getActivity() == null)
                                                return;

                                            super.onFailure(call, t);
                                            if (isRetrying())
                                                return;

                                            if (progressDialog.isShowing())
                                                progressDialog.dismiss();
                                        }
                                    });
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .create().show();
                }

                @Override
                public void onReject(final StudentLeaveRecord record, final int position) {
                    if (!CommonUtils.isNetworkAvailable(getActivity())) {
                        CommonUtils.showNoInternetToast(getActivity());
                        return;
                    }
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Reject Leave")
                            .setMessage("Are you sure you want to reject this leave request?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    progressDialog.show();

                                    // Rejection reuses approveLeave with an action of -1 and needs
                                    // no choice beyond the confirmation.
                                    ApiClient.getInstance().getService().approveLeave(userSession.token, record.leaveId, -1).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                            if (getActivity() == null)
                                                return;

                                            if (progressDialog.isShowing())
                                                progressDialog.dismiss();

                                            try {
                                                JSONObject responseObject = new JSONObject(response.body().string());
                                                Toast.makeText(getActivity(), responseObject.getString("messages"), Toast.LENGTH_SHORT).show();
                                                if (responseObject.getString("status").equalsIgnoreCase("ok")) {
                                                    // Same as for approval: the record leaves this tab,
                                                    // and the confirmed tab reloads on its next
                                                    // selection.
                                                    items.remove(record);
                                                    adapter.notifyItemRemoved(position);
                                                    needsReload = true;
                                                }

                                                if (items.size() == 0)
                                                    showEmptyMessage(getActivity().getString(R.string.no_pending_leaves_admin));

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                            if (getActivity() == null)
                                                return;

                                            super.onFailure(call, t);
                                            if (isRetrying())
                                                return;

                                            if (progressDialog.isShowing())
                                                progressDialog.dismiss();
                                        }
                                    });

                                }
                            })
                            .setNegativeButton("No", null)
                            .create().show();
                }
            };
        }

        /**
         * Replaces the list and builds a fresh adapter, so the flag given to the adapter follows
         * the current filterMode. It reads the views without a null check, so it must run after
         * this tab's onCreateView.
         */
        void setItems(List<StudentLeaveRecord> newItems) {
            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            items = newItems;
            adapter = new FacultyLeaveListAdapter(getActivity(), items, itemActionListener, getStringPref("roll_no"), filterMode == 0 || userSession.isTeacher());
            recyclerView.setAdapter(adapter);
        }

        void showEmptyMessage(String message) {
            // Returns quietly when the view has not been created yet, so the parent may call this
            // before the tab was ever shown.
            if (emptyText == null)
                return;
            emptyText.setText(message);
            emptyText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * An inner, non-static class, so it can read the outer fragment's tab instances. It uses the
     * child fragment manager because the tabs live inside this fragment.
     */
    private class FacultyLeavePagerAdapter extends FragmentPagerAdapter {
        FacultyLeavePagerAdapter() {
            super(getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return pendingFragment;
                case 1:
                    return confirmedFragment;
                case 2:
                    return rejectedFragment;
            }
            return null;
        }

        /**
         * The tab count follows the filter: 1 for an admin in the all-pending view and 3
         * otherwise.
         */
        @Override
        public int getCount() {
            // only pending fragment
            if (filterMode == 0 && userSession.isAdmin())
                return 1;
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    // In the admin all-pending view, the first tab's title names all pending
                    // leaves rather than the pending status.
                    return (filterMode == 0 && userSession.isAdmin()) ? getString(R.string.student_leave_status_all_pending) : getString(R.string.student_leave_status_pending);
                case 1:
                    return getString(R.string.student_leave_status_confirmed);
                case 2:
                    return getString(R.string.student_leave_status_rejected);
            }
            return "";
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE marks every page as changed. As a result,
            // notifyDataSetChanged after a filter switch refreshes the pages and re-reads the
            // count and titles.
            return POSITION_NONE;
        }
    }
}
