/*
 * Exercises ticket requests end to end under Robolectric. It covers the tickets tab on home, the
 * ticket event detail screen, the all events list and the older event detail screen. It also tests
 * the TicketsManager and StripeManager callbacks they rest on. Tests add or change EventRequest,
 * Event and user rows through rest and refresh local Parse objects with fetch where the app reads
 * them. They then build activities and compare their text with server state. Helpers build JSON
 * where clauses and pointers as strings and format dates in US/Central with US locale to match the
 * screens.
 */
package com.evletor.apps.android.ticketing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evletor.apps.android.ticketing.activities.AllEventsActivity;
import com.evletor.apps.android.ticketing.activities.EventDetailActivity;
import com.evletor.apps.android.ticketing.activities.HomeActivity;
import com.evletor.apps.android.ticketing.activities.ProfileActivity;
import com.evletor.apps.android.ticketing.activities.TicketEventDetailActivity;
import com.evletor.apps.android.ticketing.helpers.StripeManager;
import com.evletor.apps.android.ticketing.helpers.TicketsManager;
import com.evletor.apps.android.ticketing.models.parsemodels.Event;
import com.evletor.apps.android.ticketing.models.parsemodels.User;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.parse.ParseUser;
import com.stripe.android.model.Customer;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Tickets tab, ticket event detail, all events, older event detail. */
public class TicketsTest extends BackendTest {
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    private static final String CLOSED = "Ticket requests for this event are closed";
    private static final String NO_GROUP = "You have not been assigned to a Group yet!";
    /**
     * Text shown when the server turns a ticket request down.
     */
    private static final String REFUSED = "Unable to process request, please try again!";

    @Test
    public void ticketsTabShowsRequestStatusesAndReleasedEventsAndOpensDetail() throws Exception {
        login("alice");
        // Three more requests for alice, one pending, one expired and one picked up, join her
        // seeded awarded one.
        addRequest("Stars vs Blues", "\"awarded\":false");
        addRequest("Symphony Night", "\"expired\":true");
        addRequest("Stars vs Kings", "\"awarded\":true,\"pickedUp\":true");
        // The pickup date comes from her awarded, not yet picked-up request. The leading comma is
        // needed because mine splices the text straight after the user pointer.
        Date pickup = iso(find(mine(",\"awarded\":true,\"pickedUp\":false")).getJSONObject(0).getJSONObject("pickupByDate").getString("iso"));
        View tab = ticketsTab();
        RecyclerView mine = tab.findViewById(R.id.ticket_rsvp_recycler);
        await("requests", () -> mine.getAdapter() != null);
        assertEquals("past Holiday Concert left out", 4, mine.getAdapter().getItemCount());
        for (int i = 0; i < 4; i++) {
            // Cards are bound through the adapter rather than read from laid-out children, so all
            // four are checked whatever is on screen.
            View card = card(mine, i);
            TextView status = card.findViewById(R.id.txt_ticket_request_status);
            String title = ((TextView) card.findViewById(R.id.txt_event_title)).getText().toString();
            List<String> shown = texts(card);
            switch (title) {
                case "Mavericks vs Spurs":
                    assertStatus(status, "Tickets awarded!", R.drawable.ic_check_circle_black_24dp, R.color.colorMaterialGreen);
                    // Only the awarded card shows a pickup line, formatted in US/Central as the
                    // screen shows it.
                    assertTrue(shown.toString(), shown.contains("Pickup by: " + central("EEE, MMM d 'at' hh:mm a", pickup)));
                    break;
                case "Stars vs Blues":
                    assertStatus(status, "Request pending", R.drawable.ic_access_time_black_24dp, R.color.colorCES);
                    break;
                case "Symphony Night":
                    assertStatus(status, "Request expired", R.drawable.ic_ticket_request_expired, R.color.colorCES);
                    break;
                case "Stars vs Kings":
                    assertStatus(status, "Tickets picked up", R.drawable.ic_ticket_request_picked_up, R.color.colorMaterialGreen);
                    break;
                default:
                    // Any other title means an unexpected request is listed.
                    fail(title);
            }
            if (!title.equals("Mavericks vs Spurs")) assertFalse(title, shown.stream().anyMatch(t -> t.startsWith("Pickup by")));
        }
        RecyclerView upcoming = tab.findViewById(R.id.upcoming_ticket_events_recycler);
        await("upcoming", () -> upcoming.getAdapter() != null);
        // Upcoming lists two events, Spurs ahead of Blues.
        assertEquals(2, upcoming.getAdapter().getItemCount());
        assertEquals("Mavericks vs Spurs", title(card(upcoming, 0)));
        View blues = card(upcoming, 1);
        assertEquals("Stars vs Blues", title(blues));
        blues.performClick();
        // The card's context is the home activity, which is where the detail intent is started.
        Intent i = started((Activity) blues.getContext(), TicketEventDetailActivity.class);
        TicketEventDetailActivity detail = Robolectric.buildActivity(TicketEventDetailActivity.class, i).setup().get();
        assertTrue(texts(detail.findViewById(R.id.txt_ticket_event_title)).contains("Stars vs Blues"));
    }

    @Test
    public void userWithNoReleasesSeesEmptyStates() throws Exception {
        login("dave");
        // A new group, Legal, has nothing released to it. Moving dave there and deleting his
        // request leaves him with no requests and no events.
        String legal = rest("POST", "classes/EndUserGroup", "{\"groupName\":\"Legal\",\"ACL\":{\"*\":{\"read\":true}}}").getString("objectId");
        rest("PUT", "users/" + ParseUser.getCurrentUser().getObjectId(), "{\"group\":" + ptr("EndUserGroup", legal) + "}");
        rest("DELETE", "classes/EventRequest/" + find(mine("")).getJSONObject(0).getString("objectId"), null);
        // fetch refreshes the local user so the app reads the new group pointer.
        ParseUser.getCurrentUser().fetch();
        View tab = ticketsTab();
        await("empty states", () -> tab.findViewById(R.id.tickets_rsvp_empty).getVisibility() == View.VISIBLE
                && tab.findViewById(R.id.tickets_upcoming_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tab.findViewById(R.id.upcoming_ticket_events_recycler).getVisibility());
        AllEventsActivity all = Robolectric.buildActivity(AllEventsActivity.class).setup().get();
        await("no events", () -> all.findViewById(R.id.empty_state_container).getVisibility() == View.VISIBLE);
        // With no events, the all events list never gets an adapter.
        assertNull(((RecyclerView) all.findViewById(R.id.events_recycler)).getAdapter());
    }

    @Test
    public void userWithoutGroupIsWarnedOnTicketsTabAndAllEvents() throws Exception {
        login("dave");
        // Removes dave's group pointer, and fetch makes the local user see it gone.
        rest("PUT", "users/" + ParseUser.getCurrentUser().getObjectId(), "{\"group\":{\"__op\":\"Delete\"}}");
        ParseUser.getCurrentUser().fetch();
        View tab = ticketsTab();
        Activity home = (Activity) tab.getContext();
        await("tab warning", () -> texts(home.getWindow().getDecorView()).contains(NO_GROUP));
        assertNull(((RecyclerView) tab.findViewById(R.id.upcoming_ticket_events_recycler)).getAdapter());
        AllEventsActivity all = Robolectric.buildActivity(AllEventsActivity.class).setup().get();
        await("warning", () -> texts(all.getWindow().getDecorView()).contains(NO_GROUP));
        // Idles a second so the fade animations finish before visibility is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the fades end
        assertEquals(View.VISIBLE, all.findViewById(R.id.empty_state_container).getVisibility());
        assertEquals(View.GONE, all.findViewById(R.id.event_progress).getVisibility());
        assertEquals(View.GONE, all.findViewById(R.id.events_recycler).getVisibility());
    }

    @Test
    public void ticketDetailShowsDateCardPriceCounterAndCountdown() throws Exception {
        login("bob");
        Event blues = event("Stars vs Blues");
        // Sets the cutoff to now plus 1 day, 1 hour, 1 minute and 30 seconds, 90,090,000 ms. The
        // extra 30 seconds keep the minute at 1 while the test runs.
        rest("PUT", "classes/Event/" + blues.getObjectId(), "{\"requestCutoffDate\":" + date(DAY + 3600000L + 60000L + 30000L) + "}");
        blues.fetch();
        TicketEventDetailActivity a = ticketDetail(blues);
        View card = a.findViewById(R.id.parent_event_date);
        // The date card splits month, day and time into three views, joined here to compare with
        // one Central-time pattern.
        assertEquals(central("MMM d hh:mm a", blues.getEventDate()), texts(card.findViewById(R.id.txt_event_month)).get(0) + " "
                + texts(card.findViewById(R.id.txt_event_day)).get(0) + " " + texts(card.findViewById(R.id.txt_event_time)).get(0));
        assertEquals("$25 each", text(a, R.id.lbl_ticket_price));
        assertEquals("$25", text(a, R.id.lbl_ticket_total));
        // The counter's plus raises the total from $25 to $50 at $25 each.
        plus(a.findViewById(R.id.incdecInt));
        assertEquals("$50", text(a, R.id.lbl_ticket_total));
        assertEquals("2", text(a, R.id.txt_ticket_request_count));
        plus(a.findViewById(R.id.incdecInt));
        // A second plus leaves the total at $50, so the count stops at two.
        assertEquals("$50", text(a, R.id.lbl_ticket_total));
        await("countdown", () -> a.findViewById(R.id.container_countdown).getVisibility() == View.VISIBLE);
        assertEquals("1 day 1 hour 1 minute", text(a, R.id.txt_countdown_day) + " " + text(a, R.id.lbl_countdown_day) + " "
                + text(a, R.id.txt_countdown_hour) + " " + text(a, R.id.lbl_countdown_hour) + " "
                + text(a, R.id.txt_countdown_minutes) + " " + text(a, R.id.lbl_countdown_minutes));
        // Only the seconds label is checked, since the seconds value changes as the countdown
        // runs.
        assertEquals("seconds", text(a, R.id.lbl_countdown_seconds));
    }

    @Test
    public void unpaidRequestShowsMissingPaymentDialogSendsNothingAndOpensProfile() throws Exception {
        login("bob");
        // Sets up the customer session without giving bob a card.
        cardCheck(false);
        TicketEventDetailActivity a = ticketDetail(event("Stars vs Blues"));
        a.findViewById(R.id.btn_request).performClick();
        paymentDialogOpensProfile(a);
        EventDetailActivity old = eventDetail(event("Stars vs Blues"));
        old.findViewById(R.id.btn_request_event).performClick();
        paymentDialogOpensProfile(old);
        // Both screens stopped before sending, so only bob's seeded request remains.
        assertEquals(1, find(mine("")).length());
    }

    @Test
    public void paidRequestSendsCounterValueAndGoesHomeAndASecondRequestIsRefused() throws Exception {
        login("bob");
        cardCheck(true);
        Event blues = event("Stars vs Blues");
        // Opened before the request is sent, stale still offers a request button.
        TicketEventDetailActivity stale = ticketDetail(blues);
        TicketEventDetailActivity a = ticketDetail(blues);
        plus(a.findViewById(R.id.incdecInt));
        a.findViewById(R.id.btn_request).performClick();
        // A sent request opens home, finishes the screen and confirms with a toast.
        started(a, HomeActivity.class);
        assertTrue(a.isFinishing());
        assertEquals("Your request has been received. You will receive a notification if you've been selected.", ShadowToast.getTextOfLatestToast());
        String where = mine(",\"requestedEvent\":" + ptr("Event", blues.getObjectId()));
        // The server row holds the counter's value of 2.
        assertEquals(2, find(where).getJSONObject(0).getInt("numberOfTickets"));
        stale.findViewById(R.id.btn_request).performClick();
        // The server refuses a second request for the same event. No second row appears and the
        // screen stays open.
        await("refusal", () -> texts(stale.getWindow().getDecorView()).contains(REFUSED));
        assertEquals(1, find(where).length());
        assertFalse(stale.isFinishing());
    }

    @Test
    public void serverRefusesRequestsAfterCutoffOrForEventsNotReleasedToTheGroup() throws Exception {
        login("dave");
        cardCheck(true);
        // Mavericks vs Rockets is past its cutoff: the header says closed and no countdown shows.
        // The button still sends, and the server refuses.
        TicketEventDetailActivity late = ticketDetail(event("Mavericks vs Rockets"));
        assertEquals(CLOSED, text(late, R.id.lbl_countdown_header));
        assertEquals(View.GONE, late.findViewById(R.id.container_countdown).getVisibility());
        late.findViewById(R.id.btn_request).performClick();
        await("late refusal", () -> texts(late.getWindow().getDecorView()).contains(REFUSED));
        // Mavericks vs Spurs is not offered to dave, and the server refuses that request as well.
        TicketEventDetailActivity other = ticketDetail(event("Mavericks vs Spurs"));
        other.findViewById(R.id.btn_request).performClick();
        await("group refusal", () -> texts(other.getWindow().getDecorView()).contains(REFUSED));
        assertEquals(1, find(mine("")).length());
    }

    @Test
    public void existingRequestShowsStatusAndCancelDeletesItAndGoesHome() throws Exception {
        login("bob");
        // bob's pending request for this event hides the request button and the counter.
        TicketEventDetailActivity a = ticketDetail(event("Mavericks vs Spurs"));
        assertEquals(View.GONE, a.findViewById(R.id.btn_request).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.container_ticket_counter).getVisibility());
        assertStatus(a.findViewById(R.id.txt_ticket_request_status), "Request pending", R.drawable.ic_access_time_black_24dp, R.color.colorCES);
        assertEquals("$50", text(a, R.id.lbl_ticket_total));
        // Cancelling deletes the server row, opens home and confirms with a toast.
        a.findViewById(R.id.btn_cancel_request).performClick();
        started(a, HomeActivity.class);
        assertEquals("Your request has been cancelled. You're free to make another request if you would like.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, find(mine("")).length());
    }

    @Test
    public void awardedRequestCanBeCancelledButAPickedUpOneCannot() throws Exception {
        login("alice");
        TicketEventDetailActivity awarded = ticketDetail(event("Mavericks vs Spurs"));
        assertStatus(awarded.findViewById(R.id.txt_ticket_request_status), "Tickets awarded!", R.drawable.ic_check_circle_black_24dp, R.color.colorMaterialGreen);
        assertTrue(text(awarded, R.id.txt_pickup_by).startsWith("Pickup by: "));
        assertEquals(View.VISIBLE, awarded.findViewById(R.id.btn_cancel_request).getVisibility());
        // Logs alice out so the next login runs as erin.
        ParseUser.logOut();
        login("erin");
        TicketEventDetailActivity picked = ticketDetail(event("Stars vs Blues"));
        assertStatus(picked.findViewById(R.id.txt_ticket_request_status), "Tickets picked up", R.drawable.ic_ticket_request_picked_up, R.color.colorMaterialGreen);
        // A picked-up request offers neither cancel nor a new request.
        assertEquals(View.GONE, picked.findViewById(R.id.btn_cancel_request).getVisibility());
        assertEquals(View.GONE, picked.findViewById(R.id.btn_request).getVisibility());
    }

    @Test
    public void allEventsListsReleasedEventsSoonestFirstAndUpOpensProfile() throws Exception {
        login("alice");
        AllEventsActivity all = Robolectric.buildActivity(AllEventsActivity.class).setup().get();
        RecyclerView list = all.findViewById(R.id.events_recycler);
        await("events", () -> list.getAdapter() != null);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        // Spurs comes before Blues.
        assertEquals("Mavericks vs Spurs", title(card(list, 0)));
        View blues = card(list, 1);
        assertEquals("Stars vs Blues", title(blues));
        blues.performClick();
        // The detail intent carries the tapped event as the event_parcel extra.
        assertEquals("Stars vs Blues", ((Event) started(all, TicketEventDetailActivity.class).getParcelableExtra("event_parcel")).getEventName());
        // The up button opens the profile with user_launched set.
        all.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(started(all, ProfileActivity.class).getBooleanExtra("user_launched", false));
    }

    @Test
    public void eventDetailRequestsThenShowsRequestAndCancelsBackToAllEvents() throws Exception {
        login("bob");
        cardCheck(true);
        Event blues = event("Stars vs Blues");
        EventDetailActivity a = eventDetail(blues);
        assertEquals("Stars vs Blues", text(a, R.id.event_text));
        assertEquals(central("EEE, MMM d, yyyy 'at' hh:mm a", blues.getEventDate()), text(a, R.id.event_date));
        assertEquals("$25 each", text(a, R.id.txtview_ticket_price));
        assertEquals("$25", text(a, R.id.textview_ticket_total));
        // Accepts 6 or 7 days, so the check does not depend on how much of the last day is left.
        await("countdown", () -> text(a, R.id.countdown_timer_text).startsWith("6 days") || text(a, R.id.countdown_timer_text).startsWith("7 days"));
        plus(a.findViewById(R.id.incdecButtonInt));
        assertEquals("$50", text(a, R.id.textview_ticket_total));
        a.findViewById(R.id.btn_request_event).performClick();
        // From this screen a sent request returns to all events rather than home.
        started(a, AllEventsActivity.class);
        String where = mine(",\"requestedEvent\":" + ptr("Event", blues.getObjectId()));
        assertEquals(2, find(where).getJSONObject(0).getInt("numberOfTickets"));
        EventDetailActivity again = eventDetail(blues);
        // The reopened screen looks up the previous request, then shows its count and hides the
        // request button.
        await("request shown", () -> again.findViewById(R.id.lbl_ticket_requested).getVisibility() == View.VISIBLE);
        assertEquals("You requested 2 tickets", text(again, R.id.lbl_ticket_requested));
        assertEquals(View.GONE, again.findViewById(R.id.btn_request_event).getVisibility());
        again.findViewById(R.id.btn_cancel_request).performClick();
        started(again, AllEventsActivity.class);
        assertEquals(0, find(where).length());
    }

    @Test
    public void eventDetailCountdownStopsWithTheScreenAfterAResume() throws Exception {
        login("bob");
        ActivityController<EventDetailActivity> c = Robolectric.buildActivity(EventDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class).putExtra("event_parcel", event("Stars vs Blues"))).setup();
        // Pause, resume and pause again check that a countdown restarted on resume is stopped too,
        // not only the one from the first start.
        c.pause().resume().pause().stop();
        TextView countdown = c.get().findViewById(R.id.countdown_timer_text);
        // Overwrites the countdown text. If any timer still ran, three seconds of idling would
        // replace it.
        countdown.setText("stopped");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals("stopped", countdown.getText().toString());
    }

    @Test
    public void noPreviousRequestIsAnAnswerAndAFailedCardKeyAnswersTheCardCheck() throws Exception {
        String bob = login("bob").getObjectId();
        // Slots the callbacks fill in, where null means no answer yet.
        Boolean[] answered = {null, null};
        // No previous request must come back as a successful answer with a null request. The
        // Kotlin callback returns Unit.
        new TicketsManager().queryPreviousTicketRequest(event("Stars vs Blues"), User.getUser(), (ok, request) -> {
            answered[0] = ok && request == null;
            return Unit.INSTANCE;
        });
        await("previous request", () -> answered[0] != null);
        assertTrue(answered[0]);
        // An unknown Stripe customer id makes setupCustomerSession report an error naming it, and
        // the card check answers that there is no source.
        rest("PUT", "users/" + bob, "{\"stripeCustomerID\":\"cus_nobody\"}");
        ParseUser.getCurrentUser().fetch();
        String[] error = {null};
        new StripeManager().setupCustomerSession(new StripeManager.CustomerListener() {
            public void onCustomerRetrieved(Customer customer) {
                fail("no such customer");
            }

            public void onError(String errorMessage) {
                error[0] = errorMessage;
            }
        });
        new StripeManager().checkCustomerDefaultSource((hasSource, card) -> answered[1] = hasSource, RuntimeEnvironment.getApplication());
        await("card check", () -> answered[1] != null);
        assertFalse(answered[1]);
        assertTrue(error[0], error[0].contains("cus_nobody"));
    }

    @Test
    public void eventDetailShowsAwardedPickupDateAndClosedCountdown() throws Exception {
        login("alice");
        Event spurs = event("Mavericks vs Spurs");
        // A cutoff one minute in the past closes requests for the event.
        rest("PUT", "classes/Event/" + spurs.getObjectId(), "{\"requestCutoffDate\":" + date(-60000L) + "}");
        spurs.fetch();
        JSONObject req = find(mine(",\"requestedEvent\":" + ptr("Event", spurs.getObjectId()))).getJSONObject(0);
        EventDetailActivity a = eventDetail(spurs);
        await("request shown", () -> a.findViewById(R.id.container_ticket_pickup).getVisibility() == View.VISIBLE);
        // One ticket uses the singular.
        assertEquals("You requested 1 ticket", text(a, R.id.lbl_ticket_requested));
        // The pickup date from alice's awarded request, shown in Central time.
        assertEquals(central("EEE, MMM d, yyyy, hh:mm a", iso(req.getJSONObject("pickupByDate").getString("iso"))), text(a, R.id.txt_pickup_date));
        assertEquals(View.VISIBLE, a.findViewById(R.id.lbl_tickets_awarded).getVisibility());
        assertEquals(CLOSED, text(a, R.id.countdown_timer_text));
    }

    private void paymentDialogOpensProfile(Activity a) {
        // Expects the missing-payment dialog to be the latest shown. Its positive button opens the
        // profile with user_launched set.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(texts(d.getWindow().getDecorView()).contains("You haven't added any payment details. You won't be able to request tickets without a default payment card."));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(started(a, ProfileActivity.class).getBooleanExtra("user_launched", false));
    }

    /**
     * Checks a status line's text and the resource its left compound drawable was created from. It
     * also checks its text color against the resolved color resource.
     */
    private static void assertStatus(TextView status, String text, int icon, int color) {
        assertEquals(text, status.getText().toString());
        assertEquals(icon, shadowOf(status.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(ContextCompat.getColor(status.getContext(), color), status.getCurrentTextColor());
    }

    /**
     * Builds home, selects the tickets tab and idles so the fragment transaction runs before its
     * view is read.
     */
    private static View ticketsTab() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_tickets);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentByTag("TICKETS").requireView();
    }

    /** Binds the adapter's item at a position into a new holder, as the list shows it. */
    @SuppressWarnings("unchecked")
    private static View card(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // The item's view type picks the holder, so positions with different layouts bind
        // correctly.
        RecyclerView.ViewHolder h = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(h, position);
        return h.itemView;
    }

    private static String title(View card) {
        return ((TextView) card.findViewById(R.id.txt_event_title)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the counter's child at index 2, which the tests rely on to raise the count by one.
     */
    private static void plus(View counter) {
        ((ViewGroup) counter).getChildAt(2).performClick();
    }

    private static TicketEventDetailActivity ticketDetail(Event e) {
        TicketEventDetailActivity a = Robolectric.buildActivity(TicketEventDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TicketEventDetailActivity.class).putExtra("event_parcel", e)).setup().get();
        // The request action container shows once the previous-request lookup has answered, so
        // callers get the settled screen.
        await("previous request", () -> a.findViewById(R.id.container_tickets_request_action).getVisibility() == View.VISIBLE);
        return a;
    }

    /**
     * Returns without waiting, and callers await what they need.
     */
    private static EventDetailActivity eventDetail(Event e) {
        return Robolectric.buildActivity(EventDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class).putExtra("event_parcel", e)).setup().get();
    }

    /** Starts the customer session as ProfileActivity does, after test code optionally gives the customer a card. */
    private static void cardCheck(boolean paid) throws Exception {
        // The card is added before the session starts, so the session sees it.
        if (paid) {
            makePaid(ParseUser.getCurrentUser().getUsername());
        }
        boolean[] done = {false};
        new StripeManager().setupCustomerSession(new StripeManager.CustomerListener() {
            public void onCustomerRetrieved(Customer customer) {
                done[0] = true;
            }

            public void onError(String errorMessage) {
                fail(errorMessage);
            }
        });
        // Waits for the customer, while an error fails the test instead.
        await("customer", () -> done[0]);
    }

    private static Event event(String name) throws Exception {
        // getFirst throws when no event has that name.
        return Event.getQuery().whereEqualTo("eventName", name).getFirst();
    }

    private static void addRequest(String event, String fields) throws Exception {
        String user = ParseUser.getCurrentUser().getObjectId();
        // The row is readable only by the user and asks for one ticket. fields is spliced in after
        // a comma, e.g. "\"expired\":true".
        rest("POST", "classes/EventRequest", "{\"requestedEvent\":" + ptr("Event", event(event).getObjectId()) + ",\"requestingUser\":" + ptr("_User", user)
                + ",\"numberOfTickets\":1," + fields + ",\"ACL\":{\"" + user + "\":{\"read\":true}}}");
    }

    /** The current user's requests, with more conditions. */
    private static String mine(String more) {
        // more must be empty or start with a comma, e.g. ",\"expired\":true" gives
        // {"requestingUser":{...},"expired":true}.
        return "{\"requestingUser\":" + ptr("_User", ParseUser.getCurrentUser().getObjectId()) + more + "}";
    }

    private static JSONArray find(String where) throws Exception {
        return rest("GET", "classes/EventRequest?where=" + enc(where), null).getJSONArray("results");
    }

    private static String ptr(String cls, String id) {
        // A Parse pointer object for a class and objectId.
        return "{\"__type\":\"Pointer\",\"className\":\"" + cls + "\",\"objectId\":\"" + id + "\"}";
    }

    /**
     * A Parse Date object offset from now, in UTC with milliseconds; date(-60000L) is one minute
     * ago.
     */
    private static String date(long fromNow) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "{\"__type\":\"Date\",\"iso\":\"" + f.format(new Date(System.currentTimeMillis() + fromNow)) + "\"}";
    }

    /**
     * Parses the iso string of a Parse Date as UTC.
     */
    private static Date iso(String iso) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.parse(iso);
    }

    /**
     * Formats in US/Central with US locale, the zone and locale the screens' dates are compared
     * in.
     */
    private static String central(String pattern, Date d) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("US/Central"));
        return f.format(d);
    }

    /**
     * URL-encodes a where clause for a query string.
     */
    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
