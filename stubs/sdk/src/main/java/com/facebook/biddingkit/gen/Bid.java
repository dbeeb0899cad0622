// Stand-in for Facebook BiddingKit's bid (an ad service, not rebuilt).
package com.facebook.biddingkit.gen;

public interface Bid {
    double getPrice();

    String getBidderName();

    String getPlacementId();

    String getPayload();

    String getCurrency();
}
