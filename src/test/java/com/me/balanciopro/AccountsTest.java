/*
 * Drives the sign-in, sign-up, password reset and Google flows through real activities under
 * Robolectric, against an in-process stub API server. It checks on-screen text, started
 * activities, dialogs and the stored session. setUp gives each test a reset server, empty session
 * and cache preferences, and an online network. Helpers type into fields, click and drain the main
 * looper, and poll through Ui.waitFor for text or a started activity. offline cuts internet by
 * emptying the active network's capabilities. Direct API calls through Ui.api and login check
 * effects on the server, such as whether an account or password exists.
 */
package com.me.balanciopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.me.balanciopro.activities.ForgotPasswordActivity;
import com.me.balanciopro.activities.HomeActivity;
import com.me.balanciopro.activities.SignInActivity;
import com.me.balanciopro.activities.SignUpActivity;
import com.me.balanciopro.utils.SessionManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.api.ApiServer;
import stubs.google.GoogleSignInStandIn;

/** Sign in, sign up with the emailed code, reset a password, Google sign-in, password toggles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountsTest {

    /**
     * Runs before each test so that no server state, token, cached response or offline state
     * carries over; commit writes synchronously, so the clears are finished before any activity
     * reads the preferences.
     */
    @Before
    public void setUp() {
        ApiServer.shared().reset();
        RuntimeEnvironment.getApplication().getSharedPreferences("balancio_session", Context.MODE_PRIVATE).edit().clear().commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("api_cache", Context.MODE_PRIVATE).edit().clear().commit();
        Ui.online();
        // a device without the framework credential service: androidx.credentials uses the manifest's stand-in
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
    }

    /**
     * Gathers the text of the whole window's view tree through Ui.text, so see() matches a message
     * anywhere on the activity's screen rather than in one chosen view.
     */
    static String screen(Activity a) {
        return Ui.text(a.getWindow().getDecorView());
    }

    /**
     * setText replaces the content and fires the field's text watchers, as typing would; the
     * pasted-code check relies on this.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Idling the main looper runs whatever the click posted there; work on other threads is left
     * to see() and next(), which poll.
     */
    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls instead of checking once because responses can arrive after the click returns; the
     * quotes show the exact expected text in a timeout message.
     */
    static void see(Activity a, String text) {
        Ui.waitFor("\"" + text + "\"", () -> screen(a).contains(text));
    }

    /**
     * Takes the next started Intent from the application's queue, fails if it targets another
     * class, and returns it so the test can build that activity with the same extras.
     */
    static Intent next(Class<?> cls) {
        // A one-element array lets the lambda hand the Intent out, because a lambda cannot assign
        // a local variable.
        Intent[] out = new Intent[1];
        Ui.waitFor(cls.getSimpleName() + " started", () -> {
            out[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return out[0] != null;
        });
        assertEquals(cls.getName(), out[0].getComponent().getClassName());
        return out[0];
    }

    /**
     * Gives the active network an empty capability set, so the internet capability is absent while
     * the network itself stays.
     */
    static void offline() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
    }

    /**
     * Logs in against the server directly, bypassing the UI; the tests expect an AssertionError
     * from it when the credentials are refused.
     */
    static JSONObject login(String email, String password) throws Exception {
        return Ui.api("POST", "auth/login", null, new JSONObject().put("email", email).put("password", password));
    }

    /**
     * Waits until the latest dialog is showing and is not before; passing the dismissed dialog
     * waits for its replacement, and null accepts any showing dialog.
     */
    static Dialog dialogOpened(Dialog before) {
        Ui.waitFor("the code dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reaches sign-up the way a user does, through the sign-in link, and fills all four fields for
     * user bob; the passwords are parameters so a test can make them differ.
     */
    static SignUpActivity signUpForm(String password, String confirmation) {
        SignInActivity in = Robolectric.buildActivity(SignInActivity.class).setup().get();
        click(in, R.id.signUpText);
        SignUpActivity up = Robolectric.buildActivity(SignUpActivity.class, next(SignUpActivity.class)).setup().get();
        type(up, R.id.editUsernameText, "bob");
        type(up, R.id.editEmailText, "bob@example.com");
        type(up, R.id.editPassText, password);
        type(up, R.id.editConfPassText, confirmation);
        return up;
    }

    @Test
    public void signInWithEmail() throws Exception {
        Ui.register("ann", "ann@example.com", "secret123");
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // The email has surrounding spaces and the password is blank, so the empty-field check
        // fires first; the spaces stay for the later successful sign-in, which shows they are
        // trimmed.
        type(a, R.id.editEmailText, " ann@example.com ");
        click(a, R.id.signInBtn);
        see(a, "Please fill all fields.");

        // One character off from the registered password.
        type(a, R.id.editPassText, "secret124");
        click(a, R.id.signInBtn);
        see(a, "Invalid email or password.");
        // a 422, not a 401: no "Session expired" and no restart
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Ui.screenshot(a, "accounts-sign-in");

        // With the network cut, the same form gets the no-internet message instead of the server's
        // answer.
        offline();
        click(a, R.id.signInBtn);
        see(a, "No internet connection. Please check your network.");

        Ui.online();
        type(a, R.id.editPassText, "secret123");
        click(a, R.id.signInBtn);
        // Success both starts HomeActivity and finishes the sign-in screen, then stores the
        // profile and a positive user id.
        next(HomeActivity.class);
        assertTrue(a.isFinishing());
        SessionManager session = new SessionManager(a);
        assertEquals("ann", session.getUsername());
        assertEquals("ann@example.com", session.getEmail());
        // A user registered without a picture has "/" as the image URL here.
        assertEquals("/", session.getImageUrl());
        assertTrue(session.getUserId() > 0 && session.getAccessToken() != null);
    }

    @Test
    public void signUpWithTheEmailedCode() throws Exception {
        // The confirmation lacks the last character of pw12345, which triggers the mismatch
        // message.
        SignUpActivity up = signUpForm("pw12345", "pw1234");
        click(up, R.id.signUpBtn);
        see(up, "Passwords do not match.");

        type(up, R.id.editConfPassText, "pw12345");
        click(up, R.id.signUpBtn);
        // Passing null accepts the first showing dialog of this test.
        Dialog d = dialogOpened(null);
        see(up, "Verification code sent to your email.");
        Ui.screenshot(up, "accounts-sign-up");
        // a pasted code fills all six boxes
        String code = ApiServer.shared().verificationCode("bob@example.com");
        ((EditText) d.findViewById(R.id.editTextNumber1)).setText(code);
        // With six boxes, box i must hold character i of the code, and focus ends on the last box.
        int[] boxes = {R.id.editTextNumber1, R.id.editTextNumber2, R.id.editTextNumber3, R.id.editTextNumber4,
                R.id.editTextNumber5, R.id.editTextNumber6};
        for (int i = 0; i < 6; i++) assertEquals(code.substring(i, i + 1), ((EditText) d.findViewById(boxes[i])).getText().toString());
        assertTrue(d.findViewById(R.id.editTextNumber6).isFocused());

        // Verifying completes registration and returns to sign-in; the login at the end shows the
        // account exists with the typed password.
        d.findViewById(R.id.verifyBtn).performClick();
        next(SignInActivity.class);
        see(up, "Registration successful! Redirecting to sign in...");
        assertTrue(up.isFinishing());
        assertEquals("bob", login("bob@example.com", "pw12345").getJSONObject("user").getString("username"));
    }

    @Test
    public void codeDialogMovesBackResendsAfter30sAndRefusesAWrongCode() {
        SignUpActivity up = signUpForm("pw12345", "pw12345");
        click(up, R.id.signUpBtn);
        Dialog d = dialogOpened(null);
        EditText first = d.findViewById(R.id.editTextNumber1), second = d.findViewById(R.id.editTextNumber2);
        // One digit moves focus forward, and DEL in the empty second box moves it back.
        first.setText("4");
        assertTrue(second.isFocused());
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(first.isFocused());

        TextView resend = d.findViewById(R.id.resendCodeBtn), timeLeft = d.findViewById(R.id.timeLeft);
        assertFalse(resend.isEnabled());
        // The label reads 30s, or 29s if a tick has already passed.
        assertTrue(timeLeft.getText().toString(), timeLeft.getText().toString().matches("\\((30|29)s\\)"));
        // At 29 seconds resend is still off; one more second ends the 30-second countdown, enables
        // resend and clears the label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(resend.isEnabled());
        assertEquals("", timeLeft.getText().toString());

        String code = ApiServer.shared().verificationCode("bob@example.com");
        // Resend closes the current dialog and opens a new one.
        resend.performClick();
        assertFalse(d.isShowing());
        Dialog again = dialogOpened(d);
        assertNotSame(d, again);
        // Picks whichever of two fixed codes differs from the current one, so the wrong code
        // cannot match by chance.
        String wrong = ApiServer.shared().verificationCode("bob@example.com").equals("123456") ? "654321" : "123456";
        ((EditText) again.findViewById(R.id.editTextNumber1)).setText(wrong);
        again.findViewById(R.id.verifyBtn).performClick();
        see(up, "Invalid or expired verification code.");
        assertFalse(up.isFinishing());
        // No account may exist after the refused code.
        assertThrows(AssertionError.class, () -> login("bob@example.com", "pw12345"));
    }

    @Test
    public void resetAForgottenPassword() throws Exception {
        Ui.register("cy", "cy@example.com", "oldpass1");
        SignInActivity in = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // textView14 opens the forgot-password screen.
        click(in, R.id.textView14);
        ForgotPasswordActivity f = Robolectric.buildActivity(ForgotPasswordActivity.class, next(ForgotPasswordActivity.class)).setup().get();
        // An empty email is refused with a message.
        click(f, R.id.sendCodeBtn);
        see(f, "Please enter your email.");

        type(f, R.id.editEmailText, "cy@example.com");
        click(f, R.id.sendCodeBtn);
        // Sending the code hides the email step and shows the reset step in the same activity.
        Ui.waitFor("the reset fields", () -> f.findViewById(R.id.resetPasswordLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, f.findViewById(R.id.emailLayout).getVisibility());
        type(f, R.id.editCodeText, ApiServer.shared().verificationCode("cy@example.com"));
        type(f, R.id.editNewPassText, "newpass1");
        type(f, R.id.editConfirmPassText, "newpass2");
        click(f, R.id.resetPasswordBtn);
        see(f, "Passwords do not match.");

        type(f, R.id.editConfirmPassText, "newpass1");
        click(f, R.id.resetPasswordBtn);
        see(f, "Password reset successfully! Redirecting to sign in...");
        Ui.screenshot(f, "accounts-forgot-password");
        // The success message appears first, and the screen moves to sign-in only after 3 seconds.
        assertFalse(f.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        next(SignInActivity.class);
        assertTrue(f.isFinishing());
        assertEquals("cy", login("cy@example.com", "newpass1").getJSONObject("user").getString("username"));
        assertThrows(AssertionError.class, () -> login("cy@example.com", "oldpass1"));
    }

    @Test
    public void resetCodeAskedAgainShowsTheResetFieldsAndAnUnknownEmailClosesAfter3s() throws Exception {
        Ui.register("dee", "dee@example.com", "oldpass1");
        // Requesting a code directly first means the screen's request meets a code that was
        // already sent.
        Ui.api("POST", "auth/verification-code", null, new JSONObject().put("email", "dee@example.com"));
        ForgotPasswordActivity f = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        type(f, R.id.editEmailText, "dee@example.com");
        click(f, R.id.sendCodeBtn);
        // That answer still moves on to the reset step and hides the send button.
        see(f, "Please use the recently sent verification code.");
        assertEquals(View.VISIBLE, f.findViewById(R.id.resetPasswordLayout).getVisibility());
        assertEquals(View.GONE, f.findViewById(R.id.sendCodeBtn).getVisibility());

        // an unknown email: the send step can't tell it from a sign-up, so the 404 comes with the reset
        ForgotPasswordActivity g = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        type(g, R.id.editEmailText, "nobody@example.com");
        click(g, R.id.sendCodeBtn);
        Ui.waitFor("the reset fields", () -> g.findViewById(R.id.resetPasswordLayout).getVisibility() == View.VISIBLE);
        type(g, R.id.editCodeText, ApiServer.shared().verificationCode("nobody@example.com"));
        type(g, R.id.editNewPassText, "newpass1");
        type(g, R.id.editConfirmPassText, "newpass1");
        click(g, R.id.resetPasswordBtn);
        // The error stays up for 3 seconds, then the screen finishes without starting sign-in.
        see(g, "We can't find a user with that email address.");
        assertFalse(g.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(g.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void googleSignUpThenSignIn() {
        SignInActivity in = Robolectric.buildActivity(SignInActivity.class).setup().get();
        click(in, R.id.apple_btn);
        see(in, "Apple ID sign in is not available yet.");
        click(in, R.id.google_btn);
        see(in, "No account for " + GoogleSignInStandIn.EMAIL + ". Please sign up with Google first.");

        click(in, R.id.signUpText);
        SignUpActivity up = Robolectric.buildActivity(SignUpActivity.class, next(SignUpActivity.class)).setup().get();
        click(up, R.id.appleBtnSignup);
        see(up, "Apple ID sign in is not available yet.");
        // Google sign-up registers without a code dialog and returns to sign-in.
        click(up, R.id.googleSignupButton);
        next(SignInActivity.class);
        see(up, "Registration successful! Redirecting to sign in...");

        // On a fresh sign-in screen, the same Google account now signs in and stores its name,
        // email and picture.
        SignInActivity again = Robolectric.buildActivity(SignInActivity.class).setup().get();
        click(again, R.id.google_btn);
        next(HomeActivity.class);
        SessionManager session = new SessionManager(again);
        assertEquals(GoogleSignInStandIn.NAME, session.getUsername());
        assertEquals(GoogleSignInStandIn.EMAIL, session.getEmail());
        assertEquals(GoogleSignInStandIn.PICTURE, session.getImageUrl());
    }

    @Test
    public void passwordTogglesShowAndHideOnTheThreeScreens() {
        Activity in = Robolectric.buildActivity(SignInActivity.class).setup().get();
        Activity up = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        Activity f = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        toggles(in, R.id.editPassText, R.id.togglePasswordVisibility);
        toggles(up, R.id.editPassText, R.id.togglePasswordVisibility);
        toggles(up, R.id.editConfPassText, R.id.toggleConfirmPasswordVisibility);
        toggles(f, R.id.editNewPassText, R.id.togglePasswordVisibility);
        toggles(f, R.id.editConfirmPassText, R.id.toggleConfirmPasswordVisibility);
    }

    /**
     * The field starts masked. Two clicks first show, then hide the text, and the icon switches to
     * hide, then to show. The cursor stays at the end, 7 for the 7-character pw12345.
     */
    private static void toggles(Activity a, int field, int toggle) {
        EditText e = a.findViewById(field);
        e.setText("pw12345");
        assertTrue(e.getTransformationMethod() instanceof PasswordTransformationMethod);
        for (int i = 0; i < 2; i++) {
            click(a, toggle);
            assertEquals(i == 0, !(e.getTransformationMethod() instanceof PasswordTransformationMethod));
            assertEquals(i == 0 ? R.drawable.hide : R.drawable.show, icon(a.findViewById(toggle)));
            assertEquals(7, e.getSelectionStart());
        }
    }

    /**
     * A toggle is either an ImageView or a TextView whose icon is the right compound drawable,
     * index 2; getCreatedFromResId gives the resource the drawable was loaded from.
     */
    private static int icon(View v) {
        return shadowOf(v instanceof ImageView ? ((ImageView) v).getDrawable() : ((TextView) v).getCompoundDrawables()[2]).getCreatedFromResId();
    }
}
