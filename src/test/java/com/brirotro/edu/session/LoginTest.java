/*
 * Sends sign-in requests through the app's ApiClient and checks the JSON envelope the backend
 * returns. signIn builds the JSON body, enqueues the login call with an ApiCallback, and waits in
 * TestServer.await until a callback fills reply. The two fields are per-test state: the callback
 * writes them and the test reads them afterwards. A failed call stores a failure text, which then
 * fails the leading-brace assertion with that text as its message.
 */
package com.brirotro.edu.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.TestServer;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Sign-in through the app's own ApiClient and SchoolApiService: the call reaches the backend
 * replacement over TLS and its reply arrives on the main looper in the envelope the app parses.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The raw reply body, or an error text; null until a callback runs, which is what the await
     * polls for.
     */
    private String reply;
    private boolean onMainThread;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    private JSONObject signIn(String username, String password) throws Exception {
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", password);
        RequestBody request = RequestBody.create(MediaType.parse("application/json"), body.toString());
        ApiClient.getInstance().getService().login(null, request).enqueue(new ApiCallback<ResponseBody>(null) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Recorded so that tests can check the reply is delivered on the main looper.
                onMainThread = Looper.myLooper() == Looper.getMainLooper();
                try {
                    // Reading the body can throw; the exception text then becomes the reply and
                    // fails the brace check.
                    reply = response.body().string();
                } catch (Exception e) {
                    reply = e.toString();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The base class handles the failure first; the failure is then stored as the
                // reply so the await ends.
                super.onFailure(call, t);
                reply = "failure: " + t;
            }
        });
        TestServer.await(() -> reply != null);
        assertTrue(reply, reply.startsWith("{"));
        return new JSONObject(reply);
    }

    @Test
    public void rightPasswordSignsIn() throws Exception {
        JSONObject json = signIn("gvhs.meera", "Parent@2024");

        assertTrue(onMainThread);
        assertTrue(json.getString("status").equalsIgnoreCase("ok"));
        JSONObject data = json.getJSONObject("data");
        assertEquals("5a4b3c2d1e0f49a8b7c6d5e4f3a2b1c0", data.getString("token"));
        assertEquals("301", data.getString("user_id"));
        assertEquals("parent", data.getString("user_type"));
        assertEquals("gvhs", data.getString("school_code"));
        assertEquals(1, data.getJSONObject("access_rights").getJSONObject("Announcements").getInt("view"));
        // the subscription has ended: the app's expiry check must not pass
        assertTrue(data.getInt("days_until_expiry") <= 0);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        JSONObject json = signIn("gvhs.meera", "Parent@2025");

        assertTrue(onMainThread);
        // A refusal still uses the envelope: a status other than ok, the message under messages,
        // and a null data field.
        assertFalse(json.getString("status").equalsIgnoreCase("ok"));
        assertEquals("Invalid user name or password.", json.getString("messages"));
        assertTrue(json.isNull("data"));
    }
}
