/*
 * When InstanceID reports a token refresh, starts PushGcmRegistrationService to fetch the new
 * token and register it again.
 */
package com.brirotro.edu.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * The Class PushInstanceIDListenerService.
 *
 */
public class PushInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, PushGcmRegistrationService.class);
        startService(intent);
    }
}
