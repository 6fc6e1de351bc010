/*
 * The app's WebView: it turns on what the page needs, registers JsBridge, hands links that leave
 * the app to other apps, passes the page's state to the view model and starts the file chooser.
 */
package com.eg.appshell.views.webview

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.eg.appshell.MainActivity
import com.eg.appshell.MainActivityViewModel
import com.eg.appshell.TAG_JSBRIDGE
import com.eg.appshell.openWebPage
import com.eg.appshell.requestAllPermissions
import com.eg.appshell.setMFilePathCallback
import com.eg.appshell.shouldOverride

/**
 * init casts its context to MainActivity, so inflating this view from any other context throws
 * ClassCastException.
 */
class DWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    /**
     * Stays null until setViewModel is called; a page that finishes loading before then changes no
     * state.
     */
    private var viewModel: MainActivityViewModel? = null

    init {
        val mainActivity = context as MainActivity
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // The page calls JsBridge's methods under the name TAG_JSBRIDGE; the bridge is built with
        // the hosting MainActivity.
        addJavascriptInterface(JsBridge(mainActivity), TAG_JSBRIDGE)

        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // Returning false lets the WebView load the URL itself. Returning true means
                // openWebPage has taken the URL, so the WebView stays on its current page.
                if (!shouldOverride(url)) return false
                openWebPage(url, context)
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Every finished load switches the state back to WEB_PAGE, which hides the
                // no-network view again.
                viewModel?.showOnly(MainActivityViewModel.UIState.WEB_PAGE)
            }
        }

        webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // The callback is stored before permissions are requested because the chosen file
                // arrives later. Returning true tells the WebView the app will answer that
                // callback.
                mainActivity.setMFilePathCallback(filePathCallback)
                mainActivity.requestAllPermissions()
                return true
            }
        }
    }

    fun setViewModel(viewModel: MainActivityViewModel) {
        this.viewModel = viewModel
    }
}
