// Stand-in for Facebook Audience Network (an ad service, not rebuilt): just enough for the adapter to run.
// Its assets are the creative's fields named as the getters; absent ones are null.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import java.util.List;
import org.json.JSONObject;

public class NativeAd extends LoadableAd<NativeAdListener> {
    private JSONObject creative = new JSONObject();

    public NativeAd(Context context, String placementId) {
        super(placementId);
    }

    @Override
    protected void onCreative(JSONObject creative) {
        this.creative = creative;
    }

    public String getAdHeadline() {
        return creative.optString("adHeadline", null);
    }

    public String getAdBodyText() {
        return creative.optString("adBodyText", null);
    }

    public String getAdvertiserName() {
        return creative.optString("advertiserName", null);
    }

    public String getAdCallToAction() {
        return creative.optString("adCallToAction", null);
    }

    public Image getAdIcon() {
        String url = creative.optString("adIcon", null);
        return url == null ? null : new Image(url);
    }

    /** Each clickable view reports a click; the registration counts one impression. */
    public void registerViewForInteraction(View view, MediaView mediaView, List<View> clickableViews) {
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(v -> listener.onAdClicked(this));
        }
        listener.onLoggingImpression(this);
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
