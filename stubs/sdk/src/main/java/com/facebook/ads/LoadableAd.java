// Stand-in for Facebook Audience Network (an ad service, not rebuilt): just enough for the adapter to run.
// What the ad types share: the bid payload given with withBid is the served creative; a JSON object
// loads, anything else fails with onError.
package com.facebook.ads;

import org.json.JSONObject;

public abstract class LoadableAd<L extends AdListener> implements Ad {
    private final String placementId;
    protected L listener;
    private boolean loaded;
    private boolean invalidated;

    protected LoadableAd(String placementId) {
        this.placementId = placementId;
    }

    public AdLoadConfig<L> buildLoadAdConfig() {
        return new AdLoadConfig<>();
    }

    public void loadAd(AdLoadConfig<L> config) {
        listener = config.listener;
        JSONObject creative;
        try {
            creative = new JSONObject(config.bid);
        } catch (Exception e) {
            listener.onError(this, new AdError(AdError.INVALID_BID_PAYLOAD, "Bid payload is not a JSON object"));
            return;
        }
        loaded = true;
        invalidated = false;
        onCreative(creative);
        listener.onAdLoaded(this);
    }

    protected void onCreative(JSONObject creative) {
    }

    public boolean isAdLoaded() {
        return loaded && !invalidated;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public boolean isAdInvalidated() {
        return invalidated;
    }

    @Override
    public void destroy() {
        invalidated = true;
    }
}
