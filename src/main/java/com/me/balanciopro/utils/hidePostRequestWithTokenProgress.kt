/*
 * Reverses showPostRequestWithTokenProgress by hiding the bar and re-enabling the button, and
 * skips null views.
 */
package com.me.balanciopro.utils

import android.view.View
import android.widget.Button
import android.widget.ProgressBar

suspend fun hidePostRequestWithTokenProgress(progressBar: ProgressBar?, button: Button?) {
    progressBar?.visibility = View.GONE
    button?.isEnabled = true
}
