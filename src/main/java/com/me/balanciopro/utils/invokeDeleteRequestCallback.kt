/*
 * Hands the response to the callback unchanged; nothing suspends, so the callback runs on the
 * caller's thread.
 */
package com.me.balanciopro.utils

suspend fun invokeDeleteRequestCallback(callback: (ApiResponse) -> Unit, response: ApiResponse) {
    callback(response)
}
