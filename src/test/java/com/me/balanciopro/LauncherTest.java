/*
 * Checks that this package's launcher intent resolves first to SignInActivity, and that building
 * that activity with the same intent shows a sign-in form offering password recovery and Google
 * sign-in.
 */
package com.me.balanciopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.me.balanciopro.activities.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The app starts: the manifest's launcher is the sign-in screen, and it shows its form. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherActivityShowsSignIn() throws Exception {
        // The intent is limited to this package, so only the app's own launcher activities are
        // returned; the first one is checked.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(SignInActivity.class.getName(), launchers.get(0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(SignInActivity.class, main).setup().get();
        String screen = Ui.text(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Forgot password?") && screen.contains("Continue with Google"));
    }
}
