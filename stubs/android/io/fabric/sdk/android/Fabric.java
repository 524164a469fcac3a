/*
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric, artifact io.fabric.sdk.android:fabric), which is
 * not served on Maven Central. As in Fabric, the first with() call makes the one instance and later
 * calls return it; the kits have no service to talk to.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Crashlytics... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
