/*
 * Shows an event's day, month and time in a layout that this view inflates into itself. Each
 * setter looks up its child view by id and writes text into it. All dates are formatted in the
 * fixed "US/Central" zone, so the display does not change with the device's zone.
 */
package com.evletor.apps.android.ticketing.helpers

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.evletor.apps.android.ticketing.R

import java.util.Date
import java.util.TimeZone

class EventDateView(context: Context): RelativeLayout(context) {
    init {
        View.inflate(context, R.layout.content_event_date, this)
    }

    fun setBackground (hex: String?) {
        // A null or empty hex leaves the current colour unchanged. Any other text goes to
        // Color.parseColor, which throws IllegalArgumentException on strings it does not
        // recognise.
        if (hex == null || hex.isEmpty()) return
        val container = findViewById<RelativeLayout>(R.id.container_event_date)
        // A null background makes this a no-op. A non-null background of another drawable type
        // makes the cast throw ClassCastException.
        val drawable = container.background as GradientDrawable?
        drawable?.setColor(Color.parseColor(hex))
    }

    fun setEventDay(date: Date) {
        val dateString = FormatUtils.getDateFormatted(date, "d", TimeZone.getTimeZone("US/Central"))
        val txtEventDay = findViewById<TextView>(R.id.txt_event_day)
        txtEventDay.text = dateString
    }

    fun setEventMonth(date: Date) {
        val dateString = FormatUtils.getDateFormatted(date, "MMM", TimeZone.getTimeZone("US/Central"))
        val txtEventMonth = findViewById<TextView>(R.id.txt_event_month)
        txtEventMonth.text = dateString
    }

    fun setEventTime(date: Date) {
        val dateString = FormatUtils.getDateFormatted(date, "hh:mm a", TimeZone.getTimeZone("US/Central"))
        val txtEventTime = findViewById<TextView>(R.id.txt_event_time)
        txtEventTime.text = dateString
    }

    companion object
}
