package com.me.balanciopro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.api.ApiServer;

/**
 * The start program (README): starts the stand-in API server, launches the manifest's launcher activity in
 * Robolectric, prints what the first screen shows and saves target/screenshots/start.png.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartApp {

    /**
     * The first launcher activity found in this app's package is started with the launcher intent,
     * as a tap on the home icon would.
     */
    @Test
    public void start() throws Exception {
        // Called before launch so the API server is up when the first screen makes its requests.
        ApiServer.shared();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws if the manifest declares no launcher activity for this package.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start and resume, so the views are laid out before their text is
        // read.
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        System.out.println("== " + type.getSimpleName() + " ==");
        System.out.print(Ui.text(activity.getWindow().getDecorView()));
        System.out.println("screenshot: " + Ui.screenshot(activity, "start").getAbsolutePath());
    }
}
