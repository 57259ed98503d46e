package com.me.balanciopro.utils

// Função para invocar o callback da requisição POST com token
suspend fun invokePostRequestWithTokenCallback(callback: (ApiResponse) -> Unit, response: ApiResponse) {
    // Runs in the caller's context; callback exceptions are not caught here.
    callback(response)
}
