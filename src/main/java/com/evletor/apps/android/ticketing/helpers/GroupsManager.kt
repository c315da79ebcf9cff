/*
 * Wraps Parse work for interest groups: listing groups by the current user's membership, listing a
 * group's members, loading its hero image, and calling cloud functions to join or leave, remove a
 * member, post, like, delete a post and create an event. Each public network method runs in the
 * background and answers through a completionHandler lambda, after logging through Timber. The
 * lambda gets a success flag plus a user-facing message or a result list. A successful join or
 * leave also (un)subscribes this device to a push channel named by the group's objectId. The class
 * holds no state, so any instance behaves the same; ParseInstall creates one just to query groups.
 */
package com.evletor.apps.android.ticketing.helpers

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroup
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroupEvent
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroupPost
import com.evletor.apps.android.ticketing.models.parsemodels.User
import com.parse.FindCallback
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParsePush

import timber.log.Timber

class GroupsManager {

    /**
     * userInGroup picks the filter: true keeps groups whose groupMembers include User.getUser(),
     * false keeps the rest, and null (the default) applies none. The handler gets (false, message,
     * null) on a query error or on an empty or null result, and (true, message, groups) only when
     * at least one group came back.
     */
    fun queryInterestGroups(userInGroup: Boolean? = null, completionHandler: (success: Boolean, errorMsg: String, groups: MutableList<InterestGroup>?) -> Unit) {

        val user = User.getUser()
        val groupsQuery = InterestGroup.query

        when(userInGroup) {
            true -> groupsQuery.whereEqualTo("groupMembers", user)
            false -> groupsQuery.whereNotEqualTo("groupMembers", user)
            else -> {} // any group match
        }
        
        groupsQuery.findInBackground(object : FindCallback<InterestGroup> {
            override fun done(interestGroups: MutableList<InterestGroup>?, e: ParseException?) {
                // something went wrong
                if (e != null) {
                    Timber.e("${this@GroupsManager.javaClass.name}:queryInterestGroups: Error! Failed to get interestGroups. msg = %s", e.localizedMessage)
                    // The returned message embeds the exception's localized text, and groups is
                    // null.
                    completionHandler(false, "Error occurred while getting groups. Error = ${e.localizedMessage}!", null)
                    return
                }

                // An empty result counts as a failure with null groups, not a success with an
                // empty list. The message is the same whatever userInGroup was.
                if (interestGroups.isNullOrEmpty()) {
                    Timber.e("${this@GroupsManager.javaClass.name}:queryInterestGroups: Error! requestedTickets list is null or empty.")
                    completionHandler(false, "Oh so empty! You haven't joined any Interest Groups so far!", null)
                    return
                }

                Timber.d("${this@GroupsManager.javaClass.name}:queryInterestGroups: Success! interestGroups have received from query. eventsRequested size = ${interestGroups.size}")
                completionHandler(true, "Found eventsRequested!", interestGroups)
            }
        })
    }

    fun loadGroupHero(group: InterestGroup, context: Context, view: ImageView) {
        // A missing hero file or url falls back to the bundled groups_bg drawable, so imageSource
        // is either a String url or an Int resource id, both of which Glide's load accepts.
        val imageSource = group.groupHero?.url ?: R.drawable.groups_bg

        // Decodes a full-colour ARGB_8888 bitmap, caches the original download on disk rather than
        // resized copies, and scales it to fit inside the view without cropping.
        Glide.with(context)
            .load(imageSource)
            .asBitmap()
            .format(DecodeFormat.PREFER_ARGB_8888)
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .fitCenter()
            .into(view)

    }

    /**
     * joinLeave is the name of the cloud function to call, and isMember chooses the wording and
     * the subscription step, with true meaning leave. For example, isMember = true yields "Unable
     * to leave this group, please try again!" on failure, or an unsubscribe and "You have been
     * removed from this group!" on success.
     */
    fun joinLeaveGroup(group: InterestGroup, isMember: Boolean, joinLeave: String, completionHandler: (success: Boolean, msg: String) -> Unit) {

        // Only the group's id is sent. In every cloud call here the function's result value is
        // ignored, and the error alone decides the outcome.
        val params = mutableMapOf<String, Any>("groupID" to group.objectId)
        ParseCloud.callFunctionInBackground(joinLeave, params, object : FunctionCallback<Any?> {

            override fun done(result: Any?, e: ParseException?) {
                // an error occurred
                if (e != null) {
                    Timber.e("${this@GroupsManager.javaClass.name}::joinLeaveGroup:done: ERROR joining/leaving group. Error = ${e.localizedMessage}")
                    val errMsg = "Unable to ${if(isMember) "leave" else "join"} this group, please try again!"
                    completionHandler(false, errMsg)
                    return
                }

                // The push (un)subscription runs only after the cloud call succeeded, so a failed
                // join or leave leaves the device's channels unchanged. It does not wait for the
                // subscription before the handler is called.
                val successMsg = if (isMember) {
                    subscribeForGroupNotifications(false,  group)
                    "You have been removed from this group!"
                } else {
                    subscribeForGroupNotifications(true,  group)
                    "You are now a member of this group!"
                }

                Timber.d("${this@GroupsManager.javaClass.name}:joinLeaveGroup:done: SUCCESS $successMsg")
                completionHandler(true, successMsg)
            }
        })
    }

    /**
     * Removes the given user from the group through the common leaveGroup cloud function, without
     * touching any interestGroup notification subscriptions.
     */
    fun kickUserFromGroup(group: InterestGroup, userIdToKick: String, completionHandler: (success: Boolean, msg: String) -> Unit) {

        // userID names the member to remove, and group.objectId goes as groupID, as in the other
        // group calls.
        val params = mutableMapOf<String, Any>("groupID" to group.objectId, "userID" to userIdToKick)
        ParseCloud.callFunctionInBackground("leaveGroup", params, object : FunctionCallback<Any?> {

            override fun done(result: Any?, e: ParseException?) {
                // an error occurred
                if (e != null) {
                    Timber.e("${this@GroupsManager.javaClass.name}::kickUserFromGroup:done: ERROR deleting user from group. Error = ${e.localizedMessage}")
                    val errMsg = "Unable to delete this user from your group, please try again!"
                    completionHandler(false, errMsg)
                    return
                }

                val successMsg = "User deleted from the group ${group.groupName}!"
                Timber.d("${this@GroupsManager.javaClass.name}::kickUserFromGroup:done: SUCCESS $successMsg")
                completionHandler(true, successMsg)
            }
        })
    }

    /**
     * The text goes to the postToGroup cloud function unchanged, with no trimming or empty check
     * here.
     */
    fun postToGroup(group: InterestGroup, post: String, completionHandler: (success: Boolean, msg: String) -> Unit) {
        val params = mutableMapOf<String, Any>("groupID" to group.objectId, "postText" to post)
        ParseCloud.callFunctionInBackground("postToGroup", params, object : FunctionCallback<Any?> {

            override fun done(result: Any?, e: ParseException?) {
                // an error occurred
                if (e != null) {
                    Timber.e("${this@GroupsManager.javaClass.name}::postToGroup:done: ERROR posting to group. Error = ${e.localizedMessage}")
                    val errMsg = "Oops, we were unable to post that message. Please try again!"
                    completionHandler(false, errMsg)
                    return
                }

                val successMsg = "Your post has been sent to the wild!"
                Timber.d("${this@GroupsManager.javaClass.name}::postToGroup:done: SUCCESS $successMsg")
                completionHandler(true, successMsg)
            }
        })
    }

    fun likePost(group: InterestGroup, post: InterestGroupPost, like: Boolean, completionHandler: (success: Boolean, msg: String) -> Unit) {
        // Group id, post id and the like flag travel together in one request.
        val params = mutableMapOf<String, Any>("groupID" to group.objectId, "postID" to post.objectId, "like" to like)
        ParseCloud.callFunctionInBackground("likePost", params, object : FunctionCallback<Any?> {

            override fun done(result: Any?, e: ParseException?) {
                // an error occurred
                if (e != null) {
                    Timber.e("${this@GroupsManager.javaClass.name}::likePost:done: ERROR posting to group. Error = ${e.localizedMessage}")
                    val errMsg = "Oops, we were unable to like that post. Please try again!"
                    completionHandler(false, errMsg)
                    return
                }

                val successMsg = "You just liked that post!"
                Timber.d("${this@GroupsManager.javaClass.name}::postToGroup:done: SUCCESS $successMsg")
                completionHandler(true, successMsg)
            }
        })
    }

    fun deletePost(group: InterestGroup, post: InterestGroupPost, completionHandler: (success: Boolean, msg: String) -> Unit) {
        // The post is identified to deletePostFromGroup by its objectId alone.
        val params = mutableMapOf<String, Any>("postID" to post.objectId)
        ParseCloud.callFunctionInBackground("deletePostFromGroup", params, object : FunctionCallback<Any?> {

            override fun done(result: Any?, e: ParseException?) {
                // an error occurred
                if (e != null) {
                    Timber.e("${this@GroupsManager.javaClass.name}::deletePost:done: ERROR deleting post from group. Error = ${e.localizedMessage}")
                    val errMsg = "Oops, we were unable to delete that post. Please try again!"
                    completionHandler(false, errMsg)
                    return
                }

                val successMsg = "Post deleted!"
                Timber.d("${this@GroupsManager.javaClass.name}::deletePost:done: SUCCESS $successMsg")
                completionHandler(true, successMsg)
            }
        })
    }

    fun postEventToGroup(group: InterestGroup,
                         event: InterestGroupEvent,
                         imageBase64: String,
                         completionHandler: (success: Boolean, msg: String) -> Unit) {

        // The event fields go as separate parameters, and the image goes as a base64 string in the
        // same request.
        val params = mutableMapOf("groupID" to group.objectId,
            "eventName" to event.eventName,
            "eventTime" to event.eventTime,
            "eventDetails" to event.eventDetails,
            "eventLocationString" to event.eventLocationString,
            "image64" to imageBase64)


        ParseCloud.callFunctionInBackground("postEventToGroup", params, object : FunctionCallback<Any?> {

            override fun done(result: Any?, e: ParseException?) {
                // an error occurred
                if (e != null) {
                    Timber.e("${this@GroupsManager.javaClass.name}::postEventToGroup:done: ERROR posting event to group. Error = ${e.localizedMessage}")
                    val errMsg = "Oops, we couldn't create that event. Please try again!"
                    completionHandler(false, errMsg)
                    return
                }

                val successMsg = "Your event has been created for the ${group.groupName} group"
                Timber.d("${this@GroupsManager.javaClass.name}::postToGroup:done: SUCCESS $successMsg")
                completionHandler(true, successMsg)
            }
        })
    }

    /**
     * group.groupMembers must be non-null, because the !! throws before any query starts. The
     * handler gets (false, null) on an error or a null list, while an empty list counts as
     * success.
     */
    fun queryMembers(group: InterestGroup, completionHandler: (success: Boolean, members: List<User>?) -> Unit) {

        val query = group.groupMembers!!.query
            // Members come back sorted by fullName before the moderator is moved to the front.
            query.orderByAscending("fullName")

        query.findInBackground(object : FindCallback<User> {
            override fun done(members: MutableList<User>?, e: ParseException?) {
                // something went wrong
                if (e != null) {
                    Timber.e("${this@GroupsManager.javaClass.name}:queryMembers: Error! Failed to get members. msg = ${e.localizedMessage}")
                    completionHandler(false, null)
                    return
                }

                if (members == null) {
                    Timber.e("${this@GroupsManager.javaClass.name}:queryMembers: Error! members list is null or empty.")
                    completionHandler(false, null)
                    return
                }

                // we want moderator to be on top of the list
                val moderator = members.find { it.objectId == group.groupModerator?.objectId }
                // Removing and reinserting at index 0 keeps the others in fullName order: [Ann,
                // Bob, Cy] with moderator Bob becomes [Bob, Ann, Cy]. If no member has the
                // moderator's objectId, the order is unchanged.
                moderator?.let {
                    members.remove(it)
                    members.add(0, it)
                }

                Timber.d("${this@GroupsManager.javaClass.name}:queryMembers: Success! members have been received from query. members size = ${members.size}")
                completionHandler(true, members)
            }
        })
    }

    /**
     * Uses the group's objectId as the push channel name and skips the call when that id is null
     * or empty. Any exception is caught and logged, so joinLeaveGroup still reports success to its
     * handler.
     */
    private fun subscribeForGroupNotifications(subscribe: Boolean, group: InterestGroup) {
        Timber.d("${javaClass.name}:subscribeForGroupNotifications: subscribeForGroupNotifications called for group ${group.groupName}. (un)subscribe = $subscribe")

        try {
            val currentInstallation = ParseInstallation.getCurrentInstallation()
            val interestGroupId = group.objectId ?: ""

            if (interestGroupId.isNotEmpty()) {
                if (subscribe) {
                    ParsePush.subscribeInBackground(interestGroupId)
                } else {
                    ParsePush.unsubscribeInBackground(interestGroupId)
                }

                Timber.d("${javaClass.name}:subscribeForGroupNotifications: (un)subscribe completed without issues, save the installation silently")
                // The installation is saved with no callback and without waiting for the subscribe
                // call, so failures here are not reported.
                currentInstallation.saveInBackground()
            } else {
                Timber.e("${javaClass.name}:subscribeForGroupNotifications: ERROR interestGroupId is empty")
            }
        } catch (e: Exception) {
            Timber.e("${javaClass.name}:subscribeForGroupNotifications:: ERROR failed to subscribe to interest group notifications. Error = ${e.localizedMessage}")
        }
    }
}
