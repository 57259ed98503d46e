/*
 * Shows the POST progress bar and disables the button; hidePostRequestProgress reverses both
 * changes.
 */
package com.me.balanciopro.utils

import android.view.View
import android.widget.Button
import android.widget.ProgressBar

suspend fun showPostRequestProgress(progressBar: ProgressBar?, button: Button?) {
    progressBar?.visibility = View.VISIBLE
    button?.isEnabled = false
}
