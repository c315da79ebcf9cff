/*
 * Shows each interest group as a list row with its name, member count and hero image, and lets the
 * user join it or open its detail screen. The adapter works on its own mutable copy of the groups,
 * which removeItem shrinks. Each holder sends join requests through one shared GroupsManager and
 * reports the outcome to joinGroupListener. The outcome decides nothing here: removing a joined
 * row happens only if the listener calls removeItem.
 */
package com.evletor.apps.android.ticketing.adapters

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.activities.GroupDetailActivity
import com.evletor.apps.android.ticketing.fragments.GroupsFragment
import com.evletor.apps.android.ticketing.helpers.FormatUtils
import com.evletor.apps.android.ticketing.helpers.GroupsManager
import com.evletor.apps.android.ticketing.helpers.pluralize
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroup

import kotlinx.android.synthetic.main.item_other_groups.view.*

class OtherInterestGroupAdapter(private val interestGroups: List<InterestGroup>, private val activity: Activity, var joinGroupListener: GroupsFragment.JoinGroupListener) : RecyclerView.Adapter<OtherInterestGroupAdapter.InterestGroupHolder>() {
    // Copy of the constructor list, so removeItem changes only this adapter's rows, not the list
    // it was given.
    private val groups = interestGroups.toMutableList()

    // One manager serves every row, both for loading heroes and for join requests.
    val groupsManager = GroupsManager()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OtherInterestGroupAdapter.InterestGroupHolder {
        return InterestGroupHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_other_groups, parent, false))
    }

    override fun getItemCount() = groups.size

    override fun onBindViewHolder(holder: OtherInterestGroupAdapter.InterestGroupHolder, position: Int) {
        holder.bind(groups[position], position)
    }

    // Removes the group with the same objectId from the list and returns it, or null if it is not present
    fun removeItem(group: InterestGroup): InterestGroup? {
        // Matches on objectId rather than identity, so a different instance of the same group
        // still finds its row.
        val activeGroup = groups.find { g -> g.objectId == group.objectId }
        var removedGroup : InterestGroup?= null
        activeGroup?.let {
            // The index is read before removal so the notification names the row the item held;
            // removing the third group notifies position 2.
            val position = groups.indexOf(activeGroup)
            removedGroup = activeGroup
            groups.remove(activeGroup)
            notifyItemRemoved(position)
        }

        return removedGroup
    }

    inner class InterestGroupHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(interestGroup: InterestGroup, position: Int) {
            with(itemView) {
                // The row view carries its bound group as its tag.
                tag = interestGroup

                // A missing count shows as zero members.
                val numMembers = interestGroup.groupMemberCount ?: 0
                txt_other_group.text = interestGroup.groupName
                txt_group_members.text = "$numMembers member".pluralize(numMembers)

                // Load group hero
                groupsManager.loadGroupHero(interestGroup, itemView.context, img_other_group)

                btn_join_other_group.setOnClickListener {
                    // On success the listener gets the group, message and position from this bind;
                    // on failure it gets only the message.
                    groupsManager.joinLeaveGroup(interestGroup, false, "joinGroup", {isSuccess, msg ->
                        if (isSuccess) joinGroupListener.onJoinedGroup(interestGroup, msg, position)
                        else joinGroupListener.onError(msg)
                    })
                }

                // Handle on click listener for the group
                setOnClickListener {
                    val bundle = Bundle().also {
                        // The detail screen receives the whole group as a parcelable under
                        // "group_parcel".
                        it.putParcelable("group_parcel", interestGroup)
                    }
                    FormatUtils.launchActivity(itemView.context, GroupDetailActivity::class.java, bundle)
                }
            }
        }
    }
}
