/*
 * Holds which of the main screen's states is shown: the web page or the no-network view. init()
 * adds it as an observer of MainActivity's lifecycle.
 */
package com.eg.appshell

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MainActivityViewModel : ViewModel(), LifecycleObserver {
    enum class UIState { WEB_PAGE, NO_NETWORK }

    val uiState = MutableLiveData(UIState.WEB_PAGE)

    /** Makes [state] the only state shown. */
    fun showOnly(state: UIState) {
        uiState.value = state
    }
}
