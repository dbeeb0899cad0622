// Stand-in for Facebook Audience Network (an ad service, not rebuilt): just enough for the adapter to run.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private static Context initializedContext;

    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
        initializedContext = context.getApplicationContext();
    }

    public static boolean isInitialized(Context context) {
        return initializedContext != null && initializedContext == context.getApplicationContext();
    }
}
