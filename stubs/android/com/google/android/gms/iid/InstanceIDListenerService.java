/*
 * Stand-in for Google's InstanceIDListenerService (com.google.android.gms.iid, artifact
 * com.google.android.gms:play-services-iid), which is not served on Maven Central. An intent with
 * the action com.google.android.gms.iid.InstanceID asks the app to refresh its token, as in the
 * library.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {
    private static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }
}
