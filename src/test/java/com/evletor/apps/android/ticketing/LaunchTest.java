/*
 * Drives the app's launch path under Robolectric against a backend. With no user, the splash
 * screen routes to login. Login either refuses the input or signs in and hands back to the splash,
 * which routes by role to the profile or the admin events screen. UI state is read from the
 * window's text and server state through rest queries. launchAs polls the server until the Parse
 * installation belongs to the launched user, then reads back its push channels.
 */
package com.evletor.apps.android.ticketing;

import android.widget.Button;
import android.widget.EditText;

import com.evletor.apps.android.ticketing.activities.AdminEventsActivity;
import com.evletor.apps.android.ticketing.activities.LoginActivity;
import com.evletor.apps.android.ticketing.activities.ProfileActivity;
import com.evletor.apps.android.ticketing.activities.SplashScreenActivity;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch and route, log in, installation channels. */
public class LaunchTest extends BackendTest {

    /**
     * Works only with no current user, since it expects the splash to route to login. It returns
     * right after the click without waiting, so callers await the outcome.
     */
    private LoginActivity logIn(String username, String password) {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        LoginActivity login = next(splash, LoginActivity.class);
        ((EditText) login.findViewById(R.id.txt_username)).setText(username);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /**
     * Searches every text under the decor view, so a message drawn anywhere in the window counts,
     * not only one in the content layout.
     */
    private static boolean shows(android.app.Activity a, String text) {
        return texts(a.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void noUserGoesToLoginWhichRefusesAnEmptyField() {
        LoginActivity login = logIn("alice", "");
        await("refusal", () -> shows(login, "Please enter your username and password!"));
        // The refusal comes before any sign-in, so the current user stays null.
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void backDuringTheSplashDelayOpensNothing() throws Exception {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Backing out is played as pause, stop and destroy, all before the splash delay has run.
        splash.pause().stop().destroy();
        // Waits real time past the delay with 500 ms to spare. It then drains the main looper so
        // anything posted to it runs before the check that no activity was started.
        Thread.sleep(SplashScreenActivity.SPLASH_SCREEN_DELAY + 500);
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsParseErrorAndLogsNoOneIn() {
        LoginActivity login = logIn("alice", "wrong");
        await("error", () -> shows(login, "Invalid username/password."));
        assertNull(ParseUser.getCurrentUser());
        // After a failed attempt the login button is visible again, so the user can retry.
        assertEquals(Button.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());
    }

    @Test
    public void employeeLogsInAndIsRoutedToProfile() {
        LoginActivity login = logIn("alice", PASSWORD);
        // A successful login goes back through the splash, which does the role routing.
        SplashScreenActivity splash = next(login, SplashScreenActivity.class);
        assertEquals("alice", ParseUser.getCurrentUser().getUsername());
        next(splash, ProfileActivity.class);
    }

    @Test
    public void adminIsRoutedToAdminEvents() throws Exception {
        // Signs in without the login screen, so the splash built next routes straight on the
        // current user's role.
        login("admin");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        next(splash, AdminEventsActivity.class);
    }

    /** Launches as the given user and waits until the installation is theirs, then returns its channels. */
    private static List<String> launchAs(String username) throws Exception {
        ParseUser user = login(username);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        String id = ParseInstallation.getCurrentInstallation().getInstallationId();
        // One-slot array so the polling lambda can hand the matched record to the code after
        // await.
        JSONObject[] found = new JSONObject[1];
        // Polls until the record has channels and its currentUser points at this user, so a record
        // still saved for an earlier launchAs user does not pass.
        await("installation saved for " + username, () -> {
            try {
                JSONArray r = rest("GET", "installations?where=" + java.net.URLEncoder.encode("{\"installationId\":\"" + id + "\"}", "UTF-8"), null).getJSONArray("results");
                found[0] = r.length() == 0 ? null : r.getJSONObject(0);
                return found[0] != null && found[0].has("channels") && found[0].has("currentUser")
                        && found[0].getJSONObject("currentUser").getString("objectId").equals(user.getObjectId());
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so REST and JSON failures are
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
        List<String> channels = new java.util.ArrayList<>();
        for (int i = 0; i < found[0].getJSONArray("channels").length(); i++) channels.add(found[0].getJSONArray("channels").getString(i));
        // The first channel must be the user's own group id. The assertion message prints the
        // whole list.
        assertEquals(channels.toString(), ((com.evletor.apps.android.ticketing.models.parsemodels.User) user).getGroup().getObjectId(), channels.get(0));
        return channels;
    }

    @Test
    public void launchStoresUserAndGroupChannelsOnTheInstallation() throws Exception {
        assertEquals(3, launchAs("bob").size()); // his own group and his two interest groups
        assertEquals(1, launchAs("dave").size()); // no interest group: his own group alone
    }
}
