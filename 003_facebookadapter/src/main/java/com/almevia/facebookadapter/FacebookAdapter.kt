/*
 * Connects the mediation SDK's adapter contract to the Audience Network SDK. Initialization sets
 * the data-processing option, starts the Audience Network SDK and the bidding kit on an IO
 * coroutine, fetches a bidder token and reports success. loadAdCreative takes the auction's
 * winning bid, wraps it in FacebookBid, and dispatches to one of four loaders by request format,
 * or by the bid's prebid type for multi-format requests. Each loader builds an SDK ad object with
 * the bid payload. Its listener stores the loaded object, wraps it in an msp ad type and forwards
 * events through the inherited handle* methods. destroyAd, isAdInvalid and
 * prepareViewForInteraction act only on ads already stored by a load callback.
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
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener
import com.facebook.biddingkit.bridge.BiddingKit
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
import com.almevia.msp.auction.BidderInfo
import com.almevia.msp.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.prebid.mobile.rendering.bidding.data.bid.Bid
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

/**
 * Adapter to integrate Facebook Ads
 */
class FacebookAdapter: AdNetworkAdapter() {
    /**
     * Prepended to the log lines and to some of the error messages below, so this adapter's output
     * can be picked out of shared logs.
     */
    private val tagPrefix = "[Adapter: Facebook]"

    override val metadata = Metadata("6.21.0")
    override val adNetworkName = "facebook"
    override val adNetwork = AdNetwork.Facebook

    /**
     * Each of these four fields is assigned only inside its loader's onAdLoaded callback, not when
     * the load starts. destroyAd nulls them again, so a null field means no loaded ad of that kind
     * is held.
     */
    private var nativeAd: NativeAd? = null
    private var adView: AdView? = null
    private var interstitialAd: InterstitialAd? = null
    private var rewardedVideoAd: RewardedVideoAd? = null

    override fun initialize(
        initParams: InitializationParameters,
        adapterInitListener: AdapterInitListener,
        context: Context
    ) {
        // The base class runs first, so its state is in place before the background coroutine
        // starts.
        super.initialize(initParams, adapterInitListener, context)

        // The work runs on the IO dispatcher, so initialize returns at once. adapterInitListener
        // is called from this background coroutine, and only after every step before it has
        // returned.
        CoroutineScope(Dispatchers.IO).launch {

            // The consent option is applied before AudienceNetworkAds.initialize, so the SDK
            // already has the setting when it starts.
            updateFbCCPA(initParams.isDoNotSell)

            AudienceNetworkAds.initialize(context)
            BiddingKit.init(context)

            // The token is used here only for the two log lines: its value and the milliseconds
            // the provider call took.
            val start = System.currentTimeMillis()
            val facebookBidToken = this@FacebookAdapter.getBidderToken(context)
            Logger.verbose("FacebookAdapter. Got Facebook token: $facebookBidToken")
            val timeTakenFBToken = System.currentTimeMillis() - start
            Logger.verbose("Time spent getting fb token: $timeTakenFBToken")

            // This block has no failure branch, so the reported status is SUCCESS whenever
            // execution gets here.
            adapterInitListener.onComplete(
                AdNetwork.Facebook,
                AdapterInitStatus.SUCCESS,
                AdapterInitStatus.SUCCESS.message
            )
        }
    }

    /**
     * Get FB Bidder token
     */
    private fun getBidderToken(context: Context): String {
        // Called on the IO coroutine from initialize, so a slow provider call does not block the
        // caller of initialize.
        return BidderTokenProvider.getBidderToken(context)
    }

    /**
     * Load Ad Creative
     *
     * Use the winning bid to fill the ad request and then make request to
     * FB ads to get the corresponding ad response
     */
    override fun loadAdCreative(
        bidResponse: BidResponse?,
        auctionBidListener: AuctionBidListener,
        context: Context,
        adRequest: AdRequest,
        adListener: AdListener,
        bidderPlacementId: String,
        bidderInfo: BidderInfo
    ) {
        super.loadAdCreative(
            bidResponse,
            auctionBidListener,
            context,
            adRequest,
            adListener,
            bidderPlacementId,
            bidderInfo
        )

        Logger.info("$tagPrefix loadAdCreate for facebook Ads..... : ")

        // The safe call means a null bidResponse and a response without a winning bid both take
        // the same error path.
        val winnerBid = bidResponse?.winningBid

        if (winnerBid == null) {
            handleAdLoadError(
                auctionBidListener,
                bidderPlacementId,
                "Failed to load facebook Ad: No Winning bid returned"
            )
            // Returning here means no loader runs and no SDK ad object is created.
            return
        }

        // Every loader reads placementId and payload from this wrapper; the winning bid itself is
        // passed along only for its price.
        val fbBid = FacebookBid(winnerBid, winnerBid.cur)

        when (adRequest.adFormat) {
            AdFormat.MULTI_FORMAT -> {
                // For multi-format requests the bid's prebid type chooses the loader. Only
                // "native" and "banner" are handled; a type of "video", for example, ends in the
                // Unsupported Ad type error.
                when (winnerBid.prebid.type) {
                    "native" -> loadNativeAd(context, fbBid, winnerBid, adListener, adRequest, auctionBidListener, bidderPlacementId)
                    "banner" -> loadBannerAd(context, fbBid, winnerBid, adListener, adRequest, auctionBidListener, bidderPlacementId)
                    else -> {
                        handleAdLoadError(
                            auctionBidListener,
                            bidderPlacementId,
                            "Failed to load facebook Ad: Unsupported Ad type: ${winnerBid.prebid.type}"
                        )
                    }
                }
            }
            // Single-format requests map one-to-one onto the loaders. Any other format, such as
            // one not listed here, is reported through handleAdLoadError.
            AdFormat.NATIVE -> loadNativeAd(context, fbBid, winnerBid, adListener, adRequest, auctionBidListener, bidderPlacementId)
            AdFormat.BANNER -> loadBannerAd(context, fbBid, winnerBid, adListener, adRequest, auctionBidListener, bidderPlacementId)
            AdFormat.REWARDED -> loadRewardedAd(context, fbBid, winnerBid, adListener, adRequest, auctionBidListener, bidderPlacementId)
            AdFormat.INTERSTITIAL -> loadInterstitialAd(context, fbBid, winnerBid, adListener, adRequest, auctionBidListener, bidderPlacementId)
            else -> handleAdLoadError(
                auctionBidListener,
                bidderPlacementId,
                "Failed to load facebook Ad: Unsupported Ad Format: ${adRequest.adFormat}"
            )
        }
    }

    /**
     * Each ad is destroyed and then nulled, so a second call does nothing and later isAdInvalid or
     * prepareViewForInteraction calls no longer see the old object.
     */
    override fun destroyAd() {
        nativeAd?.destroy()
        nativeAd = null

        adView?.destroy()
        adView = null

        interstitialAd?.destroy()
        interstitialAd = null

        rewardedVideoAd?.destroy()
        rewardedVideoAd = null
    }

    /**
     * A null field counts as false, so with nothing loaded this returns false. It returns true as
     * soon as any stored ad reports that it is invalidated.
     */
    override fun isAdInvalid() : Boolean {
        return (
                (nativeAd?.isAdInvalidated == true)
                    || (interstitialAd?.isAdInvalidated == true)
                    || (rewardedVideoAd?.isAdInvalidated == true)
                    || (adView?.isAdInvalidated == true)
                )
    }

    /**
     * Register views that will be used for user-interaction
     */
    override fun prepareViewForInteraction(nativeAd: com.almevia.msp.api.NativeAd, nativeAdView: Any) {
        // A view of any other type makes this return without registering anything.
        val mspNativeAdView = nativeAdView as? NativeAdView ?: return
        // Only sub-views that exist are collected. For example, a layout with title, body and
        // call-to-action views but no media, icon or advertiser view yields a list of three.
        val clickableViews: MutableList<View> = ArrayList()
        mspNativeAdView.adTitleView?.let {
            clickableViews.add(it)
        }
        mspNativeAdView.adBodyView?.let {
            clickableViews.add(it)
        }
        mspNativeAdView.advertiserView?.let {
            clickableViews.add(it)
        }
        mspNativeAdView.adCallToActionView?.let {
            clickableViews.add(it)
        }
        mspNativeAdView.adMediaView?.let {
            clickableViews.add(it)
        }
        mspNativeAdView.adIconView?.let {
            clickableViews.add(it)
        }
        // The qualified name reaches the field rather than the nativeAd parameter, which shadows
        // it. The parameter only supplies its mediaView, cast to MediaView or null. If no native
        // ad has loaded yet, nothing is registered.
        this@FacebookAdapter.nativeAd?.registerViewForInteraction(nativeAdView, nativeAd.mediaView as? MediaView, clickableViews)
    }

    private fun loadNativeAd(
        context: Context,
        fbBid: FacebookBid,
        winnerBid: Bid,
        adListener: AdListener,
        adRequest: AdRequest,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String,
    ) {
        // This local shadows the field of the same name; the field is set from it only when
        // loading succeeds.
        val nativeAd = NativeAd(context, fbBid.placementId)

        val nativeAdListener = object: NativeAdListener {
            override fun onError(ad: Ad?, error: AdError?) {
                // error may be null, in which case the message text contains "null" where the SDK
                // message would be.
                handleAdLoadError(auctionBidListener, bidderPlacementId, "Failed to load FB native Ad: ${error?.errorMessage}")
                Logger.info("$tagPrefix Failed to load FB native Ad: ${error?.errorMessage}")
            }

            override fun onAdLoaded(ad: Ad?) {
                Logger.info("$tagPrefix facebook native ad loaded ...")

                // Storing the loaded ad lets prepareViewForInteraction register views on it and
                // lets destroyAd release it.
                this@FacebookAdapter.nativeAd = nativeAd

                // Missing text assets become empty strings, while a missing icon leaves iconUrl
                // null. The fresh MediaView stored here is the one prepareViewForInteraction later
                // hands back to the SDK.
                val mspNativeAd = FacebookNativeAd.Builder(this@FacebookAdapter)
                    .title(nativeAd.adHeadline ?: "")
                    .body(nativeAd.adBodyText ?: "")
                    .advertiser(nativeAd.advertiserName ?: "")
                    .iconUrl(nativeAd.adIcon?.url)
                    .callToAction(nativeAd.adCallToAction ?: "")
                    .optionsView(AdOptionsView(context, nativeAd, null))
                    .mediaView(MediaView(context))
                    .build()

                // The media_view_bottom_margin flag is added to adInfo before the ad is reported.
                // The placement comes from the callback's ad, or from nativeAd when that is null,
                // and the price comes from the winning bid.
                mspNativeAd?.let {
                    it.adInfo["media_view_bottom_margin"] = true
                    handleAdLoaded(it, auctionBidListener, bidderPlacementId, ad?.placementId ?: nativeAd.placementId, winnerBid.price)
                } ?: handleAdLoadError(auctionBidListener, bidderPlacementId, "Failed to create FacebookNativeAd instance")
            }

            override fun onAdClicked(ad: Ad?) {
                handleAdClicked(adListener, adRequest)
            }

            // Media download completion is not forwarded to the msp listener.
            override fun onMediaDownloaded(ad: Ad?) {
                // no op
            }

            override fun onLoggingImpression(ad: Ad?) {
                handleAdImpression(adListener, adRequest)
            }
        }

        // Attaching the bid payload makes the SDK render the creative that won the auction instead
        // of running its own request.
        val configBuilder = nativeAd.buildLoadAdConfig()
            .withAdListener(nativeAdListener)
            .withBid(fbBid.payload)

        nativeAd.loadAd(configBuilder.build())
    }

    private fun loadInterstitialAd(
        context: Context,
        fbBid: FacebookBid,
        winnerBid: Bid,
        adListener: AdListener,
        adRequest: AdRequest,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String,
    ) {
        val interstitialAd = InterstitialAd(context, fbBid.placementId)

        val interstitialAdListener = object: InterstitialAdListener {
            // Failure here goes straight to auctionBidListener.onError with buildLoadInfo(), not
            // through handleAdLoadError, and nothing is logged.
            override fun onError(ad: Ad, adError: AdError) {
                auctionBidListener.onError(
                    "$tagPrefix Failed to load Facebook Interstitial Ad: " +
                            "${adError.errorMessage}", buildLoadInfo()
                )
            }

            override fun onAdLoaded(ad: Ad) {
                Logger.info("$tagPrefix successfully loaded facebook interstitial ads ...")
                // Stored so that destroyAd and isAdInvalid cover the interstitial.
                this@FacebookAdapter.interstitialAd = interstitialAd

                // The wrapper holds the same SDK object, and its show method checks that object's
                // loaded and invalidated state.
                val mspInterstitialAd = FacebookInterstitialAd(this@FacebookAdapter, interstitialAd)
                handleAdLoaded(mspInterstitialAd, auctionBidListener, bidderPlacementId, ad.placementId, winnerBid.price)
            }

            override fun onAdClicked(ad: Ad) {
                handleAdClicked(adListener, adRequest)
            }

            override fun onInterstitialDismissed(ad: Ad) {
                handleAdDismissed(adListener, adRequest)
            }

            override fun onLoggingImpression(ad: Ad) {
                handleAdImpression(adListener, adRequest)
                Logger.info("$tagPrefix Callback onLoggingImpression is invoked for facebook interstitial ads ...")
            }

            // Display is only logged; the msp listener hears about this ad through the impression,
            // click and dismiss callbacks.
            override fun onInterstitialDisplayed(ad: Ad) {
                Logger.info("$tagPrefix Callback onInterstitialDisplayed is invoked for facebook interstitial ads ...")
            }
        }

        val configBuilder = interstitialAd.buildLoadAdConfig()
            .withAdListener(interstitialAdListener)
            .withBid(fbBid.payload)

        interstitialAd.loadAd(configBuilder.build())
    }

    private fun loadRewardedAd(
        context: Context,
        fbBid: FacebookBid,
        winnerBid: Bid,
        adListener: AdListener,
        adRequest: AdRequest,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String,
    ) {
        // Built and configured the same way as the interstitial, but failures go through
        // handleAdLoadError.
        val rewardedVideoAd = RewardedVideoAd(context, fbBid.placementId)

        val rewardedAdListener = object : RewardedVideoAdListener {
            override fun onError(ad: Ad, adError: AdError) {
                handleAdLoadError(auctionBidListener, bidderPlacementId, "$tagPrefix Failed to load Facebook rewarded Ad: ${adError.errorMessage}")
            }

            override fun onAdLoaded(ad: Ad) {
                Logger.info("$tagPrefix successfully loaded facebook rewarded ads ...")
                // Stored so that destroyAd and isAdInvalid cover the rewarded ad.
                this@FacebookAdapter.rewardedVideoAd = rewardedVideoAd
                val mspRewardedAd = FacebookRewardedAd(this@FacebookAdapter, rewardedVideoAd)
                handleAdLoaded(mspRewardedAd, auctionBidListener, bidderPlacementId, ad.placementId, winnerBid.price)
            }

            override fun onAdClicked(ad: Ad) {
                handleAdClicked(adListener, adRequest)
            }

            override fun onLoggingImpression(ad: Ad) {
                handleAdImpression(adListener, adRequest)
                Logger.info("$tagPrefix Callback onLoggingImpression is invoked for facebook rewarded ads ...")
            }

            override fun onRewardedVideoClosed() {
                handleAdDismissed(adListener, adRequest)
            }

            // The reward amount and type come from the msp ad request, not from the SDK. They are
            // copied into the inherited mspAd's adInfo before handleAdRewarded runs. If mspAd or
            // the reward is null, the reward event is still forwarded without those entries.
            override fun onRewardedVideoCompleted() {
                mspAd?.let {
                    adRequest.reward?.let { reward ->
                        it.adInfo["ad_reward_amount"] = reward.amount
                        it.adInfo["ad_reward_type"] = reward.type
                    }
                }
                handleAdRewarded(adListener, adRequest)
            }
        }

        val configBuilder = rewardedVideoAd.buildLoadAdConfig()
            .withAdListener(rewardedAdListener)
            .withBid(fbBid.payload)

        rewardedVideoAd.loadAd(configBuilder.build())
    }

    private fun loadBannerAd(
        context: Context,
        fbBid: FacebookBid,
        winnerBid: Bid,
        adListener: AdListener,
        adRequest: AdRequest,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String,
    ) {
        // This AdView constructor takes the bid payload directly. Any exception it throws is
        // printed and turned into null, so a failed construction goes through the normal
        // load-error path instead of propagating.
        val adView = try {
            AdView(context, fbBid.placementId, fbBid.payload)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (adView == null) {
            Logger.info("$tagPrefix Failed to create Ad view for facebook Ads")
            handleAdLoadError(auctionBidListener, bidderPlacementId, "Failed to create Ad view for facebook Ads")
            return
        }

        val facebookAdListener = object : com.facebook.ads.AdListener {
            override fun onAdLoaded(ad: Ad?) {
                Logger.info("$tagPrefix successfully loaded facebook banner ads ...")
                // Stored so that destroyAd and isAdInvalid cover the banner.
                this@FacebookAdapter.adView = adView
                val bannerAdView = BannerAdView(adView, this@FacebookAdapter)
                // The SDK view is wrapped in the msp BannerAdView, and the placement falls back to
                // the AdView's own when the callback's ad is null.
                handleAdLoaded(bannerAdView, auctionBidListener, bidderPlacementId, ad?.placementId ?: adView.placementId, winnerBid.price)
            }

            override fun onError(ad: Ad?, adError: AdError) {
                Logger.info(
                    "$tagPrefix Failed to load Facebook Banner Ad: " +
                            "${adError.errorMessage}"
                )
                handleAdLoadError(auctionBidListener, bidderPlacementId, "Failed to load Facebook Banner Ad: " +
                    "${adError.errorMessage}")
            }

            override fun onAdClicked(ad: Ad?) {
                handleAdClicked(adListener, adRequest)
            }

            override fun onLoggingImpression(ad: Ad?) {
                handleAdImpression(adListener, adRequest)
            }
        }

        // The payload is supplied twice, once to the constructor above and again in the load
        // config.
        val configBuilder = adView.buildLoadAdConfig()
            .withAdListener(facebookAdListener)
            .withBid(fbBid.payload)

        adView.loadAd(configBuilder.build())
    }

    /**
     * When doNotSell is true, the single option "LDU" is set with the two fixed numeric arguments.
     * Otherwise an empty option array is passed.
     */
    private fun updateFbCCPA(doNotSell: Boolean) {
        if (doNotSell) {
            AdSettings.setDataProcessingOptions(arrayOf("LDU"), 1, 1000)
        } else {
            AdSettings.setDataProcessingOptions(arrayOf<String>())
        }
    }

    /**
     * This subclass routes prepareViewForInteraction to the adapter's override and passes itself,
     * so the MediaView created at load time is the one registered.
     */
    class FacebookNativeAd(facebookAdapter: FacebookAdapter, nativeAdBuilder: com.almevia.msp.api.NativeAd.Builder): com.almevia.msp.api.NativeAd(facebookAdapter, nativeAdBuilder) {
        fun prepareViewForInteraction(nativeAdView: Any) {
            this.adNetworkAdapter.prepareViewForInteraction(this, nativeAdView)
        }

        /**
         * The subclass builder makes build return a FacebookNativeAd that carries the assets set
         * through the chained calls in loadNativeAd.
         */
        class Builder(private val adNetworkAdapter: FacebookAdapter): com.almevia.msp.api.NativeAd.Builder(adNetworkAdapter) {
            override fun build(): com.almevia.msp.api.NativeAd {
                return FacebookNativeAd(adNetworkAdapter, this)
            }
        }
    }

    /**
     * show does nothing unless the SDK reports the ad as loaded and not invalidated, and in that
     * case no callback tells the caller that nothing was shown.
     */
    class FacebookInterstitialAd(facebookAdapter: FacebookAdapter, private val interstitialAd: InterstitialAd) : com.almevia.msp.api.InterstitialAd(facebookAdapter) {
        override fun show(activity: Activity) {
            if (interstitialAd.isAdLoaded && !interstitialAd.isAdInvalidated) {
                interstitialAd.show()
            }
        }
    }
}
