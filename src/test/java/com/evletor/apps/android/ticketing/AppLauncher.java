/*
 * Starts the app at its splash screen with a launcher Intent and walks through the screens it
 * opens. For each screen, settle() runs the main looper until it starts another activity or its
 * time runs out, and print() writes the screen's texts. The started Intent's component is then
 * built as the next screen. The first time the walk halts on LoginActivity, it fills in the
 * credentials, taps the button and settles again. The walk ends when a screen starts nothing.
 * Messages seen while settling are printed once each, tracked in a shared set.
 */
package com.evletor.apps.android.ticketing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evletor.apps.android.ticketing.activities.LoginActivity;
import com.evletor.apps.android.ticketing.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's launcher (bash start.sh), not a test: runs the app in its host as a device launches it,
 * logs in through LoginActivity with -Dlauncher.user / -Dlauncher.password, follows each screen the app starts
 * until it settles, and prints each screen's class, title and visible texts (lines starting "@@ "), and each
 * message (Snackbar, dialog, toast) as it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AppLauncher {
    /**
     * Identity, not equals, decides what was already printed, so each Snackbar view, dialog or
     * toast is reported once across all screens.
     */
    private static final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class, main).setup().get();
        boolean loggedIn = false;
        while (screen != null) {
            Intent next = settle(screen);
            print(screen);
            // Only a login screen that started nothing by itself gets the credentials, and only
            // once. A failed log-in then leaves next null and ends the walk instead of retrying.
            if (next == null && screen instanceof LoginActivity && !loggedIn) {
                ((EditText) screen.findViewById(R.id.txt_username)).setText(System.getProperty("launcher.user", "alice"));
                ((EditText) screen.findViewById(R.id.txt_password)).setText(System.getProperty("launcher.password", BackendTest.PASSWORD));
                screen.findViewById(R.id.btn_login).performClick();
                loggedIn = true;
                next = settle(screen);
                print(screen);
            }
            // The component's class name is loaded as an Activity subclass, and the new screen
            // receives the same Intent, extras included.
            screen = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    /** Runs the screen until it starts another (returned) or nothing changes for 6 s. */
    private static Intent settle(Activity screen) throws InterruptedException {
        // The deadline is set once on entry, so a screen is watched for at most 6 seconds in
        // total.
        long quietUntil = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < quietUntil) {
            // Each pass advances the looper clock 50 ms, so delayed posts come due, then sleeps 20
            // ms of real time so background work can progress.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            messages(screen);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        return null;
    }

    private static void messages(Activity screen) {
        View bar = screen.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Toast toast = ShadowToast.getLatestToast();
        // isShown requires the Snackbar text and all its parents to be visible. seen.add returns
        // false for anything already printed.
        if (bar != null && bar.isShown() && seen.add(bar)) System.out.println("@@ >> message: " + ((TextView) bar).getText());
        if (dialog != null && dialog.isShowing() && seen.add(dialog)) {
            System.out.println("@@ >> dialog: " + String.join(" | ", BackendTest.texts(dialog.getWindow().getDecorView())));
        }
        if (toast != null && seen.add(toast)) System.out.println("@@ >> toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void print(Activity screen) {
        System.out.println("@@ == " + screen.getClass().getSimpleName() + " | title: " + screen.getTitle());
        for (String text : BackendTest.texts(screen.getWindow().getDecorView())) {
            // Blank texts are skipped and line breaks are flattened, so each text stays on a
            // single "@@ " line.
            if (!text.trim().isEmpty()) System.out.println("@@    " + text.replace('\n', ' '));
        }
    }
}
