// Stand-in for Facebook Audience Network (an ad service, not rebuilt): just enough for the adapter to run.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdOptionsView extends View {
    public AdOptionsView(Context context, NativeAd nativeAd, View nativeAdLayout) {
        super(context);
    }
}
