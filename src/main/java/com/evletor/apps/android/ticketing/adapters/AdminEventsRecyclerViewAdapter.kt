/*
 * Shows events as rows with a title and a formatted date, and turns a tap on a row into the admin
 * screen for that event. The adapter keeps the list it was given, and each holder reads one event
 * from it on bind. The tapped event is passed to the next screen inside a Bundle. swapData swaps
 * in a new list and redraws every row.
 */
package com.evletor.apps.android.ticketing.adapters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.activities.AwardTicketsActivity
import com.evletor.apps.android.ticketing.activities.ReleaseEventActivity
import com.evletor.apps.android.ticketing.helpers.FormatUtils
import com.evletor.apps.android.ticketing.models.parsemodels.Event

/**
 * eventsList is a var so that swapData can point the adapter at another list; the adapter holds
 * the caller's list by reference and does not copy it.
 */
class AdminEventsRecyclerViewAdapter(private var eventsList: ArrayList<Event>) : RecyclerView.Adapter<AdminEventsRecyclerViewAdapter.AdminEventsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdminEventsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_event_item, parent, false)

        return AdminEventsViewHolder(view)
    }

    override fun getItemCount(): Int {
        return eventsList.size
    }

    override fun onBindViewHolder(holder: AdminEventsViewHolder, position: Int) {
        val event = eventsList[position]
        holder.bind(event)
    }

    class AdminEventsViewHolder (itemView : View) : RecyclerView.ViewHolder(itemView){
        fun bind(event: Event){

            itemView.findViewById<TextView>(R.id.event_title).text = event.eventName
            itemView.findViewById<TextView>(R.id.event_date).text = event.getEventDateFormatted()

            // The listener is set again on every bind, so a recycled row always opens the event it
            // was last bound to.
            itemView.setOnClickListener{

                val bundle = Bundle()
                // The event is stored under the key "event_parcel", so Event must be Parcelable
                // for this put to compile.
                bundle.putParcelable("event_parcel", event)

                // The event status decides which admin screen is opened
                when(event.getEventStatus()){

                    // Open and reserved events both open ReleaseEventActivity; any other status
                    // makes the tap do nothing.
                    Event.EVENT_STATUS_OPEN -> FormatUtils.launchActivity(itemView.context, ReleaseEventActivity::class.java,bundle)
                    // Events with a released status go to the ticket-award screen instead of the
                    // release screen.
                    Event.EVENT_STATUS_RELEASED -> FormatUtils.launchActivity(itemView.context, AwardTicketsActivity::class.java, bundle)
                    Event.EVENT_STATUS_RESERVED -> FormatUtils.launchActivity(itemView.context, ReleaseEventActivity::class.java, bundle)
                }
            }
        }
    }

    fun swapData(data: ArrayList<Event>){
        eventsList = data
        // No diff is computed, so every visible row is rebound after a swap.
        notifyDataSetChanged()
    }
}
