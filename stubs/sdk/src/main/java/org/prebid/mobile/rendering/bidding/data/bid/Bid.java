// Stand-in for Prebid's bid classes: one OpenRTB bid with the response's currency.
package org.prebid.mobile.rendering.bidding.data.bid;

import org.json.JSONObject;

public class Bid {
    private final double price;
    private final String adm;
    private final String crid;
    private final String cur;
    private final Prebid prebid;

    Bid(JSONObject bid, String cur) {
        price = bid.optDouble("price", 0);
        adm = bid.optString("adm", null);
        crid = bid.optString("crid", null);
        this.cur = cur;
        JSONObject ext = bid.optJSONObject("ext");
        JSONObject prebidExt = ext == null ? null : ext.optJSONObject("prebid");
        prebid = new Prebid(prebidExt == null ? null : prebidExt.optString("type", null));
    }

    public double getPrice() {
        return price;
    }

    public String getAdm() {
        return adm;
    }

    public String getCrid() {
        return crid;
    }

    public String getCur() {
        return cur;
    }

    public Prebid getPrebid() {
        return prebid;
    }
}
