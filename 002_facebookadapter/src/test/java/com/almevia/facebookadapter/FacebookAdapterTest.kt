/*
 * Unit tests for FacebookAdapter under Robolectric, with one adapter and one RecordingListener per
 * test. Loads go through loadAdCreative with a BidderInfo, and results are read back from
 * listener.ad and listener.events. A reflection helper fetches the SDK rewarded ad to check its
 * reward data. The tests also inspect global AdSettings, ShadowLog output and isAdInvalid.
 * tearDown resets the global MSPManager.ppid, so a ppid set by one test does not leak into the
 * next.
 */
package com.almevia.facebookadapter

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import com.almevia.msp.MSPManager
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
import com.facebook.ads.RewardedVideoAd
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FacebookAdapterTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The activity is built without setup(); it serves only as the target for show.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).get()
    private val adapter = FacebookAdapter()
    private val listener = RecordingListener()

    /**
     * listener.ad is read straight after the call, so a load is expected to finish within
     * loadAdCreative.
     */
    private fun load(request: AdRequest, response: BidResponse): MSPAd? {
        adapter.loadAdCreative(response, listener, context, request, listener, "bidder-1", BidderInfo())
        return listener.ad
    }

    /**
     * The defaults are a banner bid with the standard ADM markup, so load(format) tests only the
     * request format.
     */
    private fun load(format: AdFormat, type: String = "banner", adm: String = ADM) = load(AdRequest(format), bidResponse(type, adm))

    /** The SDK ad behind a loaded rewarded ad, as the adapter gave it its load config. */
    private fun sdkAd(ad: FacebookRewardedAd) =
        FacebookRewardedAd::class.java.getDeclaredField("rewardedAd").apply { isAccessible = true }.get(ad) as RewardedVideoAd

    @After
    fun tearDown() {
        // ppid lives on a global object, and the reward-data test without a ppid depends on this
        // reset.
        MSPManager.ppid = ""
    }

    @Test
    fun initializeSetsDataProcessingOptionsAndTheSdkThenReportsSuccess() {
        // An empty MES host with doNotSell true still reports SUCCESS and sets the option list to
        // ["LDU"].
        val status = awaitInitialized { adapter.initialize(InitializationParameters("", true), it, context) }
        assertEquals(AdapterInitStatus.SUCCESS, status)
        assertArrayEquals(arrayOf("LDU"), AdSettings.getDataProcessingOptions())
        assertTrue(AudienceNetworkAds.isInitialized(context))
    }

    @Test
    fun testModeRequestTurnsOnSdkTestModeAndThePlacementComesFromTheMarkup() {
        val adm = """{"resolved_placement_id":"R1","placement_id":"P1"}"""
        // testMode on the request switches on the global AdSettings test mode.
        val ad = load(AdRequest(AdFormat.BANNER, testMode = true), bidResponse("banner", adm)) as BannerAdView
        assertTrue(AdSettings.isTestMode())
        // resolved_placement_id wins over placement_id: R1 appears both on the SDK view and in
        // adInfo.
        assertEquals(listOf("R1", "R1", 1.5), listOf((ad.adView as AdView).placementId, ad.adInfo["bidder_placement_id"], ad.adInfo["price"]))
    }

    @Test
    fun eachFormatLoadsItsAdAndMultiFormatLoadsByBidType() {
        // MULTI_FORMAT requests take their ad kind from the bid type: banner gives a BannerAdView
        // and native gives a FacebookNativeAd.
        val loaded = listOf(
            load(AdFormat.BANNER), load(AdFormat.INTERSTITIAL), load(AdFormat.NATIVE), load(AdFormat.REWARDED),
            load(AdFormat.MULTI_FORMAT, "banner"), load(AdFormat.MULTI_FORMAT, "native")
        )
        assertEquals(
            listOf("BannerAdView", "FacebookInterstitialAd", "FacebookNativeAd", "FacebookRewardedAd", "BannerAdView", "FacebookNativeAd"),
            loaded.map { it!!.javaClass.simpleName }
        )
        // Six loads give exactly six loaded entries and no errors.
        assertEquals(List(6) { "loaded for bidder-1" }, listener.events)
    }

    @Test
    fun loadErrorsReachTheAuction() {
        // Errors share the prefix "Failed to load facebook Ad:", and each bad load adds one entry,
        // in order.
        load(AdRequest(AdFormat.BANNER), BidResponse("{}"))
        // An empty resolved_placement_id fails as a placement parse error, before any view is
        // made.
        load(AdFormat.BANNER, "banner", """{"resolved_placement_id":""}""")
        load(AdFormat.MULTI_FORMAT, "video")
        // APP_OPEN is rejected on the request format, even though the bid is a valid banner.
        load(AdFormat.APP_OPEN)
        assertEquals(
            listOf(
                "error: Failed to load facebook Ad: No Winning bid returned",
                "error: Failed to load facebook Ad: failed to parse original placement id",
                "error: Failed to load facebook Ad: Unsupported Ad type: video",
                "error: Failed to load facebook Ad: Unsupported Ad Format: APP_OPEN"
            ), listener.events
        )
    }

    @Test
    fun nativeAdRegistersItsViewsWithTheIconAndReportsClickAndImpression() {
        val ad = load(AdFormat.NATIVE) as FacebookAdapter.FacebookNativeAd
        assertEquals(listOf("Headline", "https://cdn.example/icon.png"), listOf(ad.title, ad.iconUrl))
        val view = NativeAdView(context).apply { adIconView = ImageView(context) }
        ad.prepareViewForInteraction(view)
        // Clicking the registered icon view is enough to produce clicked, after the impression
        // raised by registration.
        view.adIconView!!.performClick()
        assertEquals(listOf("loaded for bidder-1", "impression", "clicked"), listener.events)
    }

    @Test
    fun interstitialLogsTheShowAndShowsOnlyWhileLoadedAndValid() {
        val ad = load(AdFormat.INTERSTITIAL) as com.almevia.msp.api.InterstitialAd
        ad.show(activity)
        // After destroyAd the second show still logs "Showing interstitial ad", which makes two
        // log lines in total. It adds no listener events, so the log is written before the
        // loaded-and-valid check.
        adapter.destroyAd()
        ad.show(activity)
        assertEquals(listOf("loaded for bidder-1", "impression", "dismissed"), listener.events)
        assertEquals(2, ShadowLog.getLogsForTag("MSP").count { it.msg == "Showing interstitial ad" })
    }

    @Test
    fun rewardedAdCarriesRewardDataWithAPpidAndPutsTheRewardInAdInfoOnCompletion() {
        // "user-1" becomes rewardData.userId, while currency and amount come from Reward(10,
        // "coins").
        MSPManager.ppid = "user-1"
        load(AdRequest(AdFormat.REWARDED, Reward(10, "coins")), bidResponse("banner"))
        val ad = listener.ad as FacebookRewardedAd
        val rewardData = sdkAd(ad).rewardData
        assertEquals(listOf("user-1", "coins", 10), listOf(rewardData.userId, rewardData.currency, rewardData.amount))
        // Completing the show writes ad_reward_amount 10 and ad_reward_type "coins" into adInfo.
        // rewarded arrives between impression and dismissed.
        ad.show(activity)
        assertEquals(listOf(10, "coins"), listOf(ad.adInfo["ad_reward_amount"], ad.adInfo["ad_reward_type"]))
        assertEquals(listOf("loaded for bidder-1", "impression", "rewarded", "dismissed"), listener.events)
    }

    @Test
    fun rewardedAdCarriesNoRewardDataWithoutAPpid() {
        load(AdRequest(AdFormat.REWARDED, Reward(10, "coins")), bidResponse("banner"))
        // With ppid left empty by tearDown, the SDK ad gets no reward data at all.
        assertNull(sdkAd(listener.ad as FacebookRewardedAd).rewardData)
    }

    @Test
    fun isAdInvalidSeesAnInvalidatedHeldAdUntilDestroyAd() {
        // With no ad held, isAdInvalid is false. It turns true only once the held SDK view has
        // been destroyed, and destroyAd drops that ad, so it is false again.
        assertFalse(adapter.isAdInvalid())
        val banner = load(AdFormat.BANNER) as BannerAdView
        assertFalse(adapter.isAdInvalid())
        (banner.adView as AdView).destroy()
        assertTrue(adapter.isAdInvalid())
        adapter.destroyAd()
        assertFalse(adapter.isAdInvalid())
    }
}
