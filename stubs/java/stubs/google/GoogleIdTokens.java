// Stand-in for Google's ID tokens (Google's servers can't be reached here): signs and checks JWT-shaped tokens.
package stubs.google;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * header.payload.signature, base64url without padding, signed with HMAC-SHA256 under a secret that the
 * sign-in stand-in and the API stand-in share. Real Google tokens are RS256; this only keeps the shape.
 */
public final class GoogleIdTokens {
    /** Shared by GoogleSignInStandIn (signs) and the stub ApiServer (verifies). */
    public static final String SECRET = "balancio-google-sign-in-stand-in";
    /** The app's default_web_client_id: the audience every accepted token must carry. */
    public static final String WEB_CLIENT_ID = "balancio-web-client.apps.example";
    public static final String ISSUER = "google-sign-in-stand-in";

    private GoogleIdTokens() {
    }

    public static String sign(JSONObject payload) {
        String head = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = b64(payload.toString().getBytes(StandardCharsets.UTF_8));
        return head + "." + body + "." + b64(mac(head + "." + body));
    }

    /** The payload when the signature, issuer, audience and expiry hold and an email is present, else null. */
    public static JSONObject verify(String token, String audience) {
        if (token == null) return null;
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) return null;
        try {
            byte[] sig = Base64.getUrlDecoder().decode(parts[2]);
            if (!MessageDigest.isEqual(sig, mac(parts[0] + "." + parts[1]))) return null;
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            boolean live = payload.optLong("exp", 0) > System.currentTimeMillis() / 1000;
            if (!ISSUER.equals(payload.optString("iss")) || !audience.equals(payload.optString("aud")) || !live
                    || payload.optString("email").isEmpty()) {
                return null;
            }
            return payload;
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private static byte[] mac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
