// Stand-in for Facebook Audience Network (an ad service, not rebuilt): just enough for the adapter to run.
package com.facebook.ads;

public class RewardData {
    private final String userId;
    private final String currency;
    private final int amount;

    public RewardData(String userId, String currency, int amount) {
        this.userId = userId;
        this.currency = currency;
        this.amount = amount;
    }

    public String getUserId() {
        return userId;
    }

    public String getCurrency() {
        return currency;
    }

    public int getAmount() {
        return amount;
    }
}
