// Stand-in for the host's MES event tracker (not rebuilt): it keeps and logs each event; no network.
package com.almevia.mes.android

import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.MSPAd
import com.almevia.msp.util.Logger
import org.prebid.mobile.rendering.bidding.data.bid.Bid

class MesTracker private constructor(val hostUrl: String) {
    data class Event(
        val kind: String,
        val adFormat: AdFormat,
        val reason: String?,
        val description: String?,
        val price: Double?,
        val creativeId: String?,
        val adInfo: Map<String, Any?>,
        val areaScreenshotSize: Int?,
        val fullScreenshotSize: Int?
    )

    val events = mutableListOf<Event>()

    fun track(event: Event) {
        events += event
        Logger.info("MES event to $hostUrl: $event")
    }

    companion object {
        private val trackers = mutableMapOf<String, MesTracker>()

        fun obtain(hostUrl: String): MesTracker = synchronized(trackers) {
            trackers.getOrPut(hostUrl) { MesTracker(hostUrl) }
        }
    }
}

object MesTrackerExt {
    fun trackAdHide(
        tracker: MesTracker, adRequest: AdRequest, bid: Bid?, ad: MSPAd, reason: String,
        areaScreenshot: ByteArray? = null, fullScreenshot: ByteArray? = null
    ) = tracker.track(event("hide", adRequest, bid, ad, reason, null, areaScreenshot, fullScreenshot))

    fun trackAdReport(
        tracker: MesTracker, adRequest: AdRequest, bid: Bid?, ad: MSPAd, reason: String, description: String?,
        areaScreenshot: ByteArray? = null, fullScreenshot: ByteArray? = null
    ) = tracker.track(event("report", adRequest, bid, ad, reason, description, areaScreenshot, fullScreenshot))

    fun trackAdImpression(tracker: MesTracker, adRequest: AdRequest, bid: Bid, ad: MSPAd) =
        tracker.track(event("impression", adRequest, bid, ad, null, null, null, null))

    private fun event(
        kind: String, adRequest: AdRequest, bid: Bid?, ad: MSPAd, reason: String?, description: String?,
        areaScreenshot: ByteArray?, fullScreenshot: ByteArray?
    ) = MesTracker.Event(
        kind, adRequest.adFormat, reason, description, bid?.price, bid?.crid, ad.adInfo.toMap(),
        areaScreenshot?.size, fullScreenshot?.size
    )
}
