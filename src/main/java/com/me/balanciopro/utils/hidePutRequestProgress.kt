package com.me.balanciopro.utils

import android.view.View
import android.widget.Button
import android.widget.ProgressBar

/**
 * Either argument may be null, and that view is then left alone.
 */
suspend fun hidePutRequestProgress(progressBar: ProgressBar?, button: Button?) {
    // Pairs with showPutRequestProgress: hides the bar and re-enables the button.
    progressBar?.visibility = View.GONE
    button?.isEnabled = true
}
