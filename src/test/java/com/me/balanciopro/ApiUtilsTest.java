/*
 * Checks the app's shared API client against a local HttpServer that answers each request path
 * from a per-test map of status and body. A test can change an answer or stop the server to turn
 * later requests into network failures. setUp resets the shared ApiServer, clears the stored
 * session, calls Ui.online() and starts the throwaway server on a free port, and tearDown stops
 * it. The get and post helpers send token-carrying requests through MainApplication.getApiUtils()
 * and use await to hand the callback's ApiResponse back to the test. The tests compare those
 * responses with exact Success or Error values for 401 handling, the offline cache and its
 * exclusions, and error-message parsing.
 */
package com.me.balanciopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.me.balanciopro.activities.NotificationActivity;
import com.me.balanciopro.activities.SignInActivity;
import com.me.balanciopro.utils.ApiResponse;
import com.me.balanciopro.utils.SessionManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import stubs.api.ApiServer;

/** The rules of ApiUtils every screen rests on: 401, the offline cache and its exclusions, error messages. */
// the same sandbox as the other server tests: each sandbox has its own ApiServer.shared() on port 8765
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApiUtilsTest {
    /** path -> {status, body} answered by a throwaway server, so a test can make it fail or answer odd errors. */
    private final Map<String, String[]> answers = new HashMap<>();
    /**
     * Created fresh in setUp and stopped in tearDown; some tests also stop it midway so that every
     * later request fails at the network level.
     */
    private HttpServer server;
    /**
     * Ends in a slash, so tests append paths without one, while keys in answers start with '/'
     * because they are matched against getRequestURI().getPath().
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        ApiServer.shared().reset();
        // Removes any token and user id left by an earlier test; commit() writes synchronously, so
        // the cleared state is in place before the test body runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("balancio_session", Context.MODE_PRIVATE).edit().clear().commit();
        Ui.online();
        // Port 0 lets the OS choose a free port, and a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Reads and discards the request body before answering, whatever the method.
            ex.getRequestBody().readAllBytes();
            // An unlisted path is answered with 404 and a JSON message, so a test only registers
            // the paths it uses.
            String[] a = answers.getOrDefault(ex.getRequestURI().getPath(), new String[] {"404", "{\"message\":\"Not found.\"}"});
            byte[] out = a[1].getBytes(StandardCharsets.UTF_8);
            // The exact UTF-8 byte count is sent as the length, and the headers must go out before
            // the body is written.
            ex.sendResponseHeaders(Integer.parseInt(a[0]), out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        // Built after start() from the port actually bound, because port 0 was requested.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Starts a request with a Kotlin callback that stores the response in a one-element array,
     * since a lambda can only capture effectively final locals. It then passes Ui.waitFor a
     * condition on that slot being filled and returns whatever was stored.
     */
    private static ApiResponse await(java.util.function.Consumer<kotlin.jvm.functions.Function1<ApiResponse, Unit>> call) {
        ApiResponse[] out = new ApiResponse[1];
        call.accept(r -> {
            out[0] = r;
            // A Kotlin Function1 returning Unit must return Unit.INSTANCE when it is written in
            // Java.
            return Unit.INSTANCE;
        });
        Ui.waitFor("the answer", () -> out[0] != null);
        return out[0];
    }

    private static ApiResponse get(String url) {
        // The token "t" is arbitrary, because the local server never reads request headers.
        return await(cb -> MainApplication.getApiUtils().makeGetRequestWithTokenCallback(url, "t", cb));
    }

    private static ApiResponse post(String url, String body) {
        return await(cb -> MainApplication.getApiUtils().makePostRequestWithTokenCallback(url, "t", body, cb));
    }

    /**
     * Signs in and then replaces the token with one the server rejects, so the first request
     * NotificationActivity makes comes back 401.
     */
    @Test
    public void expiredSessionIsClearedAndSignInOpensInANewClearedTask() throws Exception {
        Ui.signedIn("ann", "ann@example.com", "secret123");
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.saveAccessToken("no-longer-valid");
        NotificationActivity n = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        Ui.waitFor("the toast", () -> "Session expired. Please log in again.".equals(ShadowToast.getTextOfLatestToast()));
        // the toast is posted before the interceptor clears the session, so wait for the redirect that follows the clear
        Ui.waitFor("the redirect", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // After the 401 the session holds no token, and the user id reads -1.
        assertNull(session.getAccessToken());
        assertEquals(-1, session.getUserId());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        // Masking with both flags requires NEW_TASK and CLEAR_TASK to be set, whatever other flags
        // the intent carries.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, next.getFlags() & flags);
        // the caller still gets the 401 as an error
        AccountsTest.see(n, "Unauthenticated.");
    }

    /**
     * Fills the cache while the server answers, then checks which later requests are replayed once
     * it is gone. Notifications are fetched twice with different bodies, so the cache must hold
     * the newer one.
     */
    @Test
    public void aNetworkFailureReturnsTheLastCachedBodyForTheSameKey() {
        answers.put("/users/1/kpis", new String[] {"200", "{\"kpis\":[1]}"});
        answers.put("/users/1/notifications", new String[] {"200", "[\"first\"]"});
        assertEquals(new ApiResponse.Success("{\"kpis\":[1]}"), post(base + "users/1/kpis", "{\"record_id\":3,\"start_date\":\"2024-01-01\"}"));
        assertEquals(new ApiResponse.Success("[\"first\"]"), get(base + "users/1/notifications"));
        answers.put("/users/1/notifications", new String[] {"200", "[\"second\"]"});
        assertEquals(new ApiResponse.Success("[\"second\"]"), get(base + "users/1/notifications"));

        // From here on every request fails to connect.
        server.stop(0);
        assertEquals(new ApiResponse.Success("[\"second\"]"), get(base + "users/1/notifications"));
        // date keys are not part of the key; other body values are
        assertEquals(new ApiResponse.Success("{\"kpis\":[1]}"), post(base + "users/1/kpis", "{\"record_id\":3,\"start_date\":\"2025-06-30\"}"));
        // A different record_id in the body gives a different key that has no cached entry, so the
        // caller gets the network error with code -1.
        assertEquals(new ApiResponse.Error("A network error occurred", -1), post(base + "users/1/kpis", "{\"record_id\":4}"));
        // Another user's path was never fetched, so nothing is replayed for it.
        assertEquals(new ApiResponse.Error("A network error occurred", -1), get(base + "users/2/notifications"));
    }

    /**
     * Each write is first performed while the server answers, so a cached body would exist if
     * writes were stored. After the server stops, the writes must fail, while the POST to the find
     * endpoint is still replayed.
     */
    @Test
    public void aFailedWriteIsNeverAnsweredFromTheCache() {
        Context app = RuntimeEnvironment.getApplication();
        // The URLs come from string resources, with user id 1 and record id 3 filled in by
        // String.format. The hard-coded paths in the loop below must match what these resources
        // produce, or the server answers 404.
        String create = base + app.getString(R.string.records_create_url);
        String sale = base + String.format(app.getString(R.string.transactions_create_url), 1);
        String edit = base + String.format(app.getString(R.string.records_edit_url), 3);
        String find = base + app.getString(R.string.records_find_url);
        for (String path : new String[] {"/records", "/users/1/transactions", "/records/3", "/records/find"}) {
            answers.put(path, new String[] {"200", "{\"ok\":1}"});
        }
        ApiResponse ok = new ApiResponse.Success("{\"ok\":1}");
        String body = "{\"amount\":5,\"date\":\"2024-01-01\"}";
        assertEquals(ok, post(create, body));
        assertEquals(ok, post(sale, body));
        assertEquals(ok, post(find, body));
        assertEquals(ok, await(cb -> MainApplication.getApiUtils().makePutRequestWithTokenCallback(edit, "t", body, cb)));
        // DELETE carries the same JSON body as the other writes.
        assertEquals(ok, await(cb -> MainApplication.getApiUtils().makeDeleteRequestWithTokenCallback(edit, "t", body, cb)));

        server.stop(0);
        ApiResponse failed = new ApiResponse.Error("A network error occurred", -1);
        assertEquals(failed, post(create, body));
        // the same sale on another day has the same key, since dates are not part of it
        assertEquals(failed, post(sale, "{\"amount\":5,\"date\":\"2024-01-02\"}"));
        assertEquals(failed, await(cb -> MainApplication.getApiUtils().makePutRequestWithTokenCallback(edit, "t", body, cb)));
        assertEquals(failed, await(cb -> MainApplication.getApiUtils().makeDeleteRequestWithTokenCallback(edit, "t", body, cb)));
        // a read under the same path still comes from the cache
        assertEquals(ok, post(find, body));
    }

    @Test
    public void excludedEndpointsAreRealResourcesAndNeverCached() {
        Context app = RuntimeEnvironment.getApplication();
        // getIdentifier returns 0 when no string resource has the given name, so each listed name
        // must refer to a real string.
        for (String name : app.getResources().getStringArray(R.array.excluded_from_cache_endpoints_names)) {
            assertNotEquals(name, 0, app.getResources().getIdentifier(name, "string", app.getPackageName()));
        }
        String login = base + app.getString(R.string.login_url);
        answers.put("/" + app.getString(R.string.login_url), new String[] {"200", "{\"access_token\":\"x\"}"});
        assertEquals(new ApiResponse.Success("{\"access_token\":\"x\"}"), post(login, "{\"email\":\"a@b.c\"}"));
        // An empty "api_cache" preferences file after a successful login shows that the login
        // response was not stored.
        assertTrue(app.getSharedPreferences("api_cache", Context.MODE_PRIVATE).getAll().isEmpty());
        server.stop(0);
        // With the server gone, the login fails instead of being answered from the cache.
        assertEquals(new ApiResponse.Error("A network error occurred", -1), post(login, "{\"email\":\"a@b.c\"}"));
    }

    @Test
    public void parseErrorTakesErrorThenMessageThenErrorsAndFallsBackWithTheCode() {
        // Each row is status, body and expected message. The third row joins every message of
        // every errors field in order with no separator, giving "Taken." + "Required." + "Too
        // short.". A body with none of error, message or errors gives the unknown-error text with
        // the code. A non-JSON body, or errors given as an array, gives the parse-failure text.
        String[][] cases = {
            {"422", "{\"error\":\"Locked.\",\"message\":\"Ignored.\"}", "Locked."},
            {"422", "{\"message\":\"Invalid email or password.\",\"errors\":{\"email\":[\"Ignored.\"]}}", "Invalid email or password."},
            {"422", "{\"errors\":{\"email\":[\"Taken.\"],\"name\":[\"Required.\",\"Too short.\"]}}", "Taken.Required.Too short."},
            {"418", "{\"status\":\"teapot\"}", "An unknown error occurred (Code: 418)"},
            {"500", "<html>boom</html>", "Failed to parse error response (Code: 500)"},
            {"422", "{\"errors\":[\"not an object\"]}", "Failed to parse error response (Code: 422)"},
        };
        for (String[] c : cases) {
            // One path is reused and its answer is replaced for each case.
            answers.put("/e", new String[] {c[0], c[1]});
            // The raw body is the assertion message, so a failure names the case that broke.
            assertEquals(c[1], new ApiResponse.Error(c[2], Integer.parseInt(c[0])), get(base + "e"));
        }
    }
}
