/*
 * Runs the sign-up screen, which offers two ways to register: email and password confirmed by an
 * emailed six-digit code, and a Google ID token obtained through Credential Manager. On the email
 * path, handleEmailSignUp checks the fields, sendVerificationCode posts the address,
 * showVerificationDialog collects the code, and registerUser posts the full account. On the Google
 * path, handleGoogleSignUp asks for a credential with a fresh nonce, and handleGoogleCredential
 * extracts the token and calls the same registerUser. Both paths share the binding's progress bar.
 * A registration response containing "user" opens SignInActivity and finishes this activity.
 */
package com.me.balanciopro.activities

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.credentials.Credential
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.lifecycleScope
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.google.android.material.snackbar.Snackbar
import com.me.balanciopro.MainApplication
import com.me.balanciopro.R
import com.me.balanciopro.databinding.ActivitySignUpBinding
import com.me.balanciopro.utils.ApiResponse
import com.me.balanciopro.utils.ApiUtils
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

class SignUpActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any listener is attached, so every handler below can use it.
     */
    private lateinit var binding: ActivitySignUpBinding
    private val TAG = "SignUpActivity"
    /**
     * Both lateinit fields are assigned in onCreate, before any click can reach code that reads
     * them.
     */
    private lateinit var credentialManager: CredentialManager
    private lateinit var apiUtils: ApiUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        binding = DataBindingUtil.setContentView(this, R.layout.activity_sign_up)

        credentialManager = CredentialManager.create(this)
        apiUtils = MainApplication.getApiUtils()

        // The email and Google buttons start separate flows that meet again in registerUser.
        binding.signUpBtn.setOnClickListener { handleEmailSignUp() }
        binding.googleSignupButton.setOnClickListener { handleGoogleSignUp() }

        // The Apple button only shows a message and never starts a request.
        binding.appleBtnSignup.setOnClickListener {
            showSnackbar("Apple ID sign in is not available yet.")
        }

        // This activity is not finished here, so Back from the sign-in screen returns to this
        // form.
        binding.signInText.setOnClickListener {
            startActivity(Intent(this, SignInActivity::class.java))
        }

        // Both eye icons share one toggle. The clicked view is passed so its own drawable is
        // swapped.
        binding.togglePasswordVisibility.setOnClickListener { view -> togglePasswordVisibility(binding.editPassText, view) }
        binding.toggleConfirmPasswordVisibility.setOnClickListener { view -> togglePasswordVisibility(binding.editConfPassText, view) }
    }

    private fun togglePasswordVisibility(editText: EditText, view: View) {
        // The visible state is matched by exact inputType equality. Only the visible-password
        // value set below is recognised as visible; the hidden branch uses the password
        // variation, so that state never compares equal.
        val isPasswordVisible = editText.inputType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
        // Visible switches to hidden with the "show" icon. Any other input type, including the
        // starting one, switches to visible with the "hide" icon.
        if (isPasswordVisible) {
            editText.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            (view as? TextView)?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.show, 0)
        } else {
            editText.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
            (view as? TextView)?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.hide, 0)
        }
        // Puts the cursor back at the end of the text after the input type has been swapped.
        editText.setSelection(editText.text.length)
    }

    private fun handleEmailSignUp() {
        // Connectivity is checked before any field is read, so an offline tap does nothing else.
        if (!isInternetAvailable(this)) {
            showSnackbar("No internet connection.")
            return
        }

        // Username and email are trimmed. The passwords are taken exactly as typed.
        val username = binding.editUsernameText.text.toString().trim()
        val email = binding.editEmailText.text.toString().trim()
        val password = binding.editPassText.text.toString()
        val confirmPassword = binding.editConfPassText.text.toString()

        // The confirmation has no emptiness check of its own. With a non-empty password, an empty
        // confirmation fails the match below.
        if (username.isEmpty() || email.isEmpty() || password.isEmpty()) {
            showSnackbar("Please fill all required fields.")
            return
        }

        if (password != confirmPassword) {
            showSnackbar("Passwords do not match.")
            return
        }

        sendVerificationCode(email, username, password)
    }

    /**
     * The coroutine runs in lifecycleScope, so it is cancelled if the activity is destroyed. Only
     * the email goes in this body; the username and password are carried on to the dialog.
     */
    private fun sendVerificationCode(email: String, username: String, password: String) {
        lifecycleScope.launch {
            val jsonParam = JSONObject()
            jsonParam.put("email", email)
            val jsonString = jsonParam.toString()
            // The endpoint is the base URL resource followed directly by the path resource, with
            // no separator added.
            val fullUrl = "${getString(R.string.api_base_url)}${getString(R.string.send_verification_url)}"

            // The progress bar and sign-up button are passed through to makePostRequest alongside
            // the body.
            val response = apiUtils.makePostRequest(fullUrl, jsonString, binding.progressBar, binding.signUpBtn)

            when (response) {
                is ApiResponse.Success -> {
                    showSnackbar("Verification code sent to your email.")
                    showVerificationDialog(email, username, password)
                }
                is ApiResponse.Error -> {
                    showSnackbar(response.message)
                    // The dialog is shown on error as well
                    showVerificationDialog(email, username, password)
                }
            }
        }
    }

    private fun showVerificationDialog(email: String, username: String, password: String) {
        // Inflated with no parent because AlertDialog attaches the view itself through setView.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.custom_verify_email, null)
        val dialog = AlertDialog.Builder(this).setView(dialogView).create()

        val codeInputs = listOf(
            dialogView.findViewById<EditText>(R.id.editTextNumber1),
            dialogView.findViewById<EditText>(R.id.editTextNumber2),
            dialogView.findViewById<EditText>(R.id.editTextNumber3),
            dialogView.findViewById<EditText>(R.id.editTextNumber4),
            dialogView.findViewById<EditText>(R.id.editTextNumber5),
            dialogView.findViewById<EditText>(R.id.editTextNumber6)
        )
        val verifyBtn = dialogView.findViewById<Button>(R.id.verifyBtn)
        val timeLeftTextView = dialogView.findViewById<TextView>(R.id.timeLeft)
        val resendCodeBtn = dialogView.findViewById<TextView>(R.id.resendCodeBtn)

        // Stops one box short of the end because the last box has nowhere to advance. For example,
        // one character in index 2 moves focus to index 3.
        for (i in 0 until codeInputs.size - 1) {
            codeInputs[i].addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    if (s?.length == 1) {
                        codeInputs[i + 1].requestFocus()
                    }
                }
            })
        }

        // Starts at index 1 because the first box has no box before it. Delete moves back only
        // when the current box is already empty, so the first press clears the box and the next
        // press steps back.
        for (i in 1 until codeInputs.size) {
            codeInputs[i].setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
                    if (codeInputs[i].text.isEmpty()) {
                        codeInputs[i - 1].requestFocus()
                    }
                }
                // Returning false leaves the key event unconsumed, so the EditText still handles
                // the deletion itself.
                false
            }
        }

        // When a six-character string lands in the first box, such as a pasted code, it is spread
        // one character per box, and focus goes to the last box.
        codeInputs[0].addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s?.length == 6) {
                    for (i in codeInputs.indices) {
                        codeInputs[i].setText(s[i].toString())
                    }
                    codeInputs.last().requestFocus()
                }
            }
        })

        verifyBtn.setOnClickListener {
            // The code is the six boxes joined in order, and it must total exactly six characters.
            // Three filled boxes give a length of 3 and only show the message.
            val enteredCode = codeInputs.joinToString("") { it.text.toString() }
            if (enteredCode.length == 6) {
                // The email route sends no Google token and passes the sign-up button through to
                // the registration request.
                registerUser(email, username, password, enteredCode, null, binding.signUpBtn)
                dialog.dismiss()
            } else {
                Snackbar.make(dialogView, "Please enter the full 6-digit code.", Snackbar.LENGTH_SHORT).show()
            }
        }

        // A resend issues a new request and closes this dialog. Closing it cancels the timer
        // through the dismiss listener, and the response then opens a new dialog with a fresh
        // countdown.
        resendCodeBtn.setOnClickListener {
            sendVerificationCode(email, username, password)
            dialog.dismiss()
        }

        // Resend stays disabled for 30 seconds, ticking each second. For example, 29400 ms left
        // shows "(29s)" because integer division drops the remainder. The timer is cancelled when
        // the dialog is dismissed, so it stops updating the detached views.
        val timer = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                timeLeftTextView.text = "(${millisUntilFinished / 1000}s)"
                resendCodeBtn.isEnabled = false
            }
            override fun onFinish() {
                timeLeftTextView.text = ""
                resendCodeBtn.isEnabled = true
            }
        }.start()
        dialog.setOnDismissListener { timer.cancel() }

        dialog.show()
    }

    private fun handleGoogleSignUp() {
        if (!isInternetAvailable(this)) {
            showSnackbar("No internet connection.")
            return
        }

        // The progress bar is shown and the button disabled before the credential request. Each
        // failure path below reverses both.
        binding.progressBar.visibility = View.VISIBLE
        binding.googleSignupButton.isEnabled = false

        // Turning off the authorized-accounts filter lets the picker offer any Google account on
        // the device, not only ones that have signed in before. The nonce is new for each attempt.
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(getString(R.string.default_web_client_id))
            .setNonce(generateNonce())
            .build()

        val request = GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()

        lifecycleScope.launch {
            try {
                // getCredential suspends until the user picks an account or the request fails.
                // Only GetCredentialException is caught here.
                val result = credentialManager.getCredential(this@SignUpActivity, request)
                handleGoogleCredential(result.credential)
            } catch (e: GetCredentialException) {
                Log.e(TAG, "Google Sign-up failed", e)
                showSnackbar("Google Sign-up failed: ${e.message}")
                binding.progressBar.visibility = View.GONE
                binding.googleSignupButton.isEnabled = true
            }
        }
    }

    private fun handleGoogleCredential(credential: Credential) {
        // Only Google ID token credentials are accepted. Any other type resets the UI without a
        // message.
        if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            try {
                val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                val googleIdToken = googleIdTokenCredential.idToken
                // If the token has no display name, the account id is used as the username, so the
                // username can equal the email.
                val displayName = googleIdTokenCredential.displayName ?: googleIdTokenCredential.id
                val email = googleIdTokenCredential.id

                registerUser(
                    email = email,
                    username = displayName,
                    password = null,
                    verificationCode = null,
                    googleToken = googleIdToken,
                    button = binding.googleSignupButton
                )
            } catch (e: GoogleIdTokenParsingException) {
                Log.e(TAG, "Failed to parse Google ID token", e)
                showSnackbar("An error occurred with Google Sign-in.")
                binding.progressBar.visibility = View.GONE
                binding.googleSignupButton.isEnabled = true
            }
        } else {
            Log.e(TAG, "Unexpected credential type: ${credential.type}")
            binding.progressBar.visibility = View.GONE
            binding.googleSignupButton.isEnabled = true
        }
    }

    /**
     * Builds one request body for both routes. The Google route sends a token with empty
     * passwords, and the email route sends the password twice with the code. The button argument
     * decides which control is handed to makePostRequest.
     */
    private fun registerUser(email: String, username: String, password: String?, verificationCode: String?, googleToken: String?, button: Button) {
        lifecycleScope.launch {
            val jsonParam = JSONObject()
            jsonParam.put("username", username)
            jsonParam.put("email", email)
            // The flag is true exactly when a Google token is present.
            jsonParam.put("is_google_auth", googleToken != null)

            if (googleToken != null) {
                jsonParam.put("google_token", googleToken)
                jsonParam.put("password", "")
                jsonParam.put("password_confirmation", "")
            }

            // On the Google route the password is null, so the empty strings set above stay in
            // place.
            if (password != null) {
                jsonParam.put("password", password)
                jsonParam.put("password_confirmation", password)
            }

            if (verificationCode != null) {
                // The code is sent as a number, so "004217" becomes 4217. A code with non-digits
                // gives null, and JSONObject.put with null removes the key, so the field is left
                // out.
                jsonParam.put("verification_code", verificationCode.toIntOrNull())
            }

            // JSONObject.NULL makes these fields serialize as explicit JSON nulls instead of being
            // left out.
            jsonParam.put("firstname", JSONObject.NULL)
            jsonParam.put("lastname", JSONObject.NULL)
            jsonParam.put("image_url", JSONObject.NULL)

            val jsonString = jsonParam.toString()
            val fullUrl = "${getString(R.string.api_base_url)}${getString(R.string.users_register_url)}"

            val response = apiUtils.makePostRequest(fullUrl, jsonString, binding.progressBar, button)

            when (response) {
                is ApiResponse.Success -> {
                    try {
                        // A response counts as successful only if its JSON contains a "user" key.
                        // Otherwise the server's "message", or a default, is shown.
                        val jsonResponse = JSONObject(response.data)
                        if (jsonResponse.has("user")) {
                            showSnackbar("Registration successful! Redirecting to sign in...")
                            val intent = Intent(this@SignUpActivity, SignInActivity::class.java)
                            startActivity(intent)
                            // The activity is finished so Back does not return to the completed
                            // form.
                            finish()
                        } else {
                            val message = jsonResponse.optString("message", "An unknown error occurred.")
                            showSnackbar(message)
                            // Re-enable button on failed registration
                            if (googleToken != null) binding.googleSignupButton.isEnabled = true
                        }
                    } catch (e: Exception) {
                        showSnackbar("Failed to parse server response.")
                        Log.e(TAG, "Failed to parse registration response", e)
                        // Re-enabling here covers only the Google button; the email route relies
                        // on whatever makePostRequest does with the button it was given.
                        if (googleToken != null) binding.googleSignupButton.isEnabled = true
                    }
                }
                is ApiResponse.Error -> {
                    showSnackbar(response.message)
                    if (googleToken != null) binding.googleSignupButton.isEnabled = true
                }
            }
        }
    }

    private fun showSnackbar(message: String) {
        // Anchored to the root view, so it shows over the whole screen and not inside the
        // verification dialog.
        Snackbar.make(binding.root, message, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Hashes a random UUID string with SHA-256 and Base64-encodes the 32-byte digest without line
     * breaks, which gives a 44-character nonce.
     */
    private fun generateNonce(): String {
        val rawNonce = UUID.randomUUID().toString()
        val bytes = rawNonce.toByteArray()
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(bytes)
        return android.util.Base64.encodeToString(digest, android.util.Base64.NO_WRAP)
    }

    /**
     * Returns true when the active network reports the internet capability. It returns false when
     * there is no active network or its capabilities cannot be read. The capability is not the
     * same as a validated connection.
     */
    private fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
