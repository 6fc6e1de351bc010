/*
 * The start (see README): hosts MainActivity under Robolectric with the web site's stand-in, the
 * clipboard text from -Dclipboard if given, and prints what the WebView loaded and was sent.
 */
package com.eg.appshell

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import site.WebSite

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val site = WebSite.start(RuntimeEnvironment.getApplication().getString(R.string.host))
        System.getProperty("clipboard")?.let { setClipboard(it) }
        val activity = started(millis = 15_000)
        println("Loaded URL: ${loadedUrl(activity)}")
        println("Evaluated scripts: ${shadowOf(activity.mWebView).lastEvaluatedJavascript}")
        site.forEach { it.stop(0) }
    }
}
