/*
 * Connects the Facebook Audience Network SDK to the MSP mediation layer as one AdNetworkAdapter.
 * initialize sets data-processing options and starts the SDK on a background coroutine, then
 * reports success. After an auction returns a BidResponse, loadAdCreative reads the winning bid
 * and takes the placement id from its adm JSON. It then routes by AdFormat to one of four loaders.
 * Each loader tries to build an SDK ad, loads it with the bid payload, and turns SDK callbacks
 * into the base class's load, error, click, impression, dismiss and reward handlers. The four
 * nullable fields keep the SDK ads from successful loads, so isAdInvalid, destroyAd and native
 * view registration can reach them later.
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
import com.facebook.ads.RewardData
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener
import com.almevia.msp.MSPManager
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
import com.almevia.msp.util.isInTestMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.prebid.mobile.rendering.bidding.data.bid.Bid
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

class FacebookAdapter : AdNetworkAdapter() {

    override val metadata = Metadata(
        "6.21.0",
    )
    override val adNetworkName = "facebook"
    override val adNetwork = AdNetwork.Facebook

    /**
     * Each field holds the SDK ad from the latest successful load of its format. A loader writes
     * it only in onAdLoaded, so a failed load leaves the earlier value in place. destroyAd clears
     * all four.
     */
    private var nativeAd: NativeAd? = null
    private var adView: AdView? = null
    private var interstitialAd: InterstitialAd? = null
    private var rewardedVideoAd: RewardedVideoAd? = null

    private val tagPrefix = "[Adapter: Facebook]"

    /**
     * Wraps a loaded SDK interstitial in the MSP interstitial type so callers can show it through
     * the common API. It is created only in loadInterstitialAd's onAdLoaded.
     */
    internal class FacebookInterstitialAd(
        facebookAdapter: FacebookAdapter,
        private val interstitialAd: InterstitialAd,
    ) : com.almevia.msp.api.InterstitialAd(facebookAdapter) {

        override fun show(activity: Activity) {
            logShow()
            // When the SDK reports the ad as not loaded or invalidated, nothing is shown and
            // nothing is reported back; only logShow has run. The activity argument is not passed
            // on, because the SDK ad shows itself.
            if (interstitialAd.isAdLoaded && !interstitialAd.isAdInvalidated) {
                interstitialAd.show()
            }
        }
    }

    /**
     * MSP native ad that its Builder makes from the SDK ad's assets in loadNativeAd.
     * prepareViewForInteraction hands the host's view to the adapter from getAdNetworkAdapter,
     * which registers it with the SDK ad stored there.
     */
    class FacebookNativeAd internal constructor(
        facebookAdapter: FacebookAdapter,
        nativeAdBuilder: Builder,
    ) : com.almevia.msp.api.NativeAd(facebookAdapter, nativeAdBuilder) {

        fun prepareViewForInteraction(nativeAdView: Any) {
            getAdNetworkAdapter().prepareViewForInteraction(this, nativeAdView)
        }

        class Builder(
            adNetworkAdapter: FacebookAdapter,
        ) : com.almevia.msp.api.NativeAd.Builder(adNetworkAdapter) {

            /**
             * build returns the Facebook subclass so holders can reach prepareViewForInteraction.
             * The cast holds because this Builder's constructor only accepts a FacebookAdapter.
             */
            override fun build(): com.almevia.msp.api.NativeAd {
                return FacebookNativeAd(adNetworkAdapter as FacebookAdapter, this)
            }
        }
    }

    /**
     * Registers the host's native layout with the SDK ad in this adapter's nativeAd field. From
     * the nativeAd argument, only its mediaView is used. If no native ad has loaded yet, the safe
     * call below makes this a no-op.
     */
    override fun prepareViewForInteraction(nativeAd: com.almevia.msp.api.NativeAd, nativeAdView: Any) {
        // Views that are not an MSP NativeAdView are ignored. The registration below relies on
        // this check.
        if (nativeAdView !is NativeAdView) {
            return
        }
        // Only subviews the host actually set become clickable. For example, a layout with a title
        // and a call-to-action but no icon registers a two-element list.
        val clickables = arrayListOf<View>().apply {
            nativeAdView.adTitleView?.let { add(it) }
            nativeAdView.adBodyView?.let { add(it) }
            nativeAdView.advertiserView?.let { add(it) }
            nativeAdView.adCallToActionView?.let { add(it) }
            nativeAdView.adMediaView?.let { add(it) }
            nativeAdView.adIconView?.let { add(it) }
        }

        // The media view is passed only if the MSP ad's mediaView is the SDK MediaView made in
        // loadNativeAd; any other type becomes null.
        this.nativeAd?.registerViewForInteraction(
            nativeAdView,
            nativeAd.mediaView as? MediaView,
            clickables
        )
    }

    /**
     * Destroys and drops every held SDK ad. Afterwards isAdInvalid returns false and
     * prepareViewForInteraction does nothing until a new load succeeds.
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
     * True when any held ad reports itself invalidated. Each elvis binds tighter than ||, so a
     * null field counts as false, and with nothing loaded the result is false.
     */
    override fun isAdInvalid(): Boolean {
        return nativeAd?.isAdInvalidated ?: false
            || interstitialAd?.isAdInvalidated ?: false
            || rewardedVideoAd?.isAdInvalidated ?: false
            || adView?.isAdInvalidated ?: false
    }

    /**
     * Returns as soon as the coroutine is launched. adapterInitListener is called later from an
     * IO-dispatcher thread.
     */
    override fun initialize(
        initParams: InitializationParameters,
        adapterInitListener: AdapterInitListener,
        context: Context,
    ) {
        super.initialize(initParams, adapterInitListener, context)

        CoroutineScope(Dispatchers.IO).launch {
            // Data-processing options from initParams.isDoNotSell are applied before the SDK is
            // initialized.
            updateFbCCPA(initParams.isDoNotSell)
            AudienceNetworkAds.initialize(context)

            // Times the token fetch in milliseconds for the verbose log. This method does not
            // store the token.
            val start = System.currentTimeMillis()
            val facebookBidToken = getBidderToken(context)
            Logger.verbose("FacebookAdapter. Got Facebook token: $facebookBidToken")
            val timeTakenFBToken = System.currentTimeMillis() - start
            Logger.verbose("Time spent getting fb token: $timeTakenFBToken")

            // No failure status is sent on any path here: the listener gets SUCCESS once the steps
            // above return.
            adapterInitListener.onComplete(
                AdNetwork.Facebook,
                AdapterInitStatus.SUCCESS,
                AdapterInitStatus.SUCCESS.message,
            )
        }
    }

    private fun getBidderToken(context: Context): String {
        return BidderTokenProvider.getBidderToken(context)
    }

    override fun loadAdCreative(
        bidResponse: BidResponse?,
        auctionBidListener: AuctionBidListener,
        context: Context,
        adRequest: AdRequest,
        adListener: AdListener,
        bidderPlacementId: String,
        bidderInfo: BidderInfo,
    ) {
        // Test mode is only ever switched on here, before the base call; nothing in this class
        // switches it off.
        if (adRequest.isInTestMode) {
            AdSettings.setTestMode(true)
            Logger.info("$tagPrefix Set test mode: true for facebook Ads..... : ")
        }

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

        // A missing response or winning bid ends the load with an error before any SDK ad is
        // created.
        val winnerBid = bidResponse?.winningBid
        if (winnerBid == null) {
            handleAdLoadError(
                auctionBidListener,
                bidderPlacementId,
                "Failed to load facebook Ad: No Winning bid returned"
            )
            return
        }

        // The SDK needs the placement id carried inside the bid's adm. In this class,
        // bidderPlacementId only goes to the handle* calls for reporting.
        val placementId = getPlacementId(winnerBid)
        if (placementId == null) {
            handleAdLoadError(
                auctionBidListener,
                bidderPlacementId,
                "Failed to load facebook Ad: failed to parse original placement id"
            )
            return
        }
        // Each supported format has its own loader, and all loaders take the same arguments.
        when (adRequest.adFormat) {
            AdFormat.BANNER -> {
                loadBannerAd(
                    context,
                    placementId,
                    winnerBid,
                    adListener,
                    adRequest,
                    auctionBidListener,
                    bidderPlacementId
                )
            }
            AdFormat.INTERSTITIAL -> {
                loadInterstitialAd(
                    context,
                    placementId,
                    winnerBid,
                    adListener,
                    adRequest,
                    auctionBidListener,
                    bidderPlacementId
                )
            }
            AdFormat.NATIVE -> {
                loadNativeAd(
                    context,
                    placementId,
                    winnerBid,
                    adListener,
                    adRequest,
                    auctionBidListener,
                    bidderPlacementId
                )
            }
            AdFormat.REWARDED -> {
                loadRewardedAd(
                    context,
                    placementId,
                    winnerBid,
                    adListener,
                    adRequest,
                    auctionBidListener,
                    bidderPlacementId
                )
            }
            AdFormat.MULTI_FORMAT -> {
                // For multi-format requests, the winning bid's prebid type picks the loader. Only
                // banner and native are handled, so a type such as video ends in the
                // unsupported-type error.
                when (val adType = winnerBid.prebid.type) {
                    "banner" -> {
                        loadBannerAd(
                            context,
                            placementId,
                            winnerBid,
                            adListener,
                            adRequest,
                            auctionBidListener,
                            bidderPlacementId
                        )
                    }
                    "native" -> {
                        loadNativeAd(
                            context,
                            placementId,
                            winnerBid,
                            adListener,
                            adRequest,
                            auctionBidListener,
                            bidderPlacementId
                        )
                    }
                    else -> {
                        handleAdLoadError(
                            auctionBidListener,
                            bidderPlacementId,
                            "Failed to load facebook Ad: Unsupported Ad type: $adType"
                        )
                    }
                }
            }
            else -> {
                handleAdLoadError(
                    auctionBidListener,
                    bidderPlacementId,
                    "Failed to load facebook Ad: Unsupported Ad Format: ${adRequest.adFormat}"
                )
            }
        }
    }

    /**
     * Creates an SDK native ad for the parsed placement and loads it with the bid's adm. On
     * success the SDK ad is stored and its assets are copied into a FacebookNativeAd, which goes
     * to handleAdLoaded with the bid price. An SDK error goes to handleAdLoadError instead.
     */
    private fun loadNativeAd(
        context: Context,
        placementId: String,
        winnerBid: Bid,
        adListener: AdListener,
        adRequest: AdRequest,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String,
    ) {
        val nativeAd = NativeAd(context, placementId)
        val nativeAdListener = object : NativeAdListener {
            override fun onMediaDownloaded(ad: Ad?) {
                Logger.info("$tagPrefix native ad media downloaded")
            }

            override fun onError(ad: Ad?, error: AdError?) {
                handleAdLoadError(
                    auctionBidListener,
                    bidderPlacementId,
                    "Failed to load FB native Ad: ${error?.errorMessage}"
                )
                Logger.info("$tagPrefix Failed to load FB native Ad: ${error?.errorMessage}")
            }

            override fun onAdLoaded(ad: Ad?) {
                Logger.info("$tagPrefix facebook native ad loaded ...")
                // Stored before the MSP ad is built, so prepareViewForInteraction can reach it
                // once the host binds views.
                this@FacebookAdapter.nativeAd = nativeAd
                // Missing text assets become empty strings, while a missing icon leaves iconUrl
                // null. prepareViewForInteraction later reads back the MediaView made here from
                // the MSP ad.
                val mspNativeAd: com.almevia.msp.api.NativeAd? =
                    FacebookNativeAd.Builder(this@FacebookAdapter)
                        .title(nativeAd.adHeadline ?: "")
                        .body(nativeAd.adBodyText ?: "")
                        .advertiser(nativeAd.advertiserName ?: "")
                        .iconUrl(nativeAd.adIcon?.url)
                        .callToAction(nativeAd.adCallToAction ?: "")
                        .optionsView(AdOptionsView(context, nativeAd, null))
                        .mediaView(MediaView(context))
                        .build()

                mspNativeAd?.let { mspNativeAd ->
                    mspNativeAd.adInfo["media_view_bottom_margin"] = true
                    // The reported placement is the id on the callback's Ad when there is one,
                    // otherwise the SDK ad's own id.
                    handleAdLoaded(
                        mspNativeAd,
                        auctionBidListener,
                        bidderPlacementId,
                        ad?.placementId ?: nativeAd.placementId,
                        winnerBid.price
                    )
                } ?: handleAdLoadError(
                    auctionBidListener,
                    bidderPlacementId,
                    "Failed to create FacebookNativeAd instance"
                )
            }

            override fun onAdClicked(ad: Ad?) {
                handleAdClicked(adListener, adRequest)
            }

            override fun onLoggingImpression(ad: Ad?) {
                handleAdImpression(adListener, adRequest)
            }
        }
        // The bid's adm becomes the load payload. The listener is attached only through this
        // config, so it must be set before build.
        val loadAdConfig = nativeAd.buildLoadAdConfig()
            .withAdListener(nativeAdListener)
            .withBid(winnerBid.adm)
            .build()
        nativeAd.loadAd(loadAdConfig)
    }

    /**
     * Same flow as loadNativeAd, but for an SDK interstitial. On load the ad is wrapped in
     * FacebookInterstitialAd, whose show calls the SDK object. Dismissal goes to
     * handleAdDismissed.
     */
    private fun loadInterstitialAd(
        context: Context,
        placementId: String,
        winnerBid: Bid,
        adListener: AdListener,
        adRequest: AdRequest,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String,
    ) {
        val interstitialAd = InterstitialAd(context, placementId)
        val interstitialAdListener = object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: Ad) {
                Logger.info("$tagPrefix Callback onInterstitialDisplayed is invoked for facebook interstitial ads ...")
            }

            override fun onInterstitialDismissed(ad: Ad) {
                handleAdDismissed(adListener, adRequest)
            }

            override fun onError(ad: Ad, adError: AdError) {
                Logger.info("$tagPrefix failed to load facebook interstitial ad: ${adError.errorMessage}")
                // Load errors here go straight to auctionBidListener.onError with buildLoadInfo,
                // not through handleAdLoadError.
                auctionBidListener.onError(
                    "$tagPrefix Failed to load Facebook Interstitial Ad: ${adError.errorMessage}",
                    buildLoadInfo()
                )
            }

            override fun onAdLoaded(ad: Ad) {
                Logger.info("$tagPrefix successfully loaded facebook interstitial ads ...")
                // Kept so that isAdInvalid and destroyAd can reach the shown interstitial.
                this@FacebookAdapter.interstitialAd = interstitialAd
                val mspInterstitialAd = FacebookInterstitialAd(
                    this@FacebookAdapter,
                    interstitialAd,
                )
                handleAdLoaded(
                    mspInterstitialAd,
                    auctionBidListener,
                    bidderPlacementId,
                    ad.placementId,
                    winnerBid.price
                )
            }

            override fun onAdClicked(ad: Ad) {
                handleAdClicked(adListener, adRequest)
            }

            override fun onLoggingImpression(ad: Ad) {
                handleAdImpression(adListener, adRequest)
                Logger.info("$tagPrefix Callback onLoggingImpression is invoked for facebook interstitial ads ...")
            }
        }
        val loadAdConfig = interstitialAd.buildLoadAdConfig()
            .withAdListener(interstitialAdListener)
            .withBid(winnerBid.adm)
            .build()
        interstitialAd.loadAd(loadAdConfig)
    }

    /**
     * Loads an SDK rewarded video in the same way and wraps it in FacebookRewardedAd on success.
     * Completion reports a reward, and closing reports a dismissal.
     */
    private fun loadRewardedAd(
        context: Context,
        placementId: String,
        winnerBid: Bid,
        adListener: AdListener,
        adRequest: AdRequest,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String,
    ) {
        val rewardedVideoAd = RewardedVideoAd(context, placementId)
        val rewardedAdListener = object : RewardedVideoAdListener {
            override fun onRewardedVideoCompleted() {
                // The request's reward amount and type are copied into the current MSP ad's adInfo
                // before handleAdRewarded, so listeners see them. With no current ad or no reward,
                // only the callback fires.
                this@FacebookAdapter.getMspAd()?.let { mspAd ->
                    adRequest.reward?.let {
                        mspAd.adInfo["ad_reward_amount"] = it.amount
                        mspAd.adInfo["ad_reward_type"] = it.type
                    }
                }
                handleAdRewarded(adListener, adRequest)
            }

            override fun onRewardedVideoClosed() {
                handleAdDismissed(adListener, adRequest)
            }

            override fun onError(ad: Ad, adError: AdError) {
                Logger.info("$tagPrefix failed to load facebook rewarded ad: ${adError.errorMessage}")
                handleAdLoadError(
                    auctionBidListener,
                    bidderPlacementId,
                    "$tagPrefix Failed to load Facebook rewarded Ad: ${adError.errorMessage}"
                )
            }

            override fun onAdLoaded(ad: Ad) {
                Logger.info("$tagPrefix successfully loaded facebook rewarded ads ...")
                this@FacebookAdapter.rewardedVideoAd = rewardedVideoAd
                val mspRewardedAd = FacebookRewardedAd(
                    this@FacebookAdapter,
                    rewardedVideoAd,
                )
                handleAdLoaded(
                    mspRewardedAd,
                    auctionBidListener,
                    bidderPlacementId,
                    ad.placementId,
                    winnerBid.price
                )
            }

            override fun onAdClicked(ad: Ad) {
                handleAdClicked(adListener, adRequest)
            }

            override fun onLoggingImpression(ad: Ad) {
                handleAdImpression(adListener, adRequest)
                Logger.info("$tagPrefix Callback onLoggingImpression is invoked for facebook rewarded ads ...")
            }
        }
        // Reward data is attached only when MSPManager.ppid is non-empty and the request has a
        // reward; with an empty ppid, the ad loads without it. The block returns the same builder
        // either way, so the chain below continues from it.
        val withPpidAndReward = rewardedVideoAd.buildLoadAdConfig().run {
            val ppid = MSPManager.ppid
            val reward = adRequest.reward
            if (ppid.isNotEmpty() && reward != null) {
                withRewardData(RewardData(ppid, reward.type, reward.amount))
            }
            this
        }

        val loadAdConfig = withPpidAndReward
            .withAdListener(rewardedAdListener)
            .withBid(winnerBid.adm)
            .build()
        rewardedVideoAd.loadAd(loadAdConfig)
    }

    /**
     * Builds an AdView directly from the placement and adm. If the constructor throws, the
     * exception is printed and handled like a null view, through the error path at the end. On
     * load, the view is stored and wrapped in a BannerAdView for the host.
     */
    private fun loadBannerAd(
        context: Context,
        placementId: String,
        winnerBid: Bid,
        adListener: AdListener,
        adRequest: AdRequest,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String,
    ) {
        val adView = try {
            AdView(context, placementId, winnerBid.adm)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (adView != null) {
            val facebookAdListener = object : com.facebook.ads.AdListener {
                override fun onError(ad: Ad?, adError: AdError) {
                    Logger.info("$tagPrefix Failed to load Facebook Banner Ad: ${adError.errorMessage}")
                    // The failed view is never stored, so destroyAd can't reach it: release it here.
                    adView.destroy()
                    handleAdLoadError(
                        auctionBidListener,
                        bidderPlacementId,
                        "Failed to load Facebook Banner Ad: ${adError.errorMessage}"
                    )
                }

                override fun onAdLoaded(ad: Ad?) {
                    Logger.info("$tagPrefix successfully loaded facebook banner ads ...")
                    // Stored only on success, so destroyAd and isAdInvalid see this view from now
                    // on.
                    this@FacebookAdapter.adView = adView
                    val bannerAdView = BannerAdView(adView, this@FacebookAdapter)
                    // As in loadNativeAd, the callback's placement id wins over the view's own.
                    handleAdLoaded(
                        bannerAdView,
                        auctionBidListener,
                        bidderPlacementId,
                        ad?.placementId ?: adView.placementId,
                        winnerBid.price
                    )
                }

                override fun onAdClicked(ad: Ad?) {
                    handleAdClicked(adListener, adRequest)
                }

                override fun onLoggingImpression(ad: Ad?) {
                    handleAdImpression(adListener, adRequest)
                }
            }
            val loadAdConfig = adView.buildLoadAdConfig()
                .withAdListener(facebookAdListener)
                .withBid(winnerBid.adm)
                .build()
            adView.loadAd(loadAdConfig)
        } else {
            Logger.info("$tagPrefix Failed to create Ad view for facebook Ads")
            handleAdLoadError(auctionBidListener, bidderPlacementId, "Failed to create Ad view for facebook Ads")
        }
    }


    /**
     * Reads adm as JSON. Returns resolved_placement_id if non-empty, else placement_id if
     * non-empty, else null. optString gives an empty string for a missing key, so
     * {"placement_id":"P"} yields P. An adm that is not a JSON object throws inside runCatching
     * and yields null.
     */
    private fun getPlacementId(bid: Bid): String? {
        return runCatching {
            val jsonObject = JSONObject(bid.adm)
            (jsonObject.optString("resolved_placement_id")?.takeIf { it.isNotEmpty() }
                ?: jsonObject.optString("placement_id").takeIf { it.isNotEmpty() })
        }.getOrNull()
    }

    /**
     * When doNotSell is true, one option is set together with two numeric arguments; otherwise an
     * empty option array is passed. initialize calls this before the SDK starts.
     */
    private fun updateFbCCPA(doNotSell: Boolean) {
        if (doNotSell) {
            AdSettings.setDataProcessingOptions(arrayOf("LDU"), 1, 1000)
        } else {
            AdSettings.setDataProcessingOptions(arrayOf())
        }
    }
}
