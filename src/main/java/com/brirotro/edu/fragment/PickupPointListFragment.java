/*
 * Shows the pickup points of one bus route together with its driver, fetched by route ID for
 * admins and teachers or by user ID for parents and students. loadPickupPoints picks the endpoint
 * by role, and the shared responseCallback parses the reply. It then fills pickupPoints, binds the
 * driver through bindDriverDetails and, for parents and students, caches the JSON that
 * loadCachedPickupPoints reads back when offline. For parents and students a tapped point leads to
 * a confirmation and then subscribeToPickup, which posts the choice and moves the adapter's
 * highlight on success. Because routeId is set only by an online response, subscribing after a
 * cache-only load is refused with an invalid-route toast.
 */
package com.brirotro.edu.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.brirotro.edu.activity.RealtimeBusMapActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.adapter.PickupPointAdapter;
import com.brirotro.edu.beans.RoutePoint;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.CircleTransform;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PickupPointListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * Shared by both fetch endpoints. It is created in onCreateView just before loadPickupPoints
	 * runs, so any earlier call would enqueue with null.
	 */
	ApiCallback<ResponseBody> responseCallback;

	RecyclerView recyclerView;
	TextView noRecordText;
	PickupPointAdapter adapter;

	private SwipeRefreshLayout refreshLayout;
	/**
	 * Backing list handed to each new PickupPointAdapter; every load clears it and refills it in
	 * place rather than replacing it.
	 */
	List<RoutePoint> pickupPoints = new ArrayList<>();

	ImageView driverImage;
	TextView driverName;
	TextView driverContact;
	TextView busNumber;
	FloatingActionButton busFab;
	/**
	 * Built anew by each bindDriverDetails call and opened from the driver header; null until the
	 * first bind.
	 */
	AlertDialog driverDetailsDialog;
	View driverDetailsContainer;

	/**
	 * "-1" stands for no subscribed point; the subscription tip also treats an empty value or "0"
	 * as none. It is compared with a tapped point's gpsRouteId so that re-selecting the current
	 * point does nothing.
	 */
	private String selectedPickupId = "-1";
	/**
	 * Set only from "route_id" in a successful online response; while it is still "-1",
	 * subscribeToPickup refuses to send.
	 */
	private String routeId = "-1";
	/**
	 * Stays null for every role except parent and student.
	 */
	PickupPointAdapter.PickupPointListener pickupListener;

	/**
	 * Admins and teachers have no cache, so offline they only get the no-record view; parents and
	 * students fall back to the cached copy instead. A session matching none of the four roles
	 * does nothing here.
	 */
	private void loadPickupPoints()
	{
		if (userSession.isAdmin() || userSession.isTeacher())
		{
			if (!CommonUtils.isNetworkAvailable(getActivity()))
			{
				noRecordText.setVisibility(View.VISIBLE);
				recyclerView.setVisibility(View.GONE);
				return;
			}

			if (!getArguments().containsKey("routeID"))
			{
				noRecordText.setText("Invalid Route ID!");
				noRecordText.setVisibility(View.VISIBLE);
				recyclerView.setVisibility(View.GONE);
				return;
			}

			// During a pull-to-refresh the swipe spinner already shows progress, so the dialog is
			// skipped to avoid two indicators.
			if (!refreshLayout.isRefreshing())
			{
				progressDialog.show();
			}

			// The reply is handled by responseCallback, which also clears whichever indicator is
			// showing.
			ApiClient.getInstance().getService().fetchRouteDetails(userSession.token, getArguments().getString("routeID")).enqueue(responseCallback);
		}
		else if (userSession.isParent() || userSession.isStudent())
		{
			if (!CommonUtils.isNetworkAvailable(getActivity()))
			{
				loadCachedPickupPoints();
				return;
			}

			if (!getArguments().containsKey("userID"))
			{
				noRecordText.setText("Invalid User ID!");
				noRecordText.setVisibility(View.VISIBLE);
				recyclerView.setVisibility(View.GONE);
				return;
			}

			if (!refreshLayout.isRefreshing())
			{
				progressDialog.show();
			}

			ApiClient.getInstance().getService().fetchStudentRouteDetails(userSession.token, getArguments().getString("userID")).enqueue(responseCallback);
		}
	}

	/**
	 * Reads the copy saved by responseCallback: parents from EduDatabase keyed by the userID
	 * argument, students from the "TransportationPref" preferences. pickupList starts empty, so a
	 * parse failure or another role ends in the no-record view. For example, a student with no
	 * "pickupPointList" key parses the "[]" default to an empty list and sees no records.
	 */
	private void loadCachedPickupPoints()
	{
		List<RoutePoint> pickupList = new ArrayList<>();

		if (userSession.isParent())
		{
			EduDatabase database = new EduDatabase(getActivity());
			String dataJSON = database.getChildTransportDriverDetail(getArguments().getString("userID"));

			// Nothing cached yet: return before the progress dialog is shown, so there is nothing
			// to dismiss.
			if (TextUtils.isEmpty(dataJSON))
			{
				recyclerView.setVisibility(View.GONE);
				noRecordText.setVisibility(View.VISIBLE);
				return;
			}

			if (!refreshLayout.isRefreshing())
			{
				progressDialog.show();
			}

			try
			{
				Gson gson = new Gson();
				RoutePoint.RouteSubscription routeSubscription = gson.fromJson(dataJSON, RoutePoint.RouteSubscription.class);
				selectedPickupId = routeSubscription.subscribedFor;

				bindDriverDetails(routeSubscription);

				((SuperActivity) getActivity()).setToolbarTitle(routeSubscription.routeName + " - Pickup points");

				// Clearing first keeps repeated loads from stacking duplicate points.
				pickupPoints.clear();

				dataJSON = database.getChildPickupPoints(getArguments().getString("userID"));
				Type type = new TypeToken<List<RoutePoint>>()
				{
				}.getType();
				pickupList = gson.fromJson(dataJSON, type);
				pickupPoints.addAll(pickupList);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (userSession.isStudent())
		{
			SharedPreferences preferences = getActivity().getSharedPreferences("TransportationPref", Context.MODE_PRIVATE);
			String dataJSON = preferences.getString("driverAndRouteInfo", null);

			if (TextUtils.isEmpty(dataJSON))
			{
				recyclerView.setVisibility(View.GONE);
				noRecordText.setVisibility(View.VISIBLE);
				return;
			}

			if (!refreshLayout.isRefreshing())
			{
				progressDialog.show();
			}

			try
			{
				Gson gson = new Gson();
				RoutePoint.RouteSubscription routeSubscription = gson.fromJson(dataJSON, RoutePoint.RouteSubscription.class);
				selectedPickupId = routeSubscription.subscribedFor;

				bindDriverDetails(routeSubscription);

				((SuperActivity) getActivity()).setToolbarTitle(routeSubscription.routeName + " - Pickup points");

				pickupPoints.clear();

				dataJSON = preferences.getString("pickupPointList", "[]");
				Type type = new TypeToken<List<RoutePoint>>()
				{
				}.getType();
				pickupList = gson.fromJson(dataJSON, type);
				pickupPoints.addAll(pickupList);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Decided on the freshly parsed list; pickupPoints holds the same entries once parsing
		// succeeded.
		if (pickupList.size() == 0)
		{
			recyclerView.setVisibility(View.GONE);
			noRecordText.setVisibility(View.VISIBLE);
		}
		else
		{
			adapter = new PickupPointAdapter(pickupPoints, pickupListener, selectedPickupId);
			recyclerView.setAdapter(adapter);
			recyclerView.setVisibility(View.VISIBLE);
			noRecordText.setVisibility(View.GONE);
		}

		// Both indicators are cleared here because this path makes no network call that would
		// clear them.
		if (progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

		if (refreshLayout.isRefreshing())
		{
			refreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Prepares the API service and sets a generic title, which is later replaced by the route name
	 * once data is bound.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before loadPickupPoints calls getService on the same client.
		ApiClient.getInstance().createService();

		if (((SuperActivity) getActivity()).getSupportActionBar() != null)
		{
			((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.text_dashboard_label_pickup_point_list));
		}
	}

	/**
	 * Wires the views, builds responseCallback and pickupListener, and only then starts the first
	 * load. That order matters because loadPickupPoints uses both.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_pickup_point_list, container, false);

		loadAd(view.findViewById(R.id.adView), 64);

		noRecordText = (TextView) view.findViewById(R.id.noRecordTextView);
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(R.color.purple);
		recyclerView = (RecyclerView) view.findViewById(R.id.rv);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation()));

		driverDetailsContainer = view.findViewById(R.id.containerDriverDetails);
		// Opens the dialog that bindDriverDetails built for the current route.
		driverDetailsContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				driverDetailsDialog.show();
			}
		});

		busFab = (FloatingActionButton) view.findViewById(R.id.fabBus);
		// Opens the live bus map, passing the routeID or userID argument that matches the role;
		// the map needs network, so the tap is refused when offline.
		busFab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (!CommonUtils.isNetworkAvailable(getActivity()))
				{
					Toast.makeText(getActivity(), R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
					return;
				}

				if (userSession.isAdmin() || userSession.isTeacher())
				{
					if (!getArguments().containsKey("routeID"))
					{
						Toast.makeText(getActivity(), "Invalid Route ID!", Toast.LENGTH_SHORT).show();
						return;
					}

					Intent busIntent = new Intent(getActivity(), RealtimeBusMapActivity.class);
					busIntent.putExtra("routeID", getArguments().getString("routeID"));
					startActivity(busIntent);
				}
				else if (userSession.isParent() || userSession.isStudent())
				{
					if (!getArguments().containsKey("userID"))
					{
						Toast.makeText(getActivity(), "Invalid User ID!", Toast.LENGTH_SHORT).show();
						return;
					}

					Intent busIntent = new Intent(getActivity(), RealtimeBusMapActivity.class);
					busIntent.putExtra("userID", getArguments().getString("userID"));
					startActivity(busIntent);
				}
			}
		});

		driverImage = (ImageView) view.findViewById(R.id.ivDriver);
		driverName = (TextView) view.findViewById(R.id.tvDriverName);
		driverContact = (TextView) view.findViewById(R.id.tvDriverContact);
		busNumber = (TextView) view.findViewById(R.id.tvBusNumber);

		// The reply is JSON with "status", "messages" and "data". A status other than "ok" (any
		// case) shows "messages" in place of the list. On "ok", "data" is read as a
		// RouteSubscription and also supplies "route_id" and the "pickup_details" array.
		responseCallback = new ApiCallback<ResponseBody>(progressDialog)
		{
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
			{

				try
				{
					JSONObject jsonObject = new JSONObject(response.body().string());
					if (!jsonObject.getString("status").equalsIgnoreCase("ok"))
					{
						// This branch returns, so it clears both indicators itself instead of
						// reaching the cleanup at the end.
						noRecordText.setText(jsonObject.getString("messages"));
						noRecordText.setVisibility(View.VISIBLE);
						recyclerView.setVisibility(View.GONE);
						if (progressDialog.isShowing())
						{
							progressDialog.dismiss();
						}

						if (refreshLayout.isRefreshing())
						{
							refreshLayout.setRefreshing(false);
						}
						return;
					}

					JSONObject dataObject = jsonObject.getJSONObject("data");

					// The bus map button appears only after a route has actually been loaded
					// online.
					busFab.setVisibility(View.VISIBLE);
					routeId = dataObject.getString("route_id");
					Gson gson = new Gson();
					RoutePoint.RouteSubscription routeSubscription = gson.fromJson(dataObject.toString(), RoutePoint.RouteSubscription.class);
					bindDriverDetails(routeSubscription);
					selectedPickupId = routeSubscription.subscribedFor;

					((SuperActivity) getActivity()).setToolbarTitle(routeSubscription.routeName + " - Pickup points");

					Type type = new TypeToken<List<RoutePoint>>()
					{
					}.getType();
					List<RoutePoint> pickupList = gson.fromJson(dataObject.getString("pickup_details"), type);
					pickupPoints.clear();
					pickupPoints.addAll(pickupList);

					adapter = new PickupPointAdapter(pickupPoints, pickupListener, selectedPickupId);
					recyclerView.setAdapter(adapter);
					recyclerView.setVisibility(View.VISIBLE);
					noRecordText.setVisibility(View.GONE);

					// Caches the reply under the same storage and keys that loadCachedPickupPoints
					// reads, so the offline view shows the last successful fetch.
					if (userSession.isParent())
					{
						EduDatabase database = new EduDatabase(getActivity());
						database.updateChildTransport(getArguments().getString("userID"), gson.toJson(pickupList), gson.toJson(routeSubscription));
					}
					else if (userSession.isStudent())
					{
						SharedPreferences preferences = getActivity().getSharedPreferences("TransportationPref", Context.MODE_PRIVATE);
						preferences.edit().putString("pickupPointList", gson.toJson(pickupList)).putString("driverAndRouteInfo", gson.toJson(routeSubscription)).apply();
					}

					// A parent or student with no subscribed point gets a one-time tip for this
					// load about choosing a pickup location.
					if ((userSession.isParent() || userSession.isStudent()) &&
							(TextUtils.isEmpty(selectedPickupId) || selectedPickupId.equals("-1") || selectedPickupId.equals("0")))
					{
						new AlertDialog.Builder(getActivity())
								.setTitle("Did you know?")
								.setMessage("You can select the location for which you want to get notified when Bus will arrive.\nHave a try and select the nearest pickup location you want.")
								.show();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// A detached fragment has no context for the toast; returning here also skips
					// the indicator cleanup below.
					if (getActivity() == null)
					{
						return;
					}

					Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
				}

				// Reached after success or after a parse error; the non-"ok" branch has already
				// cleaned up and returned.
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}

				if (refreshLayout.isRefreshing())
				{
					refreshLayout.setRefreshing(false);
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable e)
			{
				super.onFailure(call, e);
				// While ApiCallback reports a retry in progress, indicators and the error view are
				// left untouched until the final outcome.
				if (isRetrying())
				{
					return;
				}

				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}

				if (refreshLayout.isRefreshing())
				{
					refreshLayout.setRefreshing(false);
				}

				Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();

				noRecordText.setText(R.string.server_error);
				noRecordText.setVisibility(View.VISIBLE);
				recyclerView.setVisibility(View.GONE);
			}
		};

		// Taps are handled only for parents and students. Tapping the point already subscribed
		// does nothing; otherwise a confirmation dialog appears, and network is checked again when
		// "Yes" is pressed.
		pickupListener = (!userSession.isParent() && !userSession.isStudent()) ? null : new PickupPointAdapter.PickupPointListener()
		{
			@Override
			public void onPickupPointClicked(final RoutePoint point, final int position)
			{
				if (point.gpsRouteId.equals(selectedPickupId))
				{
					return;
				}

				new AlertDialog.Builder(getActivity()).setTitle("Subscribe?").setMessage("Do you want to get notified for this location?").setPositiveButton("Yes",
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								if (!CommonUtils.isNetworkAvailable(getActivity()))
								{
									CommonUtils.showNoInternetToast(getActivity());
									return;
								}
								subscribeToPickup(point.gpsRouteId);
							}
						}).setNegativeButton("No", null).show();
			}
		};

		loadPickupPoints();

		return view;
	}

	/**
	 * Posts {"user_id", "route_id", "pickup_id"} as UTF-8 application/json. The server's
	 * "messages" is toasted whatever the status, and only an "ok" status moves the local
	 * selection.
	 */
	private void subscribeToPickup(final String pickupId)
	{
		if (!CommonUtils.isNetworkAvailable(getActivity()))
		{
			CommonUtils.showNoInternetToast(getActivity());
			return;
		}

		// Still "-1" when the list came from the cache, since only the online response sets it.
		if (routeId.equals("-1"))
		{
			Toast.makeText(getActivity(), "Invalid Route ID!", Toast.LENGTH_SHORT).show();
			return;
		}

		RequestBody requestBody;

		try
		{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("user_id", getArguments().getString("userID"));
			jsonObject.put("route_id", routeId);
			jsonObject.put("pickup_id", pickupId);

			MediaType jsonMediaType = MediaType.parse("application/json");
			requestBody = RequestBody.create(jsonMediaType, jsonObject.toString().getBytes("UTF-8"));
		} catch (JSONException | UnsupportedEncodingException e)
		{
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
			return;
		}

		progressDialog.show();

		ApiClient.getInstance().getService().updatePickupPoint(userSession.token, requestBody).enqueue(new ApiCallback<ResponseBody>(progressDialog)
		{
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
			{
				// Dismissed before parsing so that a malformed body still clears the dialog.
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}

				try
				{
					JSONObject jsonObject = new JSONObject(response.body().string());
					Toast.makeText(getActivity(), jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();

					if (jsonObject.getString("status").equalsIgnoreCase("ok"))
					{
						// adapter is non-null here because this call is reachable only from a
						// click in an adapter-backed list.
						selectedPickupId = pickupId;
						adapter.updateSelectedId(pickupId);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Toast.makeText(getActivity(), R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable e)
			{
				super.onFailure(call, e);
				if (isRetrying())
				{
					return;
				}

				Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Fills the on-screen driver header and builds a fresh details dialog with the same data plus
	 * route name and description. The photo is circle-cropped through Picasso, with the default
	 * user image as placeholder and on error. An empty photo URL skips loading and leaves whatever
	 * image the view already had.
	 */
	private void bindDriverDetails(final RoutePoint.RouteSubscription routeSubscription)
	{
		if (!TextUtils.isEmpty(routeSubscription.driverPhoto))
		{
			RequestCreator requestCreator = Picasso.with(getActivity()).load(routeSubscription.driverPhoto);
			requestCreator.placeholder(R.drawable.ic_default_user_photo);
			requestCreator.error(R.drawable.ic_default_user_photo);
			requestCreator.transform(new CircleTransform());
			requestCreator.into(driverImage);
		}

		driverName.setText(routeSubscription.driverFname + " " + routeSubscription.driverLname);
		driverContact.setText(routeSubscription.driverPhoneNo);
		busNumber.setText(routeSubscription.routeBusNo);

		// Captured as final so the call button's listener can use it after this method returns.
		final String phone = routeSubscription.driverPhoneNo;
		driverDetailsContainer.setVisibility(View.VISIBLE);

		View driverDialogBaseView = getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_driver_details, null);
		// Replaces any earlier dialog, so the header always opens details for the most recent
		// bind.
		driverDetailsDialog = new AlertDialog.Builder(getActivity()).setView(driverDialogBaseView).create();

		if (!TextUtils.isEmpty(routeSubscription.driverPhoto))
		{
			RequestCreator requestCreator = Picasso.with(getActivity()).load(routeSubscription.driverPhoto);
			requestCreator.placeholder(R.drawable.ic_default_user_photo);
			requestCreator.error(R.drawable.ic_default_user_photo);
			requestCreator.transform(new CircleTransform());
			requestCreator.into((ImageView) driverDialogBaseView.findViewById(R.id.ivDriver));
		}

		((TextView) driverDialogBaseView.findViewById(R.id.tvDriverName)).setText(routeSubscription.driverFname + " " + routeSubscription.driverLname);
		((TextView) driverDialogBaseView.findViewById(R.id.tvDriverContact)).setText(routeSubscription.driverPhoneNo);
		((TextView) driverDialogBaseView.findViewById(R.id.tvBusNumber)).setText(routeSubscription.routeBusNo);
		((TextView) driverDialogBaseView.findViewById(R.id.tvRouteName)).setText(routeSubscription.routeName);
		((TextView) driverDialogBaseView.findViewById(R.id.tvRouteDetails)).setText(routeSubscription.routeDesc);

		// ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
		// the call.
		driverDialogBaseView.findViewById(R.id.btnCallDriver).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Skip dialing when the contact holds no digits
				String digits = phone == null ? "" : phone.replaceAll("\\D+", "");

				if (!digits.equals(""))
				{
					// The digits are dialled as they are, leading zeros included: a contact of
					// "(012) 345-6789" dials as "tel:0123456789".
					String uri = "tel:" + digits;

					// startActivity throws when no installed app can handle the dial intent; that
					// case is turned into a toast.
					try
					{
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						callIntent.setData(Uri.parse(uri));
						startActivity(callIntent);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Toast.makeText(getActivity(), "Call not established", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * Offline, a pull only stops the spinner with a toast and never falls back to the cache,
	 * unlike loadPickupPoints when it is called directly.
	 */
	@Override
	public void onRefresh()
	{
		if (!CommonUtils.isNetworkAvailable(getActivity()))
		{
			Toast.makeText(getActivity(), R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
			refreshLayout.setRefreshing(false);
			return;
		}

		loadPickupPoints();
	}
}
