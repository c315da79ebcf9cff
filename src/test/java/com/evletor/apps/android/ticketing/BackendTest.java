package com.evletor.apps.android.ticketing;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the local Parse Server (stubs/parse-server): each test
 * starts from the seed data, with the real MyApplication (through TestApp).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class BackendTest {
    public static final String SERVER = System.getProperty("parse.server", "http://127.0.0.1:1337/parse/");
    public static final String PASSWORD = "password1";

    @Before
    public void seed() throws Exception {
        Process p = new ProcessBuilder("node", "stubs/parse-server/seed.js").redirectErrorStream(true).start();
        String out = read(p.getInputStream());
        assertEquals("seed failed: " + out, 0, p.waitFor());
        // The Snackbar queue is a static of the material library: a message left from an earlier test's screen
        // would hold back this test's messages (on a device, each launch starts with a new process).
        java.lang.reflect.Field queue = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        queue.setAccessible(true);
        queue.set(null, null);
    }

    /** Lets answers still in flight land while this test's screens exist, so none reaches the next test. */
    @After
    public void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Logs a seeded user in, as LoginActivity would. */
    public static ParseUser login(String username) throws Exception {
        return ParseUser.logIn(username, PASSWORD);
    }

    /** Idles the main looper (where Parse delivers its callbacks) until the condition holds. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the activity starts the expected one (earlier starts are passed over) and returns its Intent. */
    public static Intent started(Activity from, Class<?> expected) {
        Intent[] started = new Intent[1];
        await(expected.getSimpleName(), () -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(expected.getName())) started[0] = i;
            return started[0] != null;
        });
        return started[0];
    }

    /** Waits until the activity starts the expected one, then builds and shows it. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        return Robolectric.buildActivity(expected, started(from, expected)).setup().get();
    }

    /** The texts shown in a view tree, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            boolean hidden = text.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod;
            out.add(hidden ? text.getText().toString().replaceAll(".", "*") : text.getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** Test code only: gives the user's billing customer a card, so the billing stand-in answers paid. */
    public static void makePaid(String username) throws Exception {
        String where = java.net.URLEncoder.encode("{\"customerId\":\"cus_" + username + "\"}", "UTF-8");
        String id = rest("GET", "classes/BillingCustomer?where=" + where, null).getJSONArray("results").getJSONObject(0).getString("objectId");
        rest("PUT", "classes/BillingCustomer/" + id, "{\"cards\":[{\"id\":\"card_test\",\"brand\":\"Visa\",\"last4\":\"4242\",\"exp_month\":12,\"exp_year\":2030}]}");
    }

    /** A master-key REST call to the local server, as test code reaches the backend's stand-ins. */
    public static JSONObject rest(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APP_ID");
        c.setRequestProperty("X-Parse-Master-Key", System.getenv().getOrDefault("PARSE_MASTER_KEY", "localMasterKey"));
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        JSONObject json = new JSONObject(read(in));
        assertNotNull(json);
        return json;
    }

    private static String read(InputStream in) {
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
