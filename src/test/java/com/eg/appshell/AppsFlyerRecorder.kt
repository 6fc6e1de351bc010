/*
 * Test helper: AppsFlyer's SDK sends events from code that it loads at run time on Android, which
 * the JVM can't run. This shadow of its instance (use it with instrumentedPackages =
 * [AppsFlyerRecorder.CORE]) records each event that the app hands over and answers its request
 * listener with success, as the SDK does once its server took the event.
 */
package com.eg.appshell

import android.content.Context
import com.appsflyer.attribution.AppsFlyerRequestListener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = AppsFlyerRecorder.CORE)
class AppsFlyerRecorder {
    @Implementation
    fun logEvent(context: Context, name: String, values: Map<String, Any?>?, listener: AppsFlyerRequestListener?) {
        events += name to values
        listener?.onSuccess()
    }

    companion object {
        const val CORE = "com.appsflyer.internal.AFb1vSDK"
        val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
    }
}
