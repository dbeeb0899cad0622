// Stand-in for the host mediation SDK that loads the adapter (not rebuilt): the types every generation shares.
package com.almevia.msp.api

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.almevia.msp.adapter.AdapterBase
import com.almevia.msp.util.Logger

enum class AdFormat { BANNER, INTERSTITIAL, NATIVE, REWARDED, MULTI_FORMAT, APP_OPEN }

class Reward(val amount: Int, val type: String)

class AdRequest(val adFormat: AdFormat, val reward: Reward? = null, val testMode: Boolean = false)

/** The app's events for one ad. */
interface AdListener {
    fun onAdLoaded(ad: MSPAd) {}

    fun onError(message: String) {}

    fun onAdClicked() {}

    fun onAdImpression() {}

    fun onAdDismissed() {}

    fun onAdRewarded() {}
}

open class MSPAd {
    val adInfo: MutableMap<String, Any?> = mutableMapOf()
}

class BannerAdView(val adView: View, adNetworkAdapter: AdapterBase) : MSPAd()

abstract class InterstitialAd(adNetworkAdapter: AdapterBase) : MSPAd() {
    abstract fun show(activity: Activity)

    fun logShow() = Logger.info("Showing interstitial ad")
}

abstract class RewardedAd(adNetworkAdapter: AdapterBase) : MSPAd() {
    abstract fun show(activity: Activity)

    fun logShow() = Logger.info("Showing rewarded ad")
}

/** The assets of a native ad; each generation's NativeAd adds how it reaches its adapter. */
abstract class NativeAdBase(builder: Builder<*>) : MSPAd() {
    val title = builder.title
    val body = builder.body
    val advertiser = builder.advertiser
    val callToAction = builder.callToAction
    val iconUrl = builder.iconUrl
    val optionsView = builder.optionsView
    val mediaView = builder.mediaView

    abstract class Builder<N : NativeAdBase> {
        var title: String? = null; private set
        var body: String? = null; private set
        var advertiser: String? = null; private set
        var callToAction: String? = null; private set
        var iconUrl: String? = null; private set
        var optionsView: View? = null; private set
        var mediaView: View? = null; private set

        fun title(title: String) = apply { this.title = title }
        fun body(body: String) = apply { this.body = body }
        fun advertiser(advertiser: String) = apply { this.advertiser = advertiser }
        fun callToAction(callToAction: String) = apply { this.callToAction = callToAction }
        fun iconUrl(iconUrl: String?) = apply { this.iconUrl = iconUrl }
        fun optionsView(optionsView: View) = apply { this.optionsView = optionsView }
        fun mediaView(mediaView: View) = apply { this.mediaView = mediaView }

        abstract fun build(): N?
    }
}

/** The app's layout for a native ad: the asset views it holds. */
class NativeAdView(context: Context) : FrameLayout(context) {
    var adTitleView: View? = null
    var adBodyView: View? = null
    var advertiserView: View? = null
    var adCallToActionView: View? = null
    var adMediaView: View? = null
    var adIconView: View? = null
}
