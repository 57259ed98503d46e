/*
 * Hides the POST progress bar and re-enables the button; a null view is left untouched.
 */
package com.me.balanciopro.utils

import android.view.View
import android.widget.Button
import android.widget.ProgressBar

suspend fun hidePostRequestProgress(progressBar: ProgressBar?, button: Button?) {
    progressBar?.visibility = View.GONE
    button?.isEnabled = true
}
