/*
 * Connects bid-based ad delivery to the Audience Network SDK. initialize sets the shared
 * MesTracker and, on an IO coroutine, sets data-processing options, starts the SDK and bidding
 * kit, and fetches a bidder token before reporting success. loadAdCreative takes the winning bid
 * from a Prebid BidResponse and sends it to the banner, interstitial or native loader. Each
 * loader's listener keeps the loaded SDK object in this adapter, wraps it in a library ad with
 * price and placement data, and forwards events through the inherited handle methods. destroyAd
 * releases those objects.
 */
package com.almevia.facebookadapter

import android.app.Activity
import android.content.Context
import android.view.View
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.AdSettings
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.BidderTokenProvider
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAdListener
import com.facebook.biddingkit.bridge.BiddingKit
import com.almevia.mes.android.MesTracker
import com.almevia.mes.android.MesTrackerExt
import com.almevia.msp.adapter.AdNetwork
import com.almevia.msp.adapter.AdNetworkAdapter
import com.almevia.msp.adapter.AdapterInitListener
import com.almevia.msp.adapter.AdapterInitStatus
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.api.NativeAd
import com.almevia.msp.api.NativeAdView
import com.almevia.msp.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.prebid.mobile.rendering.bidding.data.bid.Bid
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

class FacebookAdapter : AdNetworkAdapter() {

    companion object {
        /**
         * Lives in the companion, so one tracker is shared by every adapter instance and each
         * initialize call replaces it. While it is null, impression, hide and report tracking are
         * all skipped.
         */
        private var mesTracker: MesTracker? = null
    }

    override val adNetworkName = "facebook"
    override val metadata = Metadata("6.17.0")
    /**
     * These hold the SDK object from the latest successful load of each format. Only the
     * onAdLoaded callbacks set them, so an ad that failed to load is never stored here. destroyAd
     * and prepareViewForInteraction read them.
     */
    private var nativeAd: com.facebook.ads.NativeAd? = null
    private var adView: AdView? = null
    private var interstitialAd: InterstitialAd? = null

    /**
     * Each object is destroyed and then set to null, so a second call finds nothing left to
     * release.
     */
    override fun destroyAd() {
        nativeAd?.destroy()
        nativeAd = null
        adView?.destroy()
        adView = null
        interstitialAd?.destroy()
        interstitialAd = null
    }

    override fun initialize(
        initParams: InitializationParameters,
        adapterInitListener: AdapterInitListener,
        context: Any?
    ) {
        // An empty host URL sets the tracker to null instead of keeping the old one. This turns
        // tracking off for all instances until a later initialize supplies a non-empty URL.
        mesTracker = initParams.mesHostUrl.takeIf { it.isNotEmpty() }?.let { mesHostUrl -> MesTracker.obtain(
            mesHostUrl
        ) }

        // Everything below runs off the calling thread, so initialize returns before the SDK is
        // ready. Completion is reported only through adapterInitListener, and only when context is
        // an Android Context.
        CoroutineScope(Dispatchers.IO).launch {
            // Data-processing options are applied before the SDK initialize call, so they are in
            // place when the SDK starts.
            updateFbCCPA(initParams.isDoNotSell)
            if (context is Context) {
                AudienceNetworkAds.initialize(context)
                BiddingKit.init(context)
                val start: Long = System.currentTimeMillis()
                val facebookBidToken = getBidderToken(context)
                Logger.info("FacebookAdapter. Got Facebook token: $facebookBidToken")
                // Elapsed wall-clock time for the token fetch. For example, start 1000 and end
                // 1250 logs 250 ms.
                val timeTakenFBToken = System.currentTimeMillis() - start
                Logger.info("Time spent getting fb token: $timeTakenFBToken")
                adapterInitListener.onComplete(
                    AdNetwork.Facebook,
                    AdapterInitStatus.SUCCESS,
                    AdapterInitStatus.SUCCESS.message
                )
            }
        }
    }

    /**
     * Called only from the IO coroutine in initialize.
     */
    suspend fun getBidderToken(context: Context): String =
        BidderTokenProvider.getBidderToken(context)

    override fun loadAdCreative(
        bidResponse: Any,
        adListener: AdListener,
        context: Any,
        adRequest: AdRequest
    ) {
        // The base handling runs first, on every path, including the error paths below.
        super.loadAdCreative(bidResponse, adListener, context, adRequest)
        // Both checks must pass. A response of another type, or a non-Context context, goes
        // straight to the error branch without touching the SDK.
        if (bidResponse is BidResponse && context is Context) {
            Logger.info("loadAdCreate for facebook Ads..... : ")
            bidResponse.winningBid?.let {
                val fbBid = FacebookBid(it, it.cur)
                // The choice depends on the bid's prebid type and the request format. A "banner"
                // bid for an INTERSTITIAL request loads an interstitial, and a "banner" bid for
                // any other format loads a banner view. A "native" bid loads a native ad. Any
                // other type, such as "video", reports an error that names that type.
                if (it.prebid.type == "banner") {
                    if (adRequest.adFormat == AdFormat.INTERSTITIAL) {
                        loadInterstitialAd(context, fbBid, it, adListener, adRequest)
                    } else {
                        loadBannerAd(context, fbBid, it, adListener, adRequest)
                    }
                } else if (it.prebid.type == "native") {
                    loadNativeAd(context, fbBid, it, adListener, adRequest)
                } else {
                    adListener.onError("Load FB Ad creative: Unsupported Ad type: ${it.prebid.type}")
                }

            } ?: adListener.onError("Load FB Ad creative: No Winning bid returned")
        } else {
            adListener.onError("Failed to load Facebook Ad: bidResponse or context is missing")
        }
    }

    /**
     * Does nothing unless nativeAdView is a NativeAdView.
     */
    override fun prepareViewForInteraction(nativeAd: NativeAd, nativeAdView: Any) {
        (nativeAdView as? NativeAdView)?.let {
            // Only child views that are set are added, so the clickable list may be empty.
            val clickableViews = mutableListOf<View>().apply {
                it.adTitleView?.let { v -> add(v) }
                it.adBodyView?.let { v -> add(v) }
                it.advertiserView?.let { v -> add(v) }
                it.adCallToActionView?.let { v -> add(v) }
                it.adMediaView?.let { v -> add(v) }
            }
            // Registers the SDK ad stored by the most recent native load, not the nativeAd
            // argument. The argument only supplies the media view, cast to the SDK MediaView. If
            // no native load has succeeded, this call does nothing.
            this.nativeAd?.registerViewForInteraction(
                nativeAdView,
                nativeAd.mediaView as? MediaView,
                clickableViews
            )
        }
    }

    override fun sendHideAdEvent(reason: String) {
        // The hide event is sent only when both a library ad and a tracker exist. The winning bid
        // is passed as null when the stored bid response is not a BidResponse.
        getMspAd()?.let { ad ->
            mesTracker?.let { tracker ->
                getAdRequest().let { request ->
                    MesTrackerExt.trackAdHide(
                        tracker,
                        request,
                        (getBidResponse() as? BidResponse)?.winningBid,
                        ad,
                        reason
                    )
                }
            }
        }
    }

    override fun sendReportAdEvent(reason: String, description: String?) {
        // Follows the same rules as sendHideAdEvent, adding the caller's description.
        getMspAd()?.let { ad ->
            mesTracker?.let { tracker ->
                getAdRequest().let { request ->
                    MesTrackerExt.trackAdReport(
                        tracker,
                        request,
                        (getBidResponse() as? BidResponse)?.winningBid,
                        ad,
                        reason,
                        description
                    )
                }
            }
        }
    }

    private fun loadNativeAd(
        context: Context,
        fbBid: FacebookBid,
        winnerBid: Bid,
        adListener: AdListener,
        adRequest: AdRequest
    ) {
        // The placement id and bid payload both come from the FacebookBid built in loadAdCreative.
        val nativeAd = com.facebook.ads.NativeAd(context, fbBid.placementId)
        val nativeAdListener = object : NativeAdListener {
            override fun onMediaDownloaded(ad: Ad?) {
            }

            override fun onError(ad: Ad?, error: AdError?) {
                adListener.onError("Failed to load FB native Ad: ${error?.errorMessage}")
            }

            override fun onAdLoaded(ad: Ad?) {
                Logger.info("facebook native ad loaded ...")
                // Stored only once loaded, so prepareViewForInteraction and destroyAd act on this
                // ad.
                this@FacebookAdapter.nativeAd = nativeAd
                // Missing SDK text fields become empty strings. The options view and a new media
                // view are created with the same context used for the load.
                val facebookNativeAd = FacebookNativeAd.Builder(this@FacebookAdapter)
                    .title(nativeAd.adHeadline ?: "")
                    .body(nativeAd.adBodyText ?: "")
                    .advertiser(nativeAd.advertiserName ?: "")
                    .callToAction(nativeAd.adCallToAction ?: "")
                    .optionsView(AdOptionsView(context, nativeAd, null))
                    .mediaView(MediaView(context))
                    .build().apply {
                        // The safe calls let a null build result skip these puts and fall through
                        // to the error branch below. The placement id reported by the callback is
                        // preferred, with the SDK ad's own id used when it is null.
                        this?.adInfo?.put("price", winnerBid.price)
                        this?.adInfo?.put("bidder_placement_id", ad?.placementId ?: nativeAd.placementId)
                        this?.adInfo?.put("ad_loaded_at", System.currentTimeMillis())
                        this?.adInfo?.put("media_view_bottom_margin", true)
                    }

                facebookNativeAd?.let {
                    handleAdLoaded(
                        it,
                        adListener, adRequest, ad?.placementId ?: nativeAd.placementId, winnerBid.crid
                    )
                } ?: run {
                    adListener.onError("Failed to create FacebookNativeAd instance")
                }
            }

            override fun onAdClicked(ad: Ad?) {
                handleAdClicked(adListener, adRequest)
            }

            // Tracking runs only when both a library ad and a tracker exist. handleAdImpression is
            // still called when tracking is skipped.
            override fun onLoggingImpression(ad: Ad?) {
                getMspAd()?.let { mspAd ->
                    mesTracker?.let { tracker ->
                        MesTrackerExt.trackAdImpression(tracker, adRequest, winnerBid, mspAd)
                    }
                }
                handleAdImpression(adListener, adRequest)
            }
        }
        // The load config combines the listener with the bid payload. loadAd returns at once, and
        // every result arrives through the listener above.
        nativeAd.buildLoadAdConfig()
            .withAdListener(nativeAdListener).withBid(fbBid.payload)
            .also {
                nativeAd.loadAd(it.build())
            }
    }

    private fun loadInterstitialAd(
        context: Context,
        fbBid: FacebookBid,
        winnerBid: Bid,
        adListener: AdListener,
        adRequest: AdRequest
    ) {
        val interstitialAd = InterstitialAd(context, fbBid.placementId)
        val interstitialAdListener = object : InterstitialAdListener {
            // Interstitial impressions are tracked and forwarded when the ad is displayed.
            override fun onInterstitialDisplayed(ad: Ad) {
                getMspAd()?.let { mspAd ->
                    mesTracker?.let { tracker ->
                        MesTrackerExt.trackAdImpression(tracker, adRequest, winnerBid, mspAd)
                    }
                }
                handleAdImpression(adListener, adRequest)
            }

            override fun onInterstitialDismissed(ad: Ad) {
                handleAdDismissed(adListener, adRequest)
            }

            override fun onError(ad: Ad, adError: AdError) {
                adListener.onError("Failed to load Facebook Interstitial Ad: ${adError.errorMessage}")
            }

            override fun onAdLoaded(ad: Ad) {
                Logger.info("successfully loaded facebook interstitial ads ...")
                // Kept so that destroyAd can release it. FacebookInterstitialAd shows this same
                // object.
                this@FacebookAdapter.interstitialAd = interstitialAd
                FacebookInterstitialAd(this@FacebookAdapter, interstitialAd).apply {
                    adInfo.put("price", winnerBid.price)
                    adInfo.put("bidder_placement_id", ad.placementId)
                    adInfo.put("ad_loaded_at", System.currentTimeMillis())
                }.also {
                    // The SDK passes a non-null Ad here, so its placement id is tried first and
                    // the created ad's id is used only as a fallback.
                    handleAdLoaded(it, adListener, adRequest, ad.placementId ?: interstitialAd.placementId, winnerBid.crid)
                }
            }

            override fun onAdClicked(ad: Ad) {
                handleAdClicked(adListener, adRequest)
            }

            override fun onLoggingImpression(ad: Ad) {
            }
        }
        interstitialAd.buildLoadAdConfig()
            .withAdListener(interstitialAdListener).withBid(fbBid.payload)
            .also {
                interstitialAd.loadAd(it.build())
            }
    }

    private fun loadBannerAd(
        context: Context,
        fbBid: FacebookBid,
        winnerBid: Bid,
        adListener: AdListener,
        adRequest: AdRequest
    ) {
        // The constructor takes the bid payload as well. Any exception it throws is printed and
        // turns into null, which leads to the error report below.
        val adView: AdView? = try {
            AdView(context, fbBid.placementId, fbBid.payload)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (adView != null) {
            // Create a listener to receive ad events.
            val facebookAdListener = object : com.facebook.ads.AdListener {

                override fun onError(ad: Ad?, adError: AdError) {
                    adListener.onError("Failed to load Facebook Banner Ad: ${adError.errorMessage}")
                }

                override fun onAdLoaded(ad: Ad?) {
                    Logger.info("successfully loaded facebook banner ads ...")
                    // Only a view that has finished loading is stored for destroyAd. A view whose
                    // load failed is not kept by the adapter.
                    this@FacebookAdapter.adView = adView
                    // The SDK view itself is wrapped and handed on as the library banner.
                    BannerAdView(adView, this@FacebookAdapter).apply {
                        adInfo.put("price", winnerBid.price)
                        adInfo.put("bidder_placement_id", ad?.placementId ?: adView.placementId)
                        adInfo.put("ad_loaded_at", System.currentTimeMillis())
                    }.also {
                        handleAdLoaded(it, adListener, adRequest, ad?.placementId ?: adView.placementId, winnerBid.crid)
                    }
                }

                override fun onAdClicked(ad: Ad?) {
                    handleAdClicked(adListener, adRequest)
                }

                override fun onLoggingImpression(ad: Ad?) {
                    getMspAd()?.let { mspAd ->
                        mesTracker?.let { tracker ->
                            MesTrackerExt.trackAdImpression(tracker, adRequest, winnerBid, mspAd)
                        }
                    }
                    handleAdImpression(adListener, adRequest)
                }
            }
            adView.buildLoadAdConfig()
                .withAdListener(facebookAdListener).withBid(fbBid.payload)
                .also {
                    adView.loadAd(it.build())
                }
        } else {
            adListener.onError("Failed to create Ad view for facebook Ads")
        }
    }

    /**
     * When doNotSell is true, sets a one-element restricted data-type list together with two fixed
     * numeric arguments. Otherwise it sets an empty list.
     */
    private fun updateFbCCPA(doNotSell: Boolean) {
        if (doNotSell) {
            val restrictedDataTypes = arrayOf("LDU")
            AdSettings.setDataProcessingOptions(
                restrictedDataTypes,
                1,
                1000
            )
        } else {
            AdSettings.setDataProcessingOptions(arrayOf())
        }
    }

    /**
     * Ties the library native ad to this adapter, so view registration reaches the adapter that
     * holds the loaded SDK ad.
     */
    class FacebookNativeAd(
        facebookAdapter: FacebookAdapter,
        nativeAdBuilder: NativeAd.Builder
    ) : NativeAd(facebookAdapter, nativeAdBuilder) {

        override fun prepareViewForInteraction(nativeAdView: Any) {
            // Sends itself and the view to the adapter returned by getAdNetworkAdapter, whose
            // prepareViewForInteraction does the registration.
            getAdNetworkAdapter().prepareViewForInteraction(this, nativeAdView)
        }

        class Builder(private val adNetworkAdapter: FacebookAdapter) :
            NativeAd.Builder(adNetworkAdapter) {
            /**
             * Overriding build makes the fluent builder chain in loadNativeAd produce a
             * FacebookNativeAd bound to this adapter.
             */
            override fun build(): NativeAd = FacebookNativeAd(adNetworkAdapter, this)
        }
    }

    /**
     * Wraps the loaded SDK interstitial, so showing the library ad shows that SDK object.
     */
    class FacebookInterstitialAd(
        facebookAdapter: FacebookAdapter,
        private val interstitialAd: InterstitialAd
    ) : com.almevia.msp.api.InterstitialAd(facebookAdapter) {

        override fun show(activity: Activity) {
            interstitialAd.show()
        }
    }
}
