/*
 * Covers the steps after login under Robolectric against a seeded backend. These are the profile
 * screen with its avatar flow and payment check, the continue button's routing, joining interest
 * groups, the home screen's bottom tabs and the home feed. Tests change server data through rest
 * and flags in default shared preferences, then build activities and await their asynchronous
 * results. Helpers hold the waits: profile waits for the payment label and dialog for an alert
 * with a given title. pickAndCrop plays the image picker and cropper round trip by hand.
 */
package com.evletor.apps.android.ticketing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evletor.apps.android.ticketing.activities.HomeActivity;
import com.evletor.apps.android.ticketing.activities.JoinGroupsActivity;
import com.evletor.apps.android.ticketing.activities.ProfileActivity;
import com.evletor.apps.android.ticketing.fragments.GroupEventsFragment;
import com.evletor.apps.android.ticketing.fragments.GroupsFragment;
import com.evletor.apps.android.ticketing.fragments.HomeFragment;
import com.evletor.apps.android.ticketing.fragments.TicketEventsFragment;
import com.evletor.apps.android.ticketing.models.parsemodels.User;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.stripe.android.view.PaymentMethodsActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile (avatar, payment check, continue), join groups, home tabs and home feed. */
public class OnboardingTest extends BackendTest {

    /**
     * The application context owns the default shared preferences and the cache directory these
     * helpers use.
     */
    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Reads a boolean flag from the default shared preferences, false when it was never set. The
     * tests use has_default_card_source and shown_discover_groups.
     */
    private static boolean pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(ctx()).getBoolean(key, false);
    }

    /**
     * Sets the flag to true with commit, which writes synchronously, so an activity built on the
     * next line already sees it.
     */
    private static void setPref(String key) {
        PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putBoolean(key, true).commit();
    }

    /**
     * Builds the where parameter of a REST query, URL-encoding the JSON condition.
     */
    private static String q(String where) throws Exception {
        return "?where=" + URLEncoder.encode(where, "UTF-8");
    }

    /**
     * Returns the first match of a class query. An empty result makes getJSONObject(0) throw
     * JSONException, so a missing row fails the test.
     */
    private static JSONObject first(String cls, String where) throws Exception {
        return rest("GET", "classes/" + cls + q(where), null).getJSONArray("results").getJSONObject(0);
    }

    /** Starts the profile as the splash does and waits for the payment check to settle on the label. */
    private static ProfileActivity profile(String label) {
        // Built the way the splash starts it, with no extras.
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TextView payment = p.findViewById(R.id.txt_edit_payment);
        // The label must be shown and exactly equal the expected text, so a label still holding
        // another value keeps the wait going. Its value depends on the card check, e.g. "Add a
        // Payment Method" with no card.
        await("payment label", () -> payment.isShown() && payment.getText().toString().equals(label));
        return p;
    }

    private static AlertDialog dialog(String title) {
        // Waits for the most recent dialog to be showing and to contain the title among its texts,
        // so an older dialog does not match.
        await(title, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(title));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog d, int which) {
        // Idles the main looper after the click so work the button's handler posts has run before
        // the test goes on.
        d.getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Clicks continue and expects the given activity to be started next.
     */
    private static void continueTo(ProfileActivity p, Class<? extends Activity> expected) {
        p.findViewById(R.id.btn_continue).performClick();
        next(p, expected);
    }

    private static boolean shows(Activity a, String text) {
        return texts(a.getWindow().getDecorView()).contains(text);
    }

    /**
     * Writes a solid red w by h PNG to photo.png in the cache directory, replacing any earlier
     * one. PNG is lossless, so the quality value has no effect.
     */
    private static File png(int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        File f = new File(ctx().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Answers the image picker with a photo, runs the cropper it starts and hands its result back. */
    private static void pickAndCrop(ProfileActivity p, Intent picker) throws Exception {
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Answers the picker with the file Uri of an 800 by 600 photo, which makes the profile
        // start the cropper for a result.
        shadowOf(p).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(800, 600))));
        Intent crop = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // Running the cropper's setup with its intent is enough for it to set RESULT_OK, which the
        // next lines check and pass back.
        CropImageActivity c = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        // Hands the crop result to the profile, which then uploads the cropped image.
        shadowOf(p).receiveResult(crop, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        while (shadowOf(p).getNextStartedActivity() != null) ; // the picker and cropper were handled above
    }

    @Test
    public void profileShowsUserAndUnpaidCheckAndPaymentLinkListsNoCards() throws Exception {
        login("erin");
        // The flag is set to true first, so the later check shows that an account with no card
        // turns it back to false.
        setPref("has_default_card_source");
        ProfileActivity p = profile("Add a Payment Method");
        await("group", () -> ((TextView) p.findViewById(R.id.customer_group)).getText().toString().equals("Sales"));
        assertEquals("Erin Evans", ((TextView) p.findViewById(R.id.customer_name)).getText().toString());
        assertFalse(pref("has_default_card_source"));
        // The payment link opens the payment methods screen for a result, and that same intent is
        // used to build it.
        p.findViewById(R.id.txt_edit_payment).performClick();
        Intent methods = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(PaymentMethodsActivity.class.getName(), methods.getComponent().getClassName());
        PaymentMethodsActivity m = Robolectric.buildActivity(PaymentMethodsActivity.class, methods).setup().get();
        await("no cards", () -> shows(m, "No payment methods"));
    }

    @Test
    public void profileStaysOpenWhenItsGroupCannotBeFetched() throws Exception {
        User erin = (User) login("erin");
        // Deleting erin's group on the server makes the profile's group fetch fail. The screen
        // must still load her name and stay open.
        rest("DELETE", "classes/EndUserGroup/" + erin.getGroup().getObjectId(), null);
        ProfileActivity p = profile("Add a Payment Method");
        assertEquals("Erin Evans", ((TextView) p.findViewById(R.id.customer_name)).getText().toString());
        assertNotEquals("Sales", ((TextView) p.findViewById(R.id.customer_group)).getText().toString());
    }

    @Test
    public void noAvatarAsksForOneThenPickCropUploadShowsItAndUnpaidContinueGoesHome() throws Exception {
        login("erin");
        ProfileActivity p = profile("Add a Payment Method");
        ImageView avatar = p.findViewById(R.id.img_avatar);
        // Kept to tell the loaded avatar apart from the placeholder later.
        Drawable placeholder = avatar.getDrawable();
        // With no avatar, continue first asks for one. The positive button starts the image picker
        // under the profile's request code.
        p.findViewById(R.id.btn_continue).performClick();
        press(dialog("You haven't set a profile picture"), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult picker = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(ProfileActivity.REQUEST_CODE_IMAGE_PICKER, picker.requestCode);
        pickAndCrop(p, picker.intent);
        // The upload runs asynchronously, so the server's user row is polled until it has
        // avatarFile.
        await("avatar saved", () -> {
            try {
                return first("_User", "{\"username\":\"erin\"}").has("avatarFile");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        String url = first("_User", "{\"username\":\"erin\"}").getJSONObject("avatarFile").getString("url");
        // The locally held user must point at the same file as the server.
        assertEquals(url, User.getUser().getmAvatarFile().getUrl());
        try (InputStream in = new URL(url).openStream()) {
            Bitmap saved = BitmapFactory.decodeStream(in);
            // An 800 by 600 source comes back 512 by 512 after cropping and upload.
            assertEquals(512, saved.getWidth());
            assertEquals(512, saved.getHeight());
        }
        await("snackbar", () -> shows(p, "Wicked! Your profile photo has been updated!"));
        await("avatar shown", () -> { // Glide waits for a layout pass, which needs the clock to move
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return avatar.getDrawable() instanceof BitmapDrawable && avatar.getDrawable() != placeholder;
        });
        assertEquals(avatar.getWidth(), ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        // Continuing again passes the avatar check and meets only the payment dialog. Its positive
        // button still leads home and finishes the profile.
        p.findViewById(R.id.btn_continue).performClick();
        press(dialog("Missing Payment Details"), DialogInterface.BUTTON_POSITIVE);
        next(p, HomeActivity.class);
        assertTrue(p.isFinishing());
    }

    @Test
    public void paidUserWithoutGroupsSeesCardAndContinuesToJoinGroups() throws Exception {
        // makePaid runs before login so the card check finds a Visa card ending 4242 and sets the
        // preference.
        makePaid("dave");
        login("dave");
        ProfileActivity p = profile("Edit Payment Method Visa (4242)");
        assertTrue(pref("has_default_card_source"));
        continueTo(p, JoinGroupsActivity.class);
        // No dialog at all was shown on the way to joining groups.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unpaidUserWithoutGroupsGoesOnPastThePaymentDialogToJoinGroups() throws Exception {
        login("dave");
        ProfileActivity p = profile("Add a Payment Method");
        p.findViewById(R.id.btn_continue).performClick();
        // Accepting the missing-payment dialog does not block continuing, and dave, with no
        // interest group, goes on to join groups.
        press(dialog("Missing Payment Details"), DialogInterface.BUTTON_POSITIVE);
        next(p, JoinGroupsActivity.class);
    }

    @Test
    public void paidUserInAGroupContinuesHome() throws Exception {
        makePaid("bob");
        login("bob");
        continueTo(profile("Edit Payment Method Visa (4242)"), HomeActivity.class);
    }

    @Test
    public void completeProfileGoesHomeUnlessOpenedFromHomeSettings() throws Exception {
        login("bob");
        setPref("has_default_card_source");
        // With the card flag set, a profile opened plainly forwards home on its own and finishes.
        ProfileActivity direct = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        next(direct, HomeActivity.class);
        assertTrue(direct.isFinishing());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Opening the profile from home settings sets EXTRA_USER_LAUNCHED, which keeps it open
        // with nothing started.
        shadowOf(home).clickMenuItem(R.id.action_settings);
        ProfileActivity fromMenu = next(home, ProfileActivity.class);
        assertTrue(fromMenu.getIntent().getBooleanExtra(ProfileActivity.EXTRA_USER_LAUNCHED, false));
        assertFalse(fromMenu.isFinishing());
        assertNull(shadowOf(fromMenu).getNextStartedActivity());
    }

    @Test
    public void joinGroupsListsOtherGroupsAndJoinRemovesRowAndCountsMember() throws Exception {
        User dave = (User) login("dave");
        JoinGroupsActivity j = Robolectric.buildActivity(JoinGroupsActivity.class).setup().get();
        RecyclerView list = j.findViewById(R.id.other_groups_recycler);
        // The other-groups list for dave holds the two seeded groups, Running Club and Board
        // Games.
        await("groups", () -> list.getAdapter() != null && list.getChildCount() == 2);
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.contains("Running Club") && shown.contains("Board Games"));
        // Picks the Running Club row by comparing where the two names fall in the collected texts,
        // taken as following the order of the list's children.
        View row = list.getChildAt(shown.indexOf("Running Club") < shown.indexOf("Board Games") ? 0 : 1);
        row.findViewById(R.id.btn_join_other_group).performClick();
        await("joined", () -> shows(j, "You are now a member of this group!"));
        // Joining removes the row from the adapter, leaving one.
        assertEquals(1, list.getAdapter().getItemCount());
        JSONObject club = first("InterestGroup", "{\"groupName\":\"Running Club\"}");
        // The member count rises to 3 with dave counted.
        assertEquals(3, club.getInt("groupMemberCount"));
        // A $relatedTo query lists the users in the group's groupMembers relation, which must now
        // include dave's id.
        JSONObject members = rest("GET", "users" + q("{\"$relatedTo\":{\"object\":{\"__type\":\"Pointer\",\"className\":\"InterestGroup\",\"objectId\":\""
                + club.getString("objectId") + "\"},\"key\":\"groupMembers\"}}"), null);
        assertTrue(members.toString(), members.toString().contains(dave.getObjectId()));
    }

    @Test
    public void skipStoresShownFlagAndOpensHomeAndProfileThenSkipsGroupCheck() throws Exception {
        makePaid("dave");
        login("dave");
        JoinGroupsActivity j = Robolectric.buildActivity(JoinGroupsActivity.class).setup().get();
        // Skip sets shown_discover_groups, opens home and finishes. Afterwards the profile's
        // continue goes home even though dave joined no group.
        j.findViewById(R.id.btn_skip).performClick();
        assertTrue(pref("shown_discover_groups"));
        next(j, HomeActivity.class);
        assertTrue(j.isFinishing());
        continueTo(profile("Edit Payment Method Visa (4242)"), HomeActivity.class);
    }

    /**
     * Selects a bottom navigation item and idles so the fragment transaction runs. It then checks
     * the title and that the tagged fragment is added and visible.
     */
    private static Fragment tab(FragmentActivity a, int item, String tag, String title) {
        ((BottomNavigationView) a.findViewById(R.id.navigation)).setSelectedItemId(item);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(title, a.getTitle().toString());
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        assertTrue(tag, f.isAdded() && !f.isHidden());
        return f;
    }

    @Test
    public void homeTabsAddShowAndHideTheirFragments() throws Exception {
        login("bob");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home starts on its HOME tab, titled Home.
        assertEquals("Home", home.getTitle().toString());
        Fragment h = home.getSupportFragmentManager().findFragmentByTag("HOME");
        assertTrue(h instanceof HomeFragment);
        assertTrue(tab(home, R.id.navigation_events, "EVENTS", "Events") instanceof GroupEventsFragment);
        // Switching tabs hides the previous fragment rather than removing it.
        assertTrue(h.isHidden());
        Fragment t = tab(home, R.id.navigation_tickets, "TICKETS", "Tickets");
        assertTrue(t instanceof TicketEventsFragment);
        Fragment g = tab(home, R.id.navigation_groups, "GROUPS", "Groups");
        assertTrue(g instanceof GroupsFragment);
        assertTrue(t.isHidden());
        // Going back to a tab returns the same fragment instance, not a new one.
        assertEquals(h, tab(home, R.id.navigation_home, "HOME", "Home"));
        assertTrue(g.isHidden());
        assertEquals(t, tab(home, R.id.navigation_tickets, "TICKETS", "Tickets"));
    }

    @Test
    public void recreatedHomeKeepsItsTabAndShowsTheRestoredFragments() throws Exception {
        login("bob");
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        tab(c.get(), R.id.navigation_tickets, "TICKETS", "Tickets");
        // After recreation exactly one HOME fragment exists, so the restored one is reused instead
        // of a duplicate being added.
        HomeActivity again = c.recreate().get();
        assertEquals(1, again.getSupportFragmentManager().getFragments().stream().filter(f -> "HOME".equals(f.getTag())).count());
        assertTrue(tab(again, R.id.navigation_home, "HOME", "Home") instanceof HomeFragment);
        // The restored TICKETS fragment is hidden once home is shown again.
        assertTrue(again.getSupportFragmentManager().findFragmentByTag("TICKETS").isHidden());
        assertTrue(tab(again, R.id.navigation_tickets, "TICKETS", "Tickets") instanceof TicketEventsFragment);
    }

    /**
     * Item count of a list, or -1 while it is hidden or has no adapter yet. A wait for a count
     * therefore cannot pass before the list is loaded and shown.
     */
    private static int count(View root, int id) {
        RecyclerView r = root.findViewById(id);
        return r.getVisibility() == View.VISIBLE && r.getAdapter() != null ? r.getAdapter().getItemCount() : -1;
    }

    /**
     * Passes only when newer is present and ahead of older. A missing older gives indexOf -1 and
     * fails the check.
     */
    private static void assertOrder(View root, String newer, String older) {
        List<String> feed = texts(root.findViewById(R.id.newsfeed_recycler));
        assertTrue(feed.toString(), feed.contains(newer) && feed.indexOf(newer) < feed.indexOf(older));
    }

    @Test
    public void homeFeedListsTicketsGroupEventsAndPostsAndRefreshReloads() throws Exception {
        login("bob");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View v = home.getSupportFragmentManager().findFragmentByTag("HOME").requireView();
        // The seeded data gives bob one ticket, two group events and four posts.
        await("lists", () -> count(v, R.id.home_tickets_recycler) == 1 && count(v, R.id.home_group_events_recycler) == 2
                && count(v, R.id.newsfeed_recycler) == 4);
        List<String> shown = texts(v);
        assertTrue(shown.toString(), shown.contains("Mavericks vs Spurs") && shown.contains("Catan Night"));
        // The feed shows newer posts first.
        assertOrder(v, "Chess rematch anyone?", "Welcome to the Running Club! Saturday runs start at 8 AM.");
        String group = first("InterestGroup", "{\"groupName\":\"Board Games\"}").getString("objectId");
        String carol = first("_User", "{\"username\":\"carol\"}").getString("objectId");
        // Adds a public post by carol to Board Games directly on the server, so only a reload can
        // show it.
        rest("POST", "classes/InterestGroupPost", "{\"postText\":\"Fresh post\",\"likedByUsers\":[],\"ACL\":{\"*\":{\"read\":true}},"
                + "\"postedBy\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + carol + "\"},"
                + "\"associatedGroup\":{\"__type\":\"Pointer\",\"className\":\"InterestGroup\",\"objectId\":\"" + group + "\"}}");
        SwipeRefreshLayout swipe = v.findViewById(R.id.home_swipe_refresh);
        // setRefreshing does not call the refresh listener. The private mListener field is read by
        // reflection and called the way a pull to refresh would call it.
        swipe.setRefreshing(true);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The reload must show a fifth post, put it first and clear the refreshing state.
        await("reloaded", () -> count(v, R.id.newsfeed_recycler) == 5 && !swipe.isRefreshing());
        assertOrder(v, "Fresh post", "Chess rematch anyone?");
    }

    @Test
    public void userWithNothingSeesEachEmptyState() throws Exception {
        // Removes dave's ticket request, found by its requestingUser pointer, so every home
        // section has nothing to list.
        rest("DELETE", "classes/EventRequest/" + first("EventRequest", "{\"requestingUser\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\""
                + first("_User", "{\"username\":\"dave\"}").getString("objectId") + "\"}}").getString("objectId"), null);
        login("dave");
        View v = Robolectric.buildActivity(HomeActivity.class).setup().get().getSupportFragmentManager().findFragmentByTag("HOME").requireView();
        await("empty states", () -> v.findViewById(R.id.home_tickets_empty).isShown() && v.findViewById(R.id.home_events_empty).isShown()
                && v.findViewById(R.id.txt_empty_posts).isShown());
        // Each empty list is hidden while its empty message shows.
        assertEquals(View.GONE, v.findViewById(R.id.home_tickets_recycler).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.home_group_events_recycler).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.newsfeed_recycler).getVisibility());
    }

    @Test
    public void userWithoutGroupIsToldSo() throws Exception {
        String dave = first("_User", "{\"username\":\"dave\"}").getString("objectId");
        // The __op Delete operation removes dave's group pointer on the server.
        rest("PUT", "users/" + dave, "{\"group\":{\"__op\":\"Delete\"}}");
        makePaid("dave");
        login("dave");
        // With the join-groups prompt marked as shown, continue goes straight home, where the
        // missing group is reported.
        setPref("shown_discover_groups");
        ProfileActivity p = profile("Edit Payment Method Visa (4242)");
        p.findViewById(R.id.btn_continue).performClick();
        HomeActivity home = next(p, HomeActivity.class);
        await("message", () -> shows(home, "You have not been assigned to a Group yet!"));
    }
}
