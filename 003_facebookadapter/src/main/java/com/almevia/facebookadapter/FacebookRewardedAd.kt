/*
 * Wraps a Facebook RewardedVideoAd as the shared RewardedAd type, so show calls reach the Facebook
 * SDK.
 */
package com.almevia.facebookadapter

import android.app.Activity
import com.facebook.ads.RewardedVideoAd
import com.almevia.msp.api.RewardedAd

class FacebookRewardedAd(
    facebookAdapter: FacebookAdapter,
    private val rewardedAd: RewardedVideoAd
): RewardedAd(facebookAdapter) {
    override fun show(activity: Activity) {
        // Showing relies on the Facebook ad object passed in at construction.
        rewardedAd.show()
    }
}
