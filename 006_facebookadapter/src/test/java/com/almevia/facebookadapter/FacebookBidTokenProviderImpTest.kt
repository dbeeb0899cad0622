/*
 * Robolectric tests for FacebookBidTokenProviderImp.fetch: given the Application context it hands
 * a non-empty token to its listener on a thread other than the caller's, and given anything that
 * is not a Context it does not call the listener.
 */
package com.almevia.facebookadapter

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FacebookBidTokenProviderImpTest {
    @Test
    fun fetchGivesTokenOffTheCallersThreadForContext() {
        val done = CountDownLatch(1)
        // The listener writes these on its own thread; countDown before await makes those writes
        // visible after await returns.
        var token = ""
        var thread: Thread? = null
        FacebookBidTokenProviderImp().fetch({
            token = it
            thread = Thread.currentThread()
            done.countDown()
        }, RuntimeEnvironment.getApplication())
        // await returns false after 10 seconds with no call, failing the test.
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertTrue(token.isNotEmpty())
        // assertNotSame compares identity, so this passes only if the listener ran on another
        // thread.
        assertNotSame(Thread.currentThread(), thread)
    }

    @Test
    fun fetchCallsNothingWithoutContext() {
        val done = CountDownLatch(1)
        FacebookBidTokenProviderImp().fetch({ done.countDown() }, "not a context")
        // Passes when no call arrives within one second.
        assertFalse(done.await(1, TimeUnit.SECONDS))
    }
}
