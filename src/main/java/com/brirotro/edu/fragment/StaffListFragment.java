/*
 * Lists staff profiles fetched once when the view is created, with a toolbar search that filters
 * through the adapter's own Filter. onCreateView builds the adapter over staffList and then calls
 * loadStaff, which appends the server's list to staffList and notifies the adapter.
 * updateVisibility and showMessage switch between the list and a no-record text, depending on
 * whether staffList is empty. Tapping a row opens the profile screen with that row serialized as
 * JSON.
 */
package com.brirotro.edu.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.brirotro.edu.activity.StaffProfileActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.StaffListAdapter;
import com.brirotro.edu.beans.StaffProfile;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StaffListFragment extends BaseFragment implements SearchView.OnQueryTextListener {

    private SearchView searchView;
    private RecyclerView recyclerView;
    private TextView noRecordText;

    /**
     * The adapter is built over this exact instance, so it must be changed in place. Reassigning
     * it once the adapter is built would detach the adapter from it.
     */
    private List<StaffProfile> staffList = new ArrayList<>();

    private StaffListAdapter adapter;
    private StaffListAdapter.OnStaffClickListener itemClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate so that onCreateOptionsMenu is called and the search item is built.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_staff_list, menu);

        // The search view takes its searchable info from the hosting activity. The submit button
        // is off because filtering happens on each text change.
        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_staff_list, container, false);

        // The service must exist before loadStaff calls getService below.
        ApiClient.getInstance().createService();
        loadAd(view.findViewById(R.id.adView), 77);

        noRecordText = (TextView) view.findViewById(R.id.noRecordTextView);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv);


        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation()));

        // A fresh list for each view, assigned before the adapter is built, so the adapter and
        // loadStaff share this one instance.
        staffList = new ArrayList<>();

        itemClickListener = new StaffListAdapter.OnStaffClickListener() {
            @Override
            public void onItemClick(StaffProfile item, int position) {
                Intent i = new Intent(getActivity(), StaffProfileActivity.class);
                i.putExtra("staffBean", new Gson().toJson(item));
                startActivity(i);
            }
        };
        adapter = new StaffListAdapter(getActivity(), staffList, itemClickListener);
        recyclerView.setAdapter(adapter);

        // Starting offline shows a no-connection image and message instead of fetching.
        if (CommonUtils.isNetworkAvailable(getActivity()))
            loadStaff();
        else {
            noRecordText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection_image, 0, 0);
            showMessage(getString(R.string.internet_connection_message));
        }

        return view;
    }

    private void loadStaff() {
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            CommonUtils.showNoInternetToast(getActivity());
            return;
        }

        // Dismissed in onResponse, or in onFailure unless the callback is retrying.
        progressDialog.show();
        ApiClient.getInstance().getService()
                .fetchStaffList(userSession.token)
                .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        // After the dialog is dismissed, nothing else runs if the fragment has
                        // left its activity, because the toasts and views below need it.
                        if (getActivity() == null) return;
                        try {
                            final JSONObject object = new JSONObject(response.body().string());
                            if (!object.getString("status").equalsIgnoreCase("ok")) {
                                Toast.makeText(getActivity(), object.getString("messages"), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            List<StaffProfile> tempList = new Gson().fromJson(object.getString("data"), new TypeToken<List<StaffProfile>>() {
                            }.getType());
                            // An empty result only sets the text; updateVisibility then reveals it
                            // because staffList is still empty.
                            if (tempList.isEmpty()) {
                                noRecordText.setText("No Staff found!");
                            } else {
                                // Rows are appended rather than the list replaced, because the
                                // adapter holds this instance. loadStaff runs once per new list,
                                // so rows are not doubled.
                                staffList.addAll(tempList);
                                adapter.notifyDataSetChanged();
                            }
                            updateVisibility();

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                        if (getActivity() == null) return;

                        // While the shared callback is retrying, the dialog stays up and no toast
                        // is shown.
                        if (isRetrying()) return;

                        Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                });
    }

    /**
     * Shows either the list or the no-record text, never both, based only on staffList.
     */
    private void updateVisibility() {
        if (staffList.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            noRecordText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noRecordText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the SearchView's default handling; filtering has
        // already run on each change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The full query text is refiltered on every keystroke, so typing "an" filters first by
        // "a" and then by "an".
        if (adapter != null)
            adapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.staff_list_title));

    }

    /**
     * With nothing loaded, the message replaces the list inline. Once rows exist, the list stays
     * visible and the message appears as a toast.
     */
    private void showMessage(String message) {
        if (getActivity() == null) return;
        if (staffList.isEmpty()) {
            noRecordText.setText(message);
            recyclerView.setVisibility(View.GONE);
            noRecordText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noRecordText.setVisibility(View.GONE);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

}
