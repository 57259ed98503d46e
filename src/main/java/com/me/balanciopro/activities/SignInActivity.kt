/*
 * Runs the sign-in screen, which offers an email and password login and a Google sign-in through
 * Credential Manager. Both paths post JSON to the backend and treat a response holding
 * access_token as success. On success they store the token and the user object through
 * SessionManager, open HomeActivity and finish this activity. onCreate must run first, because it
 * assigns every lateinit view and helper the other methods read. The Google path runs in two
 * steps: signInWithGoogle obtains a credential, then handleSignIn extracts the ID token and posts
 * it.
 */
package com.me.balanciopro.activities

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.lifecycleScope

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.google.android.material.snackbar.Snackbar
import com.me.balanciopro.MainApplication
import com.me.balanciopro.R
import com.me.balanciopro.utils.ApiResponse
import com.me.balanciopro.utils.ApiUtils
import com.me.balanciopro.utils.SessionManager

import java.util.UUID

import kotlinx.coroutines.launch

import org.json.JSONObject

class SignInActivity : AppCompatActivity() {

    private lateinit var googleBtn: Button
    private lateinit var appleBtn: Button
    private lateinit var signInBtn: Button
    private lateinit var forgotPasswordTv: TextView
    private lateinit var emailEt: EditText
    private lateinit var passwordEt: EditText
    private lateinit var progressBar: ProgressBar
    private lateinit var togglePasswordVisibility: ImageView
    private lateinit var signUpText: TextView

    /**
     * Created from this activity in onCreate; getCredential later receives the activity as the
     * context for any system sign-in UI.
     */
    private lateinit var credentialManager: CredentialManager
    private lateinit var sessionManager: SessionManager
    private lateinit var apiUtils: ApiUtils

    /**
     * Log tag shared by the Google sign-in error and debug messages.
     */
    private val TAG = "sign_in_activity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_sign_in)

        googleBtn = findViewById(R.id.google_btn)
        appleBtn = findViewById(R.id.apple_btn)
        forgotPasswordTv = findViewById(R.id.textView14)
        signInBtn = findViewById(R.id.signInBtn)
        emailEt = findViewById(R.id.editEmailText)
        passwordEt = findViewById(R.id.editPassText)
        progressBar = findViewById(R.id.progressBar)
        togglePasswordVisibility = findViewById(R.id.togglePasswordVisibility)
        signUpText = findViewById(R.id.signUpText)

        credentialManager = CredentialManager.create(this)
        sessionManager = SessionManager(this)
        // Obtained from MainApplication rather than constructed here; both sign-in paths send
        // their POST requests through it.
        apiUtils = MainApplication.getApiUtils()

        googleBtn.setOnClickListener { signInWithGoogle() }
        // The Apple button starts no sign-in flow and only shows a message.
        appleBtn.setOnClickListener {
            showSnackbar("Apple ID sign in is not available yet.")
        }
        signInBtn.setOnClickListener { signInWithEmail() }
        forgotPasswordTv.setOnClickListener {
            val intent = Intent(this, ForgotPasswordActivity::class.java)
            startActivity(intent)
        }
        togglePasswordVisibility.setOnClickListener {
            togglePasswordVisibility(passwordEt, it)
        }
        signUpText.setOnClickListener {
            val intent = Intent(this, SignUpActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * The visible state is recognised only when inputType equals class text plus the
     * visible-password variation exactly. The hidden branch sets class text plus the password
     * variation, so that never matches. Whatever type the layout starts with, the first tap
     * therefore always shows the password.
     */
    private fun togglePasswordVisibility(editText: EditText, view: View) {
        // Infix or binds tighter than ==, so inputType is compared against the combined flag
        // value, not against TYPE_CLASS_TEXT alone.
        val isPasswordVisible = editText.inputType == android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        if (isPasswordVisible) {
            editText.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            (view as? ImageView)?.setImageResource(R.drawable.show)
        } else {
            editText.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            (view as? ImageView)?.setImageResource(R.drawable.hide)
        }
        // Moves the cursor to the end of the current text after the input type has been replaced.
        editText.setSelection(editText.text.length)
    }

    /**
     * Checks connectivity and validates the fields, then posts the credentials. The email is
     * trimmed but the password is sent exactly as typed, spaces included. An email of only spaces
     * becomes empty and gets the fill-all-fields message.
     */
    private fun signInWithEmail() {
        if (!isInternetAvailable(this)) {
            showSnackbar("No internet connection. Please check your network.")
            return
        }

        val email = emailEt.text.toString().trim()
        val password = passwordEt.text.toString()

        if (email.isEmpty() || password.isEmpty()) {
            showSnackbar("Please fill all fields.")
            return
        }

        // Uses lifecycleScope, so the request coroutine is cancelled if the activity is destroyed
        // before it completes.
        lifecycleScope.launch {
            val jsonPayload = JSONObject().apply {
                put("email", email)
                put("password", password)
            }.toString()

            // The two string resources are joined with no separator added, so any slash between
            // base and path must come from the resources.
            val url = getString(R.string.api_base_url) + getString(R.string.login_url)
            // The progress bar and the sign-in button are handed to makePostRequest; this method
            // itself never changes their state.
            when (val result = apiUtils.makePostRequest(url, jsonPayload, progressBar, signInBtn)) {
                is ApiResponse.Success -> {
                    try {
                        val responseObj = JSONObject(result.data)
                        // Success depends on access_token being in the body, not only on an
                        // ApiResponse.Success. Without it, the server's message field is shown, or
                        // a generic text if that is absent.
                        if (responseObj.has("access_token")) {
                            val accessToken = responseObj.getString("access_token")
                            // getJSONObject throws if user is missing, which reaches the catch
                            // before anything is saved to the session.
                            val user = responseObj.getJSONObject("user")

                            sessionManager.saveAccessToken(accessToken)
                            val id = user.getInt("id")
                            val username = user.getString("username")
                            // Shadows the typed email, so the address returned by the server is
                            // the one stored.
                            val email = user.getString("email")
                            // A missing image_url is stored as "/".
                            val userImageUrl = user.optString("image_url", "/")
                            sessionManager.saveUser(id, username, email, userImageUrl)

                            val intent = Intent(this@SignInActivity, HomeActivity::class.java)
                            startActivity(intent)
                            // Closing this activity keeps Back from HomeActivity from returning to
                            // the sign-in screen.
                            finish()
                        } else {
                            val errorMessage = responseObj.optString("message", "An unknown error occurred.")
                            showSnackbar(errorMessage)
                        }
                    } catch (e: Exception) {
                        // Reached by a non-JSON body, by a missing or mistyped user field, or by
                        // anything the sessionManager calls throw.
                        showSnackbar("Failed to parse server response.")
                    }
                }
                is ApiResponse.Error -> showSnackbar(result.message)
            }
        }
    }

    /**
     * Shows the progress bar itself, unlike the email path. It then asks Credential Manager for a
     * Google ID token. Filtering is off, so any Google account on the device is offered, not only
     * ones used before. Auto-select lets a single eligible account be chosen without a prompt. The
     * server client id sets the token's audience for the backend.
     */
    private fun signInWithGoogle() {
        if (!isInternetAvailable(this)) {
            showSnackbar("No internet connection. Please check your network.")
            return
        }

        progressBar.visibility = View.VISIBLE

        // A fresh nonce is generated per request and is passed only to this option; the class
        // keeps no copy of it.
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(getString(R.string.default_web_client_id))
            .setAutoSelectEnabled(true)
            .setNonce(generateNonce())
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        lifecycleScope.launch {
            try {
                val result: GetCredentialResponse = credentialManager.getCredential(this@SignInActivity, request)
                // The bar is hidden before handleSignIn, so the backend call that follows has no
                // progress shown by this method.
                progressBar.visibility = View.GONE
                handleSignIn(result)
            } catch (e: NoCredentialException) {
                Log.e(TAG, "Sign-in failed: No Google account found on the device.", e)
                showSnackbar("No Google account found. Please add one in your device settings.")
                progressBar.visibility = View.GONE
            } catch (e: GetCredentialException) {
                Log.e(TAG, "Sign-in failed: ${e.message}", e)
                showSnackbar("Sign-in failed: ${e.message}")
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Only a CustomCredential of the Google ID token type continues to the backend. Any other
     * credential, or a token that fails to parse, is only logged, and the user sees no message.
     */
    private fun handleSignIn(result: GetCredentialResponse) {
        when (val credential = result.credential) {
            is CustomCredential -> {
                if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    try {
                        val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                        val idToken = googleIdTokenCredential.idToken

                        Log.d(TAG, "Google ID token received")

                        val backendApi = getString(R.string.api_base_url) + getString(R.string.google_login_url)
                        // handleSignIn is not a suspend function, so the backend call runs in a
                        // new coroutine. The parsing catch below covers only the synchronous
                        // createFrom step.
                        lifecycleScope.launch {
                            // The backend receives only the raw ID token, under google_token.
                            val jsonPayload = JSONObject().put("google_token", idToken).toString()
                            when (val result = apiUtils.makePostRequest(backendApi, jsonPayload, progressBar, googleBtn)) {
                                is ApiResponse.Success -> {
                                    try {
                                        val responseObj = JSONObject(result.data)
                                        // Same response handling as signInWithEmail; a change to
                                        // the response format must be made in both places.
                                        if (responseObj.has("access_token")) {
                                            val accessToken = responseObj.getString("access_token")
                                            val user = responseObj.getJSONObject("user")

                                            sessionManager.saveAccessToken(accessToken)
                                            val id = user.getInt("id")
                                            val username = user.getString("username")
                                            val email = user.getString("email")
                                            val userImageUrl = user.optString("image_url", "/")
                                            sessionManager.saveUser(id, username, email, userImageUrl)

                                            val intent = Intent(this@SignInActivity, HomeActivity::class.java)
                                            startActivity(intent)
                                            finish()
                                        } else {
                                            val errorMessage = responseObj.optString("message", "An unknown error occurred.")
                                            showSnackbar(errorMessage)
                                        }
                                    } catch (e: Exception) {
                                        showSnackbar("Failed to parse server response.")
                                    }
                                }
                                is ApiResponse.Error -> showSnackbar(result.message)
                            }
                        }
                    } catch (e: GoogleIdTokenParsingException) {
                        Log.e(TAG, "Invalid Google ID token", e)
                    }
                } else {
                    Log.e(TAG, "Unexpected CustomCredential type: ${credential.type}")
                }
            }
            else -> {
                Log.e(TAG, "Unexpected credential type: ${credential::class.java.name}")
            }
        }
    }

    // SHA-256 of a random UUID, Base64 encoded without line breaks
    private fun generateNonce(): String {
        val nonce = UUID.randomUUID().toString()
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        // The 36-character UUID string becomes 36 bytes. Its 32-byte digest encodes to 44 Base64
        // characters, one of them '=' padding.
        val hash = digest.digest(nonce.toByteArray())
        return android.util.Base64.encodeToString(hash, android.util.Base64.NO_WRAP)
    }

    /**
     * Returns false when there is no active network or its capabilities are unavailable. Otherwise
     * it needs the declared internet capability plus a Wi-Fi, cellular or Ethernet transport.
     * Validation is not checked, so the result only says a suitable network is up.
     */
    fun isInternetAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
    }

    private fun showSnackbar(message: String) {
        // Anchored to the window's content root, so it needs no specific view from the layout.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
    }
}
