// Stand-in for Facebook Audience Network (an ad service, not rebuilt): just enough for the adapter to run.
// The token is made from the app's package name and a random part.
package com.facebook.ads;

import android.content.Context;
import java.util.UUID;

public final class BidderTokenProvider {
    private BidderTokenProvider() {
    }

    public static String getBidderToken(Context context) {
        return context.getPackageName() + ":" + UUID.randomUUID();
    }
}
