// Stand-in for Google sign-in (Google Play services can't be had here): a Credential Manager provider for one test account.
package stubs.google;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.Executor;

/**
 * androidx.credentials 1.3.0 loads it from a manifest service's meta-data androidx.credentials.CREDENTIAL_PROVIDER_KEY
 * (the pre-U provider path). On SDK 34+ that path is only tried when getSystemService("credential") is null; under
 * Robolectric it is not, unless the test first calls ShadowServiceManager.setServiceAvailability("credential", false).
 * It answers a GetGoogleIdOption with the test account and an ID token that GoogleIdTokens.verify accepts.
 */
public final class GoogleSignInStandIn implements CredentialProvider {
    public static final String NAME = "Test Google User";
    public static final String EMAIL = "test.google@example.com";
    public static final String PICTURE = "http://127.0.0.1:8765/avatars/test-google-user.png";

    public GoogleSignInStandIn(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetGoogleIdOption) {
                GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                        .setId(EMAIL)
                        .setIdToken(idToken((GetGoogleIdOption) option))
                        .setDisplayName(NAME)
                        .setProfilePictureUri(Uri.parse(PICTURE))
                        .build();
                // The one fixed test account is returned at once, with no account chooser and no
                // use of the option's other settings, where Google's provider shows the user's
                // accounts and can end with no credential.
                executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
                return;
            }
        }
        executor.execute(() -> callback.onError(new NoCredentialException("The Google sign-in stand-in only answers Google ID requests.")));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("The Google sign-in stand-in stores no credentials.")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                  Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // Reports success without clearing anything, since this provider keeps no sign-in state.
        executor.execute(() -> callback.onResult(null));
    }

    private static String idToken(GetGoogleIdOption option) {
        long now = System.currentTimeMillis() / 1000;
        try {
            // The token is HMAC-signed by GoogleIdTokens.sign, not signed by Google, so only
            // GoogleIdTokens.verify accepts it, and sub is a hash of the email rather than a
            // Google account id.
            JSONObject payload = new JSONObject()
                    .put("iss", GoogleIdTokens.ISSUER)
                    .put("aud", option.getServerClientId())
                    .put("sub", Integer.toHexString(EMAIL.hashCode()))
                    .put("email", EMAIL)
                    .put("email_verified", true)
                    .put("name", NAME)
                    .put("picture", PICTURE)
                    .put("iat", now)
                    .put("exp", now + 3600);
            if (option.getNonce() != null) payload.put("nonce", option.getNonce());
            return GoogleIdTokens.sign(payload);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
