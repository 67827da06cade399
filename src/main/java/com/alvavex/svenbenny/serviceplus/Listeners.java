/*
 * Callback interfaces through which FulfillmentService reports the config result and its own
 * shutdown to its clients.
 */
package com.alvavex.svenbenny.serviceplus;

import android.content.ComponentName;

import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;

public class Listeners {

    public interface AppConfigRequestListener {
        // The config, or null when the request failed.
        void onResult(AppConfig appConfig);
    }

    public interface UIListener {
        void onServiceStopped(ComponentName name);
    }
}
