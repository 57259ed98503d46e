/*
 * Shows the token POST progress bar and disables the button; it changes views, so it needs the
 * main thread.
 */
package com.me.balanciopro.utils

import android.view.View
import android.widget.Button
import android.widget.ProgressBar

suspend fun showPostRequestWithTokenProgress(progressBar: ProgressBar?, button: Button?) {
    progressBar?.visibility = View.VISIBLE
    button?.isEnabled = false
}
