package com.me.balanciopro.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import com.me.balanciopro.MainApplication
import com.me.balanciopro.R
import com.me.balanciopro.activities.SignInActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * Lightweight HTTP client for Balancio's REST API with built-in caching, token management, and error handling.
 *
 * This utility class provides a simple interface for making HTTP requests to the Balancio API
 * with automatic response caching, session management, and progress UI updates. It includes
 * support for GET, POST, PUT, and DELETE requests with both callback and suspend function APIs.
 *
 * ## Key Features:
 * - **Automatic Caching**: Successful responses are cached in SharedPreferences with optional exclusions
 * - **Bearer Token Support**: The `WithToken` methods include a Bearer token
 * - **Session Handling**: Automatically detects 401 responses and redirects to login
 * - **Error Parsing**: Extracts meaningful error messages from various API response formats
 * - **Progress UI**: Optionally shows/hides progress bars and disables buttons during requests
 * - **Dual API**: Supports both callback-based and Kotlin coroutine APIs
 *
 * ## Caching Behavior:
 * - GET requests are cached using the URL as key (useful for showing offline data)
 * - POST/PUT/DELETE requests include request body in cache key
 * - Certain endpoints can be excluded from caching using the `excluded_from_cache_endpoints_names` string array resource
 *
 * ## Session Management:
 * Automatically handles session expiration (HTTP 401) by:
 * - Clearing the session
 * - Showing a toast message to the user
 * - Redirecting to the sign-in screen
 *
 * ## Usage Examples:
 *
 * ### GET Request with Token:
 * ```kotlin
 * val apiUtils = ApiUtils(context)
 * val progressBar = binding.progressBar
 *
 * lifecycleScope.launch {
 *     val response = apiUtils.makeGetRequestWithToken(
 *         url = "${getString(R.string.api_base_url)}dashboard",
 *         token = sessionManager.getAccessToken() ?: "",
 *         progressBar = progressBar
 *     )
 *
 *     when (response) {
 *         is ApiResponse.Success -> {
 *             val json = JSONObject(response.data)
 *             // Process data
 *         }
 *         is ApiResponse.Error -> {
 *             showError(response.message)
 *         }
 *     }
 * }
 * ```
 *
 * ### POST Request:
 * ```kotlin
 * val json = JSONObject().apply {
 *     put("email", email)
 *     put("password", password)
 * }.toString()
 *
 * lifecycleScope.launch {
 *     val response = apiUtils.makePostRequest(
 *         url = "${getString(R.string.api_base_url)}login",
 *         jsonBody = json,
 *         progressBar = progressBar,
 *         button = loginButton
 *     )
 *
 *     // Handle response
 * }
 * ```
 *
 * ### Callback API (Kotlin):
 * ```kotlin
 * apiUtils.makeGetRequestWithTokenCallback(
 *     url = endpoint,
 *     token = token
 * ) { response ->
 *     // Callback is called on main thread
 *     when (response) {
 *         is ApiResponse.Success -> { /* Handle success */ }
 *         is ApiResponse.Error -> { /* Handle error */ }
 *     }
 * }
 * ```
 *
 * ## Response Types:
 * All methods return [ApiResponse.Success] or [ApiResponse.Error]:
 * - `Success(data: String)`: Contains the response body as a string
 * - `Error(message: String, code: Int)`: Contains error message and HTTP status code
 *
 * ## Threading:
 * - Network operations run on [Dispatchers.IO]
 * - Callbacks are always delivered on the main thread
 * - Progress UI updates happen on the main thread
 *
 * @property context Context used for preferences, resources and starting activities
 */
class ApiUtils(private val context: Context) {
    /**
     * SharedPreferences for caching API responses.
     * Caches are stored with a combination of URL and request body as the key.
     */
    private val sharedPreferences by lazy { context.getSharedPreferences("api_cache", Context.MODE_PRIVATE) }

    /**
     * Endpoints that should NOT be cached, read from the string resources named in
     * `excluded_from_cache_endpoints_names`, as patterns with format placeholders matching any
     * path segment.
     */
    private val excludedFromCacheEndpoints by lazy {
        // Each entry is a string resource name, resolved at runtime via getIdentifier; a name with
        // no matching resource yields id 0 and getString throws, failing the first cache write.
        context.resources.getStringArray(R.array.excluded_from_cache_endpoints_names).map {
            // Format placeholders such as %1$s or %d stand for one path segment and the pattern
            // must end the URL, e.g. "users/%1$d/transactions" matches ".../users/7/transactions"
            // but not ".../users/7/transactions/find".
            Regex(context.resources.getString(
                context.resources.getIdentifier(it, "string", context.packageName)
            ).split("%(\\d+\\$)?[ds]".toRegex()).joinToString("[^/]+") { part -> Regex.escape(part) } + "$")
        }.toSet()
    }

    /**
     * OkHttp client with automatic session expiration handling.
     *
     * ## Interceptor:
     * Automatically intercepts all HTTP responses and checks for 401 (Unauthorized) status codes.
     * When detected, it:
     * 1. Retrieves the current Activity from MainApplication
     * 2. Shows a toast on the UI thread, if there is a current Activity
     * 3. Clears the session via SessionManager
     * 4. Redirects to SignInActivity in a new, cleared task
     *
     * This ensures seamless session expiration handling across the entire app.
     */
    private val client = OkHttpClient.Builder().addInterceptor { chain ->
        val response = chain.proceed(chain.request())
        // Check for 401 and redirect to login
        if (response.code == 401) {
            // The cast assumes the application class is MainApplication; any other Application
            // subclass throws ClassCastException inside the interceptor, which the request methods
            // catch as a network error.
            val app = context.applicationContext as MainApplication
            // The interceptor runs on an OkHttp/IO thread, so the toast is posted to the UI
            // thread; with no current Activity the toast is skipped but the session is still
            // cleared and the redirect still happens.
            app.getCurrentActivity()?.let { activity ->
                activity.runOnUiThread {
                    showSessionExpiredToast(activity)
                }
            }

            // The session is cleared before the redirect so SignInActivity starts with no stored
            // token.
            SessionManager(context).clearSession()

            // NEW_TASK is required because startActivity is called on a Context that may not be an
            // Activity; CLEAR_TASK removes the old back stack so Back cannot return to
            // authenticated screens.
            val intent = Intent(context, SignInActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        }
        // The 401 response is still returned unchanged, so the caller also receives an
        // ApiResponse.Error with code 401 after the redirect has been started.
        response
    }.build()

    /**
     * Generates a unique cache key for a request.
     *
     * ## Cache Key Strategy:
     * - **GET requests**: Uses only the URL as the key (jsonBody is null)
     * - **POST/PUT/DELETE requests**: Combines URL with the JSON request body
     *
     * This allows different request bodies to create separate cache entries while ensuring
     * consistent results for GET requests with the same URL.
     *
     * @param url The API endpoint URL
     * @param jsonBody The JSON request body (null for GET requests)
     * @return The cache key string
     */
    private fun getCacheKey(url: String, jsonBody: String? = null): String {
        // GET calls pass no body, so their key is the bare URL; an empty body also adds nothing,
        // making "url" and "url" + "" the same entry.
        return url + (if (!jsonBody.isNullOrEmpty()) {
            // Parse the JSON and remove any date-related fields for consistent cache keys
            val modifiedJsonBody = try {
                // Top-level keys containing "date" in any case are dropped so requests differing
                // only by such a field share one entry, e.g. {"id":1,"startDate":"x"} keys as
                // {"id":1}. Only top-level keys are checked; nested objects keep their date
                // fields.
                val jsonObject = JSONObject(jsonBody)
                // Get all keys that contain "date" (case-insensitive)
                val dateKeys = jsonObject.keys().asSequence()
                    .filter { it.contains("date", ignoreCase = true) }
                    .toList()

                // Remove all date-related fields
                dateKeys.forEach { jsonObject.remove(it) }
                // JSONObject.toString re-serialises the body, so whitespace differences in the
                // input do not produce separate keys, while key order follows JSONObject's own
                // ordering.
                jsonObject.toString()
            } catch (_: Exception) {
                // If JSON parsing fails, use the original string
                jsonBody
            }
            // A body that is not a JSON object (an array, plain text) is appended as-is, with no
            // date stripping.
            modifiedJsonBody
        } else {
            ""
        })
    }

    /**
     * Caches an API response in SharedPreferences.
     *
     * ## Exclusion Logic:
     * Responses from URLs ending with any of the excluded endpoints are not cached.
     *
     * @param key Cache key (usually URL + request body)
     * @param responseBody The API response to cache
     * @param url The endpoint URL (used to check exclusions)
     */
    private fun cacheResponse(key: String, responseBody: String, url: String) {
        // Check if the URL is excluded from caching
        if (excludedFromCacheEndpoints.any { it.containsMatchIn(url) }) return
        // apply() writes asynchronously; a later entry with the same key overwrites the earlier
        // one, and entries are never expired or removed here.
        sharedPreferences.edit().putString(key, responseBody).apply()
    }

    /**
     * Retrieves a cached API response from SharedPreferences.
     *
     * @param key Cache key (usually URL + request body)
     * @return The cached response string, or null if not found
     */
    private fun getCachedResponse(key: String): String? {
        // An empty cached body is treated as a miss, so a successful empty response can never be
        // served from cache.
        val cachedResponse = sharedPreferences.getString(key, null)
        return if (cachedResponse.isNullOrEmpty()) null else cachedResponse
    }

    /**
     * Must be called on the UI thread; the interceptor posts it through runOnUiThread.
     */
    private fun showSessionExpiredToast(activity: Activity) {
        Toast.makeText(activity, "Session expired. Please log in again.", Toast.LENGTH_LONG).show()
    }

    /**
     * Utility function to parse error messages from API response bodies.
     */
    private fun parseError(errorBody: String, errorCode: Int): String {
        // Any parse failure, including a body that is not JSON or an empty body, falls back to a
        // generic message with the status code.
        return try {
            val jsonObject = JSONObject(errorBody)
            // Order matters: "error" wins over "message", which wins over "errors", when several
            // are present.
            when {
                jsonObject.has("error") -> jsonObject.getString("error")
                jsonObject.has("message") -> jsonObject.getString("message")
                jsonObject.has("errors") -> {
                    // "errors" must be an object of field name to string array, e.g.
                    // {"errors":{"email":["Taken."],"name":["Required."]}}; any other shape throws
                    // and lands in the catch fallback.
                    val errors = jsonObject.getJSONObject("errors")
                    val errorMessages = mutableListOf<String>()
                    errors.keys().forEach {
                        errors.getJSONArray(it).run {
                            for (i in 0 until length()) errorMessages.add(getString(i))
                        }
                    }
                    // Messages are joined with no separator, so ["Taken."] and ["Required."]
                    // become "Taken.Required.".
                    errorMessages.joinToString("")
                }

                else -> "An unknown error occurred (Code: $errorCode)"
            }
        } catch (_: Exception) {
            "Failed to parse error response (Code: $errorCode)"
        }
    }

    /**
     * Performs a GET request with Bearer token authentication (suspend function).
     *
     * ## Caching Behavior:
     * - Cache key is the URL only (GET requests have no body)
     * - If network request succeeds, caches the response (unless URL is excluded)
     * - If network fails, returns cached response if available
     *
     * ## Headers:
     * - `Accept: application/json`
     * - `Authorization: Bearer <token>`
     *
     * ## Usage:
     * ```kotlin
     * lifecycleScope.launch {
     *     val response = apiUtils.makeGetRequestWithToken(
     *         url = "${getString(R.string.api_base_url)}dashboard",
     *         token = sessionManager.getAccessToken() ?: "",
     *         progressBar = progressBar
     *     )
     *     // On a 401 response the user is redirected to the login screen
     *     when (response) {
     *         is ApiResponse.Success -> println("Data: ${response.data}")
     *         is ApiResponse.Error -> println("Error: ${response.message}")
     *     }
     * }
     * ```
     *
     * @param url The API endpoint URL
     * @param token Bearer token for authentication
     * @param progressBar Optional progress bar to show during request
     * @return [ApiResponse.Success] with response body, or [ApiResponse.Error] with error message
     */
    suspend fun makeGetRequestWithToken(
        url: String,
        token: String,
        progressBar: ProgressBar? = null
    ) = withContext(Dispatchers.IO) {
        // Progress UI is shown on Main before the request starts; the finally block hides it on
        // every exit path, including cancellation.
        withContext(Dispatchers.Main) { showGetRequestProgress(progressBar) }
        // The key is computed before the try so the catch block can use it for the offline
        // fallback.
        val cacheKey = getCacheKey(url)
        try {
            val request = Request.Builder().url(url).get().addHeader("Accept", "application/json")
                .addHeader("Authorization", "Bearer $token").build()

            // use closes the response even on early return; the body is read once into a string
            // because OkHttp bodies can only be consumed once.
            client.newCall(request).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // Only 2xx responses are cached; an HTTP error returns Error with the server's
                // status code and never reads the cache.
                return@withContext if (resp.isSuccessful) {
                    cacheResponse(cacheKey, body, url)
                    ApiResponse.Success(body)
                } else {
                    ApiResponse.Error(parseError(body, resp.code), resp.code)
                }
            }
        } catch (e: Exception) {
            // If network fails, try to return cached response
            val cachedResponse = getCachedResponse(cacheKey)
            // Only thrown exceptions (no connection, timeout, the failed cast) fall back to cache;
            // a stale body is then reported as Success with no marker that it came from cache.
            return@withContext if (cachedResponse != null) {
                ApiResponse.Success(cachedResponse)
            } else {
                // -1 marks a failure with no HTTP status, distinguishing it from server error
                // codes.
                ApiResponse.Error("A network error occurred", -1)
            }
        } finally {
            // hideGetRequestProgress runs even when the call returned a value, since finally executes after
            // the return in the try or catch.
            withContext(Dispatchers.Main) { hideGetRequestProgress(progressBar) }
        }
    }

    /**
     * Performs a GET request with Bearer token authentication (callback API).
     *
     * Executes on [Dispatchers.IO] and delivers the callback on the main thread.
     *
     * @param url The API endpoint URL
     * @param token Bearer token for authentication
     * @param callback Function called with the [ApiResponse] result
     */
    fun makeGetRequestWithTokenCallback(
        url: String,
        token: String,
        callback: (ApiResponse) -> Unit
    ) {
        // This scope is not tied to any lifecycle, so the request and callback still run after the
        // caller's screen is gone; the callback must tolerate a destroyed view.
        CoroutineScope(Dispatchers.IO).launch {
            // No progress bar is passed, so the callback variant never touches progress UI.
            val response = makeGetRequestWithToken(url, token)
            // The callback is always delivered on the main thread, whatever the outcome.
            withContext(Dispatchers.Main) { callback(response) }
        }
    }

    /**
     * Performs a POST request without authentication (suspend function).
     *
     * ## Caching Behavior:
     * - Cache key includes both URL and request body
     * - If network request succeeds, caches the response (unless URL is excluded)
     * - If network fails, returns cached response if available
     *
     * ## Headers:
     * - `Accept: application/json`
     * - `Content-Type: application/json; charset=utf-8`
     *
     * ## Usage:
     * ```kotlin
     * val json = JSONObject().apply {
     *     put("email", email)
     *     put("password", password)
     * }.toString()
     *
     * lifecycleScope.launch {
     *     val response = apiUtils.makePostRequest(
     *         url = "${getString(R.string.api_base_url)}login",
     *         jsonBody = json,
     *         progressBar = progressBar,
     *         button = loginButton
     *     )
     *     // Handle response
     * }
     * ```
     *
     * @param url The API endpoint URL
     * @param jsonBody JSON string request body
     * @param progressBar Optional progress bar to show during request
     * @param button Optional button to disable during request
     * @return [ApiResponse.Success] with response body, or [ApiResponse.Error] with error message
     */
    suspend fun makePostRequest(
        url: String,
        jsonBody: String,
        progressBar: ProgressBar? = null,
        button: Button? = null
    ) = withContext(Dispatchers.IO) {
        // The button is disabled along with showing progress, preventing double submission until
        // finally re-enables it.
        withContext(Dispatchers.Main) { showPostRequestProgress(progressBar, button) }
        // The body is part of the key, so the same URL with different bodies (ignoring date
        // fields) gets separate entries.
        val cacheKey = getCacheKey(url, jsonBody)
        try {
            // This RequestBody.create overload takes the media type first; the Content-Type header
            // comes from it rather than from addHeader.
            val requestBody = RequestBody.create(
                "application/json; charset=utf-8".toMediaType(), jsonBody
            )

            // This request sends no Authorization header.
            val request = Request.Builder().url(url).post(requestBody)
                .addHeader("Accept", "application/json").build()

            // Same handling as the GET path: body read once, 2xx cached and returned, other codes
            // parsed into an Error.
            client.newCall(request).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                return@withContext if (resp.isSuccessful) {
                    cacheResponse(cacheKey, body, url)
                    ApiResponse.Success(body)
                } else {
                    ApiResponse.Error(parseError(body, resp.code), resp.code)
                }
            }
        } catch (e: Exception) {
            // If network fails, try to return cached response
            val cachedResponse = getCachedResponse(cacheKey)
            // On an unauthenticated POST, a thrown exception can return a previously cached body
            // for the same URL and body as Success.
            return@withContext if (cachedResponse != null) {
                ApiResponse.Success(cachedResponse)
            } else {
                ApiResponse.Error("A network error occurred", -1)
            }
        } finally {
            // Always re-enables the button and hides progress, on success, error and cancellation.
            withContext(Dispatchers.Main) { hidePostRequestProgress(progressBar, button) }
        }
    }

    /**
     * Performs a POST request with Bearer token authentication (suspend function).
     *
     * ## Caching Behavior:
     * - Cache key includes both URL and request body
     * - If network request succeeds, caches the response (unless URL is excluded)
     * - If network fails, returns cached response if available
     *
     * ## Headers:
     * - `Accept: application/json`
     * - `Content-Type: application/json; charset=utf-8`
     * - `Authorization: Bearer <token>`
     *
     * @param url The API endpoint URL
     * @param token Bearer token for authentication
     * @param jsonBody JSON string request body
     * @param progressBar Optional progress bar to show during request
     * @param button Optional button to disable during request
     * @return [ApiResponse.Success] with response body, or [ApiResponse.Error] with error message
     */
    suspend fun makePostRequestWithToken(
        url: String,
        token: String,
        jsonBody: String,
        progressBar: ProgressBar? = null,
        button: Button? = null
    ) = withContext(Dispatchers.IO) {
        // Same flow as makePostRequest with a Bearer token added.
        withContext(Dispatchers.Main) { showPostRequestWithTokenProgress(progressBar, button) }
        // The token is not part of the key, so a cached entry from one token can be returned to a
        // request made with another.
        val cacheKey = getCacheKey(url, jsonBody)
        try {
            val requestBody = RequestBody.create(
                "application/json; charset=utf-8".toMediaType(), jsonBody
            )

            // A 401 here triggers the interceptor's session clearing and redirect before this
            // method returns.
            val request = Request.Builder().url(url).post(requestBody)
                .addHeader("Accept", "application/json")
                .addHeader("Authorization", "Bearer $token").build()

            // See the GET path for body reading and caching rules.
            client.newCall(request).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                return@withContext if (resp.isSuccessful) {
                    cacheResponse(cacheKey, body, url)
                    ApiResponse.Success(body)
                } else {
                    ApiResponse.Error(parseError(body, resp.code), resp.code)
                }
            }
        } catch (e: Exception) {
            // If network fails, try to return cached response
            val cachedResponse = getCachedResponse(cacheKey)
            // Cache fallback applies to POST reads; writes such as creates are in
            // excluded_from_cache_endpoints_names, so they have no cached entry to return.
            return@withContext if (cachedResponse != null) {
                ApiResponse.Success(cachedResponse)
            } else {
                ApiResponse.Error("A network error occurred", -1)
            }
        } finally {
            // Runs on every exit path.
            withContext(Dispatchers.Main) { hidePostRequestWithTokenProgress(progressBar, button) }
        }
    }

    /**
     * Performs a POST request with Bearer token authentication (callback API).
     *
     * Executes on [Dispatchers.IO] and delivers the callback on the main thread.
     *
     * @param url The API endpoint URL
     * @param token Bearer token for authentication
     * @param jsonBody JSON string request body
     * @param callback Function called with the [ApiResponse] result
     */
    fun makePostRequestWithTokenCallback(
        url: String,
        token: String,
        jsonBody: String,
        callback: (ApiResponse) -> Unit
    ) {
        // Not lifecycle-bound; no progress bar or button is passed.
        CoroutineScope(Dispatchers.IO).launch {
            val response = makePostRequestWithToken(url, token, jsonBody)
            withContext(Dispatchers.Main) { callback(response) }
        }
    }

    /**
     * Performs a PUT request with Bearer token authentication (suspend function).
     *
     * ## Caching Behavior:
     * - Cache key includes both URL and request body
     * - If network request succeeds, caches the response (unless URL is excluded)
     * - If network fails, returns an error; a PUT is never answered from the cache
     *
     * ## Headers:
     * - `Accept: application/json`
     * - `Content-Type: application/json; charset=utf-8`
     * - `Authorization: Bearer <token>`
     *
     * ## Usage:
     * ```kotlin
     * lifecycleScope.launch {
     *     val response = apiUtils.makePutRequestWithToken(
     *         url = "${getString(R.string.api_base_url)}update",
     *         token = sessionManager.getAccessToken() ?: "",
     *         jsonBody = userDataJson,
     *         progressBar = progressBar,
     *         button = saveButton
     *     )
     *
     *     when (response) {
     *         is ApiResponse.Success -> showSuccessAnimation()
     *         is ApiResponse.Error -> showError(response.message)
     *     }
     * }
     * ```
     *
     * @param url The API endpoint URL
     * @param token Bearer token for authentication
     * @param jsonBody JSON string request body
     * @param progressBar Optional progress bar to show during request
     * @param button Optional button to disable during request
     * @return [ApiResponse.Success] with response body, or [ApiResponse.Error] with error message
     */
    suspend fun makePutRequestWithToken(
        url: String,
        token: String,
        jsonBody: String,
        progressBar: ProgressBar? = null,
        button: Button? = null
    ) = withContext(Dispatchers.IO) {
        // Same flow as makePostRequestWithToken, sent as PUT.
        withContext(Dispatchers.Main) { showPutRequestProgress(progressBar, button) }
        // The key does not include the HTTP method, so a PUT and a POST to the same URL with the
        // same body share one cache entry.
        val cacheKey = getCacheKey(url, jsonBody)
        try {
            val requestBody = RequestBody.create(
                "application/json; charset=utf-8".toMediaType(), jsonBody
            )

            // PUT replaces POST here; headers match makePostRequestWithToken.
            val request = Request.Builder().url(url).put(requestBody)
                .addHeader("Accept", "application/json")
                .addHeader("Authorization", "Bearer $token").build()

            client.newCall(request).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                return@withContext if (resp.isSuccessful) {
                    cacheResponse(cacheKey, body, url)
                    ApiResponse.Success(body)
                } else {
                    ApiResponse.Error(parseError(body, resp.code), resp.code)
                }
            }
        } catch (e: Exception) {
            // A failed PUT is a write the server never received, so it is not answered from the
            // cache.
            return@withContext ApiResponse.Error("A network error occurred", -1)
        } finally {
            withContext(Dispatchers.Main) { hidePutRequestProgress(progressBar, button) }
        }
    }

    /**
     * Performs a PUT request with Bearer token authentication (callback API).
     *
     * Executes on [Dispatchers.IO] and delivers the callback on the main thread.
     *
     * @param url The API endpoint URL
     * @param token Bearer token for authentication
     * @param jsonBody JSON string request body
     * @param callback Function called with the [ApiResponse] result
     */
    fun makePutRequestWithTokenCallback(
        url: String,
        token: String,
        jsonBody: String,
        callback: (ApiResponse) -> Unit
    ) {
        // Not lifecycle-bound; the callback still runs after the caller is gone.
        CoroutineScope(Dispatchers.IO).launch {
            val response = makePutRequestWithToken(url, token, jsonBody)
            withContext(Dispatchers.Main) { callback(response) }
        }
    }

    /**
     * Performs a DELETE request with Bearer token authentication (suspend function).
     *
     * ## Caching Behavior:
     * - Cache key includes both URL and request body
     * - If network request succeeds, caches the response (unless URL is excluded)
     * - If network fails, returns an error; a DELETE is never answered from the cache
     *
     * ## Headers:
     * - `Accept: application/json`
     * - `Content-Type: application/json; charset=utf-8`
     * - `Authorization: Bearer <token>`
     *
     * ## Usage:
     * ```kotlin
     * lifecycleScope.launch {
     *     val response = apiUtils.makeDeleteRequestWithToken(
     *         url = "${getString(R.string.api_base_url)}records/$recordId",
     *         token = sessionManager.getAccessToken() ?: "",
     *         jsonBody = "{}",
     *         progressBar = progressBar,
     *         button = deleteButton
     *     )
     *
     *     when (response) {
     *         is ApiResponse.Success -> refreshList()
     *         is ApiResponse.Error -> showError(response.message)
     *     }
     * }
     * ```
     *
     * @param url The API endpoint URL
     * @param token Bearer token for authentication
     * @param jsonBody JSON string request body
     * @param progressBar Optional progress bar to show during request
     * @param button Optional button to disable during request
     * @return [ApiResponse.Success] with response body, or [ApiResponse.Error] with error message
     */
    suspend fun makeDeleteRequestWithToken(
        url: String,
        token: String,
        jsonBody: String,
        progressBar: ProgressBar? = null,
        button: Button? = null
    ) = withContext(Dispatchers.IO) {
        // Same flow as the other token methods, sent as DELETE with a JSON body.
        withContext(Dispatchers.Main) { showDeleteRequestProgress(progressBar, button) }
        // The key ignores the method, so DELETE shares entries with POST or PUT to the same URL
        // and body.
        val cacheKey = getCacheKey(url, jsonBody)
        try {
            val requestBody = RequestBody.create(
                "application/json; charset=utf-8".toMediaType(), jsonBody
            )

            // OkHttp's delete(body) sends the JSON body with the DELETE request.
            val request = Request.Builder().url(url).delete(requestBody)
                .addHeader("Accept", "application/json")
                .addHeader("Authorization", "Bearer $token").build()

            client.newCall(request).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                return@withContext if (resp.isSuccessful) {
                    cacheResponse(cacheKey, body, url)
                    ApiResponse.Success(body)
                } else {
                    ApiResponse.Error(parseError(body, resp.code), resp.code)
                }
            }
        } catch (e: Exception) {
            // A failed DELETE is a write the server never received, so it is not answered from the
            // cache.
            return@withContext ApiResponse.Error("A network error occurred", -1)
        } finally {
            withContext(Dispatchers.Main) { hideDeleteRequestProgress(progressBar, button) }
        }
    }

    /**
     * Performs a DELETE request with Bearer token authentication (callback API).
     *
     * Executes on [Dispatchers.IO] and delivers the callback on the main thread.
     *
     * @param url The API endpoint URL
     * @param token Bearer token for authentication
     * @param jsonBody JSON string request body
     * @param callback Function called with the [ApiResponse] result
     */
    fun makeDeleteRequestWithTokenCallback(
        url: String,
        token: String,
        jsonBody: String,
        callback: (ApiResponse) -> Unit
    ) {
        // Not lifecycle-bound; no progress UI is passed.
        CoroutineScope(Dispatchers.IO).launch {
            val response = makeDeleteRequestWithToken(url, token, jsonBody)
            withContext(Dispatchers.Main) { callback(response) }
        }
    }

    /**
     * Performs a PUT request without authentication (suspend function).
     *
     * ## Caching Behavior:
     * - Cache key includes both URL and request body
     * - If network request succeeds, caches the response (unless URL is excluded)
     * - If network fails, returns cached response if available
     *
     * ## Headers:
     * - `Accept: application/json`
     * - `Content-Type: application/json; charset=utf-8`
     *
     * ## Usage:
     * ```kotlin
     * lifecycleScope.launch {
     *     val response = apiUtils.makePutRequest(
     *         url = "${getString(R.string.api_base_url)}forgot_password",
     *         jsonBody = "{\"email\":\"$email\"}",
     *         progressBar = progressBar,
     *         button = resetButton
     *     )
     *
     *     when (response) {
     *         is ApiResponse.Success -> showPasswordResetDialog()
     *         is ApiResponse.Error -> showError(response.message)
     *     }
     * }
     * ```
     *
     * @param url The API endpoint URL
     * @param jsonBody JSON string request body
     * @param progressBar Optional progress bar to show during request
     * @param button Optional button to disable during request
     * @return [ApiResponse.Success] with response body, or [ApiResponse.Error] with error message
     */
    suspend fun makePutRequest(
        url: String, jsonBody: String, progressBar: ProgressBar? = null, button: Button? = null
    ) = withContext(Dispatchers.IO) {
        // Same flow as makePutRequestWithToken but without the Authorization header.
        withContext(Dispatchers.Main) { showPutRequestProgress(progressBar, button) }
        // Shares cache entries with any other method using the same URL and body.
        val cacheKey = getCacheKey(url, jsonBody)
        try {
            val requestBody = RequestBody.create(
                "application/json; charset=utf-8".toMediaType(), jsonBody
            )

            // No Authorization header is sent with this PUT.
            val request = Request.Builder().url(url).put(requestBody)
                .addHeader("Accept", "application/json").build()

            client.newCall(request).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                return@withContext if (resp.isSuccessful) {
                    cacheResponse(cacheKey, body, url)
                    ApiResponse.Success(body)
                } else {
                    ApiResponse.Error(parseError(body, resp.code), resp.code)
                }
            }
        } catch (e: Exception) {
            // If network fails, try to return cached response
            val cachedResponse = getCachedResponse(cacheKey)
            // A thrown exception can return a cached body as Success.
            return@withContext if (cachedResponse != null) {
                ApiResponse.Success(cachedResponse)
            } else {
                ApiResponse.Error("A network error occurred", -1)
            }
        } finally {
            // Runs on every exit path, re-enabling the button.
            withContext(Dispatchers.Main) { hidePutRequestProgress(progressBar, button) }
        }
    }
}
