/*
 * The host's part, shared by the launcher and the tests: MainActivity started as the launcher
 * intent starts it, and the main looper run until the WebView was told to load a URL.
 */
package com.eg.appshell

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowServiceManager

fun setClipboard(text: String) {
    val app = RuntimeEnvironment.getApplication()
    app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", text))
}

fun launch(intent: Intent? = null): ActivityController<MainActivity> {
    // No framework credential service on this host: androidx.credentials then takes the manifest's provider.
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    val start = intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    return Robolectric.buildActivity(MainActivity::class.java, start)
        .create().start().resume().visible().windowFocusChanged(true)
}

/** Runs the main looper until [done] holds or [millis] have passed. */
fun runUntil(millis: Long = 10_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + millis
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Launches MainActivity and runs the looper until the WebView was told to load a URL. */
fun started(intent: Intent? = null, millis: Long = 10_000): MainActivity {
    val activity = launch(intent).get()
    runUntil(millis) { loadedUrl(activity) != null }
    return activity
}

fun loadedUrl(activity: MainActivity): String? = shadowOf(activity.mWebView).lastLoadedUrl
