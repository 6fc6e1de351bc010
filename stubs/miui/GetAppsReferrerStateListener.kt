/*
 * Stand-in for the listener type of Xiaomi's store referrer library (com.miui.referrer), which no
 * registry here serves. AppsFlyer's SDK implements it; with no store client present, nothing calls it.
 */
package com.miui.referrer.api

interface GetAppsReferrerStateListener {
    fun onGetAppsReferrerSetupFinished(state: Int)

    fun onGetAppsServiceDisconnected()
}
