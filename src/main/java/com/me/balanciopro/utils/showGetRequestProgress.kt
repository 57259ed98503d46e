/*
 * Shows the GET progress bar; a null bar makes this do nothing.
 */
package com.me.balanciopro.utils

import android.view.View
import android.widget.ProgressBar

suspend fun showGetRequestProgress(progressBar: ProgressBar?) {
    progressBar?.visibility = View.VISIBLE
}
