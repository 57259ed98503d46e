/*
 * Hides the delete progress bar (GONE, so it frees its layout space) and re-enables the button; a
 * null argument is skipped.
 */
package com.me.balanciopro.utils

import android.view.View
import android.widget.Button
import android.widget.ProgressBar

suspend fun hideDeleteRequestProgress(progressBar: ProgressBar?, button: Button?) {
    progressBar?.visibility = View.GONE
    button?.isEnabled = true
}
