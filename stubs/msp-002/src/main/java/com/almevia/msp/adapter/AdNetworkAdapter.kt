// Stand-in for the host mediation SDK that loads the adapter (not rebuilt), generation 002: its adapter base.
package com.almevia.msp.adapter

import com.almevia.msp.api.MSPAd
import com.almevia.msp.api.NativeAd

abstract class AdNetworkAdapter : AuctionAdapterBase() {
    fun getMspAd(): MSPAd? = loadedAd

    abstract fun prepareViewForInteraction(nativeAd: NativeAd, nativeAdView: Any)
}
