// Stand-in for the host mediation SDK that loads the adapter (not rebuilt): the types every generation shares.
package com.almevia.msp.adapter

import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.MSPAd
import com.almevia.msp.util.Logger

/** What the adapter base of every generation does: it holds the loaded ad and passes ad events on. */
abstract class AdapterBase {
    class Metadata(val version: String)

    protected var loadedAd: MSPAd? = null

    fun handleAdClicked(adListener: AdListener, adRequest: AdRequest) {
        Logger.info("${adRequest.adFormat} ad clicked")
        adListener.onAdClicked()
    }

    fun handleAdImpression(adListener: AdListener, adRequest: AdRequest) {
        Logger.info("${adRequest.adFormat} ad impression")
        adListener.onAdImpression()
    }

    fun handleAdDismissed(adListener: AdListener, adRequest: AdRequest) {
        Logger.info("${adRequest.adFormat} ad dismissed")
        adListener.onAdDismissed()
    }
}
