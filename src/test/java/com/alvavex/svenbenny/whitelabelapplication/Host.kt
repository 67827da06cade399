/*
 * Test helpers that do by hand what the Android system does around an app start. startService
 * registers the service's binder for bindService and has to run before launch, so that the
 * activity's bind can be answered. idleUntil waits for results posted from other threads.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.ComponentName
import android.os.Looper
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What Android does to start the app, and Robolectric leaves to its caller. */
object Host {

    /** Creates the service, whose binder bindService then hands on. */
    fun startService(): FulfillmentService {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.setupService(FulfillmentService::class.java)
        // Any later bindService to this component gets the binder returned by onBind(null).
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FulfillmentService::class.java), service.onBind(null))
        return service
    }

    /** Launches the manifest's launcher activity. */
    fun launch(): ActivityController<WhiteLabelActivity> {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        return Robolectric.buildActivity(WhiteLabelActivity::class.java, intent).setup()
    }

    /** Runs the main looper until the condition holds, for 10 seconds at most. */
    fun idleUntil(condition: () -> Boolean) {
        // On timeout this returns silently, so callers find out only through their own checks.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            // The sleep lets other threads post their results, and the next idle then runs them on
            // the main looper.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
