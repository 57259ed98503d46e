/*
 * Runs a two-step password reset screen: the user submits an email to request a verification code,
 * then enters that code and a new password. Each step checks connectivity and validates its input
 * locally, then builds a JSON body and passes it, along with the progress bar and the pressed
 * button, to the POST or PUT helper of the ApiUtils taken from MainApplication. The outcome is
 * chosen by whether the result is ApiResponse.Success or ApiResponse.Error. The reset step reads
 * the email again from the email field after that field has been hidden, so both requests use its
 * text. Three-second delayed finishes let the snackbar be read before the screen closes.
 */
package com.me.balanciopro.activities

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.me.balanciopro.MainApplication
import com.me.balanciopro.R
import com.me.balanciopro.databinding.ActivityForgotPasswordBinding
import com.me.balanciopro.utils.ApiResponse
import com.me.balanciopro.utils.ApiUtils
import kotlinx.coroutines.launch
import org.json.JSONObject

class ForgotPasswordActivity : AppCompatActivity() {

    private lateinit var binding: ActivityForgotPasswordBinding
    private lateinit var apiUtils: ApiUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_forgot_password)
        // Assigned before the click listeners are set, so every handler can use it.
        apiUtils = MainApplication.getApiUtils()

        binding.sendCodeBtn.setOnClickListener { sendVerificationCode() }
        binding.resetPasswordBtn.setOnClickListener { resetPassword() }

        binding.togglePasswordVisibility.setOnClickListener {
            togglePasswordVisibility(binding.editNewPassText, it)
        }

        binding.toggleConfirmPasswordVisibility.setOnClickListener {
            togglePasswordVisibility(binding.editConfirmPassText, it)
        }
    }

    private fun togglePasswordVisibility(editText: EditText, view: View) {
        // Only class text plus the visible-password variation counts as visible, so any other
        // input type falls to the else branch and becomes visible.
        if (editText.inputType == InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            // Only an ImageView gets its icon swapped; any other clicked view still toggles the
            // field's masking.
            view.let { if (it is ImageView) it.setImageResource(R.drawable.show) }
        } else {
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            view.let { if (it is ImageView) it.setImageResource(R.drawable.hide) }
        }
        // Moves the caret after the last character, so typing continues at the end after the type
        // switch.
        editText.setSelection(editText.text.length)
    }
    private fun sendVerificationCode() {
        if (!isInternetAvailable(this)) {
            showSnackbar("No internet connection.")
            return
        }

        val email = binding.editEmailText.text.toString().trim()

        // The trim means an email of only spaces is rejected here as empty.
        if (email.isEmpty()) {
            showSnackbar("Please enter your email.")
            return
        }

        lifecycleScope.launch {
            val jsonBody = JSONObject().apply {
                put("email", email)
            }.toString()

            val baseUrl = getString(R.string.api_base_url)
            val url = "$baseUrl${getString(R.string.send_verification_url)}"

            when (val response = apiUtils.makePostRequest(url, jsonBody, binding.progressBar, binding.sendCodeBtn)) {
                is ApiResponse.Success -> {
                    showSnackbar("Verification code sent to your email.")
                    // Swaps the email step for the code and password step; the email text stays in
                    // its hidden field for resetPassword to read.
                    binding.resetPasswordLayout.visibility = View.VISIBLE
                    binding.sendCodeBtn.visibility = View.GONE
                    binding.emailLayout.visibility = View.GONE
                }
                is ApiResponse.Error -> {
                    showSnackbar(response.message)
                    // A 404 closes the screen after 3000 ms, leaving time for the error snackbar
                    // to be read.
                    if (response.code == 404) {
                        Handler(Looper.getMainLooper()).postDelayed({ finish() }, 3000)
                    } else if (response.code == 429) {
                        showSnackbar("Please use the recently sent verification code.")
                        binding.resetPasswordLayout.visibility = View.VISIBLE
                        binding.sendCodeBtn.visibility = View.GONE
                        binding.emailLayout.visibility = View.GONE
                    }
                }
            }
        }
    }

    private fun resetPassword() {
        if (!isInternetAvailable(this)) {
            showSnackbar("No internet connection.")
            return
        }

        // Not rechecked for emptiness, since it comes from the field the first step already
        // required.
        val email = binding.editEmailText.text.toString().trim()
        val code = binding.editCodeText.text.toString().trim()
        // Passwords are not trimmed, so spaces count and both fields must match exactly.
        val newPassword = binding.editNewPassText.text.toString()
        val confirmPassword = binding.editConfirmPassText.text.toString()

        if (code.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
            showSnackbar("Please fill all required fields.")
            return
        }

        if (newPassword != confirmPassword) {
            showSnackbar("Passwords do not match.")
            return
        }

        lifecycleScope.launch {
            val jsonBody = JSONObject().apply {
                put("email", email)
                // A non-numeric code such as "12a4" becomes null, and Android's JSONObject.put
                // drops the key, so "code" is left out of the body. A numeric code loses leading
                // zeros: "0123" is sent as 123.
                put("code", code.toIntOrNull())
                put("password", newPassword)
                put("password_confirmation", confirmPassword)
            }.toString()

            val baseUrl = getString(R.string.api_base_url)
            val url = "$baseUrl${getString(R.string.users_update_password_url)}"

            when (val response = apiUtils.makePutRequest(url, jsonBody, binding.progressBar, binding.resetPasswordBtn)) {
                is ApiResponse.Success -> {
                    showSnackbar("Password reset successfully! Redirecting to sign in...")
                    // Waits 3000 ms so the success message shows, then opens sign-in and finishes,
                    // removing this screen from the back stack.
                    Handler(Looper.getMainLooper()).postDelayed({
                        startActivity(Intent(this@ForgotPasswordActivity, SignInActivity::class.java))
                        finish()
                    }, 3000)
                }
                is ApiResponse.Error -> {
                    showSnackbar(response.message)
                    if (response.code == 404) {
                        Handler(Looper.getMainLooper()).postDelayed({ finish() }, 3000)
                    }
                }
            }
        }
    }

    private fun showSnackbar(message: String) {
        Snackbar.make(binding.root, message, Snackbar.LENGTH_LONG).show()
    }

    private fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns false when there is no active network or no capabilities for it.
        // NET_CAPABILITY_INTERNET only means the network claims internet access, not that a
        // request will get through.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
