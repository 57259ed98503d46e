/*
 * Hides the GET progress bar if it is present; there is no button to restore.
 */
package com.me.balanciopro.utils

import android.view.View
import android.widget.ProgressBar

suspend fun hideGetRequestProgress(progressBar: ProgressBar?) {
    progressBar?.visibility = View.GONE
}
