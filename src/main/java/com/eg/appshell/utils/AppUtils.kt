/*
 * App-wide helpers: the saved page URL, the network state, the camera's image file, asset text and
 * deep links handed on to Adjust.
 */
package com.eg.appshell.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Environment
import com.adjust.sdk.Adjust
import com.blankj.utilcode.util.Utils
import com.eg.appshell.TAG
import com.eg.appshell.views.logview.LogManager
import java.io.File
import java.io.IOException

object AppUtils {
    private const val PREFERENCES = "app_shell"
    private const val KEY_URL = "url"

    /** The URL saved by saveUrlToPreferences, or null when none was saved. */
    fun getUrlFromPreferences(context: Context): String? =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_URL, null)

    fun saveUrlToPreferences(context: Context, url: String) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(KEY_URL, url).apply()
    }

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** A new, empty image file in the app's pictures folder; null when it can't be made. */
    fun createImageFile(): File? = try {
        val dir = Utils.getApp().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        File.createTempFile("JPEG_${System.currentTimeMillis()}_", ".jpg", dir)
    } catch (e: IOException) {
        LogManager.e(TAG, "createImageFile: ${e.message}")
        null
    }

    fun readJsonFileFromAssets(context: Context, name: String): String =
        context.assets.open(name).bufferedReader().use { it.readText() }

    /** Hands the intent's data URI, when there is one, to Adjust's deep-link call. */
    fun deepLink(intent: Intent?, activity: Activity) {
        val uri = intent?.data ?: return
        LogManager.d(TAG, "deepLink:$uri")
        Adjust.appWillOpenUrl(uri, activity)
    }
}
