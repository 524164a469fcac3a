/*
 * Delivers push messages straight to PushGcmListenerService through receive. The notification_type
 * value decides the outcome: "normal" posts a notification that opens PushNotificationActivity,
 * while "password_change" and "deactivation" sign accounts out of the device. Each test signs in
 * first so that an account is present for the push to act on. The registration test runs
 * PushGcmRegistrationService once and compares the token saved in shared preferences with the one
 * the server stored for the account.
 */
package com.brirotro.edu.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.PushNotificationActivity;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.gcm.PushGcmListenerService;
import com.brirotro.edu.gcm.PushGcmRegistrationService;
import com.brirotro.edu.utils.LoginHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Pushes as they arrive: the listener's notification, the sign-outs it makes, and the token registration. */
@RunWith(RobolectricTestRunner.class)
public class GcmTest {

    private BackendServer server;
    /**
     * The application context, used for the notification manager, the database and shared
     * preferences.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the message Bundle with the four keys the listener reads and hands it to a newly
     * created service, without any real push delivery.
     */
    private static void receive(String notificationType, String masterId, String type, String body) {
        Bundle data = new Bundle();
        data.putString("notification_type", notificationType);
        data.putString("master_id", masterId);
        data.putString("type", type);
        data.putString("body", body);
        // The call is synchronous, so the notification is posted by the time receive returns.
        Robolectric.buildService(PushGcmListenerService.class).create().get().onMessageReceived("sender", data);
    }

    @Test
    public void aPushShowsANotificationThatOpensThePushScreen() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        receive("normal", "201", "student", "School is closed tomorrow.");
        // Robolectric's notification manager shadow records every posted notification, so the test
        // can list them.
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        // The PendingIntent shadow returns the intent it wraps, which is the screen a tap would
        // open.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(PushNotificationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("normal", open.getStringExtra("pushNotificationType"));
        // The push's master_id travels to the screen as the MASTER_ID extra.
        assertEquals("201", open.getStringExtra("MASTER_ID"));
    }

    @Test
    public void passwordChangeSignsTheAccountOut() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        receive("password_change", "201", "student", "Your password was changed.");
        // The server ended the session itself; the device forgets the account and says why.
        assertTrue(new EduDatabase(app).getAllUsers().isEmpty());
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The sign-out still posts one notification, telling the user why.
        assertEquals(1, shown.size());
    }

    @Test
    public void deactivationSignsOutTheCurrentOfTwoAccounts() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        new LoginHandler(app, "gvhs.vikram", "Teach@2024", true, false);
        // The second sign-in completes asynchronously, so the test waits until both accounts are
        // stored.
        TestServer.await(() -> new EduDatabase(app).getAllUsers().size() == 2);
        // master_id 102 targets the teacher account signed in second.
        receive("deactivation", "102", "faculty", "Your account was deactivated");
        // The sign-out goes through the server, so the test waits for token 102 to be removed.
        TestServer.await(() -> !server.store.account("102").has("token"));
        TestServer.await(() -> new EduDatabase(app).getAllUsers().size() == 1);
        // Only account 101 stays on the device, and its server token is kept.
        assertEquals("101", new EduDatabase(app).getAllUsers().get(0).userId);
        assertTrue(server.store.account("101").has("token"));
    }

    @Test
    public void registrationStoresThePushTokenOnTheServer() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        // handleIntent runs the service's work once, synchronously, on the test thread.
        Robolectric.buildIntentService(PushGcmRegistrationService.class, new Intent(app, PushGcmRegistrationService.class)).handleIntent();
        TestServer.await(() -> server.store.account("201").has("registration_id"));
        // Reads the token the registration kept locally under that preferences file and key.
        String token = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).getString("YOUR_GCM_SENDER_ID|GCM", null);
        assertFalse(token == null);
        // The server holds the same token as the device, stored under registration_id.
        assertEquals(token, server.store.account("201").get("registration_id").getAsString());
    }
}
