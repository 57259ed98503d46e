/*
 * Shows the delete progress bar and disables the button, which blocks repeat taps while the
 * request runs; null views are skipped.
 */
package com.me.balanciopro.utils

import android.view.View
import android.widget.Button
import android.widget.ProgressBar

suspend fun showDeleteRequestProgress(progressBar: ProgressBar?, button: Button?) {
    progressBar?.visibility = View.VISIBLE
    button?.isEnabled = false
}
