// Stand-in for the host mediation SDK that loads the adapter (not rebuilt), generation 004: its adapter base.
package com.almevia.msp.adapter

import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.MSPAd
import com.almevia.msp.api.NativeAd
import com.almevia.msp.util.Logger

abstract class AdNetworkAdapter : AdapterBase() {
    abstract val adNetworkName: String
    abstract val metadata: Metadata
    private var bidResponse: Any? = null
    private lateinit var adRequest: AdRequest

    abstract fun initialize(
        initParams: InitializationParameters,
        adapterInitListener: AdapterInitListener,
        context: Any?
    )

    open fun loadAdCreative(bidResponse: Any, adListener: AdListener, context: Any, adRequest: AdRequest) {
        this.bidResponse = bidResponse
        this.adRequest = adRequest
    }

    abstract fun prepareViewForInteraction(nativeAd: NativeAd, nativeAdView: Any)

    abstract fun destroyAd()

    abstract fun sendHideAdEvent(reason: String)

    abstract fun sendReportAdEvent(reason: String, description: String?)

    fun getMspAd(): MSPAd? = loadedAd

    fun getAdRequest(): AdRequest = adRequest

    fun getBidResponse(): Any? = bidResponse

    /** The loaded ad becomes the current one and reaches the app's listener with its creative id. */
    fun handleAdLoaded(ad: MSPAd, adListener: AdListener, adRequest: AdRequest, placementId: String?, creativeId: String?) {
        Logger.info("$adNetworkName ${adRequest.adFormat} ad loaded from placement $placementId")
        ad.adInfo["creative_id"] = creativeId
        loadedAd = ad
        adListener.onAdLoaded(ad)
    }
}
