// Stand-in for the host mediation SDK that loads the adapter (not rebuilt), generation 001: its native ad.
package com.almevia.msp.api

import com.almevia.msp.adapter.AdNetworkAdapter

abstract class NativeAd(val adNetworkAdapter: AdNetworkAdapter, builder: Builder) : NativeAdBase(builder) {
    /** The app hands its NativeAdView here to make the ad's views clickable. */
    abstract fun prepareViewForInteraction(nativeAdView: Any)

    abstract class Builder(adNetworkAdapter: AdNetworkAdapter) : NativeAdBase.Builder<NativeAd>()
}
