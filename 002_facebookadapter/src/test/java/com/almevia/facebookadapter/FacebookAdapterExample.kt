/*
 * Runs the adapter the way a host app would, inside Robolectric with a real Activity. It waits for
 * initialization, sets a global ppid, then loads a banner, an interstitial, a native ad and a
 * rewarded ad. Each load gets its own RecordingListener whose callback shows the ad. For the
 * rewarded ad, the callback also prints the reward found in adInfo after show. A final banner load
 * uses "{}" as markup and has no show callback. destroyAd releases whatever the adapter still
 * holds.
 */
package com.almevia.facebookadapter

import android.app.Activity
import android.widget.ImageView
import com.almevia.msp.MSPManager
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.InterstitialAd
import com.almevia.msp.api.MSPAd
import com.almevia.msp.api.NativeAdView
import com.almevia.msp.api.Reward
import com.almevia.msp.api.RewardedAd
import com.almevia.msp.auction.BidderInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The host's part: initialize the adapter, load one ad of each format, show it, and destroy it. */
@RunWith(RobolectricTestRunner::class)
class FacebookAdapterExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = FacebookAdapter()
        val status = awaitInitialized { adapter.initialize(InitializationParameters(MES_URL, false), it, activity) }
        println("Facebook adapter initialized: $status")

        // The ppid is set on the global MSPManager before any load and is never reset here. The
        // rewarded load therefore builds its reward data with "user-1".
        MSPManager.ppid = "user-1"
        fun load(request: AdRequest, type: String, adm: String = ADM, show: (MSPAd) -> Unit = {}) {
            val listener = RecordingListener("${request.adFormat} ad", show)
            // This loadAdCreative also takes a BidderInfo, and the same recorder fills both
            // listener parameters.
            adapter.loadAdCreative(bidResponse(type, adm), listener, activity, request, listener, "bidder-1", BidderInfo())
        }
        load(AdRequest(AdFormat.BANNER), "banner") { showBanner(activity, it) }
        load(AdRequest(AdFormat.INTERSTITIAL), "banner") { (it as InterstitialAd).show(activity) }
        load(AdRequest(AdFormat.NATIVE), "native") {
            (it as FacebookAdapter.FacebookNativeAd).prepareViewForInteraction(NativeAdView(activity).apply {
                adIconView = ImageView(activity)
            })
        }
        // The reward of 10 coins travels on the request and is read back from adInfo only after
        // show has run.
        load(AdRequest(AdFormat.REWARDED, Reward(10, "coins")), "banner") {
            (it as RewardedAd).show(activity)
            println("  reward in adInfo: ${it.adInfo["ad_reward_amount"]} ${it.adInfo["ad_reward_type"]}")
        }
        // Markup with no placement fields sends this load down the error path.
        load(AdRequest(AdFormat.BANNER), "banner", "{}")
        adapter.destroyAd()
    }
}
