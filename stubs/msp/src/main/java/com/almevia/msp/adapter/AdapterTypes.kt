// Stand-in for the host mediation SDK that loads the adapter (not rebuilt): the types every generation shares.
package com.almevia.msp.adapter

import android.content.Context

enum class AdNetwork { Facebook }

enum class AdapterInitStatus(val message: String) {
    SUCCESS("Adapter initialized")
}

fun interface AdapterInitListener {
    fun onComplete(adNetwork: AdNetwork, status: AdapterInitStatus, message: String)
}

class InitializationParameters(val mesHostUrl: String, val isDoNotSell: Boolean)

fun interface FacebookBidTokenListener {
    fun onComplete(token: String)
}

interface FacebookBidTokenProvider {
    fun fetch(completeListener: FacebookBidTokenListener, context: Any)
}
