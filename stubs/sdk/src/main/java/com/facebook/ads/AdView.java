// Stand-in for Facebook Audience Network (an ad service, not rebuilt): just enough for the adapter to run.
// A banner reports a click when clicked and an impression when attached to a window.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private final LoadableAd<AdListener> ad;

    public AdView(Context context, String placementId, String bidPayload) {
        super(context);
        if (placementId == null || placementId.isEmpty()) {
            throw new IllegalArgumentException("Empty placement id");
        }
        ad = new LoadableAd<AdListener>(placementId) {
        };
        setOnClickListener(v -> {
            if (ad.isAdLoaded()) {
                ad.listener.onAdClicked(ad);
            }
        });
    }

    public AdLoadConfig<AdListener> buildLoadAdConfig() {
        return ad.buildLoadAdConfig();
    }

    public void loadAd(AdLoadConfig<AdListener> config) {
        ad.loadAd(config);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (ad.isAdLoaded()) {
            ad.listener.onLoggingImpression(ad);
        }
    }

    @Override
    public String getPlacementId() {
        return ad.getPlacementId();
    }

    @Override
    public boolean isAdInvalidated() {
        return ad.isAdInvalidated();
    }

    @Override
    public void destroy() {
        ad.destroy();
    }
}
