// Stand-in for Facebook Audience Network (an ad service, not rebuilt): just enough for the adapter to run.
// There is no screen to stay on: show() reports displayed, impression and dismissed at once.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends LoadableAd<InterstitialAdListener> {
    public InterstitialAd(Context context, String placementId) {
        super(placementId);
    }

    public void show() {
        listener.onInterstitialDisplayed(this);
        listener.onLoggingImpression(this);
        listener.onInterstitialDismissed(this);
    }
}
