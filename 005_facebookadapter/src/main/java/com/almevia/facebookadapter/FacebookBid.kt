/*
 * Adapts a Prebid rendering bid to the Facebook bidding-kit Bid interface: price and payload pass
 * straight through, the bidder name is fixed, and the placement id comes from the bid's adm,
 * parsed once as JSON when the object is built.
 */
package com.almevia.facebookadapter

import com.facebook.biddingkit.gen.Bid
import org.json.JSONException
import org.json.JSONObject

class FacebookBid(
    private val bid: org.prebid.mobile.rendering.bidding.data.bid.Bid,
    private val currency: String?
) : Bid {
    private var adm: JSONObject? = null

    init {
        try {
            // Invalid JSON is ignored here and leaves adm null, which makes getPlacementId return
            // null.
            adm = JSONObject(bid.adm)
        } catch (e: JSONException) {
        }
    }

    override fun getPrice(): Double {
        return bid.price
    }

    override fun getBidderName(): String {
        return MSP_BIDDER_FB
    }

    override fun getPlacementId(): String? {
        adm?.run {
            // A non-empty resolved_placement_id takes priority; otherwise placement_id is used.
            return if (optString("resolved_placement_id").isNullOrEmpty()) {
                optString("placement_id")
            } else {
                optString("resolved_placement_id")
            }
        }
        return null
    }

    override fun getPayload(): String {
        return bid.adm
    }

    override fun getCurrency(): String? {
        return currency
    }

    companion object {
        private const val MSP_BIDDER_FB = "audienceNetwork"
    }
}
