/*
 * Wraps a loaded Facebook rewarded video ad as a RewardedAd, logging each show before calling the
 * Facebook ad's own show.
 */
package com.almevia.facebookadapter

import android.app.Activity
import com.facebook.ads.RewardedVideoAd
import com.almevia.msp.api.RewardedAd

class FacebookRewardedAd(
    facebookAdapter: FacebookAdapter,
    private val rewardedAd: RewardedVideoAd
) :
    RewardedAd(facebookAdapter) {

    override fun show(activity: Activity) {
        logShow()
        rewardedAd.show()
    }
}
