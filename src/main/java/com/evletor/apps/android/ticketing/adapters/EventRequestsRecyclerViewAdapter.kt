/*
 * Shows ticket requests for one event as rows with the requester, their group, a pluralised ticket
 * count and a status line, coloured by status. Only rows that are not picked up, expired or
 * awarded show a checkbox. Ticking that box adds the request, keyed by objectId, to a map shared
 * with the caller, and unticking removes it, so the map collects the chosen awardees. Tapping an
 * awarded row that has a pickup date opens the pickup screen with that request. swapData replaces
 * only the list and leaves the map as it is.
 */
package com.evletor.apps.android.ticketing.adapters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.activities.AdminPickupActivity
import com.evletor.apps.android.ticketing.helpers.FormatUtils
import com.evletor.apps.android.ticketing.models.parsemodels.EventRequest

import java.util.TimeZone

import timber.log.Timber

/**
 * awardedRequestsMap is passed by reference to every bind; when it is null, ticks are not recorded
 * and no box is shown ticked.
 */
class EventRequestsRecyclerViewAdapter(var eventRequests: ArrayList<EventRequest>, var awardedRequestsMap: MutableMap<String, EventRequest>?) : RecyclerView.Adapter<EventRequestsRecyclerViewAdapter.EventRequestViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventRequestViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_award_ticket_item, parent, false)

        return EventRequestViewHolder(view)
    }

    override fun getItemCount(): Int {
        return eventRequests.size
    }

    override fun onBindViewHolder(holder: EventRequestViewHolder, position: Int) {
        val request = eventRequests[position]
        holder.bind(request, awardedRequestsMap)
    }

    class EventRequestViewHolder (itemView : View) : RecyclerView.ViewHolder(itemView){

        fun bind(eventRequest: EventRequest, awardedMap: MutableMap<String, EventRequest>?){

            val requestingUser = eventRequest.requestingUser

            val endUserGroup = requestingUser?.group

            itemView.findViewById<TextView>(R.id.awardee_name).text = requestingUser?.name
            itemView.findViewById<TextView>(R.id.awardee_company).text = endUserGroup?.groupName
            // numberOfTickets both picks the plural form and fills the text, so 1 uses the
            // singular form and 3 uses the plural form with 3.
            itemView.findViewById<TextView>(R.id.tickets_requested).text = itemView.resources.getQuantityString(R.plurals.txt_ticket_requested_admin_view, eventRequest.numberOfTickets, eventRequest.numberOfTickets)
            // This creation time, shown in US/Central in 12-hour form, is only the default text;
            // the steps below can overwrite it, and a picked-up message wins over a pickup date.
            itemView.findViewById<TextView>(R.id.tickets_request_datetime).text = FormatUtils.getDateFormatted(eventRequest.createdAt, "MM/dd/yyyy hh:mm a", TimeZone.getTimeZone("US/Central"))

            if (eventRequest.isAwarded && eventRequest.pickupDate != null){
                val pickupString = "Pickup by: " + FormatUtils.getDateFormatted(eventRequest.pickupDate, "MM/dd/yyyy hh:mm a", TimeZone.getTimeZone("US/Central"))
                itemView.findViewById<TextView>(R.id.tickets_request_datetime).text = pickupString
            }

            if (eventRequest.isPickedUp){
                itemView.findViewById<TextView>(R.id.tickets_request_datetime).text = "Tickets have been picked up."
            }

            val textColor:Int
            val backgroundColor:Int

            // A recycled row may have shown an open request: the box starts hidden, and ticked only
            // while this request is in the award map.
            itemView.findViewById<CheckBox>(R.id.awardee_checkbox).visibility = View.GONE
            // Comparing with true turns a null map into false, so the box is left unticked.
            itemView.findViewById<CheckBox>(R.id.awardee_checkbox).isChecked = awardedMap?.containsKey(eventRequest.objectId) == true

            // Branch order sets priority: a request that is both awarded and picked up gets the
            // picked-up colours, and only a request matching no branch gets a visible box.
            when{
                eventRequest.isPickedUp -> {
                    textColor = R.color.colorPickedupStatusText
                    backgroundColor = R.color.colorPickedupStatusBG
                }
                eventRequest.isExpired -> {
                    textColor = R.color.colorExpiredStatusText
                    backgroundColor = R.color.colorExpiredStatusBG
                }
                eventRequest.isAwarded -> {
                    textColor = R.color.colorAwardedStatusText
                    backgroundColor = R.color.colorAwardedStatusBG
                }
                else -> {
                    itemView.findViewById<CheckBox>(R.id.awardee_checkbox).visibility = View.VISIBLE
                    textColor = R.color.secondary_text
                    backgroundColor = R.color.colorMaterialWhite
                }
            }

            setTextColor(textColor)
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, backgroundColor))

            // A click listener is used rather than a checked-change listener, so setting isChecked
            // while binding does not add to or remove from the map.
            itemView.findViewById<CheckBox>(R.id.awardee_checkbox).setOnClickListener {

                Timber.d("EventRequestsRecyclerViewAdapter:awardee_checkbox:setOnCheckedChangeListener: check listener called")
                // When the click listener runs, the box has already toggled, so isChecked is the
                // new state.
                if (itemView.findViewById<CheckBox>(R.id.awardee_checkbox).isChecked){
                    Timber.d("EventRequestsRecyclerViewAdapter:awardee_checkbox:: checkbox is checked, add this request to awardees")
                    awardedMap?.put(eventRequest.objectId, eventRequest)
                }else{
                    Timber.d("EventRequestsRecyclerViewAdapter:awardee_checkbox:: checkbox is NOT checked, remove this request form awardees")
                    // The two-argument remove only deletes the entry if the key still maps to an
                    // equal request.
                    awardedMap?.remove(eventRequest.objectId, eventRequest)
                }
            }

            itemView.setOnClickListener {

                // An awarded request with no pickup date, or any other request, ignores taps on
                // the row.
                if (eventRequest.isAwarded && eventRequest.pickupDate != null) {

                    val bundle = Bundle()
                    bundle.putParcelable("event_request", eventRequest)
                    FormatUtils.launchActivity(itemView.context, AdminPickupActivity::class.java, bundle)
                }
            }
        }

        /**
         * All four text views get the same resolved colour.
         */
        private fun setTextColor(colorID: Int) {
            itemView.findViewById<TextView>(R.id.awardee_name).setTextColor(ContextCompat.getColor(itemView.context, colorID))
            itemView.findViewById<TextView>(R.id.awardee_company).setTextColor(ContextCompat.getColor(itemView.context, colorID))
            itemView.findViewById<TextView>(R.id.tickets_requested).setTextColor(ContextCompat.getColor(itemView.context, colorID))
            itemView.findViewById<TextView>(R.id.tickets_request_datetime).setTextColor(ContextCompat.getColor(itemView.context, colorID))
        }
    }


    /**
     * Entries in the award map for requests that are not in the new list are kept.
     */
    fun swapData(data: ArrayList<EventRequest>){
        eventRequests = data
        notifyDataSetChanged()
    }
}
