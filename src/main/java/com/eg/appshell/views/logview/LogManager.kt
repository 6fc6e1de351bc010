/*
 * Logs through android.util.Log and keeps the lines, so that showLogView can show them in a window
 * over the app (the log window that ENTRANCE_PASSWORD opens).
 */
package com.eg.appshell.views.logview

import android.graphics.Color
import android.graphics.PixelFormat
import android.util.Log
import android.view.WindowManager
import android.widget.ScrollView
import android.widget.TextView
import com.blankj.utilcode.util.Utils

object LogManager {
    private val lines = mutableListOf<String>()
    private var logText: TextView? = null

    fun d(tag: String, msg: String) = keep("D", tag, msg).also { Log.d(tag, msg) }

    fun e(tag: String, msg: String) = keep("E", tag, msg).also { Log.e(tag, msg) }

    fun wtf(tag: String, msg: String) = keep("W", tag, msg).also { Log.wtf(tag, msg) }

    private fun keep(level: String, tag: String, msg: String) = synchronized(lines) {
        lines.add("$level/$tag: $msg")
    }

    /** Shows the kept lines in an overlay window; needs the overlay permission. */
    fun showLogView() {
        val text = synchronized(lines) { lines.joinToString("\n") }
        logText?.let {
            it.text = text
            return
        }
        val app = Utils.getApp()
        val view = TextView(app).apply {
            this.text = text
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.argb(0xCC, 0, 0, 0))
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        val windowManager = app.getSystemService(WindowManager::class.java)
        windowManager.addView(ScrollView(app).apply { addView(view) }, params)
        logText = view
    }
}
