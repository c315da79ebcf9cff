/*
 * Drives the admin screens against the seeded backend: the events list with its three status tabs,
 * releasing an event, awarding tickets to requests, and confirming pick-up with a charge. Each
 * test logs in as the seeded admin, builds screens with Robolectric, and follows the activity each
 * click starts through next(). It uses await() to wait until server answers reach the main looper.
 * Results are checked both on screen and on the server through REST reads, where one() picks the
 * newest matching row. The tall screen qualifier in @Config gives the lists room, so the rows
 * these tests read by child index are laid out.
 */
package com.evletor.apps.android.ticketing;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evletor.apps.android.ticketing.activities.AdminEventsActivity;
import com.evletor.apps.android.ticketing.activities.AdminPickupActivity;
import com.evletor.apps.android.ticketing.activities.AwardTicketsActivity;
import com.evletor.apps.android.ticketing.activities.ReleaseEventActivity;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Instant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "Events Team" admin releases events, awards tickets and confirms pick-up. */
@Config(qualifiers = "h1200dp")
public class AdminTest extends BackendTest {

    private static RecyclerView page(AdminEventsActivity a, int tab) {
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
        // so this finds the page at position tab. That page must already have been created, or
        // requireView is reached on null.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + tab);
        return f.requireView().findViewById(R.id.admin_events_recycler);
    }

    private static List<String> rows(RecyclerView r) {
        List<String> out = new ArrayList<>();
        // Takes the first text of each attached row, which on these rows is the event title. Only
        // rows currently laid out are read, in layout order.
        for (int i = 0; i < r.getChildCount(); i++) out.add(texts(r.getChildAt(i)).get(0));
        return out;
    }

    private static AdminEventsActivity adminEvents() throws Exception {
        login("admin");
        AdminEventsActivity a = Robolectric.buildActivity(AdminEventsActivity.class).setup().get();
        // The loads are treated as done once each of the three tabs shows at least one row. A tab
        // that stays empty makes await fail after its timeout.
        await("three lists", () -> {
            for (int t = 0; t < 3; t++) if (page(a, t).getChildCount() == 0) return false;
            return true;
        });
        return a;
    }

    @Test
    public void adminEventsTabsListUpcomingEventsByStatusAndOpenTheirScreens() throws Exception {
        AdminEventsActivity a = adminEvents();
        TabLayout tabs = a.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int t = 0; t < tabs.getTabCount(); t++) titles.add(tabs.getTabAt(t).getText().toString());
        // The tab order fixes the index passed to page(): 0 is non-reserved, 1 is released and 2
        // is reserved.
        assertEquals(Arrays.asList("Non-Reserved", "Released", "Reserved"), titles);
        // The pager opens on the middle tab, position 1, not the first.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.container)).getCurrentItem());
        assertEquals(Arrays.asList("Symphony Night"), rows(page(a, 0)));
        assertEquals(Arrays.asList("Mavericks vs Rockets", "Mavericks vs Spurs", "Stars vs Blues"), rows(page(a, 1)));
        assertEquals(Arrays.asList("Stars vs Kings"), rows(page(a, 2)));
        // Rows in the non-reserved and reserved tabs open the release screen, while released rows
        // open the award screen. next() checks which activity each click started.
        page(a, 0).getChildAt(0).performClick();
        assertEquals("Symphony Night", next(a, ReleaseEventActivity.class).getEvent().getEventName());
        page(a, 2).getChildAt(0).performClick();
        assertEquals("Stars vs Kings", next(a, ReleaseEventActivity.class).getEvent().getEventName());
        page(a, 1).getChildAt(2).performClick();
        assertEquals("Stars vs Blues", next(a, AwardTicketsActivity.class).getEvent().getEventName());
    }

    @Test
    public void aListWithNoEventLeftIsEmptiedOnReturn() throws Exception {
        login("admin");
        ActivityController<AdminEventsActivity> c = Robolectric.buildActivity(AdminEventsActivity.class).setup();
        await("non-reserved", () -> page(c.get(), 0).getChildCount() == 1);
        // Sets the only non-reserved event's status to 2 directly on the server, outside the app.
        // In these tests 0 is non-reserved, 1 is released and 2 is reserved, as the switch and
        // release tests show.
        rest("PUT", "classes/Event/" + one("Event", "{\"eventName\":\"Symphony Night\"}").getString("objectId"), "{\"eventStatus\":2}");
        // Pausing and resuming must reload the list, and the tab is expected to drop its last row
        // rather than keep the stale one.
        c.pause().resume();
        await("emptied", () -> page(c.get(), 0).getChildCount() == 0);
    }

    private static JSONObject one(String cls, String where) throws Exception {
        // order=-createdAt sorts newest first, so when several rows match, the latest is returned.
        // The where clause is URL-encoded JSON. An empty result makes getJSONObject(0) throw.
        return rest("GET", "classes/" + cls + "?order=-createdAt&where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results").getJSONObject(0);
    }

    private static boolean serverHas(String path, String key, Object value) {
        try {
            // Both sides pass through String.valueOf, so an int 0 equals a stored JSON 0. A
            // missing key yields "null" and matches no number. A failed request is rethrown
            // unchecked so this can run inside a BooleanSupplier.
            return String.valueOf(value).equals(String.valueOf(rest("GET", path, null).opt(key)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static ReleaseEventActivity release(int tab) throws Exception {
        AdminEventsActivity a = adminEvents();
        // Opens the first row of the given tab.
        page(a, tab).getChildAt(0).performClick();
        return next(a, ReleaseEventActivity.class);
    }

    /** Picks a date, then a time, in the pickers the app shows after the tap. */
    private static void pick(View tap, Calendar c) {
        tap.performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, which is what updateDate takes, so they pass through
        // unchanged.
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the app handle the date and show its time picker, which is then the latest
        // dialog.
        shadowOf(getMainLooper()).idle();
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        t.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void selectGroup(ReleaseEventActivity r, int which) {
        // A one-element array lets the lambda hand back the dialog it found.
        AlertDialog[] d = new AlertDialog[1];
        await("groups", () -> {
            // The tap is repeated on every pass until a showing dialog appears, so the test does
            // not depend on when the screen becomes ready to show it.
            r.findViewById(R.id.container_select_groups).performClick();
            return (d[0] = (AlertDialog) ShadowDialog.getLatestDialog()) != null && d[0].isShowing();
        });
        shadowOf(getMainLooper()).idle();
        // Clicking an item toggles that group. Clicking the same index a second time clears it
        // again, which the refusal test relies on.
        d[0].getListView().performItemClick(d[0].getListView().getChildAt(which), which, which);
        d[0].dismiss();
        shadowOf(getMainLooper()).idle();
    }

    private static String toast() {
        // Idles first, so a toast posted by the preceding click is shown before its text is read.
        shadowOf(getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void reservedSwitchSavesStatusAtOnceAndHidesTheReleaseControls() throws Exception {
        ReleaseEventActivity r = release(2);
        String path = "classes/Event/" + r.getEvent().getObjectId();
        assertEquals("Stars vs Kings", ((TextView) r.findViewById(R.id.event_title)).getText().toString());
        assertEquals(r.getEvent().getEventDateFormatted(), ((TextView) r.findViewById(R.id.event_date)).getText().toString());
        await("header", () -> { // Glide waits for a layout pass, which needs the clock to move
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return ((ImageView) r.findViewById(R.id.backdrop)).getDrawable() != null;
        });
        SwitchCompat reserved = r.findViewById(R.id.reserved_switch);
        View counter = r.findViewById(R.id.container_ticket_counter);
        // The event from the reserved tab starts with the switch on and the ticket counter hidden.
        assertTrue(reserved.isChecked());
        assertEquals(View.GONE, counter.getVisibility());
        // Each toggle is saved at once, with no save button. Turning it off stores status 0 and
        // shows the counter; turning it on stores 2 again.
        reserved.performClick();
        await("open", () -> serverHas(path, "eventStatus", 0));
        assertEquals(View.VISIBLE, counter.getVisibility());
        reserved.performClick();
        await("reserved", () -> serverHas(path, "eventStatus", 2));
        assertEquals(View.GONE, r.findViewById(R.id.container_notification_action).getVisibility());
    }

    @Test
    public void releaseSavesCountCutoffGroupsAndAclThenNotifiesTheGroups() throws Exception {
        ReleaseEventActivity r = release(0);
        // The counter's middle child holds the count. It reads 12 before any change, and the
        // release later saves that same 12 as totalTickets.
        assertEquals("12", ((TextView) ((ViewGroup) r.findViewById(R.id.incdecInt)).getChildAt(1)).getText().toString());
        Calendar cutoff = Calendar.getInstance();
        // Two days ahead at 10:30 is always in the future, whenever the test runs.
        cutoff.add(Calendar.DAY_OF_MONTH, 2);
        cutoff.set(Calendar.HOUR_OF_DAY, 10);
        cutoff.set(Calendar.MINUTE, 30);
        pick(r.findViewById(R.id.container_event_close), cutoff);
        selectGroup(r, 1);
        assertEquals("Released to 1 group", ((TextView) r.findViewById(R.id.view_release_groups)).getText().toString());
        r.findViewById(R.id.btn_send_notifications).performClick();
        next(r, AdminEventsActivity.class);
        JSONObject e = rest("GET", "classes/Event/" + r.getEvent().getObjectId(), null);
        String sales = one("EndUserGroup", "{\"groupName\":\"Sales\"}").getString("objectId");
        assertEquals(1, e.getInt("eventStatus"));
        assertEquals(12, e.getInt("totalTickets"));
        assertEquals(sales, e.getJSONArray("releasedGroups").getJSONObject(0).getString("objectId"));
        assertEquals(1, e.getJSONArray("releasedGroups").length());
        // Both times are truncated to whole minutes, because cutoff still carries the current
        // seconds and milliseconds from getInstance() and the pickers set only hour and minute.
        assertEquals(cutoff.getTimeInMillis() / 60000, Instant.parse(e.getJSONObject("requestCutoffDate").getString("iso")).toEpochMilli() / 60000);
        // After release the event is readable by everyone and writable only by the Events Team
        // role.
        assertEquals("{\"*\":{\"read\":true},\"role:Events Team\":{\"write\":true}}", e.getJSONObject("ACL").toString());
        JSONObject push = one("PushRecord", "{}");
        // The push goes to a channel named by the released group's objectId.
        assertEquals("[\"" + sales + "\"]", push.getJSONArray("channels").toString());
        assertEquals(r.getEvent().getObjectId(), push.getJSONObject("data").getString("eventID"));
    }

    @Test
    public void releaseIsRefusedWithoutAGroupOrWithAPastCutoff() throws Exception {
        ReleaseEventActivity r = release(0);
        String path = "classes/Event/" + r.getEvent().getObjectId();
        // Selecting the first group twice selects and then clears it, leaving no group selected.
        selectGroup(r, 0);
        selectGroup(r, 0);
        assertEquals("Released to 0 groups", ((TextView) r.findViewById(R.id.view_release_groups)).getText().toString());
        r.findViewById(R.id.btn_send_notifications).performClick();
        assertEquals("Please select at least 1 group to allocate tickets to!", toast());
        // A group is selected again, so the next refusal can only come from the cutoff.
        selectGroup(r, 0);
        Calendar past = Calendar.getInstance();
        // Midnight today has already passed whenever the test runs, so it is a past cutoff.
        past.set(Calendar.HOUR_OF_DAY, 0);
        past.set(Calendar.MINUTE, 0);
        pick(r.findViewById(R.id.container_event_close), past);
        r.findViewById(R.id.btn_send_notifications).performClick();
        assertEquals("Request cutoff date must be in the future!", toast());
        // Neither refusal changes the stored status or leaves the screen.
        assertTrue(serverHas(path, "eventStatus", 0));
        assertNull(shadowOf(r).getNextStartedActivity());
    }

    private static AwardTicketsActivity award(int row) throws Exception {
        AdminEventsActivity a = adminEvents();
        page(a, 1).getChildAt(row).performClick();
        AwardTicketsActivity w = next(a, AwardTicketsActivity.class);
        // Waits until every request the adapter holds is attached as a row, so rows can be read by
        // index.
        await("requests", () -> list(w).getAdapter() != null && list(w).getChildCount() == list(w).getAdapter().getItemCount());
        return w;
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.award_tickets_recycler);
    }

    private static String label(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int background(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    private static AlertDialog dialog() {
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String userId(String username) throws Exception {
        return one("_User", "{\"username\":\"" + username + "\"}").getString("objectId");
    }

    private static JSONObject requestOf(String username) throws Exception {
        // Matches the request through a Parse pointer to the user's _User row; one() takes the
        // newest such request.
        return one("EventRequest", "{\"requestingUser\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + userId(username) + "\"}}");
    }

    @Test
    public void awardListShowsRequestsOldestFirstWithStatusAndMarksPassedPickupsExpired() throws Exception {
        // The third released event holds one awarded request, one picked-up request and one open
        // request, oldest first, with one ticket left.
        AwardTicketsActivity w = award(2);
        assertEquals("1 ticket remaining", label(w, R.id.lbl_tickets_remaining));
        RecyclerView l = list(w);
        assertEquals(Arrays.asList("Carol Chen", "Sales", "2 tickets requested"), texts(l.getChildAt(0)).subList(0, 3));
        assertTrue(texts(l.getChildAt(0)).get(3).startsWith("Pickup by: "));
        assertEquals(Arrays.asList("Erin Evans", "Sales", "1 ticket requested", "Tickets have been picked up."), texts(l.getChildAt(1)));
        assertEquals(Arrays.asList("", "Dave Diaz", "Sales", "1 ticket requested"), texts(l.getChildAt(2)).subList(0, 4));
        assertEquals(w.getColor(R.color.colorAwardedStatusBG), background(l.getChildAt(0)));
        assertEquals(w.getColor(R.color.colorPickedupStatusBG), background(l.getChildAt(1)));
        assertEquals(w.getColor(R.color.colorMaterialWhite), background(l.getChildAt(2)));
        // Only the awarded request whose pickup time has passed is marked expired; the open
        // request keeps expired false.
        w.findViewById(R.id.btn_mark_expired).performClick();
        await("expired", () -> background(list(w).getChildAt(0)) == w.getColor(R.color.colorExpiredStatusBG));
        assertEquals("The expired tickets have been marked.", toast());
        assertEquals(true, requestOf("carol").getBoolean("expired"));
        assertEquals(false, requestOf("dave").getBoolean("expired"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void awardIsRefusedForMoreTicketsThanRemainAndRecycledRowsShowTheirOwnBox() throws Exception {
        // Raises the open request to 2 tickets, more than the 1 left, before the award screen
        // loads.
        rest("PUT", "classes/EventRequest/" + requestOf("dave").getString("objectId"), "{\"numberOfTickets\":2}");
        AwardTicketsActivity w = award(2);
        assertEquals("1 ticket remaining", label(w, R.id.lbl_tickets_remaining));
        RecyclerView l = list(w);
        l.getChildAt(2).findViewById(R.id.awardee_checkbox).performClick();
        // Awarding 2 tickets with 1 remaining is refused with a toast, and no pickup dialog opens.
        w.findViewById(R.id.btn_set_pickup_time).performClick();
        assertEquals("There are no tickets left, or you selected too many", toast());
        assertNull(ShadowDialog.getLatestDialog());
        // The raw generic assignment lets the test call onBindViewHolder itself at any position,
        // hence the suppressed unchecked warning.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = l.getAdapter();
        // The positions are swapped between two holders, as recycling would do, to show that the
        // checkbox follows the request and not the view.
        RecyclerView.ViewHolder open = l.getChildViewHolder(l.getChildAt(2));
        RecyclerView.ViewHolder awarded = l.getChildViewHolder(l.getChildAt(0));
        adapter.onBindViewHolder(open, 0); // Dave's ticked row now shows Carol's awarded request
        assertEquals(View.GONE, open.itemView.findViewById(R.id.awardee_checkbox).getVisibility());
        adapter.onBindViewHolder(awarded, 2); // and Carol's row shows Dave's selected request
        CheckBox box = awarded.itemView.findViewById(R.id.awardee_checkbox);
        assertTrue(box.getVisibility() == View.VISIBLE && box.isChecked());
    }

    @Test
    public void notifyWaitlistPushesToTheRequestersNotAwarded() throws Exception {
        AwardTicketsActivity w = award(2);
        w.findViewById(R.id.btn_notify_waitlist).performClick();
        AlertDialog d = dialog();
        assertTrue(texts(d.getWindow().getDecorView()).contains("Notify Waitlist"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("sent", () -> "Notifications have been sent out to the waitlist!".equals(toast()));
        assertEquals("[\"" + userId("dave") + "\"]", one("PushRecord", "{}").getJSONArray("userIds").toString());
    }

    @Test
    public void awardNeedsASelectionAndAFuturePickupThenAwardsAndNotifies() throws Exception {
        AwardTicketsActivity w = award(1);
        // The second released event has 9 tickets left and no awarded request past its pickup.
        assertEquals("9 tickets remaining", label(w, R.id.lbl_tickets_remaining));
        w.findViewById(R.id.btn_mark_expired).performClick();
        assertEquals("No expired list to mark.", toast());
        w.findViewById(R.id.btn_set_pickup_time).performClick();
        assertEquals("Please select tickets to award!", toast());
        list(w).getChildAt(1).findViewById(R.id.awardee_checkbox).performClick();
        w.findViewById(R.id.btn_set_pickup_time).performClick();
        AlertDialog d = dialog();
        // The dialog lists each selected awardee's name followed by a space.
        assertEquals("Bob Brown ", ((TextView) d.findViewById(R.id.lbl_awardees)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming with the dialog's initial pickup time is refused as not in the future, and
        // the dialog stays open for a new choice.
        assertEquals("Pick-up time must be in the future!", toast());
        assertTrue(d.isShowing());
        Calendar pickup = Calendar.getInstance();
        pickup.add(Calendar.DAY_OF_MONTH, 1);
        pickup.set(Calendar.HOUR_OF_DAY, 15);
        pickup.set(Calendar.MINUTE, 0);
        pick(d.findViewById(R.id.lbl_pickup_date), pickup);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(w, AdminEventsActivity.class);
        JSONObject r = requestOf("bob");
        assertTrue(r.getBoolean("awarded"));
        // Compared in whole minutes, as with the release cutoff.
        assertEquals(pickup.getTimeInMillis() / 60000, Instant.parse(r.getJSONObject("pickupByDate").getString("iso")).toEpochMilli() / 60000);
        // The award push goes only to the awarded user.
        assertEquals("[\"" + userId("bob") + "\"]", one("PushRecord", "{}").getJSONArray("userIds").toString());
    }

    private static AdminPickupActivity pickup(int row) throws Exception {
        AwardTicketsActivity w = award(2);
        // Tapping an award row opens the pickup screen for that request.
        list(w).getChildAt(row).performClick();
        return next(w, AdminPickupActivity.class);
    }

    @Test
    public void confirmPickupIsRefusedWhileUnpaidThenChargesOnRetryOncePaid() throws Exception {
        AdminPickupActivity p = pickup(0);
        // The ticket price of $25 times 2 tickets gives the $50 total.
        assertEquals(Arrays.asList("Stars vs Blues", "Carol Chen", "Sales", "2x", "$25", "$50"), Arrays.asList(label(p, R.id.pickup_event_title),
                label(p, R.id.pickup_awardee_name), label(p, R.id.pickup_awardee_group), label(p, R.id.pickup_ticket_count), label(p, R.id.pickup_ticket_price), label(p, R.id.lbl_pickup_total)));
        p.findViewById(R.id.btn_confirm_charge).performClick();
        await("failure", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog d = dialog();
        assertTrue(texts(d.getWindow().getDecorView()).contains("Payment Failure"));
        assertEquals("Retry", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The first charge fails while the customer has no card. Adding a card makes the Retry
        // button succeed.
        makePaid("carol");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a new dialog, the success one, to take the failure dialog's place.
        await("success", () -> ShadowDialog.getLatestDialog() != d);
        AlertDialog ok = dialog();
        assertTrue(texts(ok.getWindow().getDecorView()).contains("Payment Success"));
        ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(p, AdminEventsActivity.class);
        // The $50 total is charged as 5000, an amount in cents.
        assertEquals(5000, one("BillingCustomer", "{\"customerId\":\"cus_carol\"}").getJSONArray("charges").getJSONObject(0).getInt("amount"));
        assertTrue(requestOf("carol").getBoolean("pickedUp"));
    }

    @Test
    public void pickedUpRequestShowsPickedUpAndNoConfirm() throws Exception {
        AdminPickupActivity p = pickup(1);
        assertEquals("Erin Evans", label(p, R.id.pickup_awardee_name));
        // A request already picked up shows its picked-up label instead of the confirm button.
        assertEquals(View.VISIBLE, p.findViewById(R.id.txt_picked_up).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.btn_confirm_charge).getVisibility());
    }
}
