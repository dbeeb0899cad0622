/*
 * Unit tests for FacebookAdapter under Robolectric. Each test uses one adapter, one
 * RecordingListener and the MES tracker obtained for MES_URL. setUp initializes the adapter with
 * that URL and then clears the tracker, so every test starts initialized and with no events. Tests
 * load ads through loadAdCreative from synthetic bid responses, then check the ad the listener
 * received, the ordered strings it recorded, and the events the tracker saw. Together they cover
 * privacy settings, format choice, load errors, native and interstitial callbacks, hide and report
 * events, and destroyAd.
 */
package com.almevia.facebookadapter

import android.app.Activity
import android.content.Context
import android.widget.Button
import android.widget.TextView
import com.almevia.mes.android.MesTracker
import com.almevia.msp.adapter.AdapterInitStatus
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.api.MSPAd
import com.almevia.msp.api.NativeAdView
import com.facebook.ads.AdSettings
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.facebook.biddingkit.bridge.BiddingKit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FacebookAdapterTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val adapter = FacebookAdapter()
    /**
     * The same recorder fills both listener parameters, so load results and ad callbacks share one
     * ordered events list.
     */
    private val listener = RecordingListener()
    /**
     * It is obtained with the URL the adapter is initialized with, so its events are the ones the
     * adapter sends there.
     */
    private val tracker = MesTracker.obtain(MES_URL)

    private fun initialize(mesHostUrl: String, doNotSell: Boolean = false) =
        awaitInitialized { adapter.initialize(InitializationParameters(mesHostUrl, doNotSell), it, context) }

    /**
     * listener.ad is read right after loadAdCreative returns, so this helper depends on the load
     * completing within that call.
     */
    private fun load(format: AdFormat, type: String, adm: String = ADM): MSPAd? {
        adapter.loadAdCreative(bidResponse(type, adm), listener, context, AdRequest(format), listener, "bidder-1")
        return listener.ad
    }

    @Before
    fun setUp() {
        initialize(MES_URL)
        // Clearing after initialize means tracker assertions see only what the test body itself
        // caused.
        tracker.events.clear()
    }

    @Test
    fun initializeSetsDataProcessingOptionsAndSdksThenReportsSuccess() {
        // With doNotSell true the test expects SUCCESS, the option list ["LDU"], and country 1
        // with state 1000 exactly.
        assertEquals(AdapterInitStatus.SUCCESS, initialize(MES_URL, doNotSell = true))
        assertArrayEquals(arrayOf("LDU"), AdSettings.getDataProcessingOptions())
        assertEquals(listOf(1, 1000), listOf(AdSettings.getDataProcessingCountry(), AdSettings.getDataProcessingState()))
        assertTrue(AudienceNetworkAds.isInitialized(context) && BiddingKit.isInitialized())
        // Initializing again with doNotSell false must empty the option list, so each initialize
        // call overwrites the earlier settings.
        initialize(MES_URL, doNotSell = false)
        assertEquals(0, AdSettings.getDataProcessingOptions().size)
    }

    @Test
    fun bannerBidLoadsInterstitialOrBannerByRequestFormat() {
        val banner = load(AdFormat.BANNER, "banner") as BannerAdView
        assertEquals("P1", (banner.adView as AdView).placementId)
        // Price 1.5 and placement P1 come from the default bid and ADM markup, and they show up
        // both on the SDK view and in adInfo.
        assertEquals(listOf(1.5, "P1"), listOf("price", "bidder_placement_id").map { banner.adInfo[it] })
        assertNotNull(banner.adInfo["ad_loaded_at"])
        // The same banner bid yields an interstitial when the request format is INTERSTITIAL.
        assertTrue(load(AdFormat.INTERSTITIAL, "banner") is FacebookAdapter.FacebookInterstitialAd)
    }

    @Test
    fun loadErrorsReachTheListener() {
        // Passing a String where a BidResponse belongs takes the missing-argument path, so
        // loadAdCreative checks the response type itself.
        adapter.loadAdCreative("not a response", listener, context, AdRequest(AdFormat.BANNER), listener, "bidder-1")
        // "{}" has no seatbid, so no winning bid can be found.
        adapter.loadAdCreative(BidResponse("{}"), listener, context, AdRequest(AdFormat.BANNER), listener, "bidder-1")
        load(AdFormat.BANNER, "video")
        // "[]" parses as JSON but is not an object, and it fails at the interstitial stage.
        load(AdFormat.INTERSTITIAL, "banner", "[]")
        // An empty placement_id gets past parsing but fails when the banner view is created.
        load(AdFormat.BANNER, "banner", """{"placement_id":""}""")
        // Each bad call adds exactly one error string, in call order, and none of them adds a
        // loaded entry.
        assertEquals(
            listOf(
                "error: Failed to load Facebook Ad: bidResponse or context is missing",
                "error: Load FB Ad creative: No Winning bid returned",
                "error: Load FB Ad creative: Unsupported Ad type: video",
                "error: Failed to load Facebook Interstitial Ad: Bid payload is not a JSON object",
                "error: Failed to create Ad view for facebook Ads"
            ), listener.events
        )
    }

    @Test
    fun nativeAdRegistersItsViewsAndReportsClickAndImpression() {
        val ad = load(AdFormat.NATIVE, "native") as FacebookAdapter.FacebookNativeAd
        // The native ad exposes the markup's title and call to action, and adInfo carries
        // media_view_bottom_margin as true.
        assertEquals(listOf("Headline", "Install", true), listOf(ad.title, ad.callToAction, ad.adInfo["media_view_bottom_margin"]))
        val view = NativeAdView(context).apply {
            adTitleView = TextView(context)
            adCallToActionView = Button(context)
        }
        ad.prepareViewForInteraction(view)
        // The expected order is loaded, then impression, then clicked. The tracker receives only
        // the impression, carrying the bid price 1.5, so a click reaches the listener but not MES.
        view.adCallToActionView!!.performClick()
        assertEquals(listOf("loaded for bidder-1", "impression", "clicked"), listener.events)
        assertEquals(listOf("impression" to 1.5), tracker.events.map { it.kind to it.price })
    }

    @Test
    fun interstitialShowReportsImpressionAndDismiss() {
        val ad = load(AdFormat.INTERSTITIAL, "banner") as FacebookAdapter.FacebookInterstitialAd
        // The activity is built without setup(); it is only the target for show.
        ad.show(Robolectric.buildActivity(Activity::class.java).get())
        assertEquals(listOf("loaded for bidder-1", "impression", "dismissed"), listener.events)
        assertEquals(listOf("impression"), tracker.events.map { it.kind })
    }

    @Test
    fun hideAndReportEventsReachTheTrackerWithTheWinningBidAndScreenshots() {
        load(AdFormat.BANNER, "banner")
        // Screenshot byte arrays of 3, 4 and 5 bytes come back as their sizes, and a null
        // screenshot gives a null size. cr-1 is the creative id of the banner just loaded.
        adapter.sendHideAdEvent("annoying", ByteArray(3), null)
        adapter.sendReportAdEvent("offensive", "bad words", ByteArray(4), ByteArray(5))
        assertEquals(
            listOf(listOf("hide", "annoying", null, "cr-1", 3, null), listOf("report", "offensive", "bad words", "cr-1", 4, 5)),
            tracker.events.map { listOf(it.kind, it.reason, it.description, it.creativeId, it.areaScreenshotSize, it.fullScreenshotSize) }
        )
    }

    @Test
    fun hideAndReportSendNothingWithoutAnAdOrATracker() {
        // A hide sent before any load reaches nothing. After re-initializing with an empty host
        // URL, a report sent even after a successful load also reaches nothing.
        adapter.sendHideAdEvent("annoying", null, null)
        initialize("")
        load(AdFormat.BANNER, "banner")
        adapter.sendReportAdEvent("offensive", null, null, null)
        assertEquals(emptyList<MesTracker.Event>(), tracker.events)
    }

    @Test
    fun destroyAdDestroysEveryHeldAdOnce() {
        val banner = load(AdFormat.BANNER, "banner") as BannerAdView
        val native = load(AdFormat.NATIVE, "native") as FacebookAdapter.FacebookNativeAd
        adapter.destroyAd()
        // A second destroyAd must add no events. A native ad registered after destroy produces no
        // impression, which is why only two loaded entries appear.
        adapter.destroyAd()
        native.prepareViewForInteraction(NativeAdView(context))
        assertTrue((banner.adView as AdView).isAdInvalidated)
        assertEquals(listOf("loaded for bidder-1", "loaded for bidder-1"), listener.events)
    }
}
