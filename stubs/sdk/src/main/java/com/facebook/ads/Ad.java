// Stand-in for Facebook Audience Network (an ad service, not rebuilt): just enough for the adapter to run.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    boolean isAdInvalidated();

    void destroy();
}
