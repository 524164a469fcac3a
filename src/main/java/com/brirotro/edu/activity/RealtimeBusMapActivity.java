/*
 * Shows a school bus's live position on a map for one route. onCreate checks the user's role and
 * intent extras: admins and teachers need a route id, while students and parents need a user id
 * and a pickup flag. It then requests the map, and onMapReady calls loadRouteDetails, which
 * fetches the route from the server, fills the driver card and dialog, places the pickup markers
 * and draws the route line. If the route is active, startLocationTracking listens to the Firebase
 * node schoolCode/routeId/current, and each update moves the bus marker and, while followBus is
 * set, the camera. A user gesture stops the camera following until the floating button is pressed,
 * and pause and resume take the database client offline and back online.
 */
package com.brirotro.edu.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;
import com.brirotro.edu.beans.LocationFirebaseBean;
import com.brirotro.edu.beans.RoutePoint;
import com.brirotro.edu.utils.CircleTransform;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.MarkerAnimator;
import com.brirotro.skipsschool.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import api.ApiCallback;
import api.ApiClient;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RealtimeBusMapActivity extends BaseAppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener {

	private GoogleMap googleMap;
	private FloatingActionButton showBusLocationFab;

	private DatabaseReference databaseRef;
	private DatabaseReference locationRef;
	private ValueEventListener locationListener;
	private FirebaseDatabase firebaseDatabase;

	private View driverDetailsContainer;

	/**
	 * Filled from the server's pickup_details in loadRouteDetails, then drawn by
	 * showPickupMarkers; it is cleared before each refill.
	 */
	private List<RoutePoint> pickupPoints = new ArrayList<>();
	/**
	 * While true, every location update re-centres the camera on the bus. A user gesture clears it
	 * in onCameraMoveStarted, and a tap or long press on the button sets it again.
	 */
	private boolean followBus = true;
	/**
	 * While true, camera moves use zoom 15; after a gesture the user's current zoom is kept. It is
	 * reset to true on every resume.
	 */
	private boolean useDefaultZoom = true;

	private PolylineOptions polylineOptions;

	/**
	 * Created on the first location fix; later fixes animate this same marker instead of adding
	 * new ones.
	 */
	private Marker busMarker;
	private LocationFirebaseBean busLocation;

	/**
	 * Set only after startLocationTracking has attached the listener, so onResume reconnects only
	 * once tracking has begun.
	 */
	private boolean isTrackingLocation = false;
	/**
	 * Tells "no location yet" apart from "location removed after one arrived", which the listener
	 * treats as the driver stopping.
	 */
	private boolean hasReceivedLocation = false;
	/**
	 * Heading in degrees, from -180 to 180, from the marker's position to the latest fix; 0 is
	 * north and 90 is east. It is used as the camera bearing only when the camera is tilted.
	 */
	private double busBearing = 0;

	private String routeId;
	private String userId;
	private boolean isPickup = false;

	private ApiCallback<ResponseBody> routeCallback;

	private ImageView driverPhotoView;
	private TextView driverNameView;
	private TextView driverContactView;
	private TextView busNumberView;
	private TextView routeNotActiveView;
	private TextView driverStoppedTrackingView;
	private AlertDialog driverDetailsDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_realtime_bus_map);

		showBanner(findViewById(R.id.adView), 66);
		
		// Without a network the screen closes before the map is requested, so nothing below runs.
		if (!CommonUtils.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// Admins and teachers open a known route directly. For students and parents the server
		// resolves the route from userID and isPickup, and loadRouteDetails sets routeId from its
		// reply.
		if (userData.isAdmin() || userData.isTeacher()) {
			if (getIntent().hasExtra("routeID") ||
					!TextUtils.isEmpty(getIntent().getStringExtra("routeID"))) {
				routeId = getIntent().getStringExtra("routeID");
			} else {
				Toast.makeText(this, "Invalid route ID!", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		} else if (userData.isStudent() || userData.isParent()) {
			if (!getIntent().hasExtra("isPickup")) {
				Toast.makeText(this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			// Forwarded unchanged to fetchRouteDetailsForStudent.
			isPickup = getIntent().getBooleanExtra("isPickup", false);

			if (getIntent().hasExtra("userID") ||
					!TextUtils.isEmpty(getIntent().getStringExtra("userID"))) {
				userId = getIntent().getStringExtra("userID");
			} else {
				Toast.makeText(this, "Invalid user ID!", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		} else {
			Toast.makeText(this, "Invalid user!", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// Called here so it runs before any getService call in loadRouteDetails or
		// onClickRouteNotActiveText.
		ApiClient.getInstance().createService();

		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		// All map work waits for onMapReady, and googleMap stays null until then. The route is
		// loaded from that callback, not from here.
		mapFragment.getMapAsync(this);

		setToolbarTitle("Real-time Bus Location");
		//noinspection ConstantConditions
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		driverPhotoView = (ImageView) findViewById(R.id.ivDriver);
		driverNameView = (TextView) findViewById(R.id.tvDriverName);
		driverContactView = (TextView) findViewById(R.id.tvDriverContact);
		busNumberView = (TextView) findViewById(R.id.tvBusNumber);
		routeNotActiveView = (TextView) findViewById(R.id.tvRouteNotActiveText);
		driverStoppedTrackingView = (TextView) findViewById(R.id.tvDriverStoppedTracking);
		driverDetailsContainer = findViewById(R.id.containerDriverDetails);

		showBusLocationFab = (FloatingActionButton) findViewById(R.id.fabShowBusLocation);
		showBusLocationFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Following is re-enabled even when no fix exists yet, so the first update will
				// centre the camera.
				followBus = true;

				if (busLocation != null && googleMap != null) {
					// The camera keeps the user's bearing and tilt; the zoom is 15 until the user
					// has made a gesture.
					googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
							.target(new LatLng(busLocation.lat, busLocation.log))
							.zoom(useDefaultZoom ? 15f : googleMap.getCameraPosition().zoom)
							.bearing(googleMap.getCameraPosition().bearing)
							.tilt(googleMap.getCameraPosition().tilt)
							.build()));
				}
			}
		});

		showBusLocationFab.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				followBus = true;

				if (busLocation != null && googleMap != null) {
					// Toggle between a flat and a tilted view of the bus
					float tilt = googleMap.getCameraPosition().tilt == 0 ? 90 : 0;
					// Toggles the tilt: a tilt of 0 becomes 90, and any other tilt becomes 0.
					// Position and zoom are kept.
					googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
							.target(new LatLng(busLocation.lat, busLocation.log))
							.zoom(googleMap.getCameraPosition().zoom)
							.bearing(googleMap.getCameraPosition().bearing)
							.tilt(tilt)
							.build()));
					// Returning true consumes the long press. When there is nothing to show, false
					// lets the normal click handling run.
					return true;
				}
				return false;
			}
		});

		// Created here but attached only in startLocationTracking, once the route is known to be
		// active.
		locationListener = new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				// A null value means the node is absent, for example before the driver starts
				// sharing or after they stop.
				if (dataSnapshot.getValue(LocationFirebaseBean.class) == null) {
					// The location disappeared after it had been received: the driver stopped sharing it
					if (!hasReceivedLocation) {
						return;
					}

					// The listener detaches itself, so no further updates arrive and the last bus
					// marker stays on the map.
					locationRef.removeEventListener(this);

					driverStoppedTrackingView.setVisibility(View.VISIBLE);
					showBusLocationFab.setVisibility(View.GONE);

					if (databaseRef != null) {
						// goOffline is static and disconnects the whole database client, not just
						// this reference.
						DatabaseReference.goOffline();
					}
					return;
				}

				// Set before the marker update so that a later null value is read as the driver
				// stopping.
				hasReceivedLocation = true;
				busLocation = dataSnapshot.getValue(LocationFirebaseBean.class);
				updateBusMarker();
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {

			}
		};

		// Built once with its style; drawRoute adds the decoded points to this same object.
		polylineOptions = new PolylineOptions();
		polylineOptions.color(Color.BLUE).width(10f).startCap(new RoundCap()).endCap(new RoundCap());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The database is disconnected while paused, so no updates arrive in the background. The
		// listener itself stays attached.
		if (databaseRef != null) {
			DatabaseReference.goOffline();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After returning to the screen, the next camera move goes back to zoom 15.
		useDefaultZoom = true;
		// Reconnects only when tracking was started; before that databaseRef is still null.
		if (databaseRef != null && isTrackingLocation) {
			DatabaseReference.goOnline();
		}
	}

	@Override
	protected void onDestroy() {
		// locationRef is null when tracking never started, for example for a route that is not
		// active.
		if (locationRef != null && locationListener != null) {
			locationRef.removeEventListener(locationListener);
		}
		super.onDestroy();
	}

	private void loadRouteDetails() {
		// One callback handles both the admin or teacher request and the student or parent
		// request.
		routeCallback = new ApiCallback<ResponseBody>(loadingDialog) {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				try {
					// A missing key makes getString throw, so an incomplete reply ends up in the
					// catch, which closes the screen.
					JSONObject jsonObject = new JSONObject(response.body().string());

					// A status other than "ok" shows the server's messages text and leaves the
					// screen open without a route.
					if (!jsonObject.getString("status").equalsIgnoreCase("ok")) {
						Toast.makeText(RealtimeBusMapActivity.this, jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
						return;
					}

					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("on_app_foreground")
							.putExtra("dashboard_item", 11));

					JSONObject dataObj = jsonObject.getJSONObject("data");

					// For students and parents this is the first time routeId is set;
					// startLocationTracking and onClickRouteNotActiveText both depend on it.
					routeId = dataObj.getString("route_id");

					setToolbarTitle(dataObj.getString("route_name"));

					showDriverDetails(dataObj.getString("route_name"), dataObj.getString("route_desc"),
							dataObj.getString("route_bus_no"), dataObj.getString("driver_fname") + " " + dataObj.getString("driver_lname"),
							dataObj.getString("driver_phone_no"), dataObj.getString("driver_photo"));
					driverDetailsContainer.setVisibility(View.VISIBLE);

					pickupPoints.clear();
					// pickup_details is itself a JSON string inside data, which Gson parses into
					// the RoutePoint list.
					List<RoutePoint> routePoints = new Gson().fromJson(dataObj.getString("pickup_details"),
							new TypeToken<List<RoutePoint>>() {}.getType());
					pickupPoints.addAll(routePoints);
					showPickupMarkers();

					// The route line is optional; without a polyline key only the markers are
					// shown.
					if (dataObj.has("polyline")) {
						drawRoute(dataObj.getString("polyline"));
					}
					// Only the string "1" starts tracking. Any other value shows the not-active
					// text, and tapping it runs onClickRouteNotActiveText to check again.
					if (dataObj.getString("route_status").equalsIgnoreCase("1")) {
						startLocationTracking();
					} else {
						routeNotActiveView.setVisibility(View.VISIBLE);
						showBusLocationFab.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(RealtimeBusMapActivity.this, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
					finish();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				super.onFailure(call, t);
				// A call being resent skips all UI work, so no toast or finish yet.
				if (isRetrying()) {
					return;
				}
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				Toast.makeText(RealtimeBusMapActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
				finish();
			}
		};

		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}

		// The role test matches onCreate, so the id checked here is the one that onCreate read.
		if (userData.isAdmin() || userData.isTeacher()) {
			if (TextUtils.isEmpty(routeId)) {
				Toast.makeText(RealtimeBusMapActivity.this, "Invalid Route ID!", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			loadingDialog.show();
			ApiClient.getInstance().getService().fetchRouteDetails(userData.token, routeId).enqueue(routeCallback);
		} else if (userData.isStudent() || userData.isParent()) {
			if (TextUtils.isEmpty(userId)) {
				Toast.makeText(RealtimeBusMapActivity.this, "Invalid User ID!", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			loadingDialog.show();
			ApiClient.getInstance().getService().fetchRouteDetailsForStudent(userData.token, userId, isPickup).enqueue(routeCallback);
		}
	}

	private void startLocationTracking() {
		// routeId can be empty here if the server's route_id was empty.
		if (TextUtils.isEmpty(routeId)) {
			Toast.makeText(this, "Invalid Route ID!", Toast.LENGTH_SHORT).show();
			return;
		}

		firebaseDatabase = FirebaseDatabase.getInstance();
		databaseRef = firebaseDatabase.getReference();
		// The path is schoolCode, then routeId, then "current": a single node per route holding
		// the latest bus location.
		locationRef = databaseRef.child(userData.schoolCode).child(routeId).child("current");
		// Firebase delivers the current value straight away and then again on every change.
		locationRef.addValueEventListener(locationListener);

		showBusLocationFab.setVisibility(View.VISIBLE);
		routeNotActiveView.setVisibility(View.GONE);

		isTrackingLocation = true;
	}

	private void showPickupMarkers() {
		// Guards against a missing map, although this runs from loadRouteDetails, which starts
		// only after onMapReady.
		if (googleMap == null) {
			return;
		}

		BitmapDescriptor mapMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_pickup_marker);

		for (RoutePoint routePoint : pickupPoints) {
			// Each marker's tag holds its RoutePoint, which PickupInfoWindowAdapter reads. The bus
			// marker has no tag.
			googleMap.addMarker(new MarkerOptions()
					.position(new LatLng(routePoint.latitude, routePoint.longitude))
					.icon(mapMarkerIcon)).setTag(routePoint);
		}

		// The camera first moves to the first pickup point at zoom 12. The first location update
		// then moves it to the bus at zoom 15 while following is on.
		if (pickupPoints.size() > 0) {
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pickupPoints.get(0).latitude, pickupPoints.get(0).longitude), 12));
		}
	}

	private void updateBusMarker() {
		if (busLocation == null) {
			return;
		}

		LatLng exactLocation = new LatLng(busLocation.lat, busLocation.log);

		if (busMarker != null) {
			// An existing marker slides to the new fix instead of jumping there.
			MarkerAnimator.animateMarker(busMarker, exactLocation, new MarkerAnimator.LatLngInterpolator.LinearInterpolator2());

			// The heading is measured from the marker's current position to the new fix. For
			// example, a fix due east gives 90.
			busBearing = SphericalUtil.computeHeading(busMarker.getPosition(), exactLocation);
		} else {
			// The first fix places the marker without animation and leaves busBearing at 0.
			busMarker = googleMap.addMarker(new MarkerOptions()
					.position(exactLocation)
					.title("Bus Location")
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_marker)));
		}

		// With a flat camera the user's bearing is kept. With tilt 45 and busBearing 90, the
		// camera faces east.
		if (followBus) {
			// With a tilted camera the view turns towards the bus' direction of travel
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
					.target(exactLocation)
					.zoom(useDefaultZoom ? 15f : googleMap.getCameraPosition().zoom)
					.bearing(googleMap.getCameraPosition().tilt == 0 ? googleMap.getCameraPosition().bearing : (float) busBearing)
					.tilt(googleMap.getCameraPosition().tilt)
					.build()));
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		// Registered so that user gestures can turn off following.
		this.googleMap.setOnCameraMoveStartedListener(RealtimeBusMapActivity.this);
		this.googleMap.getUiSettings().setMapToolbarEnabled(false);
		this.googleMap.getUiSettings().setCompassEnabled(false);
		this.googleMap.setTrafficEnabled(true);

		// The same adapter builds the info window for every marker, the bus marker included.
		this.googleMap.setInfoWindowAdapter(new PickupInfoWindowAdapter());

		// The route is loaded only now, so the markers and the line have a map to be drawn on.
		loadRouteDetails();
	}

	private void showDriverDetails(String routeName, String routeDesc, final String busNumber, String driverName, final String driverContact, String driverPhotoUrl) {
		// The photo is loaded twice, into the card and into the dialog. Each copy shows the
		// default picture while loading and on error, and is cropped to a circle.
		if (!TextUtils.isEmpty(driverPhotoUrl)) {
			RequestCreator requestCreator = Picasso.with(getApplicationContext()).load(driverPhotoUrl);
			requestCreator.placeholder(R.drawable.ic_default_user_photo);
			requestCreator.error(R.drawable.ic_default_user_photo);
			requestCreator.transform(new CircleTransform());
			requestCreator.into(driverPhotoView);
		}

		driverNameView.setText(driverName);
		driverContactView.setText(driverContact);
		busNumberView.setText(busNumber);

		// A new dialog is built on each successful load and replaces the one before it;
		// onClickDriverDetail shows it.
		View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_driver_details, null);
		driverDetailsDialog = new AlertDialog.Builder(this)
				.setView(dialogView)
				.create();

		if (!TextUtils.isEmpty(driverPhotoUrl)) {
			RequestCreator requestCreator = Picasso.with(getApplicationContext()).load(driverPhotoUrl);
			requestCreator.placeholder(R.drawable.ic_default_user_photo);
			requestCreator.error(R.drawable.ic_default_user_photo);
			requestCreator.transform(new CircleTransform());
			requestCreator.into((ImageView) dialogView.findViewById(R.id.ivDriver));
		}

		((TextView) dialogView.findViewById(R.id.tvDriverName)).setText(driverName);
		((TextView) dialogView.findViewById(R.id.tvDriverContact)).setText(driverContact);
		((TextView) dialogView.findViewById(R.id.tvBusNumber)).setText(busNumber);
		((TextView) dialogView.findViewById(R.id.tvRouteName)).setText(routeName);
		((TextView) dialogView.findViewById(R.id.tvRouteDetails)).setText(routeDesc);

		dialogView.findViewById(R.id.btnCallDriver).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Strips every non-digit, so "(022) 1234-56" becomes "022123456"; an input with no
				// digits yields an empty string and no dial.
				// The digits are dialled as they are, leading zeros included.
				String number = driverContact.replaceAll("\\D+", "");

				if (!number.equals("")) {
					// ACTION_DIAL opens the dialer with the number filled in and places no call.
					// The catch covers the case where no app can handle the intent.
					try {
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						Uri uri = Uri.parse("tel:" + number);
						callIntent.setData(uri);
						startActivity(callIntent);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(RealtimeBusMapActivity.this, "Call not established", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	private void drawRoute(String encodedRoutePolyline) {
		if (TextUtils.isEmpty(encodedRoutePolyline)) {
			return;
		}

		List<LatLng> decodedPoly = null;

		if (encodedRoutePolyline.length() > 0) {
			try {
				// A decoding exception is logged and treated like an empty result, so no line is
				// drawn.
				decodedPoly = CommonUtils.decodePolyline(encodedRoutePolyline);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (decodedPoly == null || decodedPoly.isEmpty()) {
			return;
		}

		polylineOptions.addAll(decodedPoly);
		polylineOptions.width(10f);
		googleMap.addPolyline(polylineOptions);
	}

	public void onClickDriverDetail(View view) {
		// Shows the dialog built by showDriverDetails in the last successful load.
		driverDetailsDialog.show();
	}

	@SuppressWarnings("UnusedParameters")
	public void onClickRouteNotActiveText(View view) {
		// Re-checks only the route's status, so an inactive route can start tracking without
		// reloading markers or driver details.
		if (!CommonUtils.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.internet_connection_message, Toast.LENGTH_SHORT).show();
			return;
		}

		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}

		ApiClient.getInstance().getService().fetchRouteStatus(userData.token, routeId).enqueue(new ApiCallback<ResponseBody>(loadingDialog) {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				try {
					JSONObject jsonObject = new JSONObject(response.body().string());

					if (!jsonObject.getString("status").equalsIgnoreCase("ok")) {
						Toast.makeText(RealtimeBusMapActivity.this, jsonObject.getString("messages"), Toast.LENGTH_SHORT).show();
						return;
					}

					// As with route_status, only "1" counts as active.
					if (jsonObject.getString("data").equalsIgnoreCase("1")) {
						startLocationTracking();
					} else {
						Toast.makeText(RealtimeBusMapActivity.this, "The bus has still not started!", Toast.LENGTH_SHORT).show();
						routeNotActiveView.setVisibility(View.VISIBLE);
						showBusLocationFab.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					// Parsing errors here keep the screen open, unlike in loadRouteDetails.
					Toast.makeText(RealtimeBusMapActivity.this, R.string.toast_something_went_wrong, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				super.onFailure(call, t);
				// While a retry is pending the loading dialog stays up. After the final failure it
				// is dismissed without a message, and the screen stays open.
				if (isRetrying()) {
					return;
				}
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
		});
	}

	@Override
	public void onCameraMoveStarted(int reason) {
		// Only user gestures stop following. Camera moves started by this code report a different
		// reason, so they leave followBus unchanged.
		if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
			followBus = false;
			useDefaultZoom = false;
		}
	}

	/**
	 * Inflates one view once and reuses it for every marker. Returning null from getInfoWindow
	 * keeps the default window frame around the view from getInfoContents.
	 */
	public class PickupInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private View infoWindowView;
		private RoutePoint selectedPickupPoint;
		TextView titleView, pickupTimeView, dropTimeView;

		public PickupInfoWindowAdapter() {
			infoWindowView = getLayoutInflater().inflate(R.layout.custom_map_marker_info_window, null);
			titleView = (TextView) infoWindowView.findViewById(R.id.tvPickupPointTitle);
			pickupTimeView = (TextView) infoWindowView.findViewById(R.id.tvPickupPointPickupTime);
			dropTimeView = (TextView) infoWindowView.findViewById(R.id.tvPickupPointDropTime);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {
			// The bus marker has no tag, so it gets null here and falls back to the default
			// contents showing its title.
			selectedPickupPoint = (RoutePoint) marker.getTag();

			if (selectedPickupPoint == null) {
				return null;
			}

			titleView.setText(selectedPickupPoint.pointName);
			pickupTimeView.setText(selectedPickupPoint.pickupTime);
			dropTimeView.setText(selectedPickupPoint.dropTime);

			// The same view instance is returned each time, with its texts rewritten for the
			// marker that was tapped.
			return infoWindowView;
		}
	}

}
