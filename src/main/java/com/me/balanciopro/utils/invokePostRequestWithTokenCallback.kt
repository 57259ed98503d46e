package com.me.balanciopro.utils

// Invokes the callback of the POST request with token
suspend fun invokePostRequestWithTokenCallback(callback: (ApiResponse) -> Unit, response: ApiResponse) {
    // Runs in the caller's context; callback exceptions are not caught here.
    callback(response)
}
