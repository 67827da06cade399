/*
 * Builds a Retrofit instance for the given base URL, backed by an OkHttp client with a one-minute
 * connect timeout, a 30-second read timeout, a 15-second write timeout and a Gson converter. When
 * a header string is passed, a HeaderInterceptor wrapping it is added to the client. With null,
 * the client has no interceptor. Each call builds a new client and Retrofit instance, and nothing
 * is cached.
 */
package com.alvavex.fulfillmentkit.apicontrol.client

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient {

    companion object {

        /**
         * Retrofit's baseUrl throws IllegalArgumentException for a URL it cannot parse or whose
         * path does not end in "/".
         */
        fun getClient(baseUrl: String, header: String?): Retrofit {

            return if (header != null) {
                val builder = OkHttpClient.Builder()
                builder.connectTimeout(1, TimeUnit.MINUTES)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(15, TimeUnit.SECONDS)

                val kioskInterceptor = HeaderInterceptor(header)
                builder.addInterceptor(kioskInterceptor)
                val client = builder.build()
                Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(client)
                        .build()
            } else {
                val builder = OkHttpClient.Builder()
                builder.connectTimeout(1, TimeUnit.MINUTES)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(15, TimeUnit.SECONDS)

                val client = builder.build()
                Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(client)
                        .build()
            }
        }
    }
}
