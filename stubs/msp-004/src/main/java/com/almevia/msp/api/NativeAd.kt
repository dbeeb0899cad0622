// Stand-in for the host mediation SDK that loads the adapter (not rebuilt), generation 004: its native ad.
package com.almevia.msp.api

import com.almevia.msp.adapter.AdNetworkAdapter

abstract class NativeAd(private val adNetworkAdapter: AdNetworkAdapter, builder: Builder) : NativeAdBase(builder) {
    fun getAdNetworkAdapter() = adNetworkAdapter

    /** The app hands its NativeAdView here to make the ad's views clickable. */
    abstract fun prepareViewForInteraction(nativeAdView: Any)

    abstract class Builder(adNetworkAdapter: AdNetworkAdapter) : NativeAdBase.Builder<NativeAd>()
}
