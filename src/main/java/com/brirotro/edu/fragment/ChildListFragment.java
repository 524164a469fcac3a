/*
 * Lists the signed-in parent's children and, when one is tapped, opens the screen named by the
 * childListScreenType argument: an activity for schedule, attendance, result and fees, or a
 * replacement fragment on the back stack for assignment, transportation, quiz, syllabus planner
 * and digital diary. onCreate reads the screen type and builds the click listener, and
 * onCreateView then sets the toolbar title and fills the list. The list comes from the local
 * EduDatabase first; only when it holds no children for this parent are they fetched from the
 * server, stored and reloaded from the database. The chosen child's id and name are read back from
 * the tapped row's text views, not from the adapter's data.
 */
package com.brirotro.edu.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;
import api.SchoolApiService;

import com.brirotro.edu.activity.FeesDetailActivity;
import com.brirotro.edu.activity.ResultExamListActivity;
import com.brirotro.edu.activity.ScheduleDetailsActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.activity.ViewDailyAttendanceActivity;
import com.brirotro.edu.activity.ViewPeriodAttendanceActivity;
import com.brirotro.edu.adapter.ChildListAdapter;
import com.brirotro.edu.beans.StudentBean;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * userSession, prefs and progressDialog are not declared here and are used as inherited members;
 * the host activity must be a SuperActivity because context is cast to it for titles and fragment
 * transactions.
 */
public class ChildListFragment extends BaseFragment {
    ListView childListView;
    TextView noRecordTextView;
    TextView selectChildTextView;
    private AdapterView.OnItemClickListener itemClickListener;
    private Context context;
    /**
     * Set once in onCreate and read by both the click listener and onCreateView; every comparison
     * against it ignores case, so "Schedule" and "schedule" pick the same branch.
     */
    private String screenType;
    private EduDatabase database;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so context and screenType are ready when the title
        // and list are set up; the fragment must be created with an arguments bundle holding
        // childListScreenType, because the lookup just below reads it without a null check.
        context = getActivity();

        // current screen flag
        screenType = getArguments().getString("childListScreenType");

        // Chooses the destination for the tapped child by screenType: fragment branches build
        // their own arguments and return early, while activity branches only assign intent and
        // share the extras and launch at the end.
        itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long i) {

                // Stays null on the fragment paths, which all return before it is used.
                Intent intent = null;
                if (screenType.equalsIgnoreCase("schedule")) {
                    intent = new Intent(context, ScheduleDetailsActivity.class);

                } else if (screenType.equalsIgnoreCase("attendance")) {
                    // The daily attendance screen opens only when the session's attendanceType
                    // equals Daily ignoring case; any other value opens the period attendance
                    // screen.
                    if(userSession.attendanceType.equalsIgnoreCase("Daily"))
                        intent = new Intent(context, ViewDailyAttendanceActivity.class);
                    else
                        intent = new Intent(context, ViewPeriodAttendanceActivity.class);

                } else if (screenType.equalsIgnoreCase("assignment")) {
                    Fragment assignmentFragment = new AssignmentListFragment();

                    Bundle args = new Bundle();
                    // The id and name are trimmed here, while the activity branches at the end
                    // pass the same text untrimmed.
                    args.putString("Student_id", ((TextView) view.findViewById(R.id.student_id)).getText().toString().trim());
                    args.putString("Student_name", ((TextView) view.findViewById(R.id.student_name)).getText().toString().trim());
                    assignmentFragment.setArguments(args);

                    // Inserting fragment
                    FragmentManager fragManager = ((SuperActivity) context).getSupportFragmentManager();
                    // Works through the host SuperActivity's support fragment manager, and the
                    // replace below swaps out whatever occupies fragment_container.
                    FragmentTransaction fragTransaction = fragManager.beginTransaction();
                    // With a null name, Back pops just this transaction and brings the child list
                    // back.
                    fragTransaction.addToBackStack(null);
                    // Sets the enter, exit, pop-enter and pop-exit animations; it has to come
                    // before replace so the animations apply to that operation.
                    fragTransaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                    // commitAllowingStateLoss commits even after the activity has saved its state,
                    // so a tap late in the lifecycle does not throw, though the change can be lost
                    // if that saved state is restored.
                    fragTransaction.replace(R.id.fragment_container, assignmentFragment).commitAllowingStateLoss();
                    // Returning keeps this path away from the shared extras at the end, where
                    // intent is still null.
                    return;

                } else if (screenType.equalsIgnoreCase("transportation")) {
                    Fragment routeFragment = new RouteChoiceSelectionFragment();

                    Bundle bundle = new Bundle();
                    // Passes isPickup as -1, plus the child's name and id under childName and
                    // userID, keys that differ from the Student_id and Student_name used by the
                    // assignment branch.
                    bundle.putInt("isPickup", -1);
                    bundle.putString("childName", ((TextView) view.findViewById(R.id.student_name)).getText().toString().trim());
                    bundle.putString("userID", ((TextView) view.findViewById(R.id.student_id)).getText().toString().trim());
                    routeFragment.setArguments(bundle);

                    // Inserting fragment
                    FragmentManager fragManager = ((SuperActivity) context).getSupportFragmentManager();
                    FragmentTransaction fragTransaction = fragManager.beginTransaction();
                    fragTransaction.addToBackStack(null);
                    fragTransaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                    fragTransaction.replace(R.id.fragment_container, routeFragment).commitAllowingStateLoss();
                    return;
                } else if (screenType.equalsIgnoreCase("result")) {
                    intent = new Intent(context, ResultExamListActivity.class);

                } else if (screenType.equalsIgnoreCase("fees")) {

                    intent = new Intent(context, FeesDetailActivity.class);

                } else if (screenType.equalsIgnoreCase("quiz")) {
                    Fragment quizFragment = new QuizModuleFragment();

                    Bundle bundle = new Bundle();
                    // The quiz screen receives only the child's id, under userID.
                    bundle.putString("userID", ((TextView) view.findViewById(R.id.student_id)).getText().toString().trim());
                    quizFragment.setArguments(bundle);

                    // Inserting fragment
                    FragmentManager fragManager = ((SuperActivity) context).getSupportFragmentManager();
                    FragmentTransaction fragTransaction = fragManager.beginTransaction();
                    fragTransaction.addToBackStack(null);
                    fragTransaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                    fragTransaction.replace(R.id.fragment_container, quizFragment).commitAllowingStateLoss();
                    return;
                } else if (screenType.equalsIgnoreCase("syllabus_planner")) {
                    Fragment syllabusPlannerFragment = new SyllabusPlannerSubjectListListFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("userID", ((TextView) view.findViewById(R.id.student_id)).getText().toString().trim());
                    // userID is trimmed but studentName is passed as displayed, untrimmed.
                    bundle.putString("studentName", ((TextView) view.findViewById(R.id.student_name)).getText().toString());
                    syllabusPlannerFragment.setArguments(bundle);

                    // Inserting fragment
                    FragmentManager fragManager = ((SuperActivity) context).getSupportFragmentManager();
                    FragmentTransaction fragTransaction = fragManager.beginTransaction();
                    fragTransaction.addToBackStack(null);
                    fragTransaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                    fragTransaction.replace(R.id.fragment_container, syllabusPlannerFragment).commitAllowingStateLoss();
                    return;
                } else if (screenType.equalsIgnoreCase("digital_diary")) {
                    Fragment digitalDiaryFragment = new DigitalDiaryNoteListingFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("userID", ((TextView) view.findViewById(R.id.student_id)).getText().toString().trim());
                    bundle.putString("studentName", ((TextView) view.findViewById(R.id.student_name)).getText().toString());
                    digitalDiaryFragment.setArguments(bundle);

                    // Inserting fragment
                    FragmentManager fragManager = ((SuperActivity) context).getSupportFragmentManager();
                    FragmentTransaction fragTransaction = fragManager.beginTransaction();
                    fragTransaction.addToBackStack(null);
                    fragTransaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                    fragTransaction.replace(R.id.fragment_container, digitalDiaryFragment).commitAllowingStateLoss();
                    return;
                }
                // Reached only by schedule, attendance, result and fees, which all set intent; a
                // screenType matching no branch must not reach this point, since intent would then
                // be null.
                intent.putExtra("Student_id", ((TextView) view.findViewById(R.id.student_id)).getText().toString());
                intent.putExtra("Student_name", ((TextView) view.findViewById(R.id.student_name)).getText().toString());
                startActivity(intent);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_child_list, container, false);

        // Picks the toolbar title from the same screen types the listener handles; a value
        // matching none of them leaves the current title unchanged.
        if (screenType.equalsIgnoreCase("schedule")) {
            ((SuperActivity) context).setToolbarTitle(getString(R.string.timetable_title));

        } else if (screenType.equalsIgnoreCase("attendance")) {
            ((SuperActivity) context).setToolbarTitle(getString(R.string.attendance_title));

        } else if (screenType.equalsIgnoreCase("assignment")) {
            ((SuperActivity) context).setToolbarTitle(getString(R.string.assignment_title));

        } else if (screenType.equalsIgnoreCase("transportation")) {
            ((SuperActivity) context).setToolbarTitle(getString(R.string.transportation_title));

        } else if (screenType.equalsIgnoreCase("result")) {
            ((SuperActivity) context).setToolbarTitle(getString(R.string.result_title));

        } else if (screenType.equalsIgnoreCase("fees")) {
            ((SuperActivity) context).setToolbarTitle(getString(R.string.fragment_fees_title));

        } else if (screenType.equalsIgnoreCase("quiz")) {
            ((SuperActivity) context).setToolbarTitle(getString(R.string.fragment_quiz_title));

        } else if (screenType.equalsIgnoreCase("syllabus_planner")) {
            ((SuperActivity) context).setToolbarTitle(getString(R.string.fragment_syllabus_planner_title));
        } else if (screenType.equalsIgnoreCase("digital_diary")) {
            ((SuperActivity) context).setToolbarTitle(getString(R.string.digital_diary_title));
        }

        // Ad view
        loadAd(view.findViewById(R.id.adView), 48);

        // These views are shared with the network callback below, which may run after this method
        // has returned.
        noRecordTextView = (TextView) view.findViewById(R.id.noRecordTextView);
        selectChildTextView = (TextView) view.findViewById(R.id.select_child);
        childListView = (ListView) view.findViewById(R.id.child_listview);

        // Initializing database
        database = new EduDatabase(context);

        // Children stored earlier for this parent are shown without any network call; the server
        // is queried only when this list is empty.
        ArrayList<StudentBean> childList = database.getChildren(
                userSession.userId);

        // if children are available in local database
        if (!childList.isEmpty()) {
            ChildListAdapter childAdapter = new ChildListAdapter(context, childList);

            // attaching adapter to listview
            childListView.setAdapter(childAdapter);
        }

        // Else getting the children from server
        else {
            // If device is connected to internet
            if (CommonUtils.isNetworkAvailable(context)) {

                // The editor is created here so the callback, an inner class, can capture it as a
                // final local.
                final SharedPreferences.Editor editor = prefs.edit();

                // The callback is built with progressDialog, and both of its paths dismiss that
                // dialog themselves once they are done.
                ApiCallback<ResponseBody> childListCallback = new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            // body() is null for an unsuccessful HTTP response; the resulting
                            // exception is caught below and shown as a parse-error toast like any
                            // malformed JSON.
                            String body = response.body().string();

                            JSONObject rootObject = new JSONObject(body);

                            // 1. Checking whether response is valid or not
                            if (rootObject.getString("status").equalsIgnoreCase("ok")) {
                                // A status other than ok fills nothing and shows nothing but the
                                // closing of the dialog; a missing status or data key throws and
                                // falls to the catch.
                                JSONArray jsonArrayData = rootObject.getJSONArray("data");

                                // An ok response with no children swaps the list for the no-data
                                // message instead of leaving an empty list.
                                if (jsonArrayData.length() == 0) {
                                    noRecordTextView.setText(context.getResources().getString(R.string.children_no_data));
                                    // To hide the "select your child" textview
                                    selectChildTextView.setVisibility(View.GONE);
                                    CommonUtils.setEmptyView(childListView, noRecordTextView);
                                } else {

                                    EduDatabase db = new EduDatabase(context);

                                    // Storing every child that is not yet in the local database
                                    for (int i = 0; i < jsonArrayData.length(); i++) {
                                        // getString throws when a child lacks user_id, first_name
                                        // or user_name, ending the loop in the catch; children
                                        // inserted before that point stay stored.
                                        JSONObject child = jsonArrayData.getJSONObject(i);

                                        // A child already stored for this parent is skipped, so
                                        // repeated fetches do not duplicate rows.
                                        if(!db.hasChild(userSession.userId,
                                                child.getString("user_id"))){
                                            db.insertChild(userSession.userId, child.getString("user_id"),
                                                    child.getString("first_name"),
                                                    child.getString("user_name"));
                                        }
                                    }

                                    // Reloading from the database rather than adapting the JSON
                                    // directly means the list shows every child now stored for
                                    // this parent, including ones kept from earlier fetches.
                                    ArrayList<StudentBean> childList = db.getChildren(
                                            userSession.userId);

                                    ChildListAdapter childAdapter = new ChildListAdapter(context, childList);

                                    // attaching adapter to listview
                                    childListView.setAdapter(childAdapter);

                                    editor.apply();

                                }
                            }
                        } catch (Exception e) {
                            // Any failure while reading, parsing or storing ends here with a short
                            // toast; the list keeps whatever state it had.
                            Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        // Runs after both the success path and the catch, so the dialog closes on
                        // every response.
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // The base callback may handle the failure itself by resending a timed-out
                        // call. When it does, this method stops before touching the views.
                        super.onFailure(call, t);

                        if (isRetrying()) {
                            return;
                        }

                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                        // Reached only when the base callback is not retrying, so the error text
                        // appears once, after the last attempt.
                        noRecordTextView.setText(context.getResources().getString(R.string.server_error));

                        // To hide the "select your child" textview
                        selectChildTextView.setVisibility(View.GONE);
                        CommonUtils.setEmptyView(childListView, noRecordTextView);
                    }
                };
                // Shown before the request is queued so it is already visible when either callback
                // path checks and dismisses it.
                progressDialog.show();

                SchoolApiService apiService = ApiClient.getInstance().getService();
                // The request carries the session token and the parent's userId, the same id used
                // as the key for the local child rows.
                apiService.fetchStudentListByParent(userSession.token, userSession.userId).enqueue(childListCallback);
            } else {
                // Offline with nothing stored locally: the list is replaced by a text-and-image
                // empty view and no request is made.
                noRecordTextView.setText("No Connection");
                noRecordTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
                CommonUtils.setEmptyView(childListView, noRecordTextView);
            }
        }

        try {
            // Attached on every path, so rows added later by the network callback respond to taps
            // without attaching the listener again.
            childListView.setOnItemClickListener(itemClickListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

}
