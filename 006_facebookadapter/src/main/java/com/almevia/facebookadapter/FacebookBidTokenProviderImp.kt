/*
 * Fetches a Facebook bidder token on a background coroutine and hands it to the listener. The
 * token is fetched only when the argument is an Android Context, and the listener's onComplete
 * then runs on an IO dispatcher thread.
 */
package com.almevia.facebookadapter

import android.content.Context
import com.facebook.ads.BidderTokenProvider
import com.almevia.msp.adapter.FacebookBidTokenListener
import com.almevia.msp.adapter.FacebookBidTokenProvider
import com.almevia.msp.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FacebookBidTokenProviderImp: FacebookBidTokenProvider {


    override fun fetch(
        completeListener: FacebookBidTokenListener,
        context: Any
    ) {

        var facebookBidToken = ""

        // For any other argument, fetch returns at once and the listener is never called.
        if (context is Context){
            // Each call creates its own scope with no parent job, so the blocking getBidderToken
            // call runs on the IO pool.
            CoroutineScope(Dispatchers.IO).launch {
                val startTime = System.currentTimeMillis()
                facebookBidToken = BidderTokenProvider.getBidderToken(context)
                Logger.verbose("Got Facebook token: $facebookBidToken")
                // This is the elapsed wall-clock milliseconds spent inside getBidderToken.
                val fbTokenTime = System.currentTimeMillis() - startTime
                Logger.verbose("Time spent getting fb token: $fbTokenTime")
                completeListener.onComplete(facebookBidToken)
            }
        }
    }
}
