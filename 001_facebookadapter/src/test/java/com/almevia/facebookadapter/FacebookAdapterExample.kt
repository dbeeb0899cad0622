/*
 * Runs the adapter the way a host app would, inside Robolectric with a real Activity. It first
 * waits for initialization to finish, then loads a banner, an interstitial and a native ad from
 * bid responses. Each load gets its own RecordingListener, whose callback shows the ad it
 * receives. A final load uses a response with no seat bids. The run ends by printing the events
 * gathered by the MES tracker for MES_URL and calling destroyAd.
 */
package com.almevia.facebookadapter

import android.app.Activity
import android.widget.TextView
import com.almevia.mes.android.MesTracker
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.InterstitialAd
import com.almevia.msp.api.MSPAd
import com.almevia.msp.api.NativeAdView
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The host's part: initialize the adapter, load one ad of each format, show it, and destroy it. */
@RunWith(RobolectricTestRunner::class)
class FacebookAdapterExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = FacebookAdapter()
        // awaitInitialized hands the adapter its completion callback as it, so status is whatever
        // the adapter reported through that callback.
        val status = awaitInitialized { adapter.initialize(InitializationParameters(MES_URL, false), it, activity) }
        println("Facebook adapter initialized: $status")

        // The one listener fills both listener parameters of loadAdCreative, so load results and
        // ad callbacks land in the same recorder.
        fun load(format: AdFormat, response: BidResponse, show: (MSPAd) -> Unit = {}) {
            val listener = RecordingListener("$format ad", show)
            adapter.loadAdCreative(response, listener, activity, AdRequest(format), listener, "bidder-1")
        }
        load(AdFormat.BANNER, bidResponse("banner")) { showBanner(activity, it) }
        // The bid type is banner, but the request format is INTERSTITIAL; the request decides
        // which kind of ad is built.
        load(AdFormat.INTERSTITIAL, bidResponse("banner")) { (it as InterstitialAd).show(activity) }
        load(AdFormat.NATIVE, bidResponse("native")) {
            (it as FacebookAdapter.FacebookNativeAd).prepareViewForInteraction(NativeAdView(activity).apply {
                adTitleView = TextView(activity)
            })
        }
        // An empty seatbid array leaves nothing to win, so this load goes down the error path and
        // passes no show callback.
        load(AdFormat.BANNER, BidResponse("""{"seatbid":[]}"""))
        MesTracker.obtain(MES_URL).events.forEach { println("MES event: $it") }
        // destroyAd comes last, after every ad has been shown and the tracker events have been
        // printed.
        adapter.destroyAd()
    }
}
