/*
 * Unit tests for FacebookAdapter under Robolectric. Each test uses one adapter and one
 * RecordingListener, and loads go through loadAdCreative with a BidderInfo. The tests check
 * initialization settings, which ad class each request format and bid type produce, the exact
 * error strings for bad input, native click handling, showing an interstitial only while it is
 * valid, rewarded adInfo and isAdInvalid. Results are read from listener.ad and the ordered
 * listener.events.
 */
package com.almevia.facebookadapter

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import com.almevia.msp.adapter.AdapterInitStatus
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.api.MSPAd
import com.almevia.msp.api.NativeAdView
import com.almevia.msp.api.Reward
import com.almevia.msp.auction.BidderInfo
import com.facebook.ads.AdSettings
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.facebook.biddingkit.bridge.BiddingKit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FacebookAdapterTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).get()
    private val adapter = FacebookAdapter()
    private val listener = RecordingListener()

    /**
     * The response is nullable, so a null bid can be passed straight in. listener.ad is read once
     * the call returns.
     */
    private fun load(request: AdRequest, response: BidResponse?): MSPAd? {
        adapter.loadAdCreative(response, listener, context, request, listener, "bidder-1", BidderInfo())
        return listener.ad
    }

    private fun load(format: AdFormat, type: String = "banner", adm: String = ADM) = load(AdRequest(format), bidResponse(type, adm))

    @Test
    fun initializeSetsDataProcessingOptionsAndSdksThenReportsSuccess() {
        // An empty MES host with doNotSell true still reports SUCCESS. Both SDKs must be
        // initialized.
        val status = awaitInitialized { adapter.initialize(InitializationParameters("", true), it, context) }
        assertEquals(AdapterInitStatus.SUCCESS, status)
        assertArrayEquals(arrayOf("LDU"), AdSettings.getDataProcessingOptions())
        assertTrue(AudienceNetworkAds.isInitialized(context) && BiddingKit.isInitialized())
    }

    @Test
    fun eachFormatLoadsItsAdAndMultiFormatLoadsByBidType() {
        val loaded = listOf(
            load(AdFormat.BANNER), load(AdFormat.INTERSTITIAL), load(AdFormat.NATIVE), load(AdFormat.REWARDED),
            load(AdFormat.MULTI_FORMAT, "banner"), load(AdFormat.MULTI_FORMAT, "native")
        )
        assertEquals(
            listOf("BannerAdView", "FacebookInterstitialAd", "FacebookNativeAd", "FacebookRewardedAd", "BannerAdView", "FacebookNativeAd"),
            loaded.map { it!!.javaClass.simpleName }
        )
        // The first banner carries the placement P1 and the price 1.5 from the default bid in
        // adInfo.
        assertEquals(listOf("P1", 1.5), listOf(loaded[0]!!.adInfo["bidder_placement_id"], loaded[0]!!.adInfo["price"]))
        // Six loads give exactly six loaded entries and no errors.
        assertEquals(List(6) { "loaded for bidder-1" }, listener.events)
    }

    @Test
    fun loadErrorsReachTheAuction() {
        // A null response is reported as no winning bid.
        load(AdRequest(AdFormat.BANNER), null)
        load(AdFormat.MULTI_FORMAT, "video")
        load(AdFormat.APP_OPEN)
        // "[]" fails native and interstitial loads with differently worded messages; only the
        // interstitial one carries the "[Adapter: Facebook]" prefix.
        load(AdFormat.NATIVE, "native", "[]")
        load(AdFormat.INTERSTITIAL, "banner", "[]")
        // An empty placement_id passes parsing but fails when the view is created.
        load(AdFormat.BANNER, "banner", """{"placement_id":""}""")
        assertEquals(
            listOf(
                "error: Failed to load facebook Ad: No Winning bid returned",
                "error: Failed to load facebook Ad: Unsupported Ad type: video",
                "error: Failed to load facebook Ad: Unsupported Ad Format: APP_OPEN",
                "error: Failed to load FB native Ad: Bid payload is not a JSON object",
                "error: [Adapter: Facebook] Failed to load Facebook Interstitial Ad: Bid payload is not a JSON object",
                "error: Failed to create Ad view for facebook Ads"
            ), listener.events
        )
    }

    @Test
    fun nativeAdRegistersItsViewsWithTheIconAndReportsClickAndImpression() {
        val ad = load(AdFormat.NATIVE) as FacebookAdapter.FacebookNativeAd
        assertEquals("https://cdn.example/icon.png", ad.iconUrl)
        val view = NativeAdView(context).apply { adIconView = ImageView(context) }
        ad.prepareViewForInteraction(view)
        // Clicking the registered icon gives clicked, after the impression raised by registration.
        view.adIconView!!.performClick()
        assertEquals(listOf("loaded for bidder-1", "impression", "clicked"), listener.events)
    }

    @Test
    fun interstitialShowsOnlyWhileLoadedAndValid() {
        val ad = load(AdFormat.INTERSTITIAL) as FacebookAdapter.FacebookInterstitialAd
        ad.show(activity)
        // After destroyAd the second show adds no events, so show checks that the ad is still
        // loaded and valid.
        adapter.destroyAd()
        ad.show(activity)
        assertEquals(listOf("loaded for bidder-1", "impression", "dismissed"), listener.events)
    }

    @Test
    fun rewardedAdPutsTheRequestsRewardInAdInfoOnCompletion() {
        // The reward of 10 coins travels on the request and ends up in adInfo once show completes.
        load(AdRequest(AdFormat.REWARDED, Reward(10, "coins")), bidResponse("banner"))
        val ad = listener.ad as FacebookRewardedAd
        ad.show(activity)
        assertEquals(listOf(10, "coins"), listOf(ad.adInfo["ad_reward_amount"], ad.adInfo["ad_reward_type"]))
        assertEquals(listOf("loaded for bidder-1", "impression", "rewarded", "dismissed"), listener.events)
    }

    @Test
    fun isAdInvalidSeesAnInvalidatedHeldAdUntilDestroyAd() {
        // With no ad held, isAdInvalid is false. It turns true only after the held SDK view is
        // destroyed, and false again once destroyAd drops that ad.
        assertFalse(adapter.isAdInvalid())
        val banner = load(AdFormat.BANNER) as BannerAdView
        assertFalse(adapter.isAdInvalid())
        (banner.adView as AdView).destroy()
        assertTrue(adapter.isAdInvalid())
        adapter.destroyAd()
        assertFalse(adapter.isAdInvalid())
    }
}
