// Stand-in for the host mediation SDK that loads the adapter (not rebuilt), generation 003: its native ad.
package com.almevia.msp.api

import com.almevia.msp.adapter.AdNetworkAdapter

abstract class NativeAd(val adNetworkAdapter: AdNetworkAdapter, builder: Builder) : NativeAdBase(builder) {
    abstract class Builder(adNetworkAdapter: AdNetworkAdapter) : NativeAdBase.Builder<NativeAd>()
}
