// Stand-in for the host mediation SDK that loads the adapter (not rebuilt): the types every generation shares.
package com.almevia.msp.adapter

import android.content.Context
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.MSPAd
import com.almevia.msp.auction.AuctionBidListener
import com.almevia.msp.auction.BidderInfo
import com.almevia.msp.auction.LoadInfo
import com.almevia.msp.util.Logger
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

/** The adapter base of the generations that report loads and load errors to the auction (002 and 003). */
abstract class AuctionAdapterBase : AdapterBase() {
    abstract val metadata: Metadata
    abstract val adNetworkName: String
    abstract val adNetwork: AdNetwork
    private var bidderPlacementId = ""

    open fun initialize(
        initParams: InitializationParameters,
        adapterInitListener: AdapterInitListener,
        context: Context
    ) {
        Logger.info("Initializing $adNetworkName ${metadata.version}")
    }

    open fun loadAdCreative(
        bidResponse: BidResponse?,
        auctionBidListener: AuctionBidListener,
        context: Context,
        adRequest: AdRequest,
        adListener: AdListener,
        bidderPlacementId: String,
        bidderInfo: BidderInfo
    ) {
        this.bidderPlacementId = bidderPlacementId
    }

    abstract fun destroyAd()

    abstract fun isAdInvalid(): Boolean

    fun buildLoadInfo() = LoadInfo(adNetwork, bidderPlacementId)

    fun handleAdLoadError(auctionBidListener: AuctionBidListener, bidderPlacementId: String, message: String) {
        Logger.info("Load error for $bidderPlacementId: $message")
        auctionBidListener.onError(message, buildLoadInfo())
    }

    fun handleAdLoaded(
        ad: MSPAd,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String,
        placementId: String?,
        price: Double
    ) {
        ad.adInfo["bidder_placement_id"] = placementId
        ad.adInfo["price"] = price
        ad.adInfo["ad_loaded_at"] = System.currentTimeMillis()
        loadedAd = ad
        auctionBidListener.onAdLoaded(ad, bidderPlacementId)
    }

    fun handleAdRewarded(adListener: AdListener, adRequest: AdRequest) {
        Logger.info("${adRequest.adFormat} ad rewarded")
        adListener.onAdRewarded()
    }
}
