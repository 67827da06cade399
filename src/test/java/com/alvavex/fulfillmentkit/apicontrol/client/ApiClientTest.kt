/*
 * Checks against a local MockWebServer that a client built with a header value sends it on each
 * request, and that one built with null sends none.
 */
package com.alvavex.fulfillmentkit.apicontrol.client

import okhttp3.ResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import retrofit2.Call
import retrofit2.http.GET

class ApiClientTest {

    interface Api {
        @GET("ping")
        fun ping(): Call<ResponseBody>
    }

    @Test
    fun headerGoesOnEveryRequestOnlyWhenGiven() {
        MockWebServer().use { server ->
            repeat(3) { server.enqueue(MockResponse()) }
            // Two calls through one client show the header is on every request, not just the
            // first. takeRequest returns requests in the order they were sent.
            val withHeader = ApiClient.getClient(server.url("/").toString(), "key").create(Api::class.java)
            withHeader.ping().execute()
            withHeader.ping().execute()
            ApiClient.getClient(server.url("/").toString(), null).create(Api::class.java).ping().execute()
            assertEquals("key", server.takeRequest().getHeader(HeaderInterceptor.HEADER_NAME))
            assertEquals("key", server.takeRequest().getHeader(HeaderInterceptor.HEADER_NAME))
            assertNull(server.takeRequest().getHeader(HeaderInterceptor.HEADER_NAME))
        }
    }
}
