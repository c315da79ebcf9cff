/*
 * Checks the server-config fetcher, log forwarding and shared pluralizing and date helpers under
 * Robolectric. Before each test a local HTTP server on a free port answers config requests by
 * path. update waits for the fetch callback, so each test can then read the resulting choice
 * through getCurrentServerConfig. The date test pins the device zone to UTC and restores it
 * afterwards.
 */
package com.evletor.apps.android.ticketing;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;



import com.evletor.apps.android.ticketing.helpers.CesServerHelper.CesServerConfig;
import com.evletor.apps.android.ticketing.helpers.EventDateView;
import com.evletor.apps.android.ticketing.helpers.FormatUtils;
import com.evletor.apps.android.ticketing.helpers.KtExtenstionsKt;
import com.evletor.apps.android.ticketing.models.parsemodels.Event;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Server config, crash-log forwarding, the shared helper rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class HelpersTest {
    /**
     * The server the config helper falls back to when no stored config is live.
     */
    private static final String DEFAULT_SERVER = "https://parse.backend.example:1337/parse/";
    private HttpServer http;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void serveConfigs() throws Exception {
        // Port 0 asks the OS for a free port, and update reads the actual port back from the
        // server address.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The three known paths return configs with a past, a future or no liveDate. Any other
            // path gets a body that is not JSON.
            String body = path.equals("/past") ? "{\"serverURL\":\"http://127.0.0.1/parse\",\"liveDate\":\"2020-01-01T00:00:00-0600\"}"
                    : path.equals("/future") ? "{\"serverURL\":\"http://127.0.0.1/parse\",\"liveDate\":\"2999-01-01T00:00:00-0600\"}"
                    : path.equals("/nodate") ? "{\"serverURL\":\"http://127.0.0.1/parse\"}"
                    : "not json";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Only /missing gets a 404. The length header matches the UTF-8 byte count written.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
    }

    @After
    public void stop() {
        http.stop(0);
    }

    private boolean update(String path) {
        // The one-slot array carries the callback's success flag out of the lambda. await polls
        // until the flag is set, and the Boolean unboxes on return.
        Boolean[] result = new Boolean[1];
        new CesServerConfig().updateServerConfig("http://127.0.0.1:" + http.getAddress().getPort() + path, context, success -> {
            result[0] = success;
            return kotlin.Unit.INSTANCE;
        });
        BackendTest.await("server config " + path, () -> result[0] != null);
        return result[0];
    }

    @Test
    public void storedServerIsUsedOnceItsLiveDateHasPassed() {
        assertTrue(update("/nodate")); // no live date: live at once
        assertTrue(update("/past"));
        assertEquals("http://127.0.0.1/parse/", new CesServerConfig().getCurrentServerConfig(context));
    }

    @Test
    public void defaultServerIsUsedBeforeTheLiveDate() {
        assertTrue(update("/future"));
        // A live date in the future keeps the default server even though the fetch succeeded.
        assertEquals(DEFAULT_SERVER, new CesServerConfig().getCurrentServerConfig(context));
    }

    @Test
    public void failedFetchOrBadJsonStoresNothing() {
        // A 404 and a body that is not JSON both report false and leave the default in place.
        assertFalse(update("/missing"));
        assertFalse(update("/bad"));
        assertEquals(DEFAULT_SERVER, new CesServerConfig().getCurrentServerConfig(context));
    }

    @Test
    public void logLinesFromDebugUpReachTheCrashReporter() {
        timber.log.Timber.v("line-v");
        timber.log.Timber.i("line-i");
        timber.log.Timber.d("line-d");
        timber.log.Timber.w("line-w");
        timber.log.Timber.e(new IllegalStateException("boom"), "line-e");
        timber.log.Timber.wtf("line-a");
        List<String> forwarded = new ArrayList<>();
        boolean exception = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Counts only lines under the app's tag prefix that carry this test's message prefix.
            // Each is recorded as its priority number followed by the six-character message, so a
            // debug line becomes "3line-d".
            if (item.tag.startsWith("com.android.ticketing") && item.msg.startsWith("line-")) forwarded.add(item.type + item.msg.substring(0, 6));
            // Separately, the thrown exception must reach a log entry tagged Crashlytics that
            // carries the throwable.
            exception |= item.tag.equals("Crashlytics") && item.throwable != null && "boom".equals(item.throwable.getMessage());
        }
        // Verbose and info lines must be absent, and the remaining four must appear in call order.
        assertEquals(Arrays.asList(Log.DEBUG + "line-d", Log.WARN + "line-w", Log.ERROR + "line-e", Log.ASSERT + "line-a"), forwarded);
        assertTrue(exception);
    }

    @Test
    public void pluralizeTakesThePluralForZeroAndMany() {
        // Zero and counts above one take the plural "s"; a count of one keeps the singular.
        assertEquals("tickets", KtExtenstionsKt.pluralize("ticket", 0));
        assertEquals("ticket", KtExtenstionsKt.pluralize("ticket", 1));
        assertEquals("tickets", KtExtenstionsKt.pluralize("ticket", 2));
        // pluralizeWord uses the given plural phrase instead of adding an "s".
        assertEquals("people are going", KtExtenstionsKt.pluralizeWord("person is going", 3, "people are going"));
        assertEquals("person is going", KtExtenstionsKt.pluralizeWord("person is going", 1, "people are going"));
    }

    @Test
    public void datesShowInUsCentralWhateverTheDeviceZone() {
        TimeZone device = TimeZone.getDefault();
        // A UTC device zone makes any conversion to US/Central visible.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Date date = new Date(1783125000000L); // 2026-07-04T00:30:00Z
            Event event = new Event();
            event.setEventDate(date);
            // 00:30 UTC is 19:30 on the previous day in US/Central during daylight time, five
            // hours behind.
            assertEquals("Fri, Jul 3, 2026 at 07:30 PM", event.getEventDateFormatted());
            EventDateView view = new EventDateView(context);
            view.setEventDay(date);
            view.setEventMonth(date);
            view.setEventTime(date);
            assertEquals(Arrays.asList("3", "Jul", "07:30 PM"), Arrays.asList(text(view, R.id.txt_event_day), text(view, R.id.txt_event_month), text(view, R.id.txt_event_time)));
            // The expected value is the UTC clock time, so with a null third argument the
            // formatter follows the device zone set above.
            assertEquals("2026-07-04 00:30", FormatUtils.getDateFormatted(date, "yyyy-MM-dd HH:mm", null));
        } finally {
            TimeZone.setDefault(device);
        }
    }

    private static String text(EventDateView view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
