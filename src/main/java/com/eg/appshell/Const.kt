/*
 * Shared constants plus helpers that decide which URLs leave the web view and open them in another
 * app through an ACTION_VIEW intent.
 */
package com.eg.appshell

import android.content.Context
import android.content.Intent
import android.net.Uri

const val INTENT_KEY_URL = "intent_key_url"
const val ENTRANCE_PASSWORD = "666"

const val FIX_ROOT_DOMAIN = "FIX_ROOT_DOMAIN"

const val TAG = "EG_APP"
const val TAG_JSBRIDGE = "JsBridge"
const val TAG_DSBRIDGE = "DsBridge"

fun shouldOverride(url: String): Boolean {
    if (url.startsWith("http")) {
        OVERRIDE_KEYS.forEach {
            if (url.contains(it)) {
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
    context.startActivity(intent)
}
