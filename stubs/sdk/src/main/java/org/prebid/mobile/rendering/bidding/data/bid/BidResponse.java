// Stand-in for Prebid's bid classes: reads an OpenRTB response; the winning bid is the highest-priced one.
package org.prebid.mobile.rendering.bidding.data.bid;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BidResponse {
    private final List<Bid> bids = new ArrayList<>();

    public BidResponse(String json) {
        try {
            JSONObject response = new JSONObject(json);
            String cur = response.optString("cur", "USD");
            JSONArray seatbids = response.optJSONArray("seatbid");
            for (int i = 0; seatbids != null && i < seatbids.length(); i++) {
                JSONArray seatBids = seatbids.getJSONObject(i).optJSONArray("bid");
                for (int j = 0; seatBids != null && j < seatBids.length(); j++) {
                    bids.add(new Bid(seatBids.getJSONObject(j), cur));
                }
            }
        } catch (JSONException e) {
            // Malformed JSON leaves no bids and keeps no error, while Prebid records the parse
            // error for hasParseError, which this stub lacks.
            bids.clear();
        }
    }

    public Bid getWinningBid() {
        Bid winner = null;
        for (Bid bid : bids) {
            if (winner == null || bid.getPrice() > winner.getPrice()) {
                winner = bid;
            }
        }
        return winner;
    }
}
