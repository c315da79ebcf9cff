package com.evletor.apps.android.ticketing;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.evletor.apps.android.ticketing.activities.LoginActivity;
import com.evletor.apps.android.ticketing.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's launcher (bash start.sh), not a test: runs the app in its host as a device launches it,
 * logs in through LoginActivity with -Dlauncher.user / -Dlauncher.password, follows each screen the app starts
 * until it settles, and prints each screen's class, title and visible texts (lines starting "@@ ").
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class, main).setup().get();
        boolean loggedIn = false;
        while (screen != null) {
            Intent next = settle(screen);
            print(screen);
            if (next == null && screen instanceof LoginActivity && !loggedIn) {
                ((EditText) screen.findViewById(R.id.txt_username)).setText(System.getProperty("launcher.user", "alice"));
                ((EditText) screen.findViewById(R.id.txt_password)).setText(System.getProperty("launcher.password", BackendTest.PASSWORD));
                screen.findViewById(R.id.btn_login).performClick();
                loggedIn = true;
                next = settle(screen);
                print(screen);
            }
            screen = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    /** Runs the screen until it starts another (returned) or nothing changes for 6 s. */
    private static Intent settle(Activity screen) throws InterruptedException {
        long quietUntil = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < quietUntil) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        return null;
    }

    private static void print(Activity screen) {
        System.out.println("@@ == " + screen.getClass().getSimpleName() + " | title: " + screen.getTitle());
        for (String text : BackendTest.texts(screen.getWindow().getDecorView())) {
            if (!text.trim().isEmpty()) System.out.println("@@    " + text.replace('\n', ' '));
        }
    }
}
