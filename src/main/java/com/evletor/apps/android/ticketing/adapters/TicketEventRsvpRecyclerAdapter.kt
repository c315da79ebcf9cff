/*
 * Binds a list of ticket requests into cards, each showing the requested event's title, ticket
 * count, date parts and a status line. onCreateViewHolder sizes each card from the screen width.
 * onBindViewHolder hands the request at that position to the holder's bind. bind calls
 * setRequestViewStatus, which tints the status icon through setTextViewDrawableColor. The holder
 * is an inner class so it can read the adapter's list and Activity, and tapping a card that has an
 * event opens TicketEventDetailActivity with that event.
 */
package com.evletor.apps.android.ticketing.adapters

import android.app.Activity
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.activities.TicketEventDetailActivity
import com.evletor.apps.android.ticketing.helpers.FormatUtils
import com.evletor.apps.android.ticketing.models.parsemodels.Event
import com.evletor.apps.android.ticketing.models.parsemodels.EventRequest

import java.util.TimeZone

import timber.log.Timber

class TicketEventRsvpRecyclerAdapter(
    eventRequests: List<EventRequest>,
    private val activity: Activity
) : RecyclerView.Adapter<TicketEventRsvpRecyclerAdapter.TicketEventRsvpHolder>() {

    /**
     * Every count and bind reads this list, and nothing in the adapter changes it.
     */
    private val eventRequests: List<EventRequest> = eventRequests

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TicketEventRsvpHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_ticket_event_rsvpd, parent, false)
        // With two or more requests each card becomes 85% of the screen width, e.g. a 1080 px
        // display gives (1080 * 0.85).toInt() = 918 px; with zero or one request the layout's own
        // width stays. The choice uses the list size at the moment a holder is created.
        if (eventRequests.size > 1) {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            val width = displayMetrics.widthPixels
            view.layoutParams.width = (width.toFloat() * .85f).toInt()
        }

        return TicketEventRsvpHolder(view)
    }

    override fun getItemCount(): Int {
        return eventRequests.size
    }

    override fun onBindViewHolder(holder: TicketEventRsvpHolder, position: Int) {
        holder.bind(eventRequests[position])
    }

    inner class TicketEventRsvpHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(eventRequest: EventRequest) {
            // The tag is replaced on every bind, so it always holds the request currently shown,
            // including one with no event.
            itemView.tag = eventRequest

            val event: Event? = eventRequest.requestedEvent
            // When the request has no event, an error is logged, and the title and click listener
            // that a recycled view kept from its previous binding are cleared.
            if (event == null) {
                Timber.e(
                    "${itemView.javaClass.name}:bind: ERROR event is null for request: $eventRequest"
                )
                itemView.findViewById<TextView>(R.id.txt_event_title).text = ""
                setRequestViewStatus(eventRequest, itemView)
                itemView.setOnClickListener(null)
            } else {
                val eventTitle = itemView.findViewById<TextView>(R.id.txt_event_title)
                eventTitle.text = event.eventName
                // Set # tickets requested
                val txtTicketCount = itemView.findViewById<TextView>(R.id.txt_ticket_request_count)
                txtTicketCount.text = eventRequest.numberOfTickets.toString()
                setRequestViewStatus(eventRequest, itemView)

                // All three texts come from the same eventDate in the US/Central zone, whatever
                // the device's zone, using patterns for month abbreviation, day of month and
                // 12-hour time with an AM/PM marker.
                val eventDateTxt = FormatUtils.getDateFormatted(
                    event.eventDate,
                    "MMM", TimeZone.getTimeZone("US/Central")
                )
                val eventDayTxt = FormatUtils.getDateFormatted(
                    event.eventDate,
                    "d", TimeZone.getTimeZone("US/Central")
                )
                val eventTimeTxt = FormatUtils.getDateFormatted(
                    event.eventDate,
                    "hh:mm a", TimeZone.getTimeZone("US/Central")
                )
                val eventMonth = itemView.findViewById<TextView>(R.id.txt_event_month)
                eventMonth.text = eventDateTxt
                val eventDay = itemView.findViewById<TextView>(R.id.txt_event_day)
                eventDay.text = eventDayTxt
                val eventTime = itemView.findViewById<TextView>(R.id.txt_event_time)
                eventTime.text = eventTimeTxt
                val ticketImg = itemView.findViewById<ImageView>(R.id.img_ticket_event)
                // Clips drawing to the view's outline so the image cannot paint past that shape.
                ticketImg.clipToOutline = true

                val ticketResId = R.drawable.ticket_top
                // Every card loads the same ticket_top drawable. It is decoded as a 32-bit ARGB
                // bitmap, cached on disk in source form, and scaled with fitCenter to fit inside
                // the view with its aspect ratio kept.
                Glide.with(itemView.context)
                    .load(ticketResId)
                    .asBitmap()
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .fitCenter()
                    .into(itemView.findViewById<ImageView>(R.id.img_ticket_event))
                // A new listener is set on every bind and captures this binding's event, so a
                // recycled card never opens the event of an earlier position. The event goes into
                // the extras as a Parcelable under the event_parcel key.
                itemView.setOnClickListener {
                    val bundle = Bundle()
                    bundle.putParcelable("event_parcel", event)
                    FormatUtils.launchActivity(it.context, TicketEventDetailActivity::class.java, bundle)
                }
            }
        }

        /**
         * Sets attributes for Ticket Request status based on where in the process
         * it is.
         * @param requestStatus EventRequest to get status info from
         * @param itemView View being bound
         */
        private fun setRequestViewStatus(requestStatus: EventRequest, itemView: View) {
            // Declared without a value, so Kotlin requires every when branch below to assign it
            // before use.
            val statusIconResId: Int
            // Expired and pending keep this default; only the picked up and awarded branches
            // switch to green.
            var statusColorResId = R.color.colorCES
            val pickupDate = itemView.findViewById<TextView>(R.id.txt_pickup_by)
            // Hidden first so a recycled card that last showed an awarded request drops its pickup
            // line; only the awarded branch shows it again.
            pickupDate.visibility = View.GONE

            // The first matching branch wins. A request that is both picked up and expired shows
            // as picked up, and an awarded request with a null pickupDate falls through to
            // pending.
            when {
                requestStatus.isPickedUp -> {
                    val requestStatusTxt =
                        itemView.findViewById<TextView>(R.id.txt_ticket_request_status)
                    requestStatusTxt.text = itemView.context.getString(R.string.txt_tickets_picked_up)
                    statusIconResId = R.drawable.ic_ticket_request_picked_up
                    statusColorResId = R.color.colorMaterialGreen
                }
                requestStatus.isExpired -> {
                    val requestStatusTxt =
                        itemView.findViewById<TextView>(R.id.txt_ticket_request_status)
                    requestStatusTxt.text = itemView.context.getString(R.string.txt_tickets_expired)
                    statusIconResId = R.drawable.ic_ticket_request_expired
                }
                requestStatus.isAwarded && requestStatus.pickupDate != null -> {
                    val requestStatusTxt =
                        itemView.findViewById<TextView>(R.id.txt_ticket_request_status)
                    requestStatusTxt.text = itemView.context.getString(R.string.txt_tickets_awarded)
                    pickupDate.visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.txt_pickup_by)
                        .setTextColor(ContextCompat.getColor(itemView.context, R.color.colorMaterialGreen))
                    // The quoted 'at' is literal text between the date part and the 12-hour time,
                    // all in US/Central.
                    val pickupDateTxt = "Pickup by: " + FormatUtils.getDateFormatted(
                        requestStatus.pickupDate, "EEE, MMM d 'at' hh:mm a",
                        TimeZone.getTimeZone("US/Central")
                    )
                    val pickupBy = itemView.findViewById<TextView>(R.id.txt_pickup_by)
                    pickupBy.text = pickupDateTxt
                    statusIconResId = R.drawable.ic_check_circle_black_24dp
                    statusColorResId = R.color.colorMaterialGreen
                }
                else -> {
                    val requestStatusTxt =
                        itemView.findViewById<TextView>(R.id.txt_ticket_request_status)
                    requestStatusTxt.text = itemView.context.getString(R.string.txt_tickets_pending)
                    statusIconResId = R.drawable.ic_access_time_black_24dp
                }
            }
            // Color and icon are applied once after the when; the icon goes in the left compound
            // slot and the other three slots are cleared with 0.
            itemView.findViewById<TextView>(R.id.txt_ticket_request_status)
                .setTextColor(ContextCompat.getColor(itemView.context, statusColorResId))
            itemView.findViewById<TextView>(R.id.txt_ticket_request_status)
                .setCompoundDrawablesWithIntrinsicBounds(statusIconResId, 0, 0, 0)
            val requestStatusTxt =
                itemView.findViewById<TextView>(R.id.txt_ticket_request_status)
            // Tinting has to follow setCompoundDrawablesWithIntrinsicBounds, because that call
            // replaces the drawables the filter is set on.
            setTextViewDrawableColor(requestStatusTxt, statusColorResId)
        }

        /**
         * color is a color resource id, resolved here to an ARGB value. Empty slots among the four
         * compound drawables are null and skipped. SRC_IN keeps each drawable's shape and alpha
         * but paints its visible pixels in that color.
         */
        private fun setTextViewDrawableColor(textView: TextView, color: Int) {
            for (drawable in textView.compoundDrawables) {
                if (drawable != null) {
                    drawable.colorFilter =
                        PorterDuffColorFilter(
                            ContextCompat.getColor(itemView.context, color),
                            PorterDuff.Mode.SRC_IN
                        )
                }
            }
        }
    }
}
