/*
 * The binding of res/layout/activity_main.xml, written by hand because no data-binding compiler
 * runs in this build: setting vm shows the view that matches the view model's state.
 */
package com.eg.appshell.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.eg.appshell.MainActivityViewModel
import com.eg.appshell.MainActivityViewModel.UIState
import com.eg.appshell.R
import com.eg.appshell.views.webview.DWebView

class ActivityMainBinding private constructor(
    val root: View,
    val webview: DWebView,
    val noNetwork: TextView
) {
    var vm: MainActivityViewModel? = null
        set(value) {
            field = value
            value?.uiState?.observe(root.context as LifecycleOwner) { state ->
                webview.visibility = if (state == UIState.WEB_PAGE) View.VISIBLE else View.GONE
                noNetwork.visibility = if (state == UIState.NO_NETWORK) View.VISIBLE else View.GONE
            }
        }

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            val root = inflater.inflate(R.layout.activity_main, null, false)
            return ActivityMainBinding(
                root, root.findViewById(R.id.webview), root.findViewById(R.id.no_network)
            )
        }
    }
}
