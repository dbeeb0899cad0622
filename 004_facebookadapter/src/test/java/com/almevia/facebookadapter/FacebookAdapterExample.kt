/*
 * Runs the adapter the way a host app would, inside Robolectric with a real Activity. After
 * initialization it loads a banner, an interstitial and a native ad, each with a RecordingListener
 * whose callback shows the ad. A final load uses a bid of type video, which is unsupported. The
 * run then prints the kind, format and price of each event the MES tracker for MES_URL received,
 * and calls destroyAd.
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
        // The network name printed here comes from the adapter's adNetworkName.
        println("${adapter.adNetworkName} initialized: $status")

        fun load(format: AdFormat, type: String, show: (MSPAd) -> Unit = {}) {
            val listener = RecordingListener("$format ad", show)
            // This loadAdCreative takes one listener and no bidder id or BidderInfo.
            adapter.loadAdCreative(bidResponse(type), listener, activity, AdRequest(format))
        }
        load(AdFormat.BANNER, "banner") { showBanner(activity, it) }
        load(AdFormat.INTERSTITIAL, "banner") { (it as InterstitialAd).show(activity) }
        load(AdFormat.NATIVE, "native") {
            (it as FacebookAdapter.FacebookNativeAd).prepareViewForInteraction(NativeAdView(activity).apply {
                adTitleView = TextView(activity)
            })
        }
        // A video bid type is rejected, so this load reports an error and shows nothing.
        load(AdFormat.BANNER, "video")
        MesTracker.obtain(MES_URL).events.forEach { println("MES event: ${it.kind} ${it.adFormat}, price ${it.price}") }
        adapter.destroyAd()
    }
}
