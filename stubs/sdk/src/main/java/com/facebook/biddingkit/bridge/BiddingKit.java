// Stand-in for Facebook BiddingKit (an ad service, not rebuilt): it keeps the context it is given.
package com.facebook.biddingkit.bridge;

import android.content.Context;

public final class BiddingKit {
    private static Context context;

    private BiddingKit() {
    }

    public static void init(Context context) {
        BiddingKit.context = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return context != null;
    }
}
