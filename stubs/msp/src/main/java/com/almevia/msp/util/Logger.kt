// Stand-in for the host mediation SDK that loads the adapter (not rebuilt): the types every generation shares.
package com.almevia.msp.util

import android.util.Log
import com.almevia.msp.api.AdRequest

object Logger {
    private const val TAG = "MSP"

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun verbose(message: String) {
        Log.v(TAG, message)
    }
}

val AdRequest.isInTestMode: Boolean
    get() = testMode
