/*
 * Forwards the service's stop notice to the connection's own disconnect handler, as if the system
 * had reported the disconnection.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.ComponentName
import com.alvavex.svenbenny.serviceplus.Listeners

/**
 * Drops the activity's binder when the fulfillment service stops.
 */
class UiListener(private val connection: FulfillmentServiceConnection) : Listeners.UIListener {

    override fun onServiceStopped(name: ComponentName) = connection.onServiceDisconnected(name)
}
