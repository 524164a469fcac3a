/*
 * Fetches the signed-in parent's children from the server each time the view is created and shows
 * each child's name, GR number and id in a list; tapping a row opens ProfileFragment for that
 * child. onCreate builds the click listener and the network callback, onCreateView clears the two
 * parallel lists and starts loadChildren, and the callback fills the lists and attaches
 * ChildrenAdapter. childItems and childUserNames share indices, so position n in the list refers
 * to the same child in both.
 */
package com.brirotro.edu.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;
import api.SchoolApiService;

import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.beans.ChildItem;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unlike the list that reads children from the local database, this screen has no local copy and
 * shows an empty view when offline.
 */
public class ChildrenFragment extends BaseFragment {

    private Context context;

    /**
     * Replaced on every tap, so it only ever refers to the most recently opened profile.
     */
    private Fragment profileFragment;
    private AdapterView.OnItemClickListener itemClickListener;
    private ChildrenAdapter childrenAdapter;
    private ArrayList<ChildItem> childItems;
    private ListView childrenListView;
    private TextView noRecordTextView;
    private ApiCallback<ResponseBody> childrenCallback;
    private LinearLayout headerLayout;
    private TextView headerTextView;
    /**
     * Kept in step with childItems by index, since ChildItem is built without the user_name.
     */
    private ArrayList<String> childUserNames;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();

        // Called once per fragment creation, before loadChildren asks ApiClient for its service.
        ApiClient.getInstance().createService();

        itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                profileFragment = new ProfileFragment();

                Bundle args = new Bundle();
                // The id and name come from the row's text views, which getView fills from the
                // matching ChildItem; the username comes from the parallel list at the same
                // position.
                args.putString("Student_id", ((TextView) view.findViewById(R.id.profile_child_id)).getText().toString().trim());
                args.putString("Child_name", ((TextView) view.findViewById(R.id.profile_child_name)).getText().toString().trim());
                args.putString("Child_username", childUserNames.get(position));

                profileFragment.setArguments(args);

                // Inserting fragment
                FragmentManager fragManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragTransaction = fragManager.beginTransaction();
                fragTransaction.addToBackStack(null);
                fragTransaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                // Back pops this transaction and returns to the children list, and
                // commitAllowingStateLoss lets a tap after state saving go through instead of
                // throwing.
                fragTransaction.replace(R.id.fragment_container, profileFragment).commitAllowingStateLoss();
            }
        };

        // Built once in onCreate but uses views and lists assigned in onCreateView, which always
        // runs before the request it handles is sent.
        childrenCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {

                    // body() is null for an unsuccessful HTTP response; that exception lands in
                    // the catch and shows the parse-error message.
                    String body = response.body().string();

                    JSONObject rootObject = new JSONObject(body);

                    // 1. Checking whether response is valid or not
                    if (rootObject.getString("status").equalsIgnoreCase("ok")) {
                        JSONArray jsonArrayData = rootObject.getJSONArray("data");

                        // Looping through the whole json array object to generate the children list
                        for (int i = 0; i < jsonArrayData.length(); i++) {
                            JSONObject child = jsonArrayData.getJSONObject(i);
                            // The username is added just before the matching ChildItem, so both
                            // lists grow together; a missing key ends the loop in the catch, and
                            // rows added before it stay in the lists while no adapter is attached.
                            childUserNames.add(child.getString("user_name"));

                            // ChildItem takes the name, GR number and user id in that order,
                            // matching the getters used by getView.
                            childItems.add(new ChildItem(child.getString("first_name"), child.getString("gr_number"), child.getString("user_id")));
                        }

                        childrenAdapter = new ChildrenAdapter();
                        // A new adapter is attached after the loop, so it sees the complete list
                        // at once.
                        childrenListView.setAdapter(childrenAdapter);
                        childrenListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    } else {
                        // A non-ok status hides the header and shows the server's own messages
                        // text as the empty view.
                        headerLayout.setVisibility(View.GONE);
                        noRecordTextView.setText(rootObject.getString("messages"));
                        CommonUtils.setEmptyView(childrenListView, noRecordTextView);
                    }

                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    // Parse failures show in both the empty view and a toast, after the dialog is
                    // closed.
                    noRecordTextView.setText(R.string.toast_parsing_error);
                    CommonUtils.setEmptyView(childrenListView, noRecordTextView);
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);

                // When the base callback resends the call, it stops here so the dialog stays up
                // and no error is shown yet.
                if (isRetrying()) {
                    return;
                }

                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                noRecordTextView.setText(context.getResources().getString(R.string.server_error));
                CommonUtils.setEmptyView(childrenListView, noRecordTextView);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Setting toolbar title
        ((SuperActivity) context).setToolbarTitle(getString(R.string.children_title));
        View view = inflater.inflate(R.layout.fragment_childeren, container, false);

        headerTextView = (TextView) view.findViewById(R.id.header_view_textview);
        // The header text comes from the stored gr_no preference, not from the fetched children.
        headerTextView.setText(getStringPref("gr_no"));

        noRecordTextView = (TextView) view.findViewById(R.id.noRecordTextView);
        childrenListView = (ListView) view.findViewById(R.id.childern_profile_list);
        headerLayout = (LinearLayout) view.findViewById(R.id.relative_for_header);

        childrenListView.setOnItemClickListener(itemClickListener);

        // Recreated each time the view is built, so children from an earlier visit are not added
        // twice when the request is sent again.
        childItems = new ArrayList<>();
        childUserNames = new ArrayList<>();

        if (CommonUtils.isNetworkAvailable(context)) {
            loadChildren();
        } else {
            // Offline, the empty view keeps the layout's own text and gains the no-connection
            // image, and no request is sent.
            noRecordTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            CommonUtils.setEmptyView(childrenListView, noRecordTextView);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // The shared progress dialog is closed before the fragment goes away, in case a request is
        // still running.
        CommonUtils.dismissDialog(progressDialog);
        super.onDestroy();
    }

    private void loadChildren() {
        // Shown before the request is queued; every non-retry callback path dismisses it.
        progressDialog.show();
        SchoolApiService apiService = ApiClient.getInstance().getService();
        apiService.searchStudentsByParent(userSession.token, userSession.userId).enqueue(childrenCallback);
    }


    private class ChildrenAdapter extends BaseAdapter {
        public ChildrenAdapter() {
            super();
        }

        public int getCount() {
            // Reads the fragment's list directly, so the row count always matches childItems.
            return childItems.size();
        }

        public Object getItem(int position) {
            return childItems.get(position);
        }

        public long getItemId(int position) {
            // Positions serve as ids, which is why the click listener takes the username by
            // position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row
            ViewHolder holder;
            // 1. Checking if view has been created
            if (convertView == null) {
                // A new row is inflated only when the ListView has no recycled view to hand back;
                // otherwise the holder stored in its tag is reused.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_row_children, parent, false);

                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.profile_child_name);
                holder.grNumberView = (TextView) convertView.findViewById(R.id.child_gr_number);
                holder.idView = (TextView) convertView.findViewById(R.id.profile_child_id);

                // The tag can be any Object, this just happens to be the ViewHolder
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every field is rebound on every call, so a recycled row never keeps text from the
            // child it showed before.
            holder.nameView.setText(childItems.get(position).getName());
            holder.grNumberView.setText(childItems.get(position).getGrNumber());
            holder.idView.setText(childItems.get(position).getUserId());

            return convertView;
        }

        private class ViewHolder {
            private TextView nameView;
            private TextView grNumberView;
            private TextView idView;
        }
    }


}
