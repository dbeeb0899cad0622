// Stand-in for Facebook Audience Network (an ad service, not rebuilt): just enough for the adapter to run.
// show() reports the impression, the completed video and the close at once.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends LoadableAd<RewardedVideoAdListener> {
    private RewardData rewardData;

    public RewardedVideoAd(Context context, String placementId) {
        super(placementId);
    }

    @Override
    public RewardedVideoLoadAdConfig buildLoadAdConfig() {
        return new RewardedVideoLoadAdConfig();
    }

    @Override
    public void loadAd(AdLoadConfig<RewardedVideoAdListener> config) {
        rewardData = config.rewardData;
        super.loadAd(config);
    }

    public RewardData getRewardData() {
        return rewardData;
    }

    public void show() {
        listener.onLoggingImpression(this);
        listener.onRewardedVideoCompleted();
        listener.onRewardedVideoClosed();
    }

    public static class RewardedVideoLoadAdConfig extends AdLoadConfig<RewardedVideoAdListener> {
        public RewardedVideoLoadAdConfig withRewardData(RewardData rewardData) {
            this.rewardData = rewardData;
            return this;
        }
    }
}
