/*
 * An OkHttp interceptor that rebuilds every outgoing request with one fixed header set to the
 * given value. Request.Builder.header replaces any earlier value under that name.
 */
package com.alvavex.fulfillmentkit.apicontrol.client

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the app's fulfillment header to every request.
 */
class HeaderInterceptor(private val header: String) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response =
            chain.proceed(chain.request().newBuilder().header(HEADER_NAME, header).build())

    companion object {
        const val HEADER_NAME = "X-Kiosk-Header"
    }
}
