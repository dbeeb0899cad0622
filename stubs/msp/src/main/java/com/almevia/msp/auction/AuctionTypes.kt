// Stand-in for the host mediation SDK that loads the adapter (not rebuilt): the types every generation shares.
package com.almevia.msp.auction

import com.almevia.msp.adapter.AdNetwork
import com.almevia.msp.api.MSPAd

class BidderInfo

class LoadInfo(val adNetwork: AdNetwork, val bidderPlacementId: String)

/** The auction's side of a load. */
interface AuctionBidListener {
    fun onAdLoaded(ad: MSPAd, bidderPlacementId: String) {}

    fun onError(message: String, loadInfo: LoadInfo) {}
}
