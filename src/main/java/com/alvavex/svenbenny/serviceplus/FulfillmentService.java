/*
 * A bound service that starts one asynchronous Retrofit request for the app config in onCreate. It
 * reports the outcome to every registered config listener on the main thread. Clients bind, take
 * the service from FulfillmentBinder and add listeners. A listener added after the answer has
 * arrived is never called, but it can read mAppConfig and isAppConfigReceived instead. On destroy,
 * UI listeners are told the service stopped before the base class tears it down.
 */
package com.alvavex.svenbenny.serviceplus;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.alvavex.fulfillmentkit.apicontrol.client.ApiClient;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;
import com.alvavex.svenbenny.whitelabelapplication.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;

/**
 * Fetches the app config from the fulfillment server when created, and tells its listeners.
 */
public class FulfillmentService extends Service {

    /**
     * Written only on the main thread, by the posted response handler. It stays null after a
     * failure, an error status or an empty body.
     */
    public AppConfig mAppConfig;
    /**
     * True only when a successful response carried a non-null body.
     */
    public boolean isAppConfigReceived;

    private final IBinder mBinder = new FulfillmentBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Listeners.AppConfigRequestListener> mAppConfigRequestListeners = new ArrayList<>();
    private final List<Listeners.UIListener> mUIListeners = new ArrayList<>();

    public interface AppConfigApi {
        @GET("appconfig")
        Call<AppConfig> getAppConfig();
    }

    public class FulfillmentBinder extends Binder {
        public FulfillmentService getService() {
            return FulfillmentService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Base URL and header come from brand resources. Per ApiClientTest, a non-null header goes
        // on every request the client makes.
        ApiClient.Companion.getClient(getString(R.string.fulfillment_base_url), getString(R.string.fulfillment_header))
                .create(AppConfigApi.class).getAppConfig().enqueue(new Callback<AppConfig>() {
                    @Override
                    public void onResponse(Call<AppConfig> call, Response<AppConfig> response) {
                        // Listeners touch the UI, so they hear back on the main thread.
                        mHandler.post(() -> {
                            // An error status leaves mAppConfig untouched, yet listeners are still
                            // notified with whatever it holds, which is null unless something else
                            // set it.
                            if (response.isSuccessful()) {
                                mAppConfig = response.body();
                                isAppConfigReceived = mAppConfig != null;
                            }
                            notifyAppConfigRequestListeners(mAppConfig);
                        });
                    }

                    @Override
                    public void onFailure(Call<AppConfig> call, Throwable t) {
                        // Failures that produce no response, such as no connection, also reach
                        // listeners on the main thread.
                        mHandler.post(() -> notifyAppConfigRequestListeners(null));
                    }
                });
    }

    private void notifyAppConfigRequestListeners(AppConfig appConfig) {
        // A copy, since a listener removes itself in onResult.
        for (Listeners.AppConfigRequestListener listener : new ArrayList<>(mAppConfigRequestListeners)) {
            listener.onResult(appConfig);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        for (Listeners.UIListener listener : new ArrayList<>(mUIListeners)) {
            // Each UI listener is given this service's own component name.
            listener.onServiceStopped(new ComponentName(this, FulfillmentService.class));
        }
        super.onDestroy();
    }

    public void addUIListener(Listeners.UIListener listener) {
        mUIListeners.add(listener);
    }

    public void addAppConfigRequestListener(Listeners.AppConfigRequestListener listener) {
        mAppConfigRequestListeners.add(listener);
    }

    public void removeAppConfigRequestListener(Listeners.AppConfigRequestListener listener) {
        mAppConfigRequestListeners.remove(listener);
    }
}
