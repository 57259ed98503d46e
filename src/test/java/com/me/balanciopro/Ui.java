package com.me.balanciopro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import stubs.api.ApiServer;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import com.me.balanciopro.utils.SessionManager;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Helpers the tests and the start program share: wait for the app's background calls, read and draw a screen. */
public final class Ui {
    private Ui() {}

    /** Robolectric's default network has no INTERNET capability: give it one, as a connected device has. */
    public static void online() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Sets the capabilities on whichever network is active, so call this before the app first
        // checks connectivity.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper until the condition holds (the app's requests run on real IO threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The 15 s budget covers real network round trips; because the check runs after each idle,
        // a condition that is already true returns without sleeping.
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            // Idle comes first because results posted from the IO threads to the main looper run
            // only here; skip it and the condition never sees them.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            try {
                // A 20 ms pause between polls lets the IO threads progress without a busy spin.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The visible texts of a view tree, one per line. */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden or gone view drops its whole subtree, even children that are themselves
        // visible.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Text wins over hint, so an empty field shows its hint in brackets: an empty field
            // hinted Email gives "[Email]".
            if (t != null && t.length() > 0) out.append(t).append('\n');
            else if (hint != null && hint.length() > 0) out.append('[').append(hint).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Draws the activity's window into target/screenshots/NAME.png (needs @GraphicsMode(NATIVE)). */
    public static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // If the decor is not laid out yet, its width or height is 0 and createBitmap throws
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the JVM.
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }

    /** The stand-in server's lock: while a test holds it, the app's requests wait for their answers. */
    public static Object serverLock() throws Exception {
        // The server runs every handler inside synchronized(store), so a block synchronized on
        // this object holds all requests back until it ends.
        return field(ApiServer.shared(), "store");
    }

    /** A private field of the stand-in or its store (hold the store's lock while changing it). */
    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only in the owner's own class, not in superclasses; an unknown
        // name throws NoSuchFieldException.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static Thread.UncaughtExceptionHandler before;

    /** From here on, collects what the app's threads leave uncaught: on a device, each is a crash. */
    public static List<Throwable> watchCrashes() {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Pair each call with one assertNoCrash, which puts this saved handler back.
        before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        return crashes;
    }

    /** Fails on the first crash collected (a callback's exception reaches its request's thread a moment later). */
    public static void assertNoCrash(List<Throwable> crashes) throws InterruptedException {
        Thread.sleep(200);
        Thread.setDefaultUncaughtExceptionHandler(before);
        if (!crashes.isEmpty()) throw new AssertionError("the app crashed", crashes.get(0));
    }

    /** One call to the stand-in server (tests seed their data through the API the app uses). */
    public static JSONObject api(String method, String path, String token, JSONObject body) throws Exception {
        // The path goes after "/api/" with no leading slash, for example "users/register".
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ApiServer.shared().port() + "/api/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Below 400 the body comes from getInputStream, which throws for error codes, so errors
        // are read from getErrorStream.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        if (c.getResponseCode() >= 400) throw new AssertionError(method + " " + path + " -> " + c.getResponseCode() + " " + text);
        // A body that does not start with "{" (an array or plain text) comes back wrapped as
        // {"body": text}.
        return text.startsWith("{") ? new JSONObject(text) : new JSONObject().put("body", text);
    }

    /** Registers a user on the stand-in server (with the emailed code) and returns the login answer. */
    public static JSONObject register(String username, String email, String password) throws Exception {
        // This call must come first, because it records the code read below.
        api("POST", "auth/verification-code", null, new JSONObject().put("email", email));
        api("POST", "users/register", null, new JSONObject().put("username", username).put("email", email)
                .put("is_google_auth", false).put("password", password).put("password_confirmation", password)
                .put("verification_code", Integer.parseInt(ApiServer.shared().verificationCode(email))));
        return api("POST", "auth/login", null, new JSONObject().put("email", email).put("password", password));
    }

    /** Registers a user and stores the session as SignInActivity does; returns the access token. */
    public static String signedIn(String username, String email, String password) throws Exception {
        JSONObject login = register(username, email, password);
        JSONObject user = login.getJSONObject("user");
        // This writes the session of the Robolectric application, so it must run before the
        // activity under test reads it.
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.saveAccessToken(login.getString("access_token"));
        session.saveUser(user.getInt("id"), user.getString("username"), user.getString("email"), "/");
        return login.getString("access_token");
    }
}
