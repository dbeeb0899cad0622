package com.almevia.facebookadapter

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The host's part: it asks the provider for the bidder token of the app's Context. */
@RunWith(RobolectricTestRunner::class)
class FacebookBidTokenProviderExample {
    @Test
    fun run() {
        val done = CountDownLatch(1)
        FacebookBidTokenProviderImp().fetch({ token ->
            println("Facebook bidder token: $token")
            done.countDown()
        }, RuntimeEnvironment.getApplication())
        done.await(10, TimeUnit.SECONDS)
    }
}
