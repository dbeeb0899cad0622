// Stand-in for the host mediation SDK that loads the adapter (not rebuilt), generation 003: its adapter base.
package com.almevia.msp.adapter

import com.almevia.msp.api.MSPAd
import com.almevia.msp.api.NativeAd

abstract class AdNetworkAdapter : AuctionAdapterBase() {
    val mspAd: MSPAd?
        get() = loadedAd

    abstract fun prepareViewForInteraction(nativeAd: NativeAd, nativeAdView: Any)
}
