/*
 * Lists the members of one interest group, marks the moderator and, when the signed-in user is the
 * moderator, offers a button that removes another member through GroupsManager. Rows are bound
 * from a private mutable copy of the given list. The outcome of each removal request goes to
 * deleteMemberListener. removeItem drops a member from that copy and tells the view which row went
 * away.
 */
package com.evletor.apps.android.ticketing.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.activities.GroupMembersActivity
import com.evletor.apps.android.ticketing.helpers.GroupsManager
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroup
import com.evletor.apps.android.ticketing.models.parsemodels.User
import kotlinx.android.synthetic.main.item_group_member.view.*

class GroupMembersAdapter(private val groupMembers: List<User>, private val group: InterestGroup,
                          private val activity: Activity, var deleteMemberListener: GroupMembersActivity.DeleteMemberListener)
    : RecyclerView.Adapter<GroupMembersAdapter.GroupMemberHolder>() {

    private val groupsManager = GroupsManager()

    // Mutable copy, so removeItem can shrink the shown list without changing the list passed in.
    private val members: MutableList<User> = groupMembers.toMutableList()

    // Signed-in user, read once when the adapter is created; it is compared with the moderator and
    // with each row to decide whether a delete button appears.
    private val user = User.getUser()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupMemberHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_group_member, parent, false)
        return GroupMemberHolder(view)
    }

    override fun getItemCount(): Int = members.size

    override fun onBindViewHolder(holder: GroupMemberHolder, position: Int) = holder.bind(members[position], position)

    inner class GroupMemberHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(member: User, position: Int) {
            itemView.tag = member
            itemView.txt_group_member.text = member.name
            // A missing avatar file or URL becomes an empty string, which selects the bundled
            // drawable below.
            val imageUrl: String = member.getmAvatarFile()?.url ?: ""

            if (imageUrl.isNotEmpty()) {
                member.loadAvatar(imageUrl, itemView.context, itemView.img_group_member)
            } else {
                member.loadAvatar(R.drawable.groups_bg, itemView.context, itemView.img_group_member)
            }

            // Visibility is set in both cases because recycled rows keep whatever a previous
            // member left behind.
            itemView.txt_group_moderator.visibility = if (member.objectId == group.groupModerator?.objectId) View.VISIBLE else View.GONE

            // Only the moderator may remove other members
            if (user?.objectId == group.groupModerator?.objectId && member.objectId != user?.objectId) {
                itemView.btn_delete_member.visibility = View.VISIBLE
                itemView.btn_delete_member.setOnClickListener {
                    // The server result arrives in this callback. On success the listener gets the
                    // group, the member, the message and the row position captured when this row
                    // was bound; on failure it gets only the message.
                    groupsManager.kickUserFromGroup(group, member.objectId) { success: Boolean, message: String ->
                        if (success) {
                            deleteMemberListener.onMemberDeleted(group, member, message, position)
                        } else {
                            deleteMemberListener.onError(message)
                        }
                    }
                }
            } else {
                itemView.btn_delete_member.visibility = View.GONE
            }

            itemView.setOnClickListener {

            }


        }
    }

    // Matches by objectId rather than by identity, so a separately fetched User for the same
    // member still matches. Returns the removed entry, or null with no notification when nothing
    // matches.
    fun removeItem(member: User): User? {
        val matchedMember = members.firstOrNull { it.objectId == member.objectId }
        if (matchedMember != null) {
            // The index is taken before removal so that notifyItemRemoved reports the row that
            // held the member.
            val position = members.indexOf(matchedMember)
            members.remove(matchedMember)
            notifyItemRemoved(position)
            return matchedMember
        }
        return null
    }

}
