/*
 * Drives the home screen's Events and Groups tabs and the group, member, post and event screens
 * under Robolectric, then checks both what is laid out on screen and what the Parse backend holds
 * through its REST API. Every UI check goes through lay, which measures the window at a fixed 1080
 * by 1920 size so RecyclerViews attach their rows. UI waits poll with await while advancing the
 * main looper. Backend lookups build Parse where-clauses as JSON strings and pass them through
 * find, one and id. The tests rely on seeded users, groups, posts and events, and several of them
 * change that data.
 */
package com.evletor.apps.android.ticketing;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evletor.apps.android.ticketing.activities.GroupDetailActivity;
import com.evletor.apps.android.ticketing.activities.GroupEventDetailActivity;
import com.evletor.apps.android.ticketing.activities.GroupMembersActivity;
import com.evletor.apps.android.ticketing.activities.HomeActivity;
import com.evletor.apps.android.ticketing.activities.PostActivity;
import com.evletor.apps.android.ticketing.activities.PostEventActivity;
import com.evletor.apps.android.ticketing.helpers.EventsHelper;
import com.evletor.apps.android.ticketing.helpers.GroupsManager;
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroup;
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroupEvent;
import com.evletor.apps.android.ticketing.models.parsemodels.User;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.like.LikeButton;
import com.parse.ParseInstallation;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static android.os.Looper.getMainLooper;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Events and Groups tabs, group detail, members, posts, likes, group events, RSVP and pushes. */
public class GroupsTest extends BackendTest {

    private static void lay(Activity a) {
        lay(a.getWindow().getDecorView());
    }

    /**
     * Measures at exactly 1080 by 1920 pixels and lays out at the origin. A RecyclerView only
     * attaches and binds rows during layout, so without this step it reports no children and row
     * lookups find nothing. Rows that fall below the 1920 pixel height are not attached, so they
     * are not seen either.
     */
    private static void lay(View d) {
        d.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        d.layout(0, 0, 1080, 1920);
    }

    private static List<String> shown(Activity a) {
        // Lays out first so the strings read from the window reflect the most recently bound data.
        lay(a);
        return texts(a.getWindow().getDecorView());
    }

    private static void awaitShown(Activity a, String... all) {
        // The expected strings double as the await label. Each poll advances the main looper clock
        // by 100 ms so posted callbacks and timed UI run, then requires every string to appear
        // somewhere in the window. Because containsAll ignores counts, a string expected twice is
        // satisfied by a single occurrence.
        await(Arrays.toString(all), () -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return shown(a).containsAll(Arrays.asList(all));
        });
    }

    /** Waits until a message has been read and has gone, as a user does before the next try. */
    private static void awaitGone(Activity a, String text) {
        // Advancing the looper on each poll lets a timed message reach its dismissal time in
        // virtual time, so the wait ends once the text has left the window.
        await("gone: " + text, () -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return !shown(a).contains(text);
        });
    }

    /**
     * Same as the window version but limited to one view's subtree. The members tests compare its
     * result as an exact list, so the order texts yields matters.
     */
    private static List<String> shown(Activity a, int id) {
        lay(a);
        return texts(a.findViewById(id));
    }

    private static View rowWith(Activity a, int recycler, String text) {
        // The one-slot array lets the await lambda hand the row back, because a lambda can only
        // capture effectively final locals. Only attached children are scanned, and a later match
        // overwrites an earlier one, so with duplicate texts the last matching child wins. Once
        // set, found stays set across polls.
        View[] found = new View[1];
        await(text, () -> {
            lay(a);
            RecyclerView rv = a.findViewById(recycler);
            for (int i = 0; i < rv.getChildCount(); i++) if (texts(rv.getChildAt(i)).contains(text)) found[0] = rv.getChildAt(i);
            return found[0] != null;
        });
        return found[0];
    }

    private static HomeActivity tab(int item) {
        // setup runs the activity through create, start and resume and makes it visible before the
        // bottom navigation selection switches tabs.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.navigation)).setSelectedItemId(item);
        return home;
    }

    /**
     * Picks the group from the joined-groups list, so the user must already be a member. Groups
     * the user has not joined are reached through other_groups_recycler instead.
     */
    private static GroupDetailActivity openGroup(String user, String group) throws Exception {
        login(user);
        HomeActivity home = tab(R.id.navigation_groups);
        rowWith(home, R.id.your_group_recycler, group).performClick();
        return next(home, GroupDetailActivity.class);
    }

    private static void reload(Activity a) {
        // Runs the activity through onPause and then onResume, so whatever it refreshes on resume
        // fetches again and shows data written since it opened.
        getInstrumentation().callActivityOnPause(a);
        getInstrumentation().callActivityOnResume(a);
    }

    private static JSONArray find(String cls, String where) throws Exception {
        // The where JSON is URL-encoded into a Parse REST class query. The results array holds the
        // matching objects and is empty when none match.
        return rest("GET", "classes/" + cls + "?where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
    }

    private static String id(String cls, String key, String value) throws Exception {
        // Returns the objectId of the first object whose key equals value. If nothing matches, one
        // throws a JSONException.
        return one(cls, key, value).getString("objectId");
    }

    private static boolean member(String group, String user) throws Exception {
        // Uses a Parse $relatedTo query, which returns the users held in the group's groupMembers
        // relation, narrowed to a single username. Exactly one result means the user is a member.
        // The group is resolved by name first, so an unknown group name throws.
        return find("_User", "{\"username\":\"" + user + "\",\"$relatedTo\":{\"object\":{\"__type\":\"Pointer\",\"className\":\"InterestGroup\",\"objectId\":\""
                + id("InterestGroup", "groupName", group) + "\"},\"key\":\"groupMembers\"}}").length() == 1;
    }

    private static JSONObject one(String cls, String key, String value) throws Exception {
        // value is placed into the JSON unescaped, and getJSONObject(0) throws when the results
        // are empty. Callers must therefore name an existing object with a plain string value.
        return find(cls, "{\"" + key + "\":\"" + value + "\"}").getJSONObject(0);
    }

    private static boolean has(JSONArray users, String user) throws Exception {
        // Compares each entry's objectId with the user's objectId fetched by username, which costs
        // one backend call per entry. An empty array gives false.
        for (int i = 0; i < users.length(); i++) if (users.getJSONObject(i).getString("objectId").equals(id("_User", "username", user))) return true;
        return false;
    }

    private static boolean subscribed(String channel) {
        try {
            // Looks up this device's installation row by its installationId. A missing row or a
            // missing channels field both give false. Otherwise the channels array's JSON text is
            // searched for the channel as a substring.
            JSONArray r = rest("GET", "installations?where=" + URLEncoder.encode("{\"installationId\":\"" + ParseInstallation.getCurrentInstallation().getInstallationId() + "\"}", "UTF-8"), null).getJSONArray("results");
            return r.length() == 1 && r.getJSONObject(0).optJSONArray("channels") != null && r.getJSONObject(0).getJSONArray("channels").toString().contains(channel);
        } catch (Exception e) {
            // The method declares no checked exceptions, so backend or JSON failures are rethrown
            // unchecked. This lets it be called directly inside the await conditions.
            throw new RuntimeException(e);
        }
    }

    private static JSONObject lastPush() throws Exception {
        // Sorts PushRecord rows by createdAt in descending order and takes one, so this is the
        // newest push. With no records, getJSONObject(0) throws.
        return rest("GET", "classes/PushRecord?order=-createdAt&limit=1", null).getJSONArray("results").getJSONObject(0);
    }

    private static void assertButton(GroupDetailActivity a, String label, int color, int post) {
        // Checks three things: the join button's label, that its GradientDrawable background
        // carries a SRC_IN tint of the given color resource, and the post button's visibility.
        assertEquals(label, ((android.widget.Button) a.findViewById(R.id.btn_join_group)).getText().toString());
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(a, color), PorterDuff.Mode.SRC_IN),
                ((GradientDrawable) a.findViewById(R.id.btn_join_group).getBackground()).getColorFilter());
        assertEquals(post, a.findViewById(R.id.btn_post_to_group).getVisibility());
    }

    @Test
    public void eventsTabListsRsvpdAndUpcomingGroupEventsAndACardOpensTheEvent() throws Exception {
        login("bob");
        HomeActivity home = tab(R.id.navigation_events);
        // Waiting on the RSVP list first ensures the seeded event has loaded. The same event must
        // also appear in the upcoming list.
        rowWith(home, R.id.group_rsvp_events_recycler, "Trinity Trail 5K");
        rowWith(home, R.id.upcoming_group_events_recycler, "Trinity Trail 5K");
        List<String> upcoming = shown(home, R.id.upcoming_group_events_recycler);
        // Catan Night must come before Trinity Trail 5K in the upcoming list's child order.
        assertTrue(upcoming.indexOf("Catan Night") < upcoming.indexOf("Trinity Trail 5K"));
        // Spring Fun Run is a seeded event that this list must leave out; the group detail test
        // also expects it to be absent.
        assertFalse(upcoming.contains("Spring Fun Run"));
        // The user has not RSVP'd to Catan Night, so it appears only among upcoming events.
        assertFalse(shown(home, R.id.group_rsvp_events_recycler).contains("Catan Night"));
        rowWith(home, R.id.upcoming_group_events_recycler, "Catan Night").performClick();
        GroupEventDetailActivity detail = next(home, GroupEventDetailActivity.class);
        // The event detail shows one attendee with singular wording and offers RSVP rather than
        // Cancel RSVP.
        awaitShown(detail, "Catan Night", "Break room 3", "1 person is going", "RSVP");
    }

    @Test
    public void eventsTabShowsBothEmptyStatesForAUserWithoutGroups() throws Exception {
        login("dave");
        HomeActivity home = tab(R.id.navigation_events);
        // A user in no groups gets an empty-state message for each list.
        awaitShown(home, "You are not going to any events", "No upcoming events");
        // The upcoming recycler is hidden rather than left visible and empty.
        assertEquals(View.GONE, home.findViewById(R.id.upcoming_group_events_recycler).getVisibility());
    }

    @Test
    public void groupsTabListsMyAndOtherGroupsAndJoiningReloadsBoth() throws Exception {
        login("dave");
        HomeActivity home = tab(R.id.navigation_groups);
        // Before joining, the joined list shows its empty state while both seeded groups appear
        // among the other groups.
        awaitShown(home, "You have not joined any groups", "Running Club", "Board Games");
        View join = rowWith(home, R.id.other_groups_recycler, "Running Club").findViewById(R.id.btn_join_other_group);
        join.performClick();
        // Both clicks land before either request completes. The assertions below require the
        // membership to be counted once: 2 seeded members become 3, not 4.
        join.performClick(); // a double tap: both calls are in flight together
        rowWith(home, R.id.your_group_recycler, "Running Club");
        // The other-groups list must reload too and drop the joined group.
        await("other groups reloaded", () -> !shown(home, R.id.other_groups_recycler).contains("Running Club"));
        assertTrue(shown(home).containsAll(Arrays.asList("Board Games", "You are now a member of this group!", "3 members")));
        assertFalse(shown(home).contains("You have not joined any groups"));
        assertTrue(member("Running Club", "dave"));
        // The stored groupMemberCount must be exactly one above the two seeded members, so the
        // double tap did not count twice.
        assertEquals(3, one("InterestGroup", "groupName", "Running Club").getInt("groupMemberCount"));
    }

    @Test
    public void groupDetailShowsTheGroupAndLeavingFlipsTheButton() throws Exception {
        GroupDetailActivity detail = openGroup("bob", "Running Club");
        // A member sees two members, one past event with its singular label, both seeded posts and
        // the Leave Group button.
        awaitShown(detail, "Running Club", "Weekly runs around White Rock Lake and a 5K every season.", "2", "Members", "1", "Past Event",
                "Trinity Trail 5K", "Who is in for the Trinity Trail 5K?", "Welcome to the Running Club! Saturday runs start at 8 AM.", "Leave Group");
        assertFalse(shown(detail).contains("Spring Fun Run"));
        // A member gets the leave label, the colorCESMaterial tint and a visible post button.
        assertButton(detail, "Leave Group", R.color.colorCESMaterial, View.VISIBLE);
        detail.findViewById(R.id.btn_join_group).performClick();
        // After leaving, the count drops from 2 to 1 and the label turns singular, "Member".
        awaitShown(detail, "Join Group", "You have been removed from this group!", "Member");
        assertEquals("1", ((TextView) detail.findViewById(R.id.txt_group_members_count)).getText().toString());
        // A non-member gets the black tint and no post button.
        assertButton(detail, "Join Group", R.color.colorMaterialBlack, View.GONE);
        assertFalse(member("Running Club", "bob"));
        // On the server, both the relation and the stored count reflect the departure.
        assertEquals(1, one("InterestGroup", "groupName", "Running Club").getInt("groupMemberCount"));
    }

    @Test
    public void newGroupShowsEmptyStatesAndJoinThenLeaveSubscribeThenUnsubscribe() throws Exception {
        String mod = id("_User", "username", "carol");
        // The group is created directly over REST with zero members and a moderator pointer, so
        // the app first meets it when the groups tab loads.
        String gid = rest("POST", "classes/InterestGroup", "{\"groupName\":\"Chess Club\",\"groupDescription\":\"Quiet games.\",\"groupMemberCount\":0,"
                + "\"groupModerator\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + mod + "\"}}").getString("objectId");
        login("dave");
        HomeActivity home = tab(R.id.navigation_groups);
        // The user is not a member yet, so the group is opened from the other-groups list.
        rowWith(home, R.id.other_groups_recycler, "Chess Club").performClick();
        GroupDetailActivity detail = next(home, GroupDetailActivity.class);
        // A brand-new group shows "0" members, the plural label for zero past events, and empty
        // states for events and posts.
        awaitShown(detail, "Chess Club", "Quiet games.", "0", "Past Events", "No upcoming events", "No posts yet", "Join Group");
        detail.findViewById(R.id.btn_join_group).performClick();
        awaitShown(detail, "Leave Group", "You are now a member of this group!");
        assertButton(detail, "Leave Group", R.color.colorCESMaterial, View.VISIBLE);
        // Joining subscribes this installation to a push channel named by the group's objectId.
        // The installation is saved in the background, so this polls the server.
        await("subscribed", () -> subscribed(gid));
        assertTrue(member("Chess Club", "dave"));
        detail.findViewById(R.id.btn_join_group).performClick();
        awaitShown(detail, "Join Group");
        // Leaving removes that channel again.
        await("unsubscribed", () -> !subscribed(gid));
        assertFalse(member("Chess Club", "dave"));
    }

    private static GroupMembersActivity boardGamesMembers(String user) throws Exception {
        // Opens Board Games as the given user and taps the members container. It then waits until
        // a known member name is listed, so the list has loaded before callers read it.
        GroupDetailActivity detail = openGroup(user, "Board Games");
        detail.findViewById(R.id.container_group_members).performClick();
        GroupMembersActivity members = next(detail, GroupMembersActivity.class);
        awaitShown(members, "Erin Evans");
        return members;
    }

    @Test
    public void membersListTheModeratorFirstAndTheModeratorRemovesAMember() throws Exception {
        GroupMembersActivity members = boardGamesMembers("carol");
        assertEquals("Members of Board Games", members.getTitle().toString());
        // The list is read in child order. The moderator comes first with a Moderator label, and
        // for a moderator viewer every other member carries a Remove button.
        assertEquals(Arrays.asList("Carol Chen", "Moderator", "Bob Brown", "Remove", "Erin Evans", "Remove"), shown(members, R.id.group_members_recycler));
        rowWith(members, R.id.group_members_recycler, "Erin Evans").findViewById(R.id.btn_delete_member).performClick();
        awaitShown(members, "User deleted from the group Board Games!");
        // The removed member's name and Remove label both disappear, and the relation no longer
        // holds that member.
        assertEquals(Arrays.asList("Carol Chen", "Moderator", "Bob Brown", "Remove"), shown(members, R.id.group_members_recycler));
        assertFalse(member("Board Games", "erin"));
    }

    @Test
    public void aMemberCannotRemoveOthersAndTheServerRefuses() throws Exception {
        GroupMembersActivity members = boardGamesMembers("bob");
        // A plain member sees no Remove buttons, only names and the Moderator label.
        assertEquals(Arrays.asList("Carol Chen", "Moderator", "Bob Brown", "Erin Evans"), shown(members, R.id.group_members_recycler));
        // The group comes from the intent extra that started the members screen, so the call uses
        // the same object the screen shows.
        InterestGroup group = members.getIntent().getParcelableExtra("group_parcel");
        String[] result = new String[1];
        // Calls the kick directly, since the button is not shown to this user. The callback
        // records success and message as one string, and returning null satisfies the callback's
        // return type.
        new GroupsManager().kickUserFromGroup(group, id("_User", "username", "erin"), (ok, msg) -> {
            result[0] = ok + " " + msg;
            return null;
        });
        await("refusal", () -> result[0] != null);
        // The server refuses a non-moderator, so the callback reports false together with the
        // retry message.
        assertEquals("false Unable to delete this user from your group, please try again!", result[0]);
        assertTrue(member("Board Games", "erin"));
    }

    @Test
    public void postActivityRefusesEmptyTextThenPostsPushesAndCloses() throws Exception {
        GroupDetailActivity detail = openGroup("bob", "Running Club");
        // The post button becomes visible only after membership has loaded, so it is awaited
        // before clicking.
        await("post button", () -> detail.findViewById(R.id.btn_post_to_group).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.btn_post_to_group).performClick();
        PostActivity post = next(detail, PostActivity.class);
        // PostActivity takes the group name as its title.
        assertEquals("Running Club", post.getTitle().toString());
        post.findViewById(R.id.fab_post).performClick();
        // Posting empty text shows a refusal, while the poster's display name is already on
        // screen.
        awaitShown(post, "Bob Brown", "There's nothing to post!");
        // The refusal must be gone before the next try so it cannot be mistaken for the next
        // message.
        awaitGone(post, "There's nothing to post!");
        ((EditText) post.findViewById(R.id.txt_post)).setText("Trail run at 7?");
        post.findViewById(R.id.fab_post).performClick();
        awaitShown(post, "Your post has been sent to the wild!");
        // The activity finishes some time after the success message. Each poll advances the looper
        // by 500 ms and lays out, until isFinishing reports true.
        await("closed", () -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            lay(post);
            return post.isFinishing();
        });
        JSONObject p = one("InterestGroupPost", "postText", "Trail run at 7?");
        assertEquals(id("_User", "username", "bob"), p.getJSONObject("postedBy").getString("objectId"));
        // The group had two seeded posts, so with the new one it holds three.
        assertEquals(3, find("InterestGroupPost", "{\"associatedGroup\":{\"__type\":\"Pointer\",\"className\":\"InterestGroup\",\"objectId\":\""
                + id("InterestGroup", "groupName", "Running Club") + "\"}}").length());
        JSONObject push = lastPush();
        // The push goes to a single channel named by the group objectId, the same channel members
        // subscribe to when joining.
        assertEquals("[\"" + id("InterestGroup", "groupName", "Running Club") + "\"]", push.getJSONArray("channels").toString());
        // The alert is the poster's display name, a colon and the post text.
        assertEquals("Bob Brown: Trail run at 7?", push.getJSONObject("data").getString("alert"));
        reload(detail);
        rowWith(detail, R.id.recent_posts_recycler, "Trail run at 7?");
        // A freshly set-up HomeActivity shows the post in its news feed too.
        rowWith(Robolectric.buildActivity(HomeActivity.class).setup().get(), R.id.newsfeed_recycler, "Trail run at 7?");
    }

    @Test
    public void likeAndUnlikeUpdateTheServerAndTheCount() throws Exception {
        GroupDetailActivity detail = openGroup("bob", "Running Club");
        String text = "Welcome to the Running Club! Saturday runs start at 8 AM.";
        View row = rowWith(detail, R.id.recent_posts_recycler, text);
        LikeButton like = row.findViewById(R.id.btn_like);
        // The seeded welcome post starts liked by this user with a count of 1.
        assertTrue(like.isLiked());
        assertTrue(texts(row).contains("1"));
        like.performClick();
        // Unliking must bring the count to 0 and remove the user from likedByUsers on the server.
        await("unliked", () -> texts(row).contains("0"));
        assertFalse(has(one("InterestGroupPost", "postText", text).getJSONArray("likedByUsers"), "bob"));
        like.performClick();
        // Liking again restores both the count and the server entry.
        await("liked", () -> texts(row).contains("1"));
        assertTrue(has(one("InterestGroupPost", "postText", text).getJSONArray("likedByUsers"), "bob"));
    }

    @Test
    public void onlyThePosterGetsTheDeleteDialogAndDeletes() throws Exception {
        GroupDetailActivity detail = openGroup("bob", "Running Club");
        // A long press on a post written by someone else opens no dialog. No dialog has been shown
        // earlier in this test, so getLatestDialog must return null.
        rowWith(detail, R.id.recent_posts_recycler, "Welcome to the Running Club! Saturday runs start at 8 AM.").performLongClick();
        assertNull(ShadowDialog.getLatestDialog());
        // The user's own post does get the delete dialog.
        deleteByLongPress(detail, "Who is in for the Trinity Trail 5K?");
    }

    @Test
    public void theModeratorDeletesAMembersPost() throws Exception {
        // The moderator may delete a member's post too.
        deleteByLongPress(openGroup("alice", "Running Club"), "Who is in for the Trinity Trail 5K?");
    }

    private void deleteByLongPress(GroupDetailActivity detail, String text) throws Exception {
        // Long-presses the row and expects the delete dialog, then confirms it. It waits for the
        // message, then for the list to reload without the post, and finally checks that the
        // server holds no post with that text.
        rowWith(detail, R.id.recent_posts_recycler, text).performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(texts(d.getWindow().getDecorView()).containsAll(Arrays.asList("Delete Post", "Would you like to delete this post?")));
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitShown(detail, "Post deleted!");
        await("list reloaded", () -> !shown(detail, R.id.recent_posts_recycler).contains(text));
        assertEquals(0, find("InterestGroupPost", "{\"postText\":\"" + text + "\"}").length());
    }

    @Test
    public void postEventChecksImageTitleAndDateThenCreatesTheEventAndPushes() throws Exception {
        TimeZone device = TimeZone.getDefault();
        // The JVM default zone is set west of US/Central so the checks show that dates are handled
        // in US/Central rather than the device zone. It is restored in finally because the setting
        // is process-wide.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles")); // a device west of US/Central
        try {
            GroupDetailActivity detail = openGroup("alice", "Running Club");
            await("post button", () -> detail.findViewById(R.id.btn_post_to_group).getVisibility() == View.VISIBLE);
            detail.findViewById(R.id.btn_post_to_group).performClick();
            // A moderator's post button opens an options dialog instead of going straight to
            // PostActivity.
            AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
            lay(options.getWindow().getDecorView());
            assertTrue(texts(options.getWindow().getDecorView()).containsAll(Arrays.asList("Moderator Options", "Create Post", "Create Event")));
            ListView list = options.getListView();
            // Item 1 of the options list is Create Event.
            list.performItemClick(list.getChildAt(1), 1, 1);
            PostEventActivity post = next(detail, PostEventActivity.class);
            // With nothing filled in, creation first asks for an image. Validation runs image,
            // then title, then date.
            post.findViewById(R.id.btn_create_event).performClick();
            awaitShown(post, "Please add an image for the event!");
            awaitGone(post, "Please add an image for the event!");

            post.findViewById(R.id.fab).performClick();
            // The image button starts a content picker for a result. Answering that same intent
            // with a file URI delivers the picker's result back to the activity.
            ShadowActivity.IntentForResult pick = shadowOf(post).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
            File png = File.createTempFile("banner", ".png");
            // The decoded bytes are written to a temporary .png file that serves as the chosen
            // image.
            Files.write(png.toPath(), Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0));
            shadowOf(post).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
            post.findViewById(R.id.btn_create_event).performClick();
            awaitShown(post, "Please enter an event title!");
            awaitGone(post, "Please enter an event title!");

            ((EditText) post.findViewById(R.id.txt_event_title)).setText("Hill Repeats");
            ((EditText) post.findViewById(R.id.txt_event_details)).setText("Bring water.");
            ((EditText) post.findViewById(R.id.txt_event_location)).setText("Flagpole Hill");
            TimeZone central = TimeZone.getTimeZone("US/Central");
            // today is the current day in US/Central. pickDate sets it to 00:00, which has already
            // passed, so creation is refused as not in the future.
            Calendar today = Calendar.getInstance(central);
            pickDate(post, today, 0);
            post.findViewById(R.id.btn_create_event).performClick();
            awaitShown(post, "This event must occur in the future!");
            awaitGone(post, "This event must occur in the future!");

            Calendar tomorrow = Calendar.getInstance(central);
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            // Tomorrow at 10:00 in US/Central is always in the future.
            pickDate(post, tomorrow, 10);
            SimpleDateFormat f = new SimpleDateFormat("EEE, MMM d 'at' hh:mm a", Locale.US);
            f.setTimeZone(central);
            // The date field must show the chosen instant formatted in US/Central, whatever the
            // device zone.
            assertTrue(shown(post).contains(f.format(tomorrow.getTime())));
            assertTrue(f.format(tomorrow.getTime()).endsWith("at 10:00 AM"));
            post.findViewById(R.id.btn_create_event).performClick();
            awaitShown(post, "Your event has been created for the Running Club group");

            String gid = id("InterestGroup", "groupName", "Running Club");
            JSONObject e = one("InterestGroupEvent", "eventName", "Hill Repeats");
            assertEquals(gid, e.getJSONObject("associatedGroup").getString("objectId"));
            assertEquals("Bring water.", e.getString("eventDetails"));
            assertEquals("Flagpole Hill", e.getString("eventLocationString"));
            // Instant.toString drops a zero fraction of seconds, while Parse dates carry
            // milliseconds, so ".000" is inserted before Z. For example, 10:00 in US/Central is
            // 15:00Z during daylight time and 16:00Z in standard time.
            assertEquals(tomorrow.toInstant().toString().replace("Z", ".000Z"), e.getJSONObject("eventTime").getString("iso"));
            // Only the ending of the file name is fixed, because the stored name has more in front
            // of "event.png".
            assertTrue(e.getJSONObject("eventHeaderImage").getString("name").endsWith("event.png"));
            JSONObject push = lastPush();
            assertEquals("[\"" + gid + "\"]", push.getJSONArray("channels").toString());
            // The push goes to the group's channel with "New event: " followed by the title.
            assertEquals("New event: Hill Repeats", push.getJSONObject("data").getString("alert"));
            reload(detail);
            // After a reload, the group detail lists the new event.
            rowWith(detail, R.id.group_events_recycler, "Hill Repeats");
        } finally {
            TimeZone.setDefault(device);
        }
    }

    private static void pickDate(PostEventActivity post, Calendar day, int hour) {
        // Sets the hour and zeroes the minutes, seconds and milliseconds on the given calendar in
        // place, so the caller's calendar holds the exact instant sent to the app. Calendar and
        // DatePicker both count months from zero, so the month passes through unchanged.
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        post.findViewById(R.id.txt_event_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date confirmation run and show the time dialog, which getLatestDialog
        // then returns.
        shadowOf(getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static GroupEventDetailActivity openEvent(int recycler, String event) throws Exception {
        // Always logs in the same seeded user, then opens the event from the given Events-tab
        // list.
        login("bob");
        HomeActivity home = tab(R.id.navigation_events);
        rowWith(home, recycler, event).performClick();
        return next(home, GroupEventDetailActivity.class);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void groupEventDetailShowsTheEventAndRsvpToggles() throws Exception {
        GroupEventDetailActivity detail = openEvent(R.id.group_rsvp_events_recycler, "Trinity Trail 5K");
        JSONObject e = one("InterestGroupEvent", "eventName", "Trinity Trail 5K");
        // Parses the server's ISO time as UTC and formats it in US/Central as month, day and time
        // joined by "|". Splitting gives three strings that the date view must show.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        java.util.Date when = f.parse(e.getJSONObject("eventTime").getString("iso"));
        SimpleDateFormat card = new SimpleDateFormat("MMM|d|hh:mm a", Locale.US);
        card.setTimeZone(TimeZone.getTimeZone("US/Central"));
        List<String> date = Arrays.asList(card.format(when).split("\\|"));
        assertTrue(shown(detail, R.id.parent_event_date).containsAll(date));
        // The user starts as an attendee, so the button reads Cancel RSVP.
        awaitShown(detail, "Trinity Trail 5K", "Trinity Trail, Fort Worth", "1 person is going", "Trinity Trail 5K with the Running Club.",
                "You are going to this event", "Cancel RSVP");
        // Cancelling shows the RSVP prompt and removes the user from usersRSVPComing.
        detail.findViewById(R.id.btn_rsvp).performClick();
        awaitShown(detail, "RSVP", "Feel like going to this event?", "You have been removed from the attendees list!");
        awaitGone(detail, "You have been removed from the attendees list!");
        assertFalse(has(one("InterestGroupEvent", "eventName", "Trinity Trail 5K").getJSONArray("usersRSVPComing"), "bob"));
        // RSVP'ing again puts the user back on the server list.
        detail.findViewById(R.id.btn_rsvp).performClick();
        awaitShown(detail, "Cancel RSVP", "You are now scheduled to attend this event!");
        assertTrue(has(one("InterestGroupEvent", "eventName", "Trinity Trail 5K").getJSONArray("usersRSVPComing"), "bob"));
        List<?>[] rsvps = {null};
        // Queries the attendees through EventsHelper directly. The callback returns Unit.INSTANCE
        // as the Kotlin callback type requires.
        new EventsHelper().queryEventRSVPS(ParseQuery.getQuery(InterestGroupEvent.class).whereEqualTo("eventName", "Trinity Trail 5K").getFirst(), (ok, users) -> {
            rsvps[0] = users;
            return Unit.INSTANCE;
        });
        await("rsvps", () -> rsvps[0] != null);
        // There must be exactly one attendee, and it must be the current user.
        assertEquals(Arrays.asList(ParseUser.getCurrentUser().getObjectId()), Arrays.asList(((User) rsvps[0].get(0)).getObjectId()));
        assertEquals(1, rsvps[0].size());
    }

    @Test
    public void aFailedRsvpKeepsTheButton() throws Exception {
        GroupEventDetailActivity detail = openEvent(R.id.upcoming_group_events_recycler, "Catan Night");
        // Deleting the event on the server after the screen has loaded makes the RSVP save fail.
        rest("DELETE", "classes/InterestGroupEvent/" + id("InterestGroupEvent", "eventName", "Catan Night"), null);
        detail.findViewById(R.id.btn_rsvp).performClick();
        // The failure shows an error, and the button and prompt stay in their not-going state.
        awaitShown(detail, "Unable to rsvp for event, please try again!", "RSVP", "Feel like going to this event?");
    }
}
