/*
 * Checks how FacebookBid reads a Prebid winning bid: placementId comes from the markup's JSON,
 * preferring resolved_placement_id and falling back to placement_id when it is empty, or is null
 * for markup that is not JSON, while the payload stays the raw markup.
 */
package com.almevia.facebookadapter

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

class FacebookBidTest {
    /**
     * Builds a response with one seat and one bid at price 2.5; JSONObject.quote escapes the
     * markup into a JSON string literal, and !! throws if no winning bid results.
     */
    private fun winningBid(adm: String) = BidResponse(
        """{"seatbid":[{"bid":[{"price":2.5,"crid":"c1","adm":${JSONObject.quote(adm)}}]}]}"""
    ).winningBid!!

    @Test
    fun prebidBidIsSeenAsBiddingKitBid() {
        val adm = """{"resolved_placement_id":"R1","placement_id":"P1"}"""
        val bid = FacebookBid(winningBid(adm), "EUR")
        assertEquals("R1", bid.placementId)
        assertEquals(adm, bid.payload)
        // A delta of 0.0 demands exactly the 2.5 set by winningBid.
        assertEquals(2.5, bid.price, 0.0)
        assertEquals("EUR", bid.currency)
        assertEquals("audienceNetwork", bid.bidderName)
    }

    @Test
    fun placementIdFallsBackToPlacementIdOrIsNullForMarkupThatIsNotJson() {
        // The currency may be null; an empty resolved_placement_id counts as missing, so P1 is
        // used.
        assertEquals("P1", FacebookBid(winningBid("""{"resolved_placement_id":"","placement_id":"P1"}"""), null).placementId)
        val notJson = FacebookBid(winningBid("<html>"), null)
        assertNull(notJson.placementId)
        assertEquals("<html>", notJson.payload)
    }
}
