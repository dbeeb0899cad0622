/*
 * Connects the Facebook Audience Network SDK to the Msp adapter framework: it starts that SDK,
 * then turns a winning header-bidding response into a loaded banner, interstitial or native ad.
 * Start-up runs in a background coroutine that applies the do-not-sell setting, starts the SDK and
 * bidding kit, fetches a bidder token and reports success. loadAdCreative picks a loader from the
 * winning bid's prebid type and the request's ad format. Each loader creates an SDK ad object,
 * attaches a listener and loads the bid payload; on success it stores the SDK object in a field
 * and passes a wrapper to handleAdLoaded. prepareViewForInteraction later reads those fields and
 * destroyAd clears them, while one tracker shared by all instances records impressions, hides and
 * reports.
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
import com.facebook.ads.NativeAd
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
import com.almevia.msp.api.NativeAdView
import com.almevia.msp.auction.AuctionBidListener
import com.almevia.msp.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.prebid.mobile.rendering.bidding.data.bid.Bid
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse
import com.almevia.msp.api.InterstitialAd as MspInterstitialAd
import com.almevia.msp.api.NativeAd as MspNativeAd

/**
 * Each instance holds at most one SDK ad per format in the fields below, and a successful load for
 * a format replaces the stored reference for that format.
 */
class FacebookAdapter : AdNetworkAdapter() {
    /**
     * Set only in the native onAdLoaded callback and read by prepareViewForInteraction, so view
     * registration does nothing before a native load succeeds or after destroyAd.
     */
    private var nativeAd : NativeAd? = null
    /**
     * Set when a banner load succeeds, so that destroyAd can release it.
     */
    private var adView: AdView? = null
    /**
     * Set when an interstitial load succeeds; FacebookInterstitialAd keeps its own reference to
     * the same object for show().
     */
    private var interstitialAd: InterstitialAd? = null

    /**
     * Each field is destroyed and then nulled, so a second call, or a call with nothing loaded,
     * just skips the null fields.
     */
    override fun destroyAd()  {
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
        // An empty mesHostUrl leaves mesTracker null, and every MES tracking call in this class
        // then does nothing because each one goes through mesTracker?.also. The field lives in the
        // companion object, so all adapter instances share it and the last initialize call sets
        // it.
        mesTracker =
            initParams.mesHostUrl.takeIf { it.isNotEmpty() }?.run { MesTracker.obtain(this) }

        // The work runs on Dispatchers.IO, so initialize returns before the SDK is ready and
        // onComplete is called from an IO thread.
        CoroutineScope(Dispatchers.IO).launch {
            // The data processing options are set before AudienceNetworkAds.initialize, so the SDK
            // starts with the current do-not-sell choice.
            updateFbCCPA(initParams.isDoNotSell)

            // The SDK is started and the listener notified only when context is an Android
            // Context; for any other value, including null, the coroutine ends without calling
            // onComplete.
            if (context is Context) {
                AudienceNetworkAds.initialize(context)
                BiddingKit.init(context)

                // The elapsed time is the difference of two wall-clock readings in milliseconds;
                // for example, readings of 1200 and 1450 log 250.
                val startTimeForFBToken = System.currentTimeMillis()
                val bidderToken = getBidderToken(context)
                Logger.info("FacebookAdapter. Got Facebook token: $bidderToken")

                val timeSpentForFBToken = System.currentTimeMillis() - startTimeForFBToken
                Logger.info("Time spent getting fb token: $timeSpentForFBToken")

                // Notify initialization success
                adapterInitListener.onComplete(
                    AdNetwork.Facebook,
                    AdapterInitStatus.SUCCESS,
                    AdapterInitStatus.SUCCESS.message
                )
            }
        }
    }

    /**
     * Declared suspend so it runs inside the initialize coroutine rather than on the caller's
     * thread.
     */
    suspend fun getBidderToken(context: Context): String = BidderTokenProvider.getBidderToken(context)

    override fun loadAdCreative(
        bidResponse: Any,
        auctionBidListener: AuctionBidListener,
        context: Context,
        adRequest: AdRequest,
        adListener: AdListener,
        bidderPlacementId: String
    ) {
        // The base implementation runs first, before any type check or loader dispatch here.
        super.loadAdCreative(
            bidResponse,
            auctionBidListener,
            context,
            adRequest,
            adListener,
            bidderPlacementId
        )

        // Input that is not a BidResponse fails at once through adListener.onError, and no SDK
        // object is created.
        if (bidResponse is BidResponse) {
            Logger.info("loadAdCreate for facebook Ads..... : ")
            val winnerBid = bidResponse.winningBid
            if (winnerBid != null) {
                // fbBid supplies the placementId that each SDK ad is created with and the payload
                // passed to withBid; it is built from the winning bid and that bid's currency.
                val fbBid = FacebookBid(winnerBid, winnerBid.cur)
                // Dispatch example: prebid type "banner" with AdFormat.INTERSTITIAL loads an
                // interstitial, "banner" with any other format loads a banner, "native" loads a
                // native ad, and "video" fails with "Unsupported Ad type: video".
                if (winnerBid.prebid.type == "banner") {
                    if (adRequest.adFormat == AdFormat.INTERSTITIAL) {
                        loadInterstitialAd(
                            context,
                            fbBid,
                            winnerBid,
                            adListener,
                            adRequest,
                            auctionBidListener,
                            bidderPlacementId
                        )
                    } else {
                        loadBannerAd(
                            context,
                            fbBid,
                            winnerBid,
                            adListener,
                            adRequest,
                            auctionBidListener,
                            bidderPlacementId
                        )
                    }
                } else if (winnerBid.prebid.type == "native") {
                    loadNativeAd(
                        context,
                        fbBid,
                        winnerBid,
                        adListener,
                        adRequest,
                        auctionBidListener,
                        bidderPlacementId
                    )
                } else {
                    adListener.onError("Load FB Ad creative: Unsupported Ad type: ${winnerBid.prebid.type}")
                }
            } else {
                adListener.onError("Load FB Ad creative: No Winning bid returned")
            }
        } else {
            adListener.onError("Failed to load Facebook Ad: bidResponse or context is missing")
        }
    }

    /**
     * Collects whichever of the five asset views are present, in the order title, body,
     * advertiser, call-to-action, media, and registers them with the stored SDK NativeAd. If the
     * wrapper's mediaView is not an SDK MediaView, the as? cast passes null; a nativeAdView of any
     * other type is ignored.
     */
    override fun prepareViewForInteraction(nativeAd: MspNativeAd, nativeAdView: Any) {
        if (nativeAdView is NativeAdView) {
            val views = arrayListOf<View>()
            nativeAdView.adTitleView?.also { views.add(it) }
            nativeAdView.adBodyView?.also { views.add(it) }
            nativeAdView.advertiserView?.also { views.add(it) }
            nativeAdView.adCallToActionView?.also { views.add(it) }
            nativeAdView.adMediaView?.also { views.add(it) }
            if (this.nativeAd != null) {
                this.nativeAd?.registerViewForInteraction(
                    nativeAdView,
                    nativeAd.mediaView as? MediaView,
                    views
                )
            }
        }
    }

    override fun sendHideAdEvent(
        reason: String,
        areaScreenshot: ByteArray?,
        fullScreenshot: ByteArray?
    ) {
        // Tracking needs both a current Msp ad and a tracker; if bidResponse is not a BidResponse,
        // the winning bid is passed as null.
        getMspAd()?.also { ad ->
            mesTracker?.also { tracker ->
                MesTrackerExt.trackAdHide(
                    tracker,
                    adRequest,
                    (bidResponse as? BidResponse)?.winningBid,
                    ad,
                    reason,
                    areaScreenshot,
                    fullScreenshot
                )
            }
        }
    }

    override fun sendReportAdEvent(
        reason: String,
        description: String?,
        areaScreenshot: ByteArray?,
        fullScreenshot: ByteArray?
    ) {
        // Uses the same guards as sendHideAdEvent, and also passes the user's optional
        // description.
        getMspAd()?.also { ad ->
            mesTracker?.also { tracker ->
                MesTrackerExt.trackAdReport(
                    tracker,
                    adRequest,
                    (bidResponse as? BidResponse)?.winningBid,
                    ad,
                    reason,
                    description,
                    areaScreenshot,
                    fullScreenshot
                )
            }
        }
    }

    private fun loadNativeAd(
        context: Context,
        fbBid: FacebookBid,
        winnerBid: Bid,
        adListener: AdListener,
        adRequest: AdRequest,
        auctionListener: AuctionBidListener,
        bidderAdPlacementId: String
    ) {
        // The ad is created with the bid's placement id and then loaded from the bid payload
        // through withBid.
        val fbNativeAd = NativeAd(context, fbBid.placementId)

        val loadConfigBuilder = fbNativeAd.buildLoadAdConfig()
            .withAdListener(object : NativeAdListener {
                override fun onError(ad: Ad?, adError: AdError?) {
                    adListener.onError("Failed to load FB native Ad: ${adError?.errorMessage}")
                }

                override fun onAdLoaded(ad: Ad?) {
                    Logger.info("facebook native ad loaded ...")

                    // Stored only after a successful load, so prepareViewForInteraction and
                    // destroyAd act on an ad that has loaded.
                    nativeAd = fbNativeAd
                    // Missing SDK text fields become empty strings, and each load builds a new
                    // AdOptionsView and MediaView on the load context.
                    val facebookNativeAd =
                        FacebookNativeAd.Builder(this@FacebookAdapter)
                            .title(fbNativeAd.adHeadline ?: "")
                            .body(fbNativeAd.adBodyText ?: "")
                            .advertiser(fbNativeAd.advertiserName ?: "")
                            .callToAction(fbNativeAd.adCallToAction ?: "")
                            .optionsView(AdOptionsView(context, fbNativeAd, null))
                            .mediaView(MediaView(context))
                            .build()

                    facebookNativeAd?.apply {
                        // adInfo records the winning bid price, the placement id (taken from the
                        // callback's ad, or else from the id the ad was created with) and the load
                        // time in epoch milliseconds.
                        adInfo["price"] = winnerBid.price
                        adInfo["bidder_placement_id"] = ad?.placementId ?: fbNativeAd.placementId
                        adInfo["ad_loaded_at"] = System.currentTimeMillis()
                        // Of the three formats, only native ads set this flag.
                        adInfo["media_view_bottom_margin"] = true

                        handleAdLoaded(facebookNativeAd, auctionListener, bidderAdPlacementId)
                    } ?: run {
                        adListener.onError("Failed to create FacebookNativeAd instance")
                    }
                }

                override fun onAdClicked(ad: Ad?) {
                    handleAdClicked(adListener, adRequest)
                }

                // The MES impression is tracked before the framework is notified, and only when
                // getMspAd() returns an ad.
                override fun onLoggingImpression(ad: Ad?) {
                    getMspAd()?.also { mspAd ->
                        mesTracker?.also { tracker ->
                            MesTrackerExt.trackAdImpression(tracker, adRequest, winnerBid, mspAd)
                        }
                    }
                    handleAdImpression(adListener, adRequest)
                }

                override fun onMediaDownloaded(ad: Ad?) {
                }
            })
            .withBid(fbBid.payload)

        val loadAdConfig = loadConfigBuilder.build()
        fbNativeAd.loadAd(loadAdConfig)
    }

    private fun loadInterstitialAd(
        context: Context,
        fbBid: FacebookBid,
        winnerBid: Bid,
        adListener: AdListener,
        adRequest: AdRequest,
        auctionListener: AuctionBidListener,
        bidderAdPlacementId: String
    ) {
        // Created and loaded the same way as the native ad, from the bid's placement id and
        // payload.
        val fbInterstitialAd = InterstitialAd(context, fbBid.placementId)

        val loadConfigBuilder = fbInterstitialAd.buildLoadAdConfig()
            .withAdListener(object : InterstitialAdListener {

                // Interstitial impressions are reported when the ad is displayed;
                // onLoggingImpression below is left empty.
                override fun onInterstitialDisplayed(ad: Ad) {
                    // MES Ad impression event.
                    getMspAd()?.also { mspAd ->
                        mesTracker?.also { tracker ->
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
                    // Kept for destroyAd; the wrapper built below holds the same SDK object and
                    // calls its show().
                    interstitialAd = fbInterstitialAd
                    FacebookInterstitialAd(this@FacebookAdapter, fbInterstitialAd).apply {
                        adInfo["price"] = winnerBid.price
                        adInfo["bidder_placement_id"] = ad.placementId
                        adInfo["ad_loaded_at"] = System.currentTimeMillis()
                        handleAdLoaded(this, auctionListener, bidderAdPlacementId)
                    }
                }

                override fun onAdClicked(ad: Ad) {
                    handleAdClicked(adListener, adRequest)
                }

                override fun onLoggingImpression(ad: Ad) {
                }
            })
            .withBid(fbBid.payload)

        val loadAdConfig = loadConfigBuilder.build()
        fbInterstitialAd.loadAd(loadAdConfig)
    }

    private fun loadBannerAd(
        context: Context,
        fbBid: FacebookBid,
        winnerBid: Bid,
        adListener: AdListener,
        adRequest: AdRequest,
        auctionListener: AuctionBidListener,
        bidderAdPlacementId: String,
    ) {
        // Building the view with the bid payload can throw; the exception is printed, and the null
        // view falls through to the onError branch at the end of this method.
        val fbAdView = try {
            AdView(context, fbBid.placementId, fbBid.payload)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        fbAdView?.apply {
            loadAd(
                buildLoadAdConfig()
                    .withAdListener(object : com.facebook.ads.AdListener {
                        override fun onError(ad: Ad?, adError: AdError) {
                            adListener.onError("Failed to load Facebook Banner Ad: ${adError.errorMessage}")
                        }

                        override fun onAdLoaded(ad: Ad?) {
                            Logger.info("successfully loaded facebook banner ads ...")

                            // this@apply is fbAdView, so the stored banner is the view that just
                            // loaded, and BannerAdView wraps that same view for the framework.
                            adView = this@apply
                            BannerAdView(this@apply, this@FacebookAdapter).also { bannerAdView ->
                                bannerAdView.adInfo["price"] = winnerBid.price
                                // Falls back to the view's own placement id when the callback
                                // passes a null ad.
                                bannerAdView.adInfo["bidder_placement_id"] = ad?.placementId ?: this@apply.placementId
                                bannerAdView.adInfo["ad_loaded_at"] = System.currentTimeMillis()

                                handleAdLoaded(
                                    bannerAdView,
                                    auctionListener,
                                    bidderAdPlacementId
                                )
                            }
                        }

                        override fun onAdClicked(ad: Ad?) {
                            handleAdClicked(adListener, adRequest)
                        }

                        // Banner impressions follow the native pattern: MES tracking first, then
                        // handleAdImpression.
                        override fun onLoggingImpression(ad: Ad?) {
                            getMspAd()?.also { mspAd ->
                                mesTracker?.also { tracker ->
                                    MesTrackerExt.trackAdImpression(tracker, adRequest, winnerBid, mspAd)
                                }
                            }
                            handleAdImpression(adListener, adRequest)
                        }
                    })
                    .withBid(fbBid.payload)
                    .build()
            )
        } ?: run {
            adListener.onError("Failed to create Ad view for facebook Ads")
        }
    }

    /**
     * Update Facebook settings with CCPA Preference.
     *
     * @param doNotSell if true, the "LDU" data processing option is set;
     * otherwise the data processing options are cleared.
     */
    private fun updateFbCCPA(doNotSell: Boolean) {
        // The integers 1 and 1000 are passed only together with the LDU option; the other branch
        // uses the one-argument call with an empty array.
        if (doNotSell) {
            val dataProcessingOptions = arrayOf("LDU")
            AdSettings.setDataProcessingOptions(
                dataProcessingOptions,
                1,
                1000
            )
        } else {
            val options = arrayOf<String>()
            AdSettings.setDataProcessingOptions(options)
        }
    }

    /**
     * Native wrapper that routes view registration back to the adapter, because the adapter holds
     * the SDK NativeAd that must register the views.
     */
    class FacebookNativeAd(
        facebookAdapter: FacebookAdapter,
        nativeAdBuilder: MspNativeAd.Builder
    ) : MspNativeAd(facebookAdapter, nativeAdBuilder) {

        override fun prepareViewForInteraction(nativeAdView: Any) {
            adNetworkAdapter.prepareViewForInteraction(this, nativeAdView)
        }

        /**
         * Overrides build so that the builder chain in loadNativeAd returns a FacebookNativeAd,
         * whose prepareViewForInteraction calls back into this adapter.
         */
        class Builder(private val adNetworkAdapter: FacebookAdapter) :
            MspNativeAd.Builder(adNetworkAdapter) {

            override fun build(): MspNativeAd {
                return FacebookNativeAd(adNetworkAdapter, this)
            }
        }
    }

    /**
     * Interstitial wrapper around the SDK ad; show ignores its activity argument and lets the SDK
     * present the ad.
     */
    class FacebookInterstitialAd(
        facebookAdapter: FacebookAdapter,
        private val interstitialAd: InterstitialAd
    ) : MspInterstitialAd(facebookAdapter) {
        override fun show(activity: Activity) {
            interstitialAd.show()
        }
    }

    companion object {
        /**
         * One tracker for the whole process: any instance's initialize sets it, and every
         * instance's tracking calls read it.
         */
        private var mesTracker: MesTracker? = null
    }
}
