/*
 * Fetches the bus route list from the API and shows it in a swipe-to-refresh RecyclerView, or
 * shows a text view instead when there is no network, no data, a non-ok status or a failed call.
 * onCreateView wires the views and the route click listener, then calls loadRoutes, and onRefresh
 * calls it again when the network is up. loadRoutes shows the progress dialog only when the swipe
 * spinner is not already running, and its callback stops whichever indicator is active. Tapping a
 * route replaces the fragment container with a PickupPointListFragment for that route.
 */
package com.brirotro.edu.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.RouteAdapter;
import com.brirotro.edu.beans.BusRoute;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RouteListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    RecyclerView recyclerView;
    TextView noRecordTextView;
    /**
     * Created once in the constructor and reused: each successful load clears and refills this
     * same list instead of replacing it.
     */
    List<BusRoute> routes;
    /**
     * Must be set before loadRoutes builds an adapter, so onCreateView assigns it just before its
     * loadRoutes call.
     */
    RouteAdapter.OnRouteClickListener itemClickListener;
    RouteAdapter adapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    public RouteListFragment() {
        routes = new ArrayList<>();
    }

    private void loadRoutes() {
        // Without a network the empty-state view is shown but its text is not set here, so it
        // keeps the layout text or whatever a previous load wrote.
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            noRecordTextView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            return;
        }
        // During a pull-to-refresh the swipe spinner already shows progress, so the dialog is only
        // added for loads started some other way, such as the first one.
        if (!swipeRefreshLayout.isRefreshing())
            progressDialog.show();

        ApiClient
                .getInstance()
                .getService()
                .fetchRouteList(userSession.token)
                .enqueue(new ApiCallback<ResponseBody>(progressDialog) {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Both indicators are stopped before parsing, so they close even when
                        // parsing throws.
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                        if (swipeRefreshLayout.isRefreshing())
                            swipeRefreshLayout.setRefreshing(false);
                        try {
                            // Retrofit gives a null body for a non-2xx response; the resulting
                            // exception, like a missing "status" key, lands in the catch below.
                            JSONObject jObj = new JSONObject(response.body().string());//Convert ResponseBody to string then to JSONObject
                            if (jObj.getString("status").equalsIgnoreCase("ok")) {
                                // Clears only after parsing, so a parse failure keeps the routes
                                // the adapter is still showing.
                                Gson gson = new Gson();
                                List<BusRoute> fetchedRoutes = gson.fromJson(jObj.getString("data"), new TypeToken<List<BusRoute>>() {
                                }.getType());
                                routes.clear();
                                routes.addAll(fetchedRoutes);
                                // An empty array from the server gives "No Data" instead of an
                                // empty list.
                                if (fetchedRoutes.size() == 0) {
                                    noRecordTextView.setText("No Data");
                                    noRecordTextView.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.GONE);
                                } else {
                                    // A new adapter is built on every successful load, each time
                                    // wired to the current itemClickListener.
                                    adapter = new RouteAdapter(routes, itemClickListener);
                                    recyclerView.setAdapter(adapter);
                                    recyclerView.setVisibility(View.VISIBLE);
                                    noRecordTextView.setVisibility(View.GONE);
                                }

                            } else {
                                //Display messages if status not ok
                                noRecordTextView.setText(jObj.getString("messages"));
                                noRecordTextView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The toast needs the activity as its context, so it is skipped once
                            // the fragment has no activity.
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        super.onFailure(call, t);
                        // A call being resent or a detached fragment must not touch views or show a
                        // toast, so both cases return early.
                        if (this.isRetrying())
                            return;
                        if (getActivity() == null)
                            return;

                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        if (swipeRefreshLayout.isRefreshing())
                            swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                        noRecordTextView.setText(R.string.server_error);
                        noRecordTextView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Runs in onCreate so the service exists before onCreateView calls loadRoutes, which uses
        // getService.
        ApiClient.getInstance().createService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_route_list,
                container, false);

        loadAd(view.findViewById(R.id.adView), 65);

        noRecordTextView = (TextView) view.findViewById(R.id.noRecordTextView);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.purple);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation()));

        itemClickListener = new RouteAdapter.OnRouteClickListener() {
            @Override
            public void onItemClick(BusRoute route, int position) {
                Fragment fragment = new PickupPointListFragment();
                Bundle args = new Bundle();
                // The tapped route's id is passed to the next fragment under the key "routeID".
                args.putString("routeID", route.routeId);
                fragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Adding to the back stack lets the back button return to this route list.
                transaction.addToBackStack(null);
                transaction.setCustomAnimations(
                        R.anim.anim_slide_in_left, R.anim.anim_slide_out_left,
                        R.anim.anim_slide_in_right, R.anim.anim_slide_out_right
                );
                // commitAllowingStateLoss lets the commit go ahead even after the activity has
                // saved its state.
                transaction.replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
            }
        };

        loadRoutes();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.route_list_title));
    }

    @Override
    public void onRefresh() {
        // loadRoutes would return early here without touching the spinner, so this branch stops it
        // itself and shows a connection toast.
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
            swipeRefreshLayout.setRefreshing(false);
        } else {
            loadRoutes();
        }
    }
}
