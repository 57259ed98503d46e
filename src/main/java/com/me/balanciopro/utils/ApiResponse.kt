package com.me.balanciopro.utils

/**
 * Result of an ApiUtils request: the response body on a 2xx, otherwise a message and the HTTP
 * status (-1 when no response was received).
 */
sealed class ApiResponse {
    /**
     * data is the raw body text, and parsing it is left to the caller.
     */
    data class Success(val data: String) : ApiResponse()
    /**
     * Because the class is sealed, a when over ApiResponse needs no else branch.
     */
    data class Error(val message: String, val code: Int) : ApiResponse()
}
