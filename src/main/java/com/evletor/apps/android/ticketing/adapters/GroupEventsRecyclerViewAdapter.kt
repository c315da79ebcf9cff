package com.evletor.apps.android.ticketing.adapters

import android.app.Activity
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroupEvent

/**
 * Lists group events as item_group_event cards. They bind like the RSVP'd cards, through
 * GroupEventRsvpRecyclerAdapter's holder, since both layouts hold the same ids.
 * @param horizontal true only for a horizontal list, whose cards are narrowed to 85% of the
 * display width when there is more than one.
 */
class GroupEventsRecyclerViewAdapter(private val events: List<InterestGroupEvent>, private val activity: Activity, private val horizontal: Boolean)
    : RecyclerView.Adapter<GroupEventRsvpRecyclerAdapter.GroupEventRsvpHolder>() {

    private val rsvpAdapter = GroupEventRsvpRecyclerAdapter(events, activity)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupEventRsvpRecyclerAdapter.GroupEventRsvpHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_group_event, parent, false)
        if (horizontal && events.size > 1) {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            view.layoutParams.width = (displayMetrics.widthPixels * 0.85f).toInt()
        }
        return rsvpAdapter.GroupEventRsvpHolder(view)
    }

    override fun getItemCount(): Int = events.size

    override fun onBindViewHolder(holder: GroupEventRsvpRecyclerAdapter.GroupEventRsvpHolder, position: Int) = holder.bind(events[position])
}
