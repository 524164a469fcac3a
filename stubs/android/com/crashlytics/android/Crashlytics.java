/*
 * Stand-in for Fabric Crashlytics (com.crashlytics.android.Crashlytics, artifact
 * com.crashlytics.sdk.android:crashlytics), which is not served on Maven Central. There is no crash
 * service to send reports to, so the kit reports nothing; the platform still logs crashes.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {
    private Crashlytics() {
    }

    public static class Builder {
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
