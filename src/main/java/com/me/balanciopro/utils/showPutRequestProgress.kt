/*
 * Shows the PUT progress bar and disables the button, skipping either one when it is null.
 */
package com.me.balanciopro.utils

import android.view.View
import android.widget.Button
import android.widget.ProgressBar

suspend fun showPutRequestProgress(progressBar: ProgressBar?, button: Button?) {
    progressBar?.visibility = View.VISIBLE
    button?.isEnabled = false
}
