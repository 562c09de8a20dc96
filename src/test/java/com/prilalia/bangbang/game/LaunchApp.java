package com.prilalia.bangbang.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's launcher (README, not a test): starts SplashScreen under Robolectric against the
 * running stub server and prints each screen and popup that comes up, for launch.seconds (20);
 * the main looper's clock moves on with the time it waits, so the app's countdowns run as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        Dialog shown = null;
        long end = System.currentTimeMillis() + Long.getLong("launch.seconds", 20) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the clock moves on as the loop sleeps
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, intent).setup().get();
                System.out.println("screen: " + type.getSimpleName());
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                System.out.println("popup: " + AppTest.dialogText(dialog));
            }
            Thread.sleep(50);
        }
    }
}
