/*
 * Shows one interest group's detail screen. It reads the group from the launching intent, and on
 * every resume it reloads the hero image, the user's membership, upcoming and past events, the
 * group's details and its recent posts; each load has its own callback that updates only its own
 * views. Membership is held in isMember. queryUserMembership sets it, a successful join or leave
 * flips it, and it drives the join button's text and tint and whether the post button shows. A
 * moderator who posts gets a choice between a post and an event, while anyone else goes straight
 * to the post screen.
 */
package com.evletor.apps.android.ticketing.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.adapters.GroupEventsRecyclerViewAdapter
import com.evletor.apps.android.ticketing.adapters.PostsRecyclerViewAdapter
import com.evletor.apps.android.ticketing.helpers.EventsHelper
import com.evletor.apps.android.ticketing.helpers.FormatUtils
import com.evletor.apps.android.ticketing.helpers.GroupsManager
import com.evletor.apps.android.ticketing.helpers.PostInteractionListener
import com.evletor.apps.android.ticketing.helpers.pluralize
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroup
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroupPost
import com.evletor.apps.android.ticketing.models.parsemodels.User
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.parse.FindCallback
import com.parse.ParseException
import kotlinx.android.synthetic.main.activity_group_detail.*

import timber.log.Timber

class GroupDetailActivity : AppCompatActivity() {

    companion object {
        /**
         * Used both to read the group in onCreate and to hand it to GroupMembersActivity; the post
         * and event screens receive the group under the key "extra_parcel_group" instead.
         */
        const val EXTRA_GROUP_PARCEL = "group_parcel"
    }
    /**
     * Stays null when the intent carried no group under EXTRA_GROUP_PARCEL; then onResume loads
     * nothing and the three buttons only show a message.
     */
    var interestGroup: InterestGroup? = null
    /**
     * False until queryUserMembership answers; joinLeaveGroup reads it to decide whether to join
     * or leave.
     */
    private var isMember = false
    private val eventsHelper = EventsHelper()
    private val groupsManager = GroupsManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("${javaClass.name}:onCreate: onCreate called!")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_detail)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val bundle: Bundle? = intent.extras
        interestGroup = bundle?.getParcelable(EXTRA_GROUP_PARCEL)
        // The listeners below capture this local value, read once here, rather than the property.
        val interestGroup = this.interestGroup
        group_events_recycler.setHasFixedSize(true)
        // Both recyclers have nested scrolling turned off, so they don't take part in their
        // parent's nested scrolling.
        group_events_recycler.isNestedScrollingEnabled = false
        recent_posts_recycler.setHasFixedSize(true)
        recent_posts_recycler.isNestedScrollingEnabled = false
        // Show the group name as the title only once the app bar is nearly collapsed
        app_bar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            if (appBarLayout.totalScrollRange + verticalOffset <= 200) {
                // verticalOffset is 0 when fully expanded and -totalScrollRange when fully
                // collapsed; with a range of 600, the title appears once the offset reaches -400,
                // since 600 + (-400) = 200.
                toolbar_layout.title = interestGroup?.groupName ?: "Group Details"
            } else {
                // A single-space title keeps the name hidden while the app bar is mostly expanded.
                toolbar_layout.title = " "
            }

        })

        btn_join_group.setOnClickListener { _ ->
            interestGroup?.let { joinLeaveGroup(it) } ?: showMessage("Unable to find the current Group!")

        }

        btn_post_to_group.setOnClickListener { _ ->
            interestGroup?.let { postToGroup(it) } ?: showMessage("Unable to find the current Group!")
        }

        container_group_members.setOnClickListener { _ ->
            interestGroup?.let {
                showGroupMembers(it)
            } ?: showMessage("Unable to find the current Group!")
        }

        fab.setOnClickListener { _ ->

        }
    }

    override fun onPause() {
        Timber.d("${javaClass.name}:onPause: onPause called!")
        super.onPause()
    }

    override fun onResume() {
        Timber.d("${javaClass.name}:onResume: onResume called!")
        super.onResume()
        // Refreshing here rather than in onCreate reloads everything after returning from the
        // post, event or members screens, so changes made there show up.
        interestGroup?.let { refreshData(it) }

    }

    /**
     * Each step starts its own load and reports back through its own callback; nothing here waits
     * for one load before starting the next, so their views can update in any order.
     */
    private fun refreshData(group: InterestGroup) {
        loadBackDrop(group)
        queryUserMembership(group)
        getUpcomingEvents(group)
        getPastEvents(group)
        setGroupDetails(group)
        getRecentPosts(group)
    }

    private fun loadBackDrop(group: InterestGroup) {
        backdrop.let {
            groupsManager.loadGroupHero(group, this, it)
        }
    }

    private fun setGroupDetails(group: InterestGroup) {
        // The group is fetched again so the details are the server's current ones; on failure
        // the values already held are shown.
        group.fetchInBackground<InterestGroup> { _, _ ->
            val memberCount = group.groupMemberCount ?: 0
            txt_group_members_count.text = memberCount.toString()
            lbl_group_members.text = pluralize("Member", memberCount)
            txt_group_title.text = group.groupName
            txt_group_details.text = group.groupDescription
        }
    }

    private fun getUpcomingEvents(group: InterestGroup) {
        // false asks for upcoming events; getPastEvents passes true for past ones.
        eventsHelper.queryGroupEvents(group, false) { success, events ->
            when {
                // A failed query and an empty result give the same screen and differ only in the
                // log line.
                !success || events == null -> {
                    Timber.e("${javaClass.name}::getUpcomingEvents: groupEvents query failed.")
                    group_events_recycler.visibility =  View.GONE
                    group_events_empty.visibility = View.VISIBLE
                }
                events.isEmpty() -> {
                    Timber.e("${javaClass.name}::getUpcomingEvents: UPCOMING groupEvents is empty, hide the recycler")
                    group_events_recycler.visibility =  View.GONE
                    group_events_empty.visibility = View.VISIBLE
                }
                else -> {
                    Timber.d("${javaClass.name}::getUpcomingEvents: Upcoming group events size = ${events.size}.")
                    group_events_recycler.visibility =  View.VISIBLE
                    group_events_empty.visibility = View.GONE

                    // A new adapter is set on every successful refresh, replacing the previous
                    // list.
                    group_events_recycler.adapter = GroupEventsRecyclerViewAdapter(events, this, false)
                }
            }

        }
    }

    private fun getPastEvents(group: InterestGroup) {
        eventsHelper.queryGroupEvents(group, true) { success, events ->
            when {
                // On failure the past-event count and label keep whatever they showed before.
                !success || events == null -> Timber.e("${javaClass.name}::getUpcomingEvents: pastGroupEvents query failed.")
                else -> {
                    Timber.d("${javaClass.name}::getUpcomingEvents: Upcoming group events size = ${events.size}.")
                    val size = events.size
                    txt_group_events_count.text = size.toString()
                    lbl_group_events.text = pluralize("Past Event", size, "Past Events")
                }
            }
        }
    }

    /**
     * Also called from the post listener below, so deleting a post reloads the whole list.
     */
    fun getRecentPosts(group: InterestGroup) {
        val postsQuery = InterestGroupPost.query
        // Only posts of this group, with the group and author objects fetched along with each
        // post, newest first.
        postsQuery.whereEqualTo("associatedGroup", group)
        postsQuery.include("associatedGroup")
        postsQuery.include("postedBy")
        postsQuery.orderByDescending("createdAt")

        postsQuery.findInBackground(object: FindCallback<InterestGroupPost> {
            override fun done(posts: MutableList<InterestGroupPost>?, error: ParseException?) {
                if (error != null) {
                    Timber.e("${this@GroupDetailActivity.javaClass.name}:getRecentPosts: Error! Failed to get posts. msg = %s",
                            error.localizedMessage)
                    recent_posts_recycler.visibility = View.GONE
                    txt_empty_posts.visibility = View.VISIBLE
                    return
                }
                // A null or empty result is shown the same way as an error: the recycler is hidden
                // and the empty-posts text shown.
                if (posts.isNullOrEmpty()) {
                    Timber.e("${this@GroupDetailActivity.javaClass.name}:getRecentPosts: Error! posts list is null or empty.")
                    recent_posts_recycler.visibility = View.GONE
                    txt_empty_posts.visibility = View.VISIBLE
                    return
                }
                Timber.d("${this@GroupDetailActivity.javaClass.name}:getRecentPosts: Success! posts have been received from query. posts size = ${posts.size}")
                recent_posts_recycler.visibility = View.VISIBLE
                txt_empty_posts.visibility = View.GONE
                recent_posts_recycler.adapter = PostsRecyclerViewAdapter(posts,
                        this@GroupDetailActivity,
                        object: PostInteractionListener{
                    // The whole query is rerun rather than removing one row, and then the
                    // listener's message is shown.
                    override fun onPostDeleted(group: InterestGroup, post: InterestGroupPost, msg: String, position: Int) {
                        getRecentPosts(group)
                        showMessage(msg)
                    }

                    override fun onError(msg: String) {
                        showMessage(msg)
                    }
                })
            }

        })
    }

    private fun postToGroup(group: InterestGroup) {
        val user: User? = User.getUser()
        // Only a user whose objectId matches the moderator's gets the choice of post or event.
        if (group.groupModerator?.objectId == user?.objectId) {
            showPostOptions(group)
        } else {
            showCreatePost(group)
        }

    }

    private fun showPostOptions(group: InterestGroup) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        val options: Array<String> = arrayOf("Create Post", "Create Event")
        val listener = DialogInterface.OnClickListener { di, index->
            when(index) {
                0 -> showCreatePost(group)
                1 -> showCreateEvent(group)
            }
            di.dismiss()
        }
        builder.setTitle("Moderator Options")
        builder.setItems(options, listener)
        builder.setNegativeButton("cancel") {di, _ -> di.dismiss()}
        builder.show()
    }

    private fun showGroupMembers(group: InterestGroup) {
        val bundle: Bundle = Bundle()
        bundle.putParcelable(EXTRA_GROUP_PARCEL, group)
        FormatUtils.launchActivity(this, GroupMembersActivity::class.java, bundle)
    }

    private fun showCreatePost(group: InterestGroup) {
        val bundle: Bundle = Bundle()
        bundle.putParcelable("extra_parcel_group", group)
        FormatUtils.launchActivity(this, PostActivity::class.java, bundle)
    }

    private fun showCreateEvent(group: InterestGroup) {
        val bundle: Bundle = Bundle()
        bundle.putParcelable("extra_parcel_group", group)
        FormatUtils.launchActivity(this, PostEventActivity::class.java, bundle)
    }

    private fun joinLeaveGroup(group: InterestGroup) {
        // The progress view replaces the action buttons until the callback runs, which hides it
        // again on success and failure alike.
        showJoinProgress(true)
        // The call name is taken from isMember before the callback flips it; groupsManager gets
        // both the name and the flag.
        val func = if (isMember) {
            "leaveGroup"
        } else {
            "joinGroup"
        }
        this.groupsManager.joinLeaveGroup(group, isMember, func) { success, msg ->
            showJoinProgress(false)
            if (success) {
                // isMember is flipped at once. The membership query then rechecks it with the
                // server and redraws the button, and setGroupDetails reloads the member count.
                isMember = !isMember
                queryUserMembership(group)
                setGroupDetails(group)
                showMessage(msg)
            } else {
                showMessage(msg)
            }

        }
    }

    private fun queryUserMembership(group: InterestGroup) {
        val user = User.getCurrentUser()
        // Searches the group's member list for the current user's objectId; any match means the
        // user is a member.
        val query = group.groupMembers!!.query
        query.whereEqualTo("objectId", user.objectId)
        query.findInBackground { users, e ->
            // A failed query says nothing about membership, so the button stays as it is.
            if (e != null) return@findInBackground
            // isMember is written only from a successful query, and the join button is redrawn
            // from it right after.
            isMember = if (users.isNullOrEmpty()) {
                Timber.e("${javaClass.name}::queryUserMembership:done: users is empty! User is not in group")
                false
            } else {
                Timber.d("${javaClass.name}::queryUserMembership:done: FOUND users in the group! size = ${users.size}, id = id = ${users[0].objectId}")
                true
            }
            updateJoinButton()
        }
    }

    private fun updateJoinButton() {
        val background: Drawable = btn_join_group.background
        // mutate() gives this button its own drawable state, so the color filter does not reach
        // other views that share the same background.
        val gradient = background.mutate() as GradientDrawable?
        if (isMember) {
            btn_join_group.text = "Leave Group"
            gradient?.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(this, R.color.colorCESMaterial), PorterDuff.Mode.SRC_IN))
            // Only members see the post button.
            btn_post_to_group.visibility = View.VISIBLE
        } else {
            btn_join_group.text = "Join Group"
            gradient?.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(this, R.color.colorMaterialBlack), PorterDuff.Mode.SRC_IN))
            btn_post_to_group.visibility = View.GONE
        }
    }

    fun showMessage(msg: String) {
        // The Snackbar is anchored to the activity's content view; its "Action" button has no
        // listener.
        Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()
    }

    private fun showJoinProgress(show: Boolean) {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        // Visibility is set at once and again when each fade ends, so both views finish in the
        // right state after the fade. The buttons and the progress view cross-fade over the
        // platform's short animation time.
        container_group_actions.visibility = if (show) View.GONE else View.VISIBLE
        container_group_actions.animate().setDuration(shortAnimTime.toLong()).alpha(
                (if (show) 0 else 1).toFloat()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                container_group_actions?.visibility = if (show) View.GONE else View.VISIBLE
            }
        })

        join_group_progress.visibility = if (show) View.VISIBLE else View.GONE
        join_group_progress.animate().setDuration(shortAnimTime.toLong()).alpha(
                (if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                join_group_progress?.visibility = if (show) View.VISIBLE else View.GONE
            }
        })
    }
}
