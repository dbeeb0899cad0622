// Stand-in for the host mediation SDK that loads the adapter (not rebuilt), generation 001: its adapter base.
package com.almevia.msp.adapter

import android.content.Context
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.MSPAd
import com.almevia.msp.api.NativeAd
import com.almevia.msp.auction.AuctionBidListener

abstract class AdNetworkAdapter : AdapterBase() {
    lateinit var adRequest: AdRequest
        private set
    var bidResponse: Any? = null
        private set

    abstract fun initialize(
        initParams: InitializationParameters,
        adapterInitListener: AdapterInitListener,
        context: Any?
    )

    open fun loadAdCreative(
        bidResponse: Any,
        auctionBidListener: AuctionBidListener,
        context: Context,
        adRequest: AdRequest,
        adListener: AdListener,
        bidderPlacementId: String
    ) {
        this.bidResponse = bidResponse
        this.adRequest = adRequest
    }

    abstract fun prepareViewForInteraction(nativeAd: NativeAd, nativeAdView: Any)

    abstract fun destroyAd()

    abstract fun sendHideAdEvent(reason: String, areaScreenshot: ByteArray?, fullScreenshot: ByteArray?)

    abstract fun sendReportAdEvent(
        reason: String,
        description: String?,
        areaScreenshot: ByteArray?,
        fullScreenshot: ByteArray?
    )

    fun getMspAd(): MSPAd? = loadedAd

    /** The loaded ad becomes the current one and reaches the auction with the bidder's placement id. */
    fun handleAdLoaded(ad: MSPAd, auctionBidListener: AuctionBidListener, bidderPlacementId: String) {
        loadedAd = ad
        auctionBidListener.onAdLoaded(ad, bidderPlacementId)
    }
}
