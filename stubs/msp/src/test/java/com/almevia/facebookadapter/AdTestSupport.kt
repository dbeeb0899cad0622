// What the parts' tests share: a Prebid response for one bid, and a listener that notes each callback.
package com.almevia.facebookadapter

import android.app.Activity
import android.os.Looper
import com.almevia.msp.adapter.AdapterInitListener
import com.almevia.msp.adapter.AdapterInitStatus
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.api.MSPAd
import com.almevia.msp.auction.AuctionBidListener
import com.almevia.msp.auction.LoadInfo
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse
import org.robolectric.Shadows.shadowOf

const val MES_URL = "https://mes.example"
const val ADM = """{"placement_id":"P1","adHeadline":"Headline","adCallToAction":"Install","adIcon":"https://cdn.example/icon.png"}"""

fun bidResponse(type: String, adm: String = ADM) = BidResponse(
    """{"seatbid":[{"bid":[{"price":1.5,"crid":"cr-1","adm":${JSONObject.quote(adm)},"ext":{"prebid":{"type":"$type"}}}]}]}"""
)

/** Shows a loaded banner in the activity, as the app would, so that it counts its impression. */
fun showBanner(activity: Activity, banner: MSPAd) {
    activity.setContentView((banner as BannerAdView).adView)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Starts an initialization and waits for its listener; gives the status it reported. */
fun awaitInitialized(start: (AdapterInitListener) -> Unit): AdapterInitStatus? {
    val done = CountDownLatch(1)
    var status: AdapterInitStatus? = null
    start { _, reported, _ ->
        status = reported
        done.countDown()
    }
    done.await(10, TimeUnit.SECONDS)
    return status
}

/**
 * The app's and the auction's listener: it notes each callback, and an example's listener, which has a [name],
 * also prints it with each loaded ad's class and adInfo. [onLoaded] gets each loaded ad.
 */
class RecordingListener(private val name: String? = null, private val onLoaded: (MSPAd) -> Unit = {}) :
    AdListener, AuctionBidListener {
    val events = mutableListOf<String>()
    var ad: MSPAd? = null

    private fun note(event: String) {
        events += event
        name?.let { println("$it $event") }
    }

    private fun loaded(ad: MSPAd, event: String) {
        this.ad = ad
        note(event)
        name?.let { println("  ${ad.javaClass.simpleName} ${ad.adInfo}") }
        onLoaded(ad)
    }

    override fun onAdLoaded(ad: MSPAd) = loaded(ad, "loaded")
    override fun onAdLoaded(ad: MSPAd, bidderPlacementId: String) = loaded(ad, "loaded for $bidderPlacementId")

    override fun onError(message: String) = note("error: $message")
    override fun onError(message: String, loadInfo: LoadInfo) = note("error: $message")
    override fun onAdClicked() = note("clicked")
    override fun onAdImpression() = note("impression")
    override fun onAdDismissed() = note("dismissed")
    override fun onAdRewarded() = note("rewarded")
}
