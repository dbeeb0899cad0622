// Stand-in for the host mediation SDK that loads the adapter (not rebuilt), generation 002: its native ad.
package com.almevia.msp.api

import com.almevia.msp.adapter.AdNetworkAdapter

abstract class NativeAd(private val adNetworkAdapter: AdNetworkAdapter, builder: Builder) : NativeAdBase(builder) {
    fun getAdNetworkAdapter() = adNetworkAdapter

    abstract class Builder(val adNetworkAdapter: AdNetworkAdapter) : NativeAdBase.Builder<NativeAd>()
}
