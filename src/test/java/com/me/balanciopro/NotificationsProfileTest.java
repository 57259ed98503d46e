/*
 * Covers the notifications screen reached from the home bell and the profile screen reached from
 * the home avatar, both run with Robolectric against ApiServer. setUp resets the server, empties
 * the session and api_cache preferences, makes the credential service unavailable and brings the
 * network up. Notifications come from real API calls: joining a record by invite code notifies its
 * creator, and the server also lists a credit points notice. network() swaps the active network's
 * capabilities and then calls each registered network callback, as the system does.
 */
package com.me.balanciopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.me.balanciopro.activities.HomeActivity;
import com.me.balanciopro.activities.NotificationActivity;
import com.me.balanciopro.activities.ProfileActivity;
import com.me.balanciopro.activities.SignInActivity;
import com.me.balanciopro.utils.SessionManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import stubs.api.ApiServer;

/** The notifications list (from the bell) and the profile screen with sign-out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsProfileTest {

    @Before
    public void setUp() {
        ApiServer.shared().reset();
        RuntimeEnvironment.getApplication().getSharedPreferences("balancio_session", Context.MODE_PRIVATE).edit().clear().commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("api_cache", Context.MODE_PRIVATE).edit().clear().commit();
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        network(true);
    }

    /** Sets the active network up or down and tells the app's network callbacks, as the system does. */
    static void network(boolean up) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A new capabilities object has none set. Only when up does it gain internet over Wi-Fi,
        // so down is an empty set.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (up) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        // Changing the shadow's capabilities alone does not reach the app. The loop calls each
        // registered callback, and idling then runs whatever those callbacks posted to the main
        // thread.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent next(Class<?> cls) {
        // The returned intent is the one the previous screen started; callers build the activity
        // from it or check its flags.
        return AccountsTest.next(cls);
    }

    static RecyclerView list(NotificationActivity n) {
        return n.findViewById(R.id.notificationsRecyclerView);
    }

    /**
     * Matches rows by subject text among the laid-out children. A miss reports the list's text.
     */
    static View row(NotificationActivity n, String subject) {
        RecyclerView rv = list(n);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (subject.equals(((TextView) row.findViewById(R.id.notification_subject)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + subject + " in\n" + Ui.text(rv));
    }

    /**
     * Reads the unread state from the dot and asserts that the mark-as-read button agrees, so
     * every check on a row also proves the two stay in step.
     */
    static boolean unread(View row) {
        boolean dot = row.findViewById(R.id.read_indicator).getVisibility() == View.VISIBLE;
        assertEquals(dot, row.findViewById(R.id.mark_as_read_button).getVisibility() == View.VISIBLE);
        return dot;
    }

    /**
     * Waits until the adapter holds count items and the RecyclerView has laid out that many
     * children, so row() can find every one of them.
     */
    static void rows(NotificationActivity n, int count) {
        Ui.waitFor(count + " notifications", () -> list(n).getAdapter() != null && list(n).getAdapter().getItemCount() == count
                && list(n).getChildCount() == count);
    }

    /** A user who joins the record with the invite code, which notifies its creator. */
    static void joins(String username, JSONObject record) throws Exception {
        // Registers a new user and joins the record with its invite code. The record's creator
        // receives the join notification.
        JSONObject login = Ui.register(username, username + "@example.com", "secret123");
        Ui.api("PUT", "records/join/" + record.getInt("record_invite_code") + "/" + login.getJSONObject("user").getInt("id"),
                login.getString("access_token"), null);
    }

    @Test
    public void notificationsFromTheBell() throws Exception {
        String token = Ui.signedIn("ann", "ann@example.com", "secret123");
        JSONObject shop = Ui.api("POST", "records", token, new JSONObject().put("record_name", "Shop")
                .put("record_currency_code", "USD")).getJSONObject("record");
        // Two notifications are expected from here on: this join and the credit points notice.
        joins("bob", shop);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The click only starts the activity, which is then built from the intent the click
        // produced.
        home.findViewById(R.id.imageView).performClick();
        NotificationActivity n = Robolectric.buildActivity(NotificationActivity.class, next(NotificationActivity.class)).setup().get();
        rows(n, 2);
        String screen = Ui.text(list(n));
        assertTrue(screen, screen.contains("bob joined \"Shop\"\nbob joined your record \"Shop\" with its invite code.\njust now\nMark as read"));
        assertTrue(screen, screen.contains("Credit points added\n50 credit points from your Free plan were added to your balance."));
        assertTrue(unread(row(n, "bob joined \"Shop\"")) && unread(row(n, "Credit points added")));
        Ui.screenshot(n, "notifications");

        row(n, "bob joined \"Shop\"").findViewById(R.id.mark_as_read_button).performClick();
        // Marking a notification read keeps it in the list, which still has two rows, and hides
        // its dot and button. The other row stays unread.
        Ui.waitFor("marked read", () -> list(n).getChildCount() == 2 && !unread(row(n, "bob joined \"Shop\"")));
        assertTrue(unread(row(n, "Credit points added")));

        // pull to refresh shows a notification that arrived meanwhile
        joins("cy", shop);
        // The same reflection on mListener that a pull gesture would trigger, used here to reload
        // the list.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(n.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        rows(n, 3);
        assertTrue(unread(row(n, "cy joined \"Shop\"")));
        // The newest notification is listed first.
        assertEquals("cy joined \"Shop\"", ((TextView) list(n).getChildAt(0).findViewById(R.id.notification_subject)).getText().toString());
    }

    @Test
    public void emptyStateNetworkBannerAndOfflineMessage() throws Exception {
        Ui.signedIn("ann", "ann@example.com", "secret123");
        // Clearing the store's notes map under its lock removes every notification, so the list
        // comes back empty.
        Object store = Ui.serverLock();
        synchronized (store) {
            ((Map<?, ?>) Ui.field(store, "notes")).clear();
        }
        NotificationActivity n = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // The empty view replaces the list, which is GONE.
        Ui.waitFor("the empty state", () -> n.findViewById(R.id.empty_folder_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list(n).getVisibility());

        View banner = n.findViewById(R.id.network_status_banner_container);
        TextView bannerText = n.findViewById(R.id.network_status_banner);
        // Going offline shows the banner with "Disconnected".
        network(false);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Disconnected", bannerText.getText().toString());
        Ui.screenshot(n, "notifications-empty-disconnected");
        // After 15 seconds of simulated time the banner has hidden itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(View.GONE, banner.getVisibility());
        // A screen opened while offline shows the no-connection message instead of the list, and
        // its progress bar is not left showing.
        NotificationActivity offline = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Ui.text(offline.getWindow().getDecorView()).contains("No internet connection. Please check your network."));
        assertEquals(View.GONE, offline.findViewById(R.id.progressBar).getVisibility());

        // When the network comes back, the first screen's banner shows again, now reading
        // "Connected".
        network(true);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Connected", bannerText.getText().toString());
    }

    @Test
    public void profileShowsTheUserAndSignsOut() throws Exception {
        Ui.signedIn("ann", "ann@example.com", "secret123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.imageView2).performClick();
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, next(ProfileActivity.class)).setup().get();
        String screen = Ui.text(p.getWindow().getDecorView());
        assertTrue(screen, screen.contains("ann\nann@example.com\nSign out"));
        // The avatar loads asynchronously, so the screenshot waits until the image view has a
        // drawable.
        Ui.waitFor("the avatar", () -> ((android.widget.ImageView) p.findViewById(R.id.profile_image)).getDrawable() != null);
        Ui.screenshot(p, "profile");

        p.findViewById(R.id.sign_out_button).performClick();
        Intent signIn = next(SignInActivity.class);
        // Sign-out must start sign-in as a new task that clears the old one, so Back cannot return
        // to the signed-in screens. Only these two flag bits are compared.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, signIn.getFlags() & flags);
        assertTrue(p.isFinishing());
        SessionManager session = new SessionManager(p);
        // The session is wiped: there is no token, and the user id is -1.
        assertNull(session.getAccessToken());
        assertEquals(-1, session.getUserId());
        // AuthUtils.signOut reached the credential provider and came back
        Ui.waitFor("credentials cleared", () -> ShadowLog.getLogsForTag("AuthUtils").stream()
                .anyMatch(l -> l.type == Log.DEBUG && l.msg.contains("Credential state cleared")));
    }
}
