/*
 * Stand-in for AppsFlyer's optional licence-verification module (com.appsflyer:lvl), which no
 * registry here serves. The SDK calls it inside a try block; the JVM's verifier still needs the
 * types to exist. Like any licence-server stand-in, it always refuses.
 */
package com.appsflyer.lvl

import android.content.Context

object AppsFlyerLVL {
    interface resultListener {
        fun onLvlResult(signedData: String?, signature: String?)
        fun onLvlFailure(e: Exception)
    }

    @JvmStatic
    fun checkLicense(nonce: Long, context: Context, listener: resultListener) {
        listener.onLvlFailure(Exception("No licence server"))
    }
}
