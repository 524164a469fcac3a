/*
 * Tests the transport screens for staff, student and parent accounts against the test backend and
 * the Realtime Database client. Staff screens are read from SuperActivity's lists. Each trip
 * screen is a RealtimeBusMapActivity that the test builds from the intent SuperActivity or a push
 * started. The test then hands it a GoogleMap through onMapReady and uses RecordingMap to count
 * markers and camera moves. Bus fixes are written with setValue under gvhs/<route id>/current, and
 * the screen's listener reacts to each write; a null value makes the screen show that tracking
 * stopped.
 */
package com.brirotro.edu.fees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.RealtimeBusMapActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.beans.LocationFirebaseBean;
import com.brirotro.skipsschool.R;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Transport (menu 11): staff see the bus routes and a route's pickup points and driver; a student
 * picks the pickup trip and the map follows the bus position the driver's phone writes to the
 * Realtime Database.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The server is kept so tests can change a route's status in the store.
        server = TestServer.start();
    }

    private static String text(View v, int id) {
        // Any row or container works as the root, as long as it holds a TextView under that id.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static SuperActivity openMenu11() {
        Intent menu = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 11);
        return Robolectric.buildActivity(SuperActivity.class, menu).setup().get();
    }

    @Test
    public void staffSeeRoutesAndARoutesPickupPoints() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity home = openMenu11();
        // The routes list appears only once SuperActivity has loaded the staff menu and opened the
        // transport fragment.
        RecyclerView routes = Screens.view(home, R.id.rv);
        TestServer.await(() -> routes.getAdapter() != null);
        // Without a layout pass, the RecyclerView binds no child views and getChildAt(0) would be
        // null.
        Screens.layout(home);
        assertEquals(2, routes.getAdapter().getItemCount());
        View first = routes.getChildAt(0);
        assertEquals("Route 1 - Kothrud", text(first, R.id.tvRouteName));
        assertEquals("Ramesh Patil", text(first, R.id.tvDriverName));
        assertEquals("MH12 AB 1234", text(first, R.id.tvBusNumber));

        first.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking a route swaps the fragment, and afterwards the same id rv names the
        // pickup-point list. The driver container turning visible is therefore the sign that the
        // swap is complete.
        TestServer.await(() -> home.findViewById(R.id.containerDriverDetails) != null
                && home.findViewById(R.id.containerDriverDetails).getVisibility() == View.VISIBLE);
        Screens.layout(home);
        RecyclerView points = home.findViewById(R.id.rv);
        // Route 1 has three stops; the first row is checked for the pickup time format and the
        // last for the drop time format.
        assertEquals(3, points.getAdapter().getItemCount());
        assertEquals("Kothrud Depot", text(points.getChildAt(0), R.id.tvPickupPointName));
        assertEquals("Pickup Time: 07:05 AM", text(points.getChildAt(0), R.id.tvPickupTime));
        assertEquals("Drop Time: 02:25 PM", text(points.getChildAt(2), R.id.tvDropTime));
        assertEquals("Ramesh Patil", text(home.findViewById(R.id.containerDriverDetails), R.id.tvDriverName));
        assertEquals("+91 98220 11223", text(home.findViewById(R.id.containerDriverDetails), R.id.tvDriverContact));
    }

    @Test
    public void studentSeesTheBusPositionFromTheRealtimeDatabase() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        SuperActivity home = openMenu11();
        // For a student, the pickup card starts the map directly with the student's id and
        // isPickup set to true.
        home.findViewById(R.id.cvPickup).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RealtimeBusMapActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("201", next.getStringExtra("userID"));
        assertTrue(next.getBooleanExtra("isPickup", false));

        // Puts the Realtime Database client online before the screen attaches its listener.
        DatabaseReference.goOnline();
        RealtimeBusMapActivity map = Robolectric.buildActivity(RealtimeBusMapActivity.class, next).setup().get();
        RecordingMap drawn = new RecordingMap();
        map.onMapReady(RecordingMap.create(drawn));
        TestServer.await(() -> map.findViewById(R.id.containerDriverDetails).getVisibility() == View.VISIBLE);
        assertEquals("Ramesh Patil", text(map.findViewById(R.id.containerDriverDetails), R.id.tvDriverName));
        // Before any fix is written, the three markers are the route's stops.
        assertEquals(3, drawn.markers.size());
        assertEquals(View.VISIBLE, map.findViewById(R.id.fabShowBusLocation).getVisibility());

        // Route 1 is this student's route, so its current node is the one the screen follows.
        DatabaseReference bus = FirebaseDatabase.getInstance().getReference().child("gvhs/1/current");
        bus.setValue(new LocationFirebaseBean(18.5101, 73.8302, 1766050000000L));
        // A fix adds one marker, the fourth, which is titled Bus Location and placed at the
        // written coordinates.
        TestServer.await(() -> drawn.markers.size() == 4);
        assertEquals("Bus Location", drawn.markers.get(3).getTitle());
        assertEquals(new LatLng(18.5101, 73.8302), drawn.markers.get(3).getPosition());

        // Removing the node makes the screen show the stopped-tracking text and hide the location
        // fab.
        bus.setValue(null);
        TestServer.await(() -> map.findViewById(R.id.tvDriverStoppedTracking).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, map.findViewById(R.id.fabShowBusLocation).getVisibility());
        DatabaseReference.goOnline();
    }

    /**
     * A parent picks a child and the pickup trip; the map screen opens on the child's route. (The
     * screens stay alive after a test, and with them their Realtime Database listeners: the tests
     * use a route each for tracking, so one test's bus can't reach another's screen.)
     */
    private RealtimeBusMapActivity parentOpensPickupMap(String childId) throws Exception {
        TestServer.signIn("gvhs.meera", "Parent@2024");
        SuperActivity home = openMenu11();
        ListView children = Screens.view(home, R.id.child_listview);
        TestServer.await(() -> children.getAdapter() != null && children.getAdapter().getCount() == 2);
        Screens.layout(home);
        // The row is chosen by its student id text rather than by assuming the order of the list.
        int index = text(children.getChildAt(0), R.id.student_id).trim().equals(childId) ? 0 : 1;
        // Passing the row's view, with its index as both position and id, acts as a tap on that
        // row.
        children.performItemClick(children.getChildAt(index), index, index);
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.cvPickup).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(childId, next.getStringExtra("userID"));
        DatabaseReference.goOnline();
        RealtimeBusMapActivity map = Robolectric.buildActivity(RealtimeBusMapActivity.class, next).setup().get();
        map.onMapReady(RecordingMap.create(new RecordingMap()));
        TestServer.await(() -> map.findViewById(R.id.containerDriverDetails).getVisibility() == View.VISIBLE);
        return map;
    }

    @Test
    public void parentRechecksARouteNotStartedYet() throws Exception {
        RealtimeBusMapActivity map = parentOpensPickupMap("202");
        // Child 202 rides route 2, whose driver is shown even though the route has not started.
        assertEquals("Suresh Jadhav", text(map.findViewById(R.id.containerDriverDetails), R.id.tvDriverName));
        View notActive = map.findViewById(R.id.tvRouteNotActiveText);
        assertEquals(View.VISIBLE, notActive.getVisibility());

        // Each tap on the not-active text asks the server again; while the route is still
        // inactive, the answer is this toast.
        notActive.performClick();
        TestServer.await(() -> "The bus has still not started!".equals(ShadowToast.getTextOfLatestToast()));

        // Setting route_status to 1 in the store lets the next check find the route active, which
        // hides the text and shows the fab.
        server.store.find("routes", "route_id", "2").addProperty("route_status", "1");
        notActive.performClick();
        TestServer.await(() -> notActive.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, map.findViewById(R.id.fabShowBusLocation).getVisibility());
    }

    @Test
    public void parentCallsTheDriver() throws Exception {
        RealtimeBusMapActivity map = parentOpensPickupMap("202");
        map.findViewById(R.id.containerDriverDetails).performClick();
        android.app.Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        assertEquals("Route 2 - Aundh", ((TextView) details.findViewById(R.id.tvRouteName)).getText().toString());
        assertEquals("MH12 CD 5678", ((TextView) details.findViewById(R.id.tvBusNumber)).getText().toString());
        // The button starts a dial intent rather than placing a call, and the tel: URI holds the
        // driver's number as digits only.
        details.findViewById(R.id.btnCallDriver).performClick();
        Intent dial = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:919822044556"), dial.getData());
    }

    @Test
    public void busMapNeedsTheTripAndTheFamilysChild() throws Exception {
        TestServer.signIn("gvhs.meera", "Parent@2024");
        Intent noTrip = new Intent(RuntimeEnvironment.getApplication(), RealtimeBusMapActivity.class).putExtra("userID", "201");
        // Without an isPickup extra the screen cannot tell which trip is meant, so it closes with
        // the generic error.
        RealtimeBusMapActivity closed = Robolectric.buildActivity(RealtimeBusMapActivity.class, noTrip).setup().get();
        assertTrue(closed.isFinishing());
        assertEquals(closed.getString(R.string.toast_something_went_wrong), ShadowToast.getTextOfLatestToast());

        // Copying noTrip keeps its component. 203 is not this parent's child, so no route is found
        // for it and the driver details stay hidden.
        Intent other = new Intent(noTrip).putExtra("userID", "203").putExtra("isPickup", true);
        RealtimeBusMapActivity map = Robolectric.buildActivity(RealtimeBusMapActivity.class, other).setup().get();
        map.onMapReady(RecordingMap.create(new RecordingMap()));
        TestServer.await(() -> "No bus route is assigned to this student.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, map.findViewById(R.id.containerDriverDetails).getVisibility());
    }

    /** Arjun's pickup bus is route 2 and his drop bus route 1: the drop trip opens route 1. */
    @Test
    public void studentTakesTheDropTrip() throws Exception {
        TestServer.signIn("gvhs.arjun", "Arjun@2024");
        while (org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the sign-in's agreement screen is not this test's
        }
        SuperActivity home = openMenu11();
        Screens.view(home, R.id.cvDrop).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // With true as the default, the check fails if the extra is missing, so the drop card must
        // set false explicitly.
        assertEquals(false, next.getBooleanExtra("isPickup", true));
        RealtimeBusMapActivity map = Robolectric.buildActivity(RealtimeBusMapActivity.class, next).setup().get();
        map.onMapReady(RecordingMap.create(new RecordingMap()));
        TestServer.await(() -> map.findViewById(R.id.containerDriverDetails).getVisibility() == View.VISIBLE);
        assertEquals("Ramesh Patil", text(map.findViewById(R.id.containerDriverDetails), R.id.tvDriverName));
    }

    private static Intent transportPush(String masterId, String key, Object value) throws InterruptedException {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), com.brirotro.edu.activity.PushNotificationActivity.class)
                .putExtra("pushNotificationType", "transport").putExtra("MASTER_ID", masterId);
        // An Integer value marks the student form of the push and goes in as an int together with
        // studentID. A String value, such as routeID, goes in as text alone.
        if (value instanceof Integer) {
            push.putExtra(key, (Integer) value).putExtra("studentID", masterId);
        } else {
            push.putExtra(key, (String) value);
        }
        com.brirotro.edu.activity.PushNotificationActivity tap = Robolectric.buildActivity(com.brirotro.edu.activity.PushNotificationActivity.class, push).setup().get();
        // The push activity forwards to SuperActivity; the intent it starts is returned for the
        // caller to build.
        TestServer.await(() -> shadowOf(tap).peekNextStartedActivity() != null);
        return shadowOf(tap).getNextStartedActivity();
    }

    /** The staff's push names a route: its stops open, and their map button opens the route's bus. */
    @Test
    public void staffTransportPushOpensTheRoutesStopsAndMap() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        // Built from the forwarded intent, SuperActivity opens this route's stop list directly,
        // without the route list.
        SuperActivity home = Robolectric.buildActivity(SuperActivity.class, transportPush("101", "routeID", "2")).setup().get();
        TestServer.await(() -> home.findViewById(R.id.containerDriverDetails) != null
                && home.findViewById(R.id.containerDriverDetails).getVisibility() == View.VISIBLE);
        Screens.layout(home);
        RecyclerView points = home.findViewById(R.id.rv);
        // Route 2 has two stops.
        assertEquals(2, points.getAdapter().getItemCount());
        assertEquals("Aundh Gaon", text(points.getChildAt(0), R.id.tvPickupPointName));

        home.findViewById(R.id.fabBus).performClick();
        // The fab starts the map with the route's id as the string extra routeID.
        Intent map = shadowOf(home).getNextStartedActivity();
        assertEquals(RealtimeBusMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("2", map.getStringExtra("routeID"));
    }

    /** The student's push names the pickup trip: the map opens on it without the trip choice. */
    @Test
    public void studentTransportPushOpensThePickupMap() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        // An isPickup of 1 makes SuperActivity start the map itself, so the test waits for that
        // start instead of a tap.
        SuperActivity home = Robolectric.buildActivity(SuperActivity.class, transportPush("201", "isPickup", 1)).setup().get();
        TestServer.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent map = shadowOf(home).getNextStartedActivity();
        assertEquals(RealtimeBusMapActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getBooleanExtra("isPickup", false));
        assertEquals("201", map.getStringExtra("userID"));
    }

    /**
     * The bus marker moves to each fix; the fab recentres on the bus, a long press tilts the view,
     * and a tilted view turns to the bus' bearing; a stop's marker shows its times in its info
     * window. (Route 2 is tracked here only.)
     */
    @Test
    public void busMarkerMovesWithItsBearingAndTheFabRecentresAndTilts() throws Exception {
        // Route 2 is made active before the screen opens, so tracking starts without a recheck.
        server.store.find("routes", "route_id", "2").addProperty("route_status", "1");
        TestServer.signIn("gvhs.arjun", "Arjun@2024");
        // Built directly with child 202 and the pickup trip, skipping the menus.
        Intent pickup = new Intent(RuntimeEnvironment.getApplication(), RealtimeBusMapActivity.class).putExtra("userID", "202").putExtra("isPickup", true);
        DatabaseReference.goOnline();
        RealtimeBusMapActivity map = Robolectric.buildActivity(RealtimeBusMapActivity.class, pickup).setup().get();
        RecordingMap drawn = new RecordingMap();
        map.onMapReady(RecordingMap.create(drawn));
        // The two markers are route 2's stops; the bus marker will be the third.
        TestServer.await(() -> drawn.markers.size() == 2);

        // drawn keeps Marker objects in the order they were added, so index 1 is the second stop;
        // the adapter is an inner class created on this screen.
        View info = map.new PickupInfoWindowAdapter().getInfoContents(drawn.drawn.get(1));
        assertEquals("University Circle", text(info, R.id.tvPickupPointTitle));
        assertEquals("07:25 AM", text(info, R.id.tvPickupPointPickupTime));

        DatabaseReference bus = FirebaseDatabase.getInstance().getReference().child("gvhs/2/current");
        bus.setValue(new LocationFirebaseBean(18.55, 73.81, 1766050000000L));
        // The first fix adds the bus marker; later fixes move it instead of adding more.
        TestServer.await(() -> drawn.markers.size() == 3);
        bus.setValue(new LocationFirebaseBean(18.55, 73.82, 1766050005000L));
        LatLng second = new LatLng(18.55, 73.82);
        // The marker reaches the second fix over time, so each check first advances the main
        // looper by one second.
        TestServer.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            return second.equals(drawn.drawn.get(2).getPosition());
        });
        // The move from 73.81 to 73.82 is eastward, yet the bearing stays 0 while the view is
        // flat.
        assertEquals(0f, drawn.camera.get(drawn.camera.size() - 1).bearing, 0.01f);

        // A long press tilts the camera to 90.
        map.findViewById(R.id.fabShowBusLocation).performLongClick();
        assertEquals(90f, drawn.camera.get(drawn.camera.size() - 1).tilt, 0.01f);
        bus.setValue(new LocationFirebaseBean(18.56, 73.82, 1766050010000L));
        TestServer.await(() -> Math.abs(drawn.camera.get(drawn.camera.size() - 1).target.latitude - 18.56) < 1e-9);
        // The move from (18.55, 73.82) to (18.56, 73.82) is due north, so the tilted camera takes
        // bearing 0 within half a degree.
        assertEquals(0f, drawn.camera.get(drawn.camera.size() - 1).bearing, 0.5f);
        bus.setValue(new LocationFirebaseBean(18.56, 73.83, 1766050015000L));
        TestServer.await(() -> Math.abs(drawn.camera.get(drawn.camera.size() - 1).target.longitude - 73.83) < 1e-9);
        // The move from (18.56, 73.82) to (18.56, 73.83) is due east, so the camera turns to
        // bearing 90.
        assertEquals(90f, drawn.camera.get(drawn.camera.size() - 1).bearing, 0.5f);

        // A plain click recentres on the last fix and keeps the tilt.
        map.findViewById(R.id.fabShowBusLocation).performClick();
        CameraPosition recentred = drawn.camera.get(drawn.camera.size() - 1);
        assertEquals(new LatLng(18.56, 73.83), recentred.target);
        assertEquals(90f, recentred.tilt, 0.01f);
        // Clears route 2's position node when the test finishes.
        bus.setValue(null);
        DatabaseReference.goOnline();
    }
}
