/*
 * Shows interest-group posts in a RecyclerView, one row per post, with its time, text, group name,
 * poster name and avatar, and a like button with a count. onCreateViewHolder inflates a row and
 * onBindViewHolder passes the post at that position to the holder's bind, which fills the views
 * and attaches listeners. A like or unlike is sent through GroupsManager, then the post is
 * refetched and the count is redrawn if the row still shows that post. A long press by the poster
 * or the group moderator opens a confirm dialog, and a confirmed delete reports success or failure
 * to the PostInteractionListener.
 */
package com.evletor.apps.android.ticketing.adapters

import android.app.Activity
import android.content.DialogInterface
import android.text.TextUtils
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.util.LinkifyCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.helpers.FormatUtils
import com.evletor.apps.android.ticketing.helpers.GroupsManager
import com.evletor.apps.android.ticketing.helpers.PostInteractionListener
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroup
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroupPost
import com.evletor.apps.android.ticketing.models.parsemodels.User
import com.like.LikeButton
import com.like.OnLikeListener
import com.parse.GetCallback
import com.parse.ParseException
import kotlinx.android.synthetic.main.item_news_feed.view.*
import timber.log.Timber
import java.util.TimeZone

/**
 * posts is only read here, by position, both for binding and for the check that a row still shows
 * a given post.
 */
class PostsRecyclerViewAdapter(private val posts: List<InterestGroupPost>, private val activity: Activity, private val postInteractionListener: PostInteractionListener) : RecyclerView.Adapter<PostsRecyclerViewAdapter.PostViewHolder>() {
    inner class PostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(post: InterestGroupPost) {
            val user = User.getUser()
            val postLikes = post.likedByUsers
            // True only when some liker's objectId equals the current user's; a null likes list
            // gives false.
            val isLiked = postLikes?.any { it.objectId == user?.objectId } ?: false
            val associatedGroup = post.associatedGroup
            // The time is always shown in US/Central, whatever the device's zone; hh is a
            // zero-padded 12-hour value and a adds AM or PM.
            val postDate = FormatUtils.getDateFormatted(post.createdAt, "EEE, MMM d, yyyy 'at' hh:mm a", TimeZone.getTimeZone("US/Central"))

            itemView.txt_post_time.text = postDate
            updateLikesCount(post, itemView)
            itemView.txt_post.text = post.postText
            itemView.btn_like.isLiked = isLiked
            // Runs after the text is set, because links are found in the text the view already
            // holds.
            LinkifyCompat.addLinks(itemView.txt_post, Linkify.ALL)

            // A new listener is set on every bind, so on a recycled row the callbacks act on the
            // post now shown.
            itemView.btn_like.setOnLikeListener(object : OnLikeListener {
                override fun liked(likeButton: LikeButton) {
                    Timber.d("${javaClass.name}: You liked this post: ${post.postText}")
                    // Without an associated group the press only changes the button locally;
                    // nothing is sent and the count stays as it was.
                    associatedGroup?.let { likeUnlikePost(it, post, true) }
                }

                override fun unLiked(likeButton: LikeButton) {
                    Timber.d("${javaClass.name}: You unLiked this post: ${post.postText}")
                    associatedGroup?.let { likeUnlikePost(it, post, false) }
                }
            })

            // Cleared first, so a recycled row shows no group name from an earlier post.
            itemView.txt_post_group.text = ""
            associatedGroup?.let {
                // A null or empty group name both give an empty label.
                val groupName = if (TextUtils.isEmpty(it.groupName)) "" else it.groupName
                itemView.txt_post_group.text = groupName
            }

            val poster = post.postedBy
            poster?.let {
                val userAvatarFile = it.getmAvatarFile()
                itemView.txt_poster_name.text = it.name

                // A null or empty avatar URL falls back to the placeholder drawable.
                if (!TextUtils.isEmpty(userAvatarFile?.url ?: "")) {
                    Glide.with(activity.application)
                            .load(it.getmAvatarFile().url)
                            .fitCenter()
                            .into(itemView.avatar_news_feed)
                } else {
                    Glide.with(activity.application)
                            .load(R.drawable.avatar_placeholder_1)
                            .fitCenter()
                            .into(itemView.avatar_news_feed)
                }
            } ?: run {
                // No poster: a recycled row drops the earlier post's name and avatar.
                itemView.txt_poster_name.text = ""
                Glide.with(activity.application).load(R.drawable.avatar_placeholder_1).fitCenter().into(itemView.avatar_news_feed)
            }

            // Always returns true, so the long press is consumed even when no dialog opens.
            itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View?): Boolean {
                    // Only the poster or the group moderator may delete a post
                    if (user != null && poster != null && associatedGroup != null) {
                        val isPostOwner = user.objectId == poster.objectId
                        // A group with no moderator never matches here.
                        val isGroupMod = user.objectId == associatedGroup.groupModerator?.objectId
                        if (isPostOwner || isGroupMod) {
                            showDeletePostDialog(associatedGroup, post, postInteractionListener)
                        }
                    }
                    return true
                }
            })
        }

        private fun updateLikesCount(post: InterestGroupPost, itemView: View) {
            // A null likes list shows "0".
            val likesCount = (post.likedByUsers?.size ?: 0).toString()
            itemView.txt_likes_count.text = likesCount
        }

        fun likeUnlikePost(group: InterestGroup, post: InterestGroupPost, like: Boolean) {
            // The callback runs whether or not the like succeeded, so the count is refreshed in
            // both cases.
            GroupsManager().likePost(group, post, like, { response, message ->
                Timber.d("${javaClass.name}: ${if (like) "" else "un"}likePost response: $response")

                // Refetches the post so likedByUsers reflects the server after the change. The
                // count is redrawn even if the fetch fails, using whatever list the post then
                // holds, but only while this row still shows the post.
                post.fetchInBackground(object : GetCallback<InterestGroupPost> {
                    override fun done(obj: InterestGroupPost?, parseException: ParseException?) {
                        // adapterPosition is -1 once the holder is detached, and getOrNull then
                        // gives null, so nothing is drawn; if the row was recycled from index 3 to
                        // index 7, posts[7] is a different object and the identity check skips it.
                        if (posts.getOrNull(adapterPosition) === post) updateLikesCount(post, itemView)
                    }
                })
            })
        }

        private fun showDeletePostDialog(group: InterestGroup, post: InterestGroupPost, postInteractionListener: PostInteractionListener) {
            val positiveListener = object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    di.dismiss()
                    // The dialog is dismissed before the delete starts, so a second tap cannot
                    // send it again.
                    deletePost(group, post, postInteractionListener)
                }
            }

            val negativeListener = object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    di.dismiss()
                }
            }

            FormatUtils.showAlertDialog(activity, "Delete Post", "Would you like to delete this post?", "Delete", positiveListener,
                    "Cancel", negativeListener, null, null)
        }

        private fun deletePost(group: InterestGroup, post: InterestGroupPost, postInteractionListener: PostInteractionListener) {
            // A new GroupsManager is made for each delete, as for each like.
            GroupsManager().deletePost(group, post, { response, message ->
                Timber.d("${javaClass.name}: deletePost response: $response")

                // On success the listener gets the group, the post and the message; on failure it
                // gets only the message.
                if (response) {
                    postInteractionListener.onPostDeleted(group, post, message)
                } else {
                    postInteractionListener.onError(message)
                }
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostsRecyclerViewAdapter.PostViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only so
        // the row's layout params resolve.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_news_feed, parent, false)
        return PostViewHolder(view)
    }

    override fun getItemCount(): Int = posts.size

    override fun onBindViewHolder(holder: PostsRecyclerViewAdapter.PostViewHolder, position: Int) {
        // Each bind reads posts at that position, so the list must still hold that index when the
        // row is bound.
        holder.bind(posts[position])
    }
}
