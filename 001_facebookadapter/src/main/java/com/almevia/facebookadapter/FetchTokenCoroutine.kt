package com.almevia.facebookadapter

import android.content.Context
import com.facebook.ads.BidderTokenProvider
import com.almevia.msp.adapter.FacebookBidTokenListener
import com.almevia.msp.util.Logger
import kotlin.jvm.internal.Ref
import kotlin.system.measureTimeMillis
import kotlinx.coroutines.CoroutineScope

/**
 * Fetches the Facebook bidder token, stores it in [facebookBidToken], logs how long the
 * fetch took and passes the token to [completeListener].
 */
internal class FetchTokenCoroutine(
    private val completeListener: FacebookBidTokenListener,
    private val facebookBidToken: Ref.ObjectRef<String>,
    private val context: Any
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(p1: CoroutineScope) {
        val timeTakenFBToken = measureTimeMillis {
            // Writes through the shared ObjectRef so the caller sees the token. The cast throws
            // ClassCastException if context is not an Android Context.
            this.facebookBidToken.element =
                BidderTokenProvider.getBidderToken(context as Context)
            Logger.info("Got Facebook token: ${this.facebookBidToken.element}")
        }
        Logger.info("Time spent getting fb token: $timeTakenFBToken")
        // Runs outside measureTimeMillis, so the logged time excludes listener work.
        completeListener.onComplete(this.facebookBidToken.element)
    }
}
