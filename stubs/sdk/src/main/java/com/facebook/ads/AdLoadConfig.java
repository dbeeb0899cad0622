// Stand-in for Facebook Audience Network (an ad service, not rebuilt): just enough for the adapter to run.
// One load request: the listener and the bid payload to show.
package com.facebook.ads;

public class AdLoadConfig<L extends AdListener> {
    L listener;
    String bid;
    RewardData rewardData;

    public AdLoadConfig<L> withAdListener(L listener) {
        this.listener = listener;
        return this;
    }

    public AdLoadConfig<L> withBid(String bid) {
        this.bid = bid;
        return this;
    }

    public AdLoadConfig<L> build() {
        return this;
    }
}
