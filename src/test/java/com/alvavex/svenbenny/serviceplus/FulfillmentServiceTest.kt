/*
 * Checks that FulfillmentService fetches the app config over HTTP and hands the result to its
 * listeners, once for a served body and once for a server error. requestConfig does the shared
 * steps in order: it sets up the service, registers a listener that collects every result, queues
 * one response, and pumps the main looper until a result arrives.
 */
package com.alvavex.svenbenny.serviceplus

import android.net.Uri
import com.alvavex.fulfillmentkit.apicontrol.client.HeaderInterceptor
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.whitelabelapplication.Host
import com.alvavex.svenbenny.whitelabelapplication.R
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FulfillmentServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    /**
     * The port is taken from the fulfillment_base_url resource, so the service's client reaches
     * this MockWebServer without any override.
     */
    @Before
    fun startServer() = server.start(Uri.parse(app.getString(R.string.fulfillment_base_url)).port)

    @After
    fun stopServer() = server.shutdown()

    private fun requestConfig(response: MockResponse): Pair<FulfillmentService, List<AppConfig?>> {
        val results = ArrayList<AppConfig?>()
        val service = Robolectric.setupService(FulfillmentService::class.java)
        service.addAppConfigRequestListener { results += it }
        // Queuing after setup still answers the service's request, because MockWebServer's default
        // dispatcher holds a request until a response is queued.
        server.enqueue(response)
        // After ten seconds with no result this returns anyway, and the empty list then makes
        // single() below fail.
        Host.idleUntil { results.isNotEmpty() }
        return service to results
    }

    @Test
    fun servedConfigReachesTheListener() {
        val (service, results) = requestConfig(MockResponse().setBody("""{"rss_feed_enabled":true,"rss_feed_url":"http://localhost/rss"}"""))
        assertEquals("http://localhost/rss", results.single()!!.rssFeedUrl)
        assertSame(results[0], service.mAppConfig)
        assertTrue(service.isAppConfigReceived)
        server.takeRequest().run {
            assertEquals("/appconfig", path)
            assertEquals(app.getString(R.string.fulfillment_header), getHeader(HeaderInterceptor.HEADER_NAME))
        }
    }

    @Test
    fun serverErrorGivesTheListenerNull() {
        val (service, results) = requestConfig(MockResponse().setResponseCode(500))
        // Comparing with listOf(null) checks both that the listener fired exactly once and that it
        // got null.
        assertEquals(listOf(null), results)
        assertNull(service.mAppConfig)
        assertFalse(service.isAppConfigReceived)
    }
}
