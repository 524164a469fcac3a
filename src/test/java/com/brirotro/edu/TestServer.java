package com.brirotro.edu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import backend.BackendServer;

import com.brirotro.edu.beans.UserInfo;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.LoginHandler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Shared test helper: starts the backend replacement (stubs/server) once per test JVM on a free
 * port, re-seeds its data for each test and points the app's base URL (system property
 * api.base.url) at it; waits for the app's calls by idling the main looper, where Retrofit
 * delivers the callbacks.
 */
public final class TestServer {

    private static BackendServer server;

    private TestServer() {
    }

    /** Call first in each test (or its @Before): the server with fresh seed data. */
    public static BackendServer start() throws Exception {
        if (server == null) {
            server = BackendServer.start(0);
        }
        // As in a new app process, the calls an earlier test's screens still have on the way
        // (OkHttp names its thread after the call while it runs) are let finish first and the
        // replies they queued on the main looper are dropped, so none lands in this test's data or
        // runs an old screen's code in this test.
        long end = System.currentTimeMillis() + 10_000;
        for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 100
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OkHttp http"))) {
                quiet = System.currentTimeMillis();
            }
        }
        ShadowPausedLooper.resetLoopers();
        server.store.reseed();
        // Each test is a new app process. The support library's LocalBroadcastManager is a static
        // singleton that Robolectric does not reset: it would keep the receivers of every earlier
        // test's activities (never destroyed), and each "on_app_foreground" broadcast would make
        // all of them fetch an interstitial ad, queueing those calls ahead of the test's own.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // FileProvider keeps each authority's roots statically; each test has its own storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        System.setProperty("api.base.url", "https://localhost:" + server.port());
        return server;
    }

    /** Idles the main looper until done is true; fails after 30 seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the call");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Signs in through the app's own LoginHandler, as the login screen does, and waits until the
     * account is stored; screens behind the sign-in can then be started directly.
     */
    public static UserInfo signIn(String username, String password) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        new LoginHandler(context, username, password, false, false);
        await(() -> new EduDatabase(context).getLoggedInUser() != null);
        return new EduDatabase(context).getLoggedInUser();
    }
}
