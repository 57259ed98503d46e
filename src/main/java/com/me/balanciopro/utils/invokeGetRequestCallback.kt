/*
 * Passes the response straight to the callback without suspending or switching threads.
 */
package com.me.balanciopro.utils

suspend fun invokeGetRequestCallback(callback: (ApiResponse) -> Unit, response: ApiResponse) {
    callback(response)
}
