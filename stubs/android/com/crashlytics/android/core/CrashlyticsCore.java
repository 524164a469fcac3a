/*
 * Stand-in for Crashlytics' core kit (com.crashlytics.android.core.CrashlyticsCore, artifact
 * com.crashlytics.sdk.android:crashlytics-core), which is not served on Maven Central. Nothing is
 * reported anywhere, so enabled and disabled behave the same.
 */
package com.crashlytics.android.core;

public class CrashlyticsCore {
    private CrashlyticsCore() {
    }

    public static class Builder {
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
