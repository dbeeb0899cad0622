// Stand-in for Prebid's bid classes: the "ext.prebid" part of a bid.
package org.prebid.mobile.rendering.bidding.data.bid;

public class Prebid {
    private final String type;

    Prebid(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
