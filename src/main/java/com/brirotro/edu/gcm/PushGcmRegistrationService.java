/*
 * Gets a push token from Google's InstanceID API and registers it, along with the logged-in user's
 * id and token, through CommonUtils.registerPushToken. As an IntentService it handles start
 * requests one at a time on a worker thread.
 */
package com.brirotro.edu.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.brirotro.edu.beans.UserInfo;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.CommonUtils;

/**
 * The Class PushGcmRegistrationService.
 *
 */
public class PushGcmRegistrationService extends IntentService {

    /**
     * The user key.
     */
    String userKey;
    /**
     * The user name.
     */
    String userName;
    /**
     * The context.
     */
    private Context context;

    /**
     * Instantiates a new push gcm registration service.
     */
    public PushGcmRegistrationService() {
        // The string passed to super names the worker thread.
        super("RegIntentService");
    }

    /**
     * Register the push token.
     *
     * @param gcmId the gcm id.
     */
    private void sendTokenToServer(String gcmId) {
        CommonUtils.registerPushToken(context, gcmId, userKey, userName);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        context = this;
        EduDatabase databaseHelper = new EduDatabase(context);
        // With no logged-in user, userKey and userName keep their earlier values, which are null
        // on a fresh instance.
        UserInfo loggedInUser = databaseHelper.getLoggedInUser();
        if (loggedInUser != null) {
            userName = loggedInUser.token;
            userKey = loggedInUser.userId;
        }

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks while it fetches, so it runs on the worker thread. Any failure is
            // printed, and no token is sent.
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
            sendTokenToServer(token);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
