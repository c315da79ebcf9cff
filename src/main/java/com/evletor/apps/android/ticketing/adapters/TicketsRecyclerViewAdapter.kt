/*
 * Binds each Event in the list to an item_ticket_event card. The card shows the event name, the
 * month, day and time of its date in US/Central, and a fixed ticket-top image loaded by Glide.
 * onCreateViewHolder inflates the card and, in a horizontal list of two or more events with a
 * non-null activity, sets its width from the display. onBindViewHolder hands the event at that
 * position to the holder. Tapping a card opens TicketEventDetailActivity with the event stored as
 * a Parcelable under "event_parcel".
 */
package com.evletor.apps.android.ticketing.adapters

import android.app.Activity
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.activities.TicketEventDetailActivity
import com.evletor.apps.android.ticketing.helpers.FormatUtils
import com.evletor.apps.android.ticketing.models.parsemodels.Event
import java.util.TimeZone

/**
 * Lists ticketed events as item_ticket_event cards; a tap opens the event's detail screen.
 * @param horizontal true only for a horizontal list, whose cards are narrowed to 85% of the
 * display width when there is more than one.
 */
class TicketsRecyclerViewAdapter(private val events: List<Event>, private val activity: Activity?, private val horizontal: Boolean)
    : RecyclerView.Adapter<TicketsRecyclerViewAdapter.TicketEventHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TicketEventHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ticket_event, parent, false)
        // A single card keeps the layout's own width, and without an activity there is no window
        // to measure. Example: a display 1080 pixels wide gives cards 918 pixels wide, since 1080
        // × 0.85 = 918.
        if (horizontal && events.size > 1 && activity != null) {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            view.layoutParams.width = (displayMetrics.widthPixels * 0.85f).toInt()
        }
        return TicketEventHolder(view)
    }

    override fun getItemCount(): Int = events.size

    override fun onBindViewHolder(holder: TicketEventHolder, position: Int) = holder.bind(events[position])

    inner class TicketEventHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(event: Event) {
            // The row's view carries the event it currently shows, and each bind replaces it.
            itemView.tag = event
            itemView.findViewById<TextView>(R.id.txt_event_title).text = event.eventName
            // In US/Central like the other event cards, e.g. "Mar", "7", "07:30 PM".
            val zone = TimeZone.getTimeZone("US/Central")
            itemView.findViewById<TextView>(R.id.txt_event_month).text = FormatUtils.getDateFormatted(event.eventDate, "MMM", zone)
            itemView.findViewById<TextView>(R.id.txt_event_day).text = FormatUtils.getDateFormatted(event.eventDate, "d", zone)
            itemView.findViewById<TextView>(R.id.txt_event_time).text = FormatUtils.getDateFormatted(event.eventDate, "hh:mm a", zone)

            val ticketImg = itemView.findViewById<ImageView>(R.id.img_ticket_event)
            // The image is clipped to the view's outline, so a rounded background shape also
            // rounds the image's corners.
            ticketImg.clipToOutline = true
            Glide.with(itemView.context)
                .load(R.drawable.ticket_top)
                .asBitmap()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .fitCenter()
                .into(ticketImg)

            // The listener is set again on every bind and captures that bind's event, so a
            // recycled card opens the event it shows now, not an earlier one.
            itemView.setOnClickListener {
                val bundle = Bundle()
                bundle.putParcelable("event_parcel", event)
                FormatUtils.launchActivity(it.context, TicketEventDetailActivity::class.java, bundle)
            }
        }
    }
}
