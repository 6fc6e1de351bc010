/*
 * Test helper: takes the place of the Adjust SDK's activity handler, which can't reach its server
 * here, and records what the app hands to the SDK (events and deep links).
 */
package com.eg.appshell

import android.net.Uri
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.AdjustInstance
import com.adjust.sdk.IActivityHandler
import java.lang.reflect.Proxy

object AdjustRecorder {
    val events = mutableListOf<AdjustEvent>()
    val deepLinks = mutableListOf<Uri>()

    fun install() {
        events.clear()
        deepLinks.clear()
        val type = IActivityHandler::class.java
        val handler = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            when (method.name) {
                "trackEvent" -> events += args[0] as AdjustEvent
                "readOpenUrl" -> deepLinks += args[0] as Uri
            }
            if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        }
        AdjustInstance::class.java.getDeclaredField("activityHandler")
            .apply { isAccessible = true }.set(Adjust.getDefaultInstance(), handler)
    }
}
