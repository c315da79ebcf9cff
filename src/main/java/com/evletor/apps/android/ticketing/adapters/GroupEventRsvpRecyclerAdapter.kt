/*
 * Shows a list of RSVP'd interest-group events as cards, each with a title, a month, day and time
 * block, and a header image, and opens the event's detail screen when a card is tapped.
 * onCreateViewHolder inflates and sizes each card, and onBindViewHolder passes the event at that
 * position to the holder's bind, which fills the views and sets the click handler. The event list
 * is fixed when the adapter is built, and the activity is used only to read the display width.
 */
package com.evletor.apps.android.ticketing.adapters

import android.app.Activity
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.activities.GroupEventDetailActivity
import com.evletor.apps.android.ticketing.helpers.FormatUtils
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroupEvent
import kotlinx.android.synthetic.main.item_group_event_rsvpd.view.*
import java.util.TimeZone

class GroupEventRsvpRecyclerAdapter(private val events: List<InterestGroupEvent>, private val activity: Activity)
    : RecyclerView.Adapter<GroupEventRsvpRecyclerAdapter.GroupEventRsvpHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupEventRsvpHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_group_event_rsvpd, parent, false)
        // With two or more events, each card is narrowed to 85% of the display width, so a 1080 px
        // display gives 918 px; a single event keeps the width set in the layout.
        if (events.size > 1) {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            val width = (displayMetrics.widthPixels * 0.85f).toInt()
            view.layoutParams.width = width
        }
        return GroupEventRsvpHolder(view)
    }

    override fun getItemCount(): Int = events.size

    override fun onBindViewHolder(holder: GroupEventRsvpHolder, position: Int) = holder.bind(events[position])

    inner class GroupEventRsvpHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(event: InterestGroupEvent) {
            itemView.tag = event
            itemView.txt_event_title.text = event.eventName
            // All three parts come from the same eventTime and are formatted in the US/Central
            // zone whatever the device's own zone is, so the date block reads the same on every
            // device.
            val month = FormatUtils.getDateFormatted(event.eventTime, "MMM", TimeZone.getTimeZone("US/Central"))
            val day = FormatUtils.getDateFormatted(event.eventTime, "d", TimeZone.getTimeZone("US/Central"))
            val time = FormatUtils.getDateFormatted(event.eventTime, "hh:mm a", TimeZone.getTimeZone("US/Central"))

            itemView.txt_event_month.text = month
            itemView.txt_event_day.text = day
            itemView.txt_event_time.text = time

            itemView.img_group_event.clipToOutline = true

            // Typed Any so Glide can load either the header image URL or, when the event has no
            // header image, the bundled drawable resource id.
            val url: Any = event.eventHeaderImage?.url ?: R.drawable.group_event
            Glide
                    .with(itemView.context)
                    .load(url)
                    .asBitmap()
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .fitCenter()
                    .into(itemView.img_group_event)

            itemView.setOnClickListener {
                val bundle = Bundle()
                // The detail screen receives the whole event as a Parcelable under the key
                // group_event_parcel.
                bundle.putParcelable("group_event_parcel", event)
                FormatUtils.launchActivity(itemView.context, GroupEventDetailActivity::class.java, bundle)
            }
        }
    }

}
