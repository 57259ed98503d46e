/*
 * Signs the user out, choosing the mechanism by the running Android version: on API 34 and above
 * the Credential Manager clears its credential state, and on older versions a Google Sign-In
 * client signs out instead. Both paths are asynchronous, so signOut returns before the work
 * finishes, and the outcome is only written to the log, so callers get no completion or failure
 * signal.
 */
package com.me.balanciopro.utils;

import android.content.Context;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.ClearCredentialException;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public class AuthUtils {

    public static final String TAG = "AuthUtils";

    public static void signOut(Context context) {
        CredentialManager credentialManager = CredentialManager.create(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Use official API for Android 14+ (34+)
            signOutApi34(credentialManager);
        } else {
            // Fallback, no official clearCredentialStateAsync before API 34
            Log.d(TAG, "Sign-out fallback: clearCredentialStateAsync not supported on this Android version.");

            // Sign out from the Google Sign-In SDK instead
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(
                    context,
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .build()
            );

            // Tasks call this listener on success and on failure alike, so the message does not
            // confirm that sign-out succeeded.
            googleSignInClient.signOut().addOnCompleteListener(task -> {
                Log.d(TAG, "Google sign-out completed.");
            });
        }
    }

    @RequiresApi(34)
    private static void signOutApi34(CredentialManager credentialManager) {
        // The request carries no options, and the CancellationSignal passed below is not kept, so
        // nothing here can cancel the clear once it has started.
        ClearCredentialStateRequest clearCredentialStateRequest = new ClearCredentialStateRequest();

        // The callbacks only log, so they run directly on the thread that delivers the result and
        // no executor thread is left behind per call.
        credentialManager.clearCredentialStateAsync(
                clearCredentialStateRequest,
                new CancellationSignal(),
                Runnable::run,
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(Void result) {
                        Log.d(TAG, "Sign-out successful: Credential state cleared.");
                    }

                    @Override
                    public void onError(@NonNull ClearCredentialException error) {
                        // Failures are logged with the exception but are not rethrown or reported
                        // to the caller.
                        Log.e(TAG, "Sign-out failed: " + error.getMessage(), error);
                    }
                }
        );
    }
}
