/*
 * Shared constants plus helpers that decide which URLs leave the web view and open them in another
 * app through an ACTION_VIEW intent.
 */
package com.eg.appshell

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.eg.appshell.views.logview.LogManager

const val INTENT_KEY_URL = "intent_key_url"
const val ENTRANCE_PASSWORD = "666"

const val FIX_ROOT_DOMAIN = "FIX_ROOT_DOMAIN"

const val TAG = "EG_APP"
const val TAG_JSBRIDGE = "JsBridge"
const val TAG_DSBRIDGE = "DsBridge"

fun shouldOverride(url: String): Boolean {
    if (url.startsWith("http")) {
        val host = Uri.parse(url).host.orEmpty()
        OVERRIDE_KEYS.forEach {
            if (host == it || host.endsWith(".$it")) {
                return true
            }
        }
        return false
    }
    return true
}

val OVERRIDE_KEYS = setOf(
    "zalo.me",
    "t.me",
    "twitter.com",
    "tiktok.com",
    "facebook.com",
    "instagram.com",
    "youtube.com"
)

fun openWebPage(url: String, context: Context) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        LogManager.e(TAG, "openWebPage: no app opens $url")
    }
}
