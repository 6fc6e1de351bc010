package com.eg.appshell.utils

import com.blankj.utilcode.util.ThreadUtils

/** Runs [block] on the main thread. */
fun runOnUiThread(block: () -> Unit) = ThreadUtils.runOnUiThread(block)
