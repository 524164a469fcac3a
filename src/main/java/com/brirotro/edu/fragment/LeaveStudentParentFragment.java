/*
 * Shows a user's leave requests split into pending, confirmed and rejected tabs, with
 * pull-to-refresh and a button that opens the apply-leave screen. onCreateView creates the three
 * tab fragments, the pager adapter that serves them and one callback reused by every fetch, and
 * onViewCreated then starts the first fetch through onRefresh. The callback parses the JSON reply,
 * sorts requests by status code into the tabs and shows a message in each tab when there is
 * nothing to list or the call fails. A RESULT_OK return from the apply screen fetches again.
 * Inside a tab, tapping a leave asks for confirmation before sending a cancel request, and the
 * attachment action downloads the file.
 */
package com.brirotro.edu.fragment;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.activity.ApplyStudentLeaveActivity;
import com.brirotro.edu.adapter.LeaveListAdapter;
import com.brirotro.edu.beans.LeaveRequest;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.PagerClickTitleStrip;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LeaveStudentParentFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Request code that lets onActivityResult recognise the apply-leave screen's result.
     */
    private static final int APPLY_FOR_LEAVE_REQUEST = 14;
    private ViewPager pager;
    /**
     * Built once in onCreateView and reused by every onRefresh call, so each reply updates the
     * current three tab fragments.
     */
    private ApiCallback<ResponseBody> requestCallback;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Last parsed list; onRefresh checks its size when offline to choose between tab messages and
     * a toast.
     */
    private List<LeaveRequest> leaves = new ArrayList<>();
    /**
     * Static, so the value outlives this instance and is shared by every instance; it is set again
     * each time the view is created.
     */
    private static boolean singleChildMode;
    /**
     * Held as fields so the callback can fill the tabs directly instead of asking the pager for
     * them.
     */
    private LeaveListFragment pendingFragment, confirmedFragment, rejectedFragment;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK)
            return;

        // Only the apply-leave result triggers a reload; other request codes are ignored.
        switch (requestCode) {
            case APPLY_FOR_LEAVE_REQUEST:
                // The spinner is switched on by hand because calling onRefresh directly does not
                // show it.
                swipeLayout.setRefreshing(true);
                onRefresh();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_leave_tabs, container, false);
        setActionBarTitle(getString(R.string.fragment_leave_title));
        loadAd(view.findViewById(R.id.adView), 61);

        ApiClient.getInstance().createService();
        pendingFragment = new LeaveListFragment();
        confirmedFragment = new LeaveListFragment();
        rejectedFragment = new LeaveListFragment();

        // Colours in tab order, so index 0 is pending, 1 confirmed and 2 rejected, matching the
        // pager positions.
        final Integer[] colors = {
                getActivity().getResources().getColor(R.color.leave_status_pending),
                getActivity().getResources().getColor(R.color.leave_status_confirmed),
                getActivity().getResources().getColor(R.color.leave_status_rejected)
        };

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        swipeLayout.setColorSchemeResources(R.color.purple);
        swipeLayout.setOnRefreshListener(this);

        View fab = view.findViewById(R.id.fabApplyLeave);
        fab.setVisibility(View.VISIBLE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent applyIntent = new Intent(getActivity(), ApplyStudentLeaveActivity.class);
                startActivityForResult(applyIntent, APPLY_FOR_LEAVE_REQUEST);
            }
        });

        pager = (ViewPager) view.findViewById(R.id.pager);
        final PagerClickTitleStrip titleStrip = (PagerClickTitleStrip) view.findViewById(R.id.pagerTitleStrip);

        final LeavePagerAdapter pagerAdapter = new LeavePagerAdapter();
        pager.setAdapter(pagerAdapter);
        // A limit of 2 keeps pages up to two away from the current one alive, so with three tabs
        // all of them stay created and every tab can be updated by a reply.
        pager.setOffscreenPageLimit(2);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Blend the title strip colour between the neighbouring tabs while swiping
                if (position < pagerAdapter.getCount() - 1 && position < colors.length - 1) {
                    titleStrip.setBackgroundColor((int) new ArgbEvaluator().evaluate(positionOffset, colors[position], colors[position + 1]));
                } else {
                    titleStrip.setBackgroundColor(colors[colors.length - 1]);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Passes null where the cancel request passes its progress dialog; this fetch shows
        // progress through the swipe layout instead.
        requestCallback = new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Drops the reply when the fragment is no longer attached, since getString and the
                // broadcast below need an activity.
                if (getActivity() == null) return;
                swipeLayout.setRefreshing(false);

                try {
                    // A null body or a missing "status" or "data" key throws here and lands in the
                    // catch below, which shows the generic error in all three tabs.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("on_app_foreground").putExtra("dashboard_item", 28));

                        leaves.clear();
                        // The field is reassigned to the new list Gson builds, so the clear above
                        // only empties the previous list object.
                        leaves = new Gson().fromJson(jsonObject.getString("data"), new TypeToken<List<LeaveRequest>>() {
                        }.getType());

                        if (leaves.size() == 0) {
                            pendingFragment.showEmptyMessage(getString(R.string.no_record));
                            confirmedFragment.showEmptyMessage(getString(R.string.no_record));
                            rejectedFragment.showEmptyMessage(getString(R.string.no_record));
                        } else {
                            List<LeaveRequest> pendedLeaves = new ArrayList<>(),
                                    confirmedLeaves = new ArrayList<>(),
                                    rejectedLeaves = new ArrayList<>();

                            for (LeaveRequest leave : leaves) {
                                // Status codes map 0 to pending, 1 to confirmed and -1 to
                                // rejected; any other value goes into no tab. Example: statuses
                                // [0, 1, 1, 2] give one pending, two confirmed, none rejected and
                                // drop the 2, so the rejected tab shows its empty message.
                                switch (leave.status) {
                                    case 0:
                                        pendedLeaves.add(leave);
                                        break;
                                    case 1:
                                        confirmedLeaves.add(leave);
                                        break;
                                    case -1:
                                        rejectedLeaves.add(leave);
                                        break;
                                }
                            }

                            // setLeaves makes each list visible, so the empty checks have to come
                            // after it to switch an empty tab back to its message.
                            pendingFragment.setLeaves(pendedLeaves);
                            confirmedFragment.setLeaves(confirmedLeaves);
                            rejectedFragment.setLeaves(rejectedLeaves);

                            if (pendedLeaves.size() == 0)
                                pendingFragment.showEmptyMessage(getString(R.string.no_pending_leaves_parent));
                            if (confirmedLeaves.size() == 0)
                                confirmedFragment.showEmptyMessage(getString(R.string.no_confirmed_leaves_parent));
                            if (rejectedLeaves.size() == 0)
                                rejectedFragment.showEmptyMessage(getString(R.string.no_rejected_leaves_parent));
                        }

                    } else {
                        // A non-ok status shows the server's "messages" text in every tab.
                        pendingFragment.showEmptyMessage(jsonObject.getString("messages"));
                        confirmedFragment.showEmptyMessage(jsonObject.getString("messages"));
                        rejectedFragment.showEmptyMessage(jsonObject.getString("messages"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    pendingFragment.showEmptyMessage(getString(R.string.toast_something_went_wrong));
                    confirmedFragment.showEmptyMessage(getString(R.string.toast_something_went_wrong));
                    rejectedFragment.showEmptyMessage(getString(R.string.toast_something_went_wrong));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (getActivity() == null) return;

                // When isRetrying() is true after the base handler runs, the spinner and tab
                // contents are left unchanged for a later callback to settle.
                super.onFailure(call, t);
                if (isRetrying()) return;
                swipeLayout.setRefreshing(false);

                pendingFragment.showEmptyMessage(getString(R.string.server_error));
                confirmedFragment.showEmptyMessage(getString(R.string.server_error));
                rejectedFragment.showEmptyMessage(getString(R.string.server_error));
            }
        };

        // Each tab reads this flag when it builds its adapter, and the third adapter argument is
        // true only for a parent who does not have exactly one child.
        singleChildMode = userSession.isParent() && new EduDatabase(getActivity()).getChildren(userSession.userId).size() == 1;

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // Opens the confirmed tab (position 1) when the caller passes show_confirmed_tab as
            // true; missing arguments or a missing key leave the pager on the pending tab.
            if (getArguments() != null && getArguments().getBoolean("show_confirmed_tab", false) && pager != null)
                pager.setCurrentItem(1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The first load starts as soon as the view exists, with the spinner shown by hand as in
        // onActivityResult.
        swipeLayout.setRefreshing(true);
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // When offline with nothing loaded yet, each tab shows the no-connection text; when data
        // is already shown, the tabs keep it and only a toast appears.
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            swipeLayout.setRefreshing(false);

            if (leaves.size() == 0) {
                pendingFragment.showEmptyMessage(getString(R.string.no_record_tv_no_connection));
                confirmedFragment.showEmptyMessage(getString(R.string.no_record_tv_no_connection));
                rejectedFragment.showEmptyMessage(getString(R.string.no_record_tv_no_connection));
            } else
                CommonUtils.showNoInternetToast(getActivity());

            return;
        }

        // The request runs asynchronously, and its reply or failure arrives in requestCallback.
        ApiClient.getInstance().getService().fetchLeaveListing(userSession.token).enqueue(requestCallback);
    }

    /**
     * One tab's list. The parent pushes content in through setLeaves or showEmptyMessage, and
     * onCreateView starts the tab with an empty adapter.
     */
    public static class LeaveListFragment extends BaseFragment {
        RecyclerView recyclerView;
        TextView noRecordText;
        private LeaveListAdapter adapter;
        List<LeaveRequest> leaves = new ArrayList<>();
        LeaveListAdapter.LeaveActionListener adapterListener;

        /**
         * Returns early while the tab has no view, because noRecordText is set only in
         * onCreateView.
         */
        void showEmptyMessage(String message) {
            if (noRecordText == null) return;

            noRecordText.setText(message);
            noRecordText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Created once in onCreate and passed to every adapter this tab builds, so row actions
            // keep working after setLeaves replaces the adapter.
            adapterListener = new LeaveListAdapter.LeaveActionListener() {
                @Override
                public void onLeaveClicked(final LeaveRequest leave, final int position) {
                    if (!CommonUtils.isNetworkAvailable(getActivity())) {
                        CommonUtils.showNoInternetToast(getActivity());
                        return;
                    }

                    new AlertDialog.Builder(getActivity())
                            .setTitle("Confirm Cancel Leave")
                            .setMessage("Are you sure you cancel this leave request?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    progressDialog.show();
                                    // The cancel request is keyed by the leave's id and the
                                    // session token, and the shared progress dialog is handed to
                                    // the callback.
                                    ApiClient.getInstance().getService().cancelLeave(userSession.token, leave.leaveId).enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                            if (getActivity() == null) return;
                                            if (progressDialog.isShowing())
                                                progressDialog.dismiss();

                                            try {
                                                JSONObject jsonObject = new JSONObject(response.body().string());
                                                Toast.makeText(getActivity(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();

                                                if (jsonObject.getString("status").equalsIgnoreCase("ok")) {
                                                    // The row is removed only on an ok status; position
                                                    // is the one captured at click time, so it must
                                                    // still be the row's index when the reply arrives.
                                                    leaves.remove(leave);
                                                    adapter.notifyItemRemoved(position);
                                                }

                                                // An emptied list shows the pending-tab message
                                                // whichever tab this fragment is.
                                                if (leaves.size() == 0)
                                                    showEmptyMessage(getActivity().getString(R.string.no_pending_leaves_parent));

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                            if (getActivity() == null) return;
                                            super.onFailure(call, t);
                                            if (isRetrying()) return;
                                            if (progressDialog.isShowing())
                                                progressDialog.dismiss();
                                        }
                                    });
                                }
                            }).setNegativeButton("No", null).create().show();
                }

                @Override
                public void onAttachmentClicked(LeaveRequest leave, int position) {
                    // A null or empty token stops the download with a toast.
                    if (TextUtils.isEmpty(userSession.token)) {
                        Toast.makeText(getActivity(), "Invalid User!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    CommonUtils.downloadAttachment(getActivity(), leave.attachmentId, leave.fileName, userSession.token);
                }
            };
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_leave_tab, container, false);
            noRecordText = (TextView) view.findViewById(R.id.noRecordTextView);
            recyclerView = (RecyclerView) view.findViewById(R.id.rvLeave);

            final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
            // Starts on the fragment's own empty list; real data arrives later through setLeaves.
            adapter = new LeaveListAdapter(getActivity(), leaves, userSession.isParent() && !singleChildMode, adapterListener);
            recyclerView.setAdapter(adapter);

            // Offline shows the no-connection text, while an online admin gets a prompt built from
            // the stored standard and division preferences.
            if (!CommonUtils.isNetworkAvailable(getActivity()))
                showEmptyMessage(getString(R.string.no_record_tv_no_connection));
            else if (userSession.isAdmin()) {
                showEmptyMessage("Please select " + getStringPref("standard") + " and " + getStringPref("division"));
            }

            return view;
        }

        /**
         * Replaces both the stored list and the adapter rather than updating the old adapter, so
         * later cancellations remove rows from this new list. It uses the views directly, so it
         * relies on onCreateView having run.
         */
        void setLeaves(List<LeaveRequest> leaves) {
            noRecordText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter = new LeaveListAdapter(getActivity(), this.leaves = leaves, userSession.isParent() && !singleChildMode, adapterListener);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Serves the three tab fields by position, in the same order as the colours and the page
     * titles.
     */
    private class LeavePagerAdapter extends FragmentPagerAdapter {

        LeavePagerAdapter() {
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
                default:
                    // getCount returns 3, so the pager never asks for a position past 2.
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.student_leave_status_pending);
                case 1:
                    return getString(R.string.student_leave_status_confirmed);
                case 2:
                    return getString(R.string.student_leave_status_rejected);
                default:
                    return "";
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed whenever
            // notifyDataSetChanged is called.
            return POSITION_NONE;
        }
    }
}
